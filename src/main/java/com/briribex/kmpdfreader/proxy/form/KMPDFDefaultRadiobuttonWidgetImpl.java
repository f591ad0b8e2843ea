/*
 * Handles taps on a radio button form field with the same gate as the other field types: the point
 * must be inside the area and the field must pass the focusability check. While the reader view is
 * adding annotations, a match with its focused annotation and form type sends the tap to the
 * superclass. Any other tap inside is consumed. When the widget is valid and a page view exists,
 * the appearance and dirty flag are updated and the page redraws.
 */
package com.briribex.kmpdfreader.proxy.form;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

/**
 * Radio button widget: a tap inside its area sets its checked state and regenerates the
 * appearance.
 */
public class KMPDFDefaultRadiobuttonWidgetImpl extends KMPDFWidgetDefaultImpl {

    private KMPDFRadiobuttonWidget radiobuttonWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        radiobuttonWidget = (KMPDFRadiobuttonWidget)annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)){
            if (!checkFocusable()){ //不能获取焦点，直接退出
                return false;
            }
            if (radiobuttonWidget != null && readerView != null && readerView instanceof KMPDFReaderView){
                KMPDFReaderView readerViewTmp = (KMPDFReaderView)readerView;
                if (readerViewTmp.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                        readerViewTmp.getCurrentFocusedType() == radiobuttonWidget.getType() &&
                        readerViewTmp.getCurrentFocusedFormType() == radiobuttonWidget.getWidgetType()
                ){
                    //如果该对象与正在编辑的对象一致，直接构造事件交给父类处理
                    return super.onSingleTapUp(x, y);
                }
            }

            // An invalid widget or a missing page view leaves the state untouched, but the method
            // still returns true.
            if (radiobuttonWidget != null &&
                    radiobuttonWidget.isValid() &&
                    pageView != null){
                // The button is set checked; tapping a checked button keeps it checked.
                radiobuttonWidget.setChecked(true);
                radiobuttonWidget.updateFormAp();
                isDirty = true;
                pageView.invalidate();
            }
            return true;
        }else{
            return false;
        }
    }
}
