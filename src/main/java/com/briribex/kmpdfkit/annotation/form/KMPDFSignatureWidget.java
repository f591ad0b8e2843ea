/*
 * Wraps a native signature form field: it reports whether the field is signed, clears it back to
 * its default, and signs it by handing a bitmap's ARGB pixels to native code, which fits them into
 * the field by scale type and rotation. Each public method checks isValid first, so a closed
 * handle gives false without calling native code.
 */
package com.briribex.kmpdfkit.annotation.form;

import android.graphics.Bitmap;

import com.briribex.kmpdfkit.annotation.KMImageScaleType;

/**
 * <pre>
 *       A signature field; signing gives it an image appearance.
 * </pre>
 */
public class KMPDFSignatureWidget extends KMPDFWidget {

    /**
     * Private, so instances come only from this class or from native code.
     */
    private KMPDFSignatureWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_SignatureFields);
    }

    /**
     * 判断签名字段是否已签名
     */
    public boolean isSigned() {
        if (!isValid()) {
            return false;
        }
        // A false result here means either that the field is unsigned or that the handle was
        // closed.
        return nativeIsSigned(annotPtr);
    }

    /**
     * 清除签名，将表单内容重置为默认值。
     */
    @Override
    public boolean resetForm() {
        if (!isValid()) {
            return false;
        }
        return nativeResetForm(annotPtr);
    }

    /**
     * 用位图签名：位图按缩放方式放入字段区域，作为字段的外观
     */
    public boolean updateApWithBitmap(Bitmap appearBmp, KMImageScaleType scaleType) {
        // A null or recycled bitmap is turned away before its pixels are read.
        if (!isValid() || appearBmp == null || appearBmp.isRecycled()) {
            return false;
        }
        int w = appearBmp.getWidth(), h = appearBmp.getHeight();
        // Pixels cross row-major with a stride of w.
        int[] pixels = new int[w * h];
        // For a 200 x 100 bitmap this fills 20000 ints, with pixel (x, y) at index y * 200 + x.
        appearBmp.getPixels(pixels, 0, w, 0, 0, w, h);

        // Quarter turns, as in updateFormCustomAp.
        int rotation = 0;
        // Without the SDK setting, rotation stays 0; an existing appearance's rotation takes
        // precedence over the page's, so 270 degrees gives 3.
        if (isAllowCorrectAnnotationAp()) {
            if (hasAp()) {
                rotation = getApRotation() / 90;
            } else if (kmpdfPage != null && kmpdfPage.isValid()) {
                rotation = kmpdfPage.getRotation() / 90;
            }
        }
        return nativeUpdateApWithBitmap(annotPtr, pixels, w, h, scaleType.id, rotation);
    }

    private native boolean nativeIsSigned(long annotPtr);

    private native boolean nativeResetForm(long annotPtr);

    private native boolean nativeUpdateApWithBitmap(long annotPtr, int[] pixels, int w, int h, int scaleType, int rotation);
}
