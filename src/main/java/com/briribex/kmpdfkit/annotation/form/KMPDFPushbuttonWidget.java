/*
 * Wraps a native push-button form field, caching only its button action. getButtonAction loads the
 * action lazily on first call, setButtonAction replaces it after a successful native write, and
 * close() closes that cached action before closing the widget. Title, font name, color and size go
 * straight to native on every call. Each accessor first checks isValid() and returns a fixed
 * fallback when the widget is no longer valid.
 */
package com.briribex.kmpdfkit.annotation.form;

import android.text.TextUtils;

import com.briribex.kmpdfkit.common.ColorUtils;
import com.briribex.kmpdfkit.document.action.KMPDFAction;

/**
 * <pre>
 *       A pushbutton field represents a control that an interactive user can manipulate to trigger an action or event.
 * </pre>
 */
public class KMPDFPushbuttonWidget extends KMPDFWidget {

    /**
     * Holds the lazily loaded or last successfully set action, which close() closes along with the
     * widget.
     */
    private KMPDFAction action;

    private KMPDFPushbuttonWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_PushButton);
    }

    @Override
    public void close() {
        // Only an action that was read or set through this widget is closed; if there was none,
        // only the widget itself is closed.
        if (action != null) {
            action.close();
        }
        super.close();
    }

    /**
     * 获取按钮动作
     */
    public KMPDFAction getButtonAction() {
        if (!isValid()) {
            return null;
        }
        // Native is queried only while no action is cached, so a null result leaves the cache
        // empty and the next call asks native again.
        if (action == null) {
            action = nativeGetButtonAction(annotPtr);
        }
        return action;
    }

    /**
     * 获取按钮标题
     */
    public String getButtonTitle() {
        if (!isValid()) {
            return null;
        }
        return nativeGetButtonTitle(annotPtr);
    }

    /**
     * 获取按钮标题字体名称
     */
    public String getFontName() {
        if (!isValid()) {
            return null;
        }
        return nativeGetFontName(annotPtr);
    }

    /**
     * 获取按钮标题字体颜色
     */
    public int getFontRGBColor() {
        if (!isValid()) {
            return 0;
        }
        // Native returns the color components as a float array, which ColorUtils.parseColor turns
        // into one int color.
        int color = ColorUtils.parseColor(nativeGetFontRGBColor(annotPtr));
        return color;
    }

    /**
     * 获取按钮标题字体大小
     */
    public float getFontSize() {
        if (!isValid()) {
            // Invalid widgets report a size of 10 rather than 0.
            return 10;
        }
        return nativeGetFontSize(annotPtr);
    }

    /**
     * 将表单内容重置为默认值
     */
    @Override
    public boolean resetForm() {
        if (!isValid()) {
            return false;
        }
        return nativeResetForm(annotPtr);
    }

    /**
     * 设置按钮动作
     */
    public boolean setButtonAction(KMPDFAction action) {
        // A null action is rejected before any native call. On success the caller's object becomes
        // the cached action and is later closed by close().
        if (!isValid() || action == null) {
            return false;
        }
        boolean success = nativeSetButtonAction(annotPtr, action);
        if (success) {
            this.action = action;
        }
        return success;
    }

    /**
     * 设置按钮的标题
     */
    public boolean setButtonTitle(String title) {
        // Null and empty titles are both rejected through TextUtils.isEmpty without touching
        // native.
        if (!isValid() || TextUtils.isEmpty(title)) {
            return false;
        }
        return nativeSetButtonTitle(annotPtr, title);
    }

    /**
     * 设置按钮标题字体名称
     */
    public boolean setFontName(String fontName) {
        if (!isValid() || TextUtils.isEmpty(fontName)) {
            return false;
        }
        return nativeSetFontName(annotPtr, fontName);
    }

    /**
     * 设置按钮标题字体颜色
     */
    public boolean setFontRGBColor(int color) {
        if (!isValid()) {
            return false;
        }
        // Only the first three components of the converted color are passed on as r, g and b.
        float[] colors = ColorUtils.toFloatArray(color);
        return nativeSetFontRGBColor(annotPtr, colors[0], colors[1], colors[2]);
    }

    /**
     * 设置按钮标题字体大小
     */
    public boolean setFontSize(float fontSize) {
        // Sizes of zero or below are refused.
        if (!isValid() || fontSize <= 0) {
            return false;
        }
        return nativeSetFontSize(annotPtr, fontSize);
    }

    private native KMPDFAction nativeGetButtonAction(long annotPtr);

    private native boolean nativeSetButtonAction(long annotPtr, KMPDFAction action);

    private native String nativeGetButtonTitle(long annotPtr);

    private native boolean nativeSetButtonTitle(long annotPtr, String title);

    private native boolean nativeResetForm(long annotPtr);

    private native String nativeGetFontName(long annotPtr);

    private native boolean nativeSetFontName(long annotPtr, String fontName);

    private native float[] nativeGetFontRGBColor(long annotPtr);

    private native boolean nativeSetFontRGBColor(long annotPtr, float r, float g, float b);

    private native float nativeGetFontSize(long annotPtr);

    private native boolean nativeSetFontSize(long annotPtr, float fontSize);

}
