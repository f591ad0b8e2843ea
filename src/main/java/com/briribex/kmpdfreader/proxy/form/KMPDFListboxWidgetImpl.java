/*
 * Draws a fill over a list box form field and offers its items in a dialog when it is tapped. Taps
 * outside the area, or on a field that cannot take focus, return false. While the reader view is
 * adding annotations and its focused annotation and form type match this widget, the tap goes to
 * the superclass; otherwise the dialog opens. A chosen entry selects the item, regenerates the
 * appearance and marks the widget dirty so its page view redraws.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFListboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMWidgetItem;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

public class KMPDFListboxWidgetImpl extends KMPDFWidgetDefaultImpl {

    private Paint paint;
    private KMPDFListboxWidget listboxWidget;
    /**
     * Scratch rectangle reused by onDraw for the scaled area.
     */
    private RectF drawRect = new RectF();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        listboxWidget = (KMPDFListboxWidget)annotation;
        paint = new Paint();
        paint.setColor(0x1e0071ee);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // Drawn before the superclass, so the superclass output covers the fill.
        KMMathUtils.scaleRectF(area, drawRect, scale);
        canvas.drawRect(drawRect, paint);
        super.onDraw(context, canvas, scale);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)){
            if (!checkFocusable()){ //不能获取焦点，直接退出
                return false;
            }
            if (listboxWidget != null && readerView != null && readerView instanceof KMPDFReaderView){
                KMPDFReaderView readerViewTmp = (KMPDFReaderView)readerView;
                if (readerViewTmp.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                        readerViewTmp.getCurrentFocusedType() == listboxWidget.getType() &&
                        readerViewTmp.getCurrentFocusedFormType() == listboxWidget.getWidgetType()
                ){
                    //如果该对象与正在编辑的对象一致，直接构造事件交给父类处理
                    return super.onSingleTapUp(x, y);
                }
            }
            //弹窗选择
            onListboxFocused(listboxWidget);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Each label sits at the same index as its item, so the clicked position is the item index
     * given to selectItem. An empty item array gives a dialog with no entries. The listener runs
     * later, when the user picks an entry, not during this call.
     */
    public void onListboxFocused(final KMPDFListboxWidget widget){
        KMWidgetItem[] items = widget.loadWidgetItems();
        String [] strs = new String[items.length];
        for (int i = 0; i < items.length; ++i){
            strs[i] = items[i].text;
        }
        Context context = readerView.getContext();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setItems(strs, (dialog, position) -> {
            widget.selectItem(position);
            //更新ap流
            KMWidgetUtils.updateFormAp(widget);
            //刷新字段，确保显示最新的内容
            refresh();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the dirty flag even without a page view; the redraw is only requested when one exists.
     */
    public void refresh(){
        isDirty = true;
        if (pageView != null){
            pageView.invalidate();
        }
    }
}
