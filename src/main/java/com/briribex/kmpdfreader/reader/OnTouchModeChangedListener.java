/*
 * Called by setTouchMode with the new mode, only when the mode actually changes.
 */
package com.briribex.kmpdfreader.reader;

public interface OnTouchModeChangedListener {
    void onTouchModeChanged(KMPDFReaderView.TouchMode touchMode);
}
