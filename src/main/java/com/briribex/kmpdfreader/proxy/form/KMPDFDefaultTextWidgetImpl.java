/*
 * Draws a fill over a text form field and, on tap, asks the page view to open an input box for it.
 * A tap inside the area that passes the focusability check goes to the superclass only when the
 * reader view is adding annotations and its focused annotation and form type match this widget.
 * Any other such tap opens the input box.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

public class KMPDFDefaultTextWidgetImpl extends KMPDFWidgetDefaultImpl {

    private Paint paint;
    private KMPDFTextWidget textWidget;
    /**
     * Holds the area scaled for the current draw and is reused across draws.
     */
    private RectF drawRect = new RectF();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        textWidget = (KMPDFTextWidget)annotation;
        paint = new Paint();
        paint.setColor(0x1e0071ee);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // Unlike the combobox and list box fields, the superclass draws first here, so the fill is
        // painted over whatever it drew.
        super.onDraw(context, canvas, scale);
        KMMathUtils.scaleRectF(area, drawRect, scale);
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)){
            if (!checkFocusable()){ //不能获取焦点，直接退出
                return false;
            }
            if (textWidget != null && readerView != null && readerView instanceof KMPDFReaderView){
                KMPDFReaderView readerViewTmp = (KMPDFReaderView)readerView;
                if (readerViewTmp.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                        readerViewTmp.getCurrentFocusedType() == textWidget.getType() &&
                        readerViewTmp.getCurrentFocusedFormType() == textWidget.getWidgetType()
                ){
                    //如果该对象与正在编辑的对象一致，直接构造事件交给父类处理
                    return super.onSingleTapUp(x, y);
                }
            }
            onTextWidgetFocused();
            return true;
        }else{
            return false;
        }
    }

    public void onTextWidgetFocused(){
        //创建输入框
        if (pageView != null &&
                pageView instanceof KMPDFPageView){
            KMPDFPageView pageViewTmp = (KMPDFPageView)pageView;
            pageViewTmp.createInputBox(this);
        }
    }
}
