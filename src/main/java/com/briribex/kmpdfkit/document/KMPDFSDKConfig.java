package com.briribex.kmpdfkit.document;

/**
 * SDK-wide settings; each annotation reads them when it is built.
 */
public class KMPDFSDKConfig {
    /**
     * Whether appearance updates follow the page or appearance rotation.
     */
    public static boolean allowCorrectAnnotationAp = false;
}
