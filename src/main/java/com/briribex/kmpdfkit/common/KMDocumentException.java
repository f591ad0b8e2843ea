package com.briribex.kmpdfkit.common;

/**
 * Thrown by the document's open and save paths; the type tells why.
 */
public class KMDocumentException extends Exception {

    public enum ErrType {
        CANNOT_WRITE,
        FILE_NOT_FOUND,
        INVALID_PARAMETER,
        CANNOT_SAVEAS_CURRENTFILE
    }

    public KMDocumentException(ErrType errType) {
        super(errType.name());
    }
}
