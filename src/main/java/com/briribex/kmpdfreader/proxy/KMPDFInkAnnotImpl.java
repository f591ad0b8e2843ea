/*
 * Ink annotations use the default annotation behaviour without changes.
 */
package com.briribex.kmpdfreader.proxy;

public class KMPDFInkAnnotImpl extends KMPDFAnnotDefaultImpl {
}
