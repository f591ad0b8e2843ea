/*
 * A single notification that annotation loading has finished.
 */
package com.briribex.android.signhere.screen.signreader.listener

interface OnLoadAnnotationListener {
    fun onLoadAnnotationsComplete()
}
