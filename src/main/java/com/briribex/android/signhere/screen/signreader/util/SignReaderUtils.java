package com.briribex.android.signhere.screen.signreader.util;

/**
 * Helpers of the sign reader's signature and stamp lists.
 */
public class SignReaderUtils {

    /**
     * The Glide URL of a stamp or signature image: its base64 PNG wrapped in the
     * {@link KMImageFetcher} protocol, which {@link KMPDFGlideUrlLoad} decodes.
     *
     * @param source the base64 PNG
     * @return the URL for a GlideUrl
     */
    public static String getFile(String source) {
        return KMImageFetcher.getUrl(source);
    }
}
