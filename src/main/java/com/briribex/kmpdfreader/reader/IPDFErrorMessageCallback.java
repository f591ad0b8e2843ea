/*
 * Reports user-facing error conditions to the host, each identified by one ErrorId constant.
 */
package com.briribex.kmpdfreader.reader;

public interface IPDFErrorMessageCallback {

    public static enum ErrorId
    {
        NO_EMAIL_APP,
        NO_BROWSE_APP,
        NO_CONTENT_TO_PASTE,
        INVALID_LINK,
        NO_TEXT_ON_PAGE,
        CANNOT_EDIT
    }

    void onError(ErrorId messageId);
}
