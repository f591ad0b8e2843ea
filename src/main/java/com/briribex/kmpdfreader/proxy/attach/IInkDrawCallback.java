/*
 * Commands an ink surface accepts: draw or erase mode, normal or pen-stroke effect, and undo,
 * redo, clear and save.
 */
package com.briribex.kmpdfreader.proxy.attach;

public interface IInkDrawCallback {
    public enum Mode {
        DRAW,
        ERASE;
    }
    public enum Effect{
        NORMAL,//常规的画笔
        PENSTROKE;//真实笔锋效果
    }

    void setMode(Mode mode);

    void setEffect(Effect effect);

    void onUndo();

    void onRedo();

    void onClean();

    void onSave();
}
