/*
 * Stamp annotations use the default proxy behavior unchanged.
 */
package com.briribex.kmpdfreader.proxy;

public class KMPDFStampAnnotImpl extends KMPDFAnnotDefaultImpl {

}
