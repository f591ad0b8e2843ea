package com.briribex.kmpdfkit.document;

/**
 * The document information dictionary, as the native side returns it.
 */
public class KMPDFInfo {
}
