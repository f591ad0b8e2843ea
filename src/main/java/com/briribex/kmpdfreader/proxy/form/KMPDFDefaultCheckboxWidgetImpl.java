/*
 * Toggles a checkbox form field when it is tapped. The tap must land inside the field's area and
 * pass the focusability check. If the reader view is adding annotations and its focused type and
 * form type match this widget, the tap goes to the superclass instead. Otherwise the checked state
 * is inverted, the appearance is regenerated, and the widget is marked dirty before its page view
 * is invalidated.
 */
package com.briribex.kmpdfreader.proxy.form;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

public class KMPDFDefaultCheckboxWidgetImpl extends KMPDFWidgetDefaultImpl {

    private KMPDFCheckboxWidget checkboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        checkboxWidget = (KMPDFCheckboxWidget)annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)){
            if (!checkFocusable()){ //不能获取焦点，直接退出
                return false;
            }
            if (checkboxWidget != null && readerView != null && readerView instanceof KMPDFReaderView){
                KMPDFReaderView readerViewTmp = (KMPDFReaderView)readerView;
                if (readerViewTmp.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                        readerViewTmp.getCurrentFocusedType() == checkboxWidget.getType() &&
                        readerViewTmp.getCurrentFocusedFormType() == checkboxWidget.getWidgetType()
                ){
                    //如果该对象与正在编辑的对象一致，直接构造事件交给父类处理
                    return super.onSingleTapUp(x, y);
                }
            }

            // If the widget is invalid or there is no page view, nothing changes, yet the tap
            // still returns true and is consumed.
            if (checkboxWidget != null &&
                    checkboxWidget.isValid() &&
                    pageView != null){
                checkboxWidget.setChecked(!checkboxWidget.isChecked());
                checkboxWidget.updateFormAp();
                isDirty = true;
                pageView.invalidate();
            }
            return true;
        }else{
            return false;
        }
    }
}
