/*
 * Handles clicks on the text fab and reports whether it should be shown.
 */
package com.briribex.android.signhere.screen.signreader.listener

interface TextFabListener {

    fun onTextFabClick()

    fun shouldShowTextFab(): Boolean

}
