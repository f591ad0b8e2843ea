package com.briribex.kmpdfkit.annotation;

import android.graphics.RectF;

public class KMPDFFreetextAnnotation extends KMPDFAnnotation {
    /**
     * Alignment of freetext
     */
    public enum Alignment {
        ALIGNMENT_UNKNOW(-1),
        ALIGNMENT_LEFT(0),
        ALIGNMENT_CENTER(1),
        ALIGNMENT_RIGHT(2);

        /**
         * This lookup is linear over the constants, and an id with no match gives
         * ALIGNMENT_UNKNOW, never null.
         */
        public static KMPDFFreetextAnnotation.Alignment valueOf(int id) {
            for (KMPDFFreetextAnnotation.Alignment alignment : KMPDFFreetextAnnotation.Alignment.values()) {
                if (alignment.id == id)
                    return alignment;
            }
            return KMPDFFreetextAnnotation.Alignment.ALIGNMENT_UNKNOW;
        }

        private Alignment(int value ) {
            id = value;
        }

        public final int id;
    };

    /**
     * Only native code builds this wrapper from a raw annotation handle. When no text attribute
     * can be read, annotPtr is cleared so isValid() fails and the remaining fields stay unset.
     */
    private KMPDFFreetextAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.FREETEXT);
        textAttribute = nativeGetFreetextDa(pointer);
        if (textAttribute == null) {
            // Returning here leaves alignment, area and borderStyle null, so their getters return
            // null for such an instance.
            annotPtr = 0l;
            return;
        }
        // An id outside -1..2 maps to ALIGNMENT_UNKNOW rather than throwing.
        alignment = Alignment.valueOf(nativeGetFreetextAlignment(pointer));
        // The parent values are cached once here. The getters below return these copies and never
        // query native again.
        area = super.getRect();
        content = super.getContent();
        borderStyle = super.getBorderStyle();
    }

    /**
     * <p>
     *     Get alpha
     * </p>
     * @return Transparency: 0 for absolutely, 255 for absolutely solid.
     * @see #setAlpha(int alpha)
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * <p>
     *     Get border style
     * </p>
     * @return Border style
     * @see #setBorderStyle(KMBorderStyle borderStyle)
     */
    @Override
    public KMBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * <p>
     *     Get content
     * </p>
     * @return Content
     * @see #setContent(String content)
     */
    @Override
    public String getContent() {
        return content;
    }

    /**
     * <p>
     *     Get freetext alignment
     * </p>
     * @return KMPDFFreetextAnnotation.Alignment.ALIGNMENT_LEFT or
     *         KMPDFFreetextAnnotation.Alignment.ALIGNMENT_CENTER or
     *         KMPDFFreetextAnnotation.Alignment.ALIGNMENT_RIGHT or
     *         KMPDFFreetextAnnotation.Alignment.ALIGNMENT_UNKNOW
     */
    public Alignment getFreetextAlignment() {
        return alignment;
    }

    /**
     * <p>
     *     Get text attribute of freetext.
     * </p>
     * @return Text attribute of freetext.
     * @see KMTextAttribute
     * @see #setFreetextDa(KMTextAttribute textAttribute)
     */
    public KMTextAttribute getFreetextDa() {
        return textAttribute;
    }

    /**
     * <p>
     *     Get freetext bounding rect.
     * </p>
     * @return RectF
     * @see #setRect(RectF rect)
     */
    @Override
    public RectF getRect() {
        return area;
    }


    /**
     * <p>
     *     Set alpha
     * </p>
     * @param alpha
     *
     *      Transparency: 0 for absolutely, 255 for absolutely solid.
     * @return
     *
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     *
     * @see #getAlpha()
     */
    public boolean setAlpha(int alpha) {
        // Alpha 0..255 is scaled to 0..1, so 128 gives about 0.502. The cached value changes only
        // when the native write succeeds.
        boolean result = setTransparency((float)alpha / 255);
        if (result)
            this.alpha = alpha;
        return result;
    }

    /**
     * <p>
     *     Set border style
     * </p>
     * @param borderStyle Border style
     * @return
     *
     *       <p><code>true</code>: success</p>
     *       <p><code>false</code>: failure</p>
     *
     * @see #getBorderStyle()
     * @see KMBorderStyle
     */
    @Override
    public boolean setBorderStyle(KMBorderStyle borderStyle) {
        if (borderStyle == null)
            return false;

        boolean result = false;
        float[] dashArr = borderStyle.getDashArr();
        // A style without a dash array is refused outright and false is returned, even for a solid
        // border.
        if (dashArr != null && dashArr.length > 0) {
            result = super.setBorderStyle(borderStyle);
            if (result)
                this.borderStyle = borderStyle;
        }
        return result;
    }

    /**
     * <p>
     *     Set content of freetext.
     * </p>
     * @param content
     *        Content of freetext.
     * @return
     *       <p><code>true</code>: success</p>
     *       <p><code>false</code>: failure</p>
     *
     * @see #getContent()
     */
    @Override
    public boolean setContent(String content) {
        if (content == null)
            return false;
        boolean result = super.setContent(content);
        if (result)
            this.content = content;
        return result;
    }

    /**
     * <p>
     *     Set alignment of freetext.
     * </p>
     * @param alignment
     *                      KMPDFFreetextAnnotation.Alignment.ALIGNMENT_LEFT or
     *                      KMPDFFreetextAnnotation.Alignment.ALIGNMENT_CENTER or
     *                      KMPDFFreetextAnnotation.Alignment.ALIGNMENT_RIGHT
     * @return
     *       <p><code>true</code>: success</p>
     *       <p><code>false</code>: failure</p>
     *
     * @see #getFreetextAlignment()
     */
    public boolean setFreetextAlignment(Alignment alignment) {
        // ALIGNMENT_UNKNOW is only a read result and cannot be written back.
        if (!isValid() || alignment == Alignment.ALIGNMENT_UNKNOW)
            return false;
        boolean result = nativeSetFreetextAlignment(annotPtr, alignment.id);
        if (result)
            this.alignment = alignment;
        return result;
    }

    /**
     * <p>
     *     Set text attribute of freetext.
     * </p>
     * @param textAttribute
     *        Text attribute of freetext.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     *
     * @see KMTextAttribute
     * @see #getFreetextDa()
     */
    public boolean setFreetextDa(KMTextAttribute textAttribute) {
        if (!isValid() || textAttribute == null)
            return false;
        boolean result = nativeSetFreetextDa(annotPtr, textAttribute);
        // The cached attribute is updated field by field rather than replaced, so references
        // already handed out by getFreetextDa see the change. The caller's object is never stored.
        if (result && this.textAttribute != null) {
            this.textAttribute.setFontName(textAttribute.getFontName());
            this.textAttribute.setFontSize(textAttribute.getFontSize());
            this.textAttribute.setColor(textAttribute.getColor());
        }
        return result;
    }

    /**
     * <p>
     *     Set freetext bounding rect.
     * </p>
     * @param rect
     *        <p>Bounding rect</p>
     *        <ul>
     *        <li>rect.left: left</li>
     *        <li>rect.bottom: bottom</li>
     *        <li>rect.right: right</li>
     *        <li>rect.top: top</li>
     *        </ul>
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     *
     * @see #getRect()
     */
    @Override
    public boolean setRect(RectF rect) {
        boolean result = super.setRect(rect);
        // area is copied into, not reassigned, so the caller's rect is not kept.
        if (result)
            area.set(rect);
        return result;
    }


    private native boolean nativeSetFreetextDa(long pointer, KMTextAttribute textAttribute);

    private native boolean nativeSetFreetextAlignment(long pointer, int alignment);

    private native KMTextAttribute nativeGetFreetextDa(long pointer);

    private native int nativeGetFreetextAlignment(long pointer);


    private KMTextAttribute textAttribute;
    private Alignment alignment;
    private RectF area;
    private KMBorderStyle borderStyle;
    private String content = "";
    /**
     * This runs during field initialisation, after super() and before the constructor body.
     * Rounding maps transparency 0.5 to (int)(127.5 + 0.5) = 128.
     */
    private int alpha = (int)(super.getTransparency() * 255  + 0.5f);
}
