/*
 * Draws a fill over a combobox form field and, when the field is tapped, lists its items in a
 * dialog. A tap inside the field's area must first pass the focusability check. If the reader view
 * is adding annotations and its focused annotation and form type match this widget, the tap goes
 * to the superclass; otherwise the choice dialog opens. Picking an entry selects that item,
 * regenerates the field's appearance and marks this widget dirty so its page view redraws.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFComboboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMWidgetItem;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

public class KMPDFComboboxWidgetImpl extends KMPDFWidgetDefaultImpl {

    private Paint paint;
    private KMPDFComboboxWidget comboboxWidget;
    /**
     * Reused on every draw to hold the field's area at the current scale, so no rectangle is
     * allocated per frame.
     */
    private RectF drawRect = new RectF();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        comboboxWidget = (KMPDFComboboxWidget)annotation;
        paint = new Paint();
        paint.setColor(0x1e0071ee);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // The fill is drawn before the superclass draws, so anything the superclass paints lands
        // on top of it.
        KMMathUtils.scaleRectF(area, drawRect, scale);
        canvas.drawRect(drawRect, paint);
        super.onDraw(context, canvas, scale);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside the area, or on a field that cannot take focus, return false and are left
        // for other handlers. A tap inside that is not passed to the superclass opens the dialog
        // and returns true.
        if (area != null && area.contains(x, y)){
            if (!checkFocusable()){ //不能获取焦点，直接退出
                return false;
            }
            if (comboboxWidget != null && readerView != null && readerView instanceof KMPDFReaderView){
                KMPDFReaderView readerViewTmp = (KMPDFReaderView)readerView;
                if (readerViewTmp.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                        readerViewTmp.getCurrentFocusedType() == comboboxWidget.getType() &&
                        readerViewTmp.getCurrentFocusedFormType() == comboboxWidget.getWidgetType()
                        ){
                    //如果该对象与正在编辑的对象一致，直接构造事件交给父类处理
                    return super.onSingleTapUp(x, y);
                }
            }
            //弹窗选择
            onComboboxFocused(comboboxWidget);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Labels are copied in item order, so the chosen dialog position is the item index given to
     * selectItem. An empty item array gives a dialog with no entries.
     */
    public void onComboboxFocused(final KMPDFComboboxWidget widget){
        KMWidgetItem [] items = widget.loadWidgetItems();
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

    public void refresh(){
        isDirty = true;
        if (pageView != null){
            pageView.invalidate();
        }
    }
}
