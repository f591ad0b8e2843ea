/*
 * Contract for showing and hiding the reader's context menu, either for a tapped annotation or for
 * a text selection or long press.
 */
package com.briribex.kmpdfreader.contextmenu;

import android.graphics.RectF;

import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;
import com.briribex.kmpdfreader.reader.KMPDFPageView;

public interface IKMContextMenuShowListener {

    /**
     * Kinds of menu that are not tied to an annotation.
     */
    enum ContextMenuType {
        SelectText,
        LongPress
    }

    void showContextMenu(KMPDFPageView pageView,
                         BaseAnnotImpl annotImpl,
                         RectF contextMenuShowRect);

    void showContextMenu(KMPDFPageView pageView,
                         ContextMenuType contextMenuType,
                         RectF contextMenuShowRect);

    void dismissContextMenu();

}
