/*
 * Declares the view type string under which the PDF reader is registered.
 */
package com.briribex.android.signhere.flutter.data

const val PDF_READER_VIEW_TYPE = "pdf_reader_view"
