package com.briribex.kmpdfkit.annotation;

import com.briribex.kmpdfkit.document.KMPDFDestination;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.document.action.KMPDFAction;

public class KMPDFLinkAnnotation extends KMPDFAnnotation {
    private KMPDFLinkAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.LINK);
    }

    /**
     * <p>
     *     close the link annotation and the action of the link annotation.
     * </p>
     */
    @Override
    public void close() {
        // The cached action belongs to this annotation and is closed with it.
        if (action != null) {
            action.close();
            action = null;
        }
        super.close();
    }

    /**
     * <p>
     *     Get the jump destination of the link annotation.
     * </p>
     * @param document
     * @return Object of KMPDFDestination
     * @see #setDestination(KMPDFDocument document, KMPDFDestination destination)
     */
    public KMPDFDestination getDestination(KMPDFDocument document) {
        // No validity check is made here, so annotPtr is passed as it stands.
        return nativeGetDestination(annotPtr, document);
    }

    /**
     * <p>
     *     get the action of the link annotation.
     * </p>
     * @return Object of KMPDFAction
     * @see #setLinkAction(KMPDFAction action)
     */
    public KMPDFAction getLinkAction() {
        // The action is loaded lazily once and cached. A null native result is fetched again on
        // the next call.
        if (action == null)
            action = nativeGetLinkAction(annotPtr);
        return action;
    }

    /**
     * <p>
     *     Set the jump position for action of the link annotation.
     * </p>
     * @param document
     * @param destination
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getDestination(KMPDFDocument document)
     */
    public boolean setDestination(KMPDFDocument document, KMPDFDestination destination) {
        // destination must not be null, since it is dereferenced without a check.
        return nativeSetDestination(annotPtr,
                                    document,
                                    destination.getPageIndex(),
                                    destination.getPosition_x(),
                                    destination.getPosition_y(),
                                    destination.getZoom());
    }

    /**
     * <p>
     *     Set the action of the link annotation.
     * </p>
     * <p>
     *     If the KMPDFLinkAnnotation.getLinkAction method has been called before, then the current action
     *     will be shifted to the new one, and the previous one will be closed.
     * </p>
     * @param action
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getLinkAction()
     */
    public boolean setLinkAction(KMPDFAction action) {
        boolean result = nativeSetLinkAction(annotPtr, action);
        if (result) {
            // The old action is closed only after the native set succeeds. The passed-in action
            // then becomes owned by this annotation and is closed by close().
            if (this.action != null && this.action != action)
                this.action.close();
            this.action = action;
        }
        return result;
    }

    private native KMPDFDestination nativeGetDestination(long pointer, KMPDFDocument document);
    private native KMPDFAction nativeGetLinkAction(long pointer);
    private native boolean nativeSetDestination(long annotPtr, KMPDFDocument document,
                                                int pageIndex, float x, float y, float zoom);
    private native boolean nativeSetLinkAction(long pointer, KMPDFAction action);

    private KMPDFAction action;
}
