package com.briribex.kmpdfreader.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.briribex.kmpdfkit.annotation.KMTextAttribute;

/**
 * 1. Provides the utilities for KMPDFAnnotation/KMText;
 */
public class KMTextUtils {

    /**
     * Calculate the TextArea's bounds, the area which the text will take up;
     *
     * @param context  The view the text is laid out in;
     * @param font     KMFont;
     * @param fontSize KMFontSize;
     * @param point    Left top point;
     * @param text     The text string;
     * @return Text rect;
     */
    public static RectF measureTextArea(View context, String font, float fontSize, PointF point, String text) {
        // A null view or point, empty text, or a non-positive size gives an empty (0,0,0,0) rect,
        // never null.
        if (context == null || fontSize <= 0.0f || point == null || TextUtils.isEmpty(text)) {
            return new RectF();
        }

        // Gets a paint, and set font size and font type;
        TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);
        // A null or empty font name falls back to "Helvetica".
        if (TextUtils.isEmpty(font)) {
            paint.setTypeface(KMTextAttribute.KMFontNameHelper.getInnerTypeface(context.getContext(), "Helvetica"));
        } else {
            paint.setTypeface(KMTextAttribute.KMFontNameHelper.getInnerTypeface(context.getContext(), font));
        }

        // Gets the static layout;
        StaticLayout layout = getStaticLayout(text, paint, (int) (context.getWidth() - point.x),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        // The wrap width is the view width minus point.x. For example, width 500 and x 120 wrap at
        // 380. A point at or past the right edge gives a width of 0 or less, so getStaticLayout
        // returns null and the rect is empty.
        if (layout == null) {
            return new RectF();
        }

        // measure layout's length and height;
        float measureWidth = 0.0f;
        // The width is the longest wrapped line, not the wrap width, so short text gives a narrow
        // rect.
        for (int i = 0; i < layout.getLineCount(); ++i) {
            measureWidth = Math.max(measureWidth, layout.getLineWidth(i));
        }

        // form the bounds rect from the left top point;
        return new RectF(point.x, point.y, point.x + measureWidth, point.y + layout.getHeight());
    }

    /**
     * @see KMTextUtils#measureTextArea(View, String, float, PointF, String)
     */
    public static RectF measureTextArea(Context context, String font, float fontSize, String text, int maxWidth, PointF point) {
        // Same as the View variant, but wrapping at the given maxWidth. A maxWidth of 0 or less
        // returns an empty rect here.
        if (context == null || fontSize <= 0 || TextUtils.isEmpty(text) || point == null || maxWidth <= 0) {
            return new RectF();
        }

        // Gets a paint, and set font size and font type;
        TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);
        if (TextUtils.isEmpty(font)) {
            paint.setTypeface(KMTextAttribute.KMFontNameHelper.getInnerTypeface(context, "Helvetica"));
        } else {
            paint.setTypeface(KMTextAttribute.KMFontNameHelper.getInnerTypeface(context, font));
        }

        // Gets the static layout;
        StaticLayout layout = getStaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        if (layout == null) {
            return new RectF();
        }

        // measure layout's length and height;
        float measureWidth = 0.0f;
        for (int i = 0; i < layout.getLineCount(); ++i) {
            measureWidth = Math.max(measureWidth, layout.getLineWidth(i));
        }

        // form the bounds rect from the left top point;
        return new RectF(point.x, point.y, point.x + measureWidth, point.y + layout.getHeight());
    }

    /**
     * Gets a static layout, can calculate the total size of the text;
     *
     * @param source           The source of text string;
     * @param paint            Contain the pattern of this text;
     * @param width            Constraints width;
     * @param align            Paragraph alignment type;
     * @param spacingmult      Line height, not applied;
     * @param spacingadd       Line spacing, not applied;
     * @param includepad       Include font padding, not applied;
     * @return Static Layout or null.
     */
    public static StaticLayout getStaticLayout(CharSequence source, TextPaint paint, int width,
                                               Layout.Alignment align, float spacingmult, float spacingadd, boolean includepad) {
        // Returns null for a null source, paint or alignment, or for a width of 0 or less.
        if (source == null || paint == null || width <= 0 || align == null) {
            return null;
        }
        // Only the alignment reaches the builder, so spacing and padding stay at the Builder
        // defaults.
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
                .setAlignment(align)
                .build();
    }

    /**
     * Calculate all the text is on one line, the normal size
     *
     * @param textPaint the text style;
     * @param text      the text content;
     * @return RectF
     */
    public static RectF getSingleLineTextNormalBounds(TextPaint textPaint, String text) {
        if (textPaint == null || TextUtils.isEmpty(text)) {
            return new RectF();
        }

        // Width is the advance from measureText. Height is the full font extent, whatever the
        // characters are. For example, top -30 and bottom 8 give 38.
        RectF rectF = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

        rectF.right = textPaint.measureText(text);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        rectF.bottom = fm.bottom - fm.top;

        return rectF;
    }

    /**
     * Obtain the smallest bounds enclosing the text;
     *
     * @param textPaint the text style;
     * @param text      the text content;
     * @return the smallest bounds enclosing the text;
     */
    public static Rect getTextSmallestBounds(TextPaint textPaint, String text) {
        if (textPaint == null || TextUtils.isEmpty(text)) {
            return new Rect();
        }

        // The bounds are relative to the baseline origin, so top is usually negative, unlike the
        // rect from getSingleLineTextNormalBounds.
        Rect rect = new Rect();
        // get the smallest rect enclosing all the characters of the text
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /* Copy */

    public static void setClipData(Context context, String label, String data) {
        if (context == null || TextUtils.isEmpty(data)) {
            return;
        }

        // A null label defaults to "KMPDFKit". Empty data is never copied.
        if (label == null) {
            label = "KMPDFKit";
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, data);
        clipboard.setPrimaryClip(clip);
    }

    public static String getClipData(Context context) {
        if (context == null) {
            return "";
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = clipboard.getPrimaryClip();
        // An empty clipboard gives "". Only the first item is ever read.
        if (clip == null) {
            return "";
        }

        // items holding only a uri or an intent have no text
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? "" : text.toString();
    }

}
