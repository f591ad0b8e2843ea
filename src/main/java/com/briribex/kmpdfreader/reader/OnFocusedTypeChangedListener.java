/*
 * Called by KMPDFReaderView whenever the focused annotation type differs from its stored value.
 */
package com.briribex.kmpdfreader.reader;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;

/**
 * 当前选中批注类型改变时将会被调用的回调接口。
 */
public interface OnFocusedTypeChangedListener {
    void onTypeChanged(KMPDFAnnotation.Type type);
}
