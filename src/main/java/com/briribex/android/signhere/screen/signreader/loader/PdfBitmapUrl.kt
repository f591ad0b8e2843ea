/*
 * Names a document page and a render width; equality covers all three fields.
 */
package com.briribex.android.signhere.screen.signreader.loader

import com.briribex.kmpdfkit.document.KMPDFDocument

data class PdfBitmapUrl(
    val kmpdfDocument: KMPDFDocument,
    val pageIndex: Int,
    val width: Int
)
