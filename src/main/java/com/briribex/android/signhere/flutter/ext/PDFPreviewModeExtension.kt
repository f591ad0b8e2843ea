/*
 * Maps the preview mode chosen on the Flutter side to the native SignHereMode.
 */
package com.briribex.android.signhere.flutter.ext

import com.briribex.android.signhere.flutter.pigeon.PDFPreviewMode
import com.briribex.android.signhere.sdkwrapper.SignHereMode

internal fun PDFPreviewMode.toSignHereMode() = when (this) {
    PDFPreviewMode.READONLY -> SignHereMode.READ_ONLY
    PDFPreviewMode.SIGN -> SignHereMode.SELF_SIGN
    PDFPreviewMode.FILL -> SignHereMode.FILL_FORM
    PDFPreviewMode.CREATE -> SignHereMode.CREATE_FORM
    // Create-and-fill opens the same create-form mode as plain create.
    PDFPreviewMode.CREATEFILL -> SignHereMode.CREATE_FORM
    PDFPreviewMode.REVIEWING -> SignHereMode.REVIEWING
    PDFPreviewMode.REVIEWED -> SignHereMode.REVIEWED
    PDFPreviewMode.MODIFYING -> SignHereMode.MODIFYING
    // The template-create read-only variant collapses to the ordinary read-only mode.
    PDFPreviewMode.READONLYTEMPLATECREATE -> SignHereMode.READ_ONLY
}
