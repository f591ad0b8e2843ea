/*
 * Receives the focused annotation implementation after its text attributes change.
 */
package com.briribex.kmpdfreader.reader;

import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;

/**
 * 当前选中批注文本属性改变时将会被调用的回调接口。
 */
public interface OnTextChangedListener {
    void onTextChanged(BaseAnnotImpl attribute);
}
