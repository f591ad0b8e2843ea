package com.briribex.android.signhere.screen.main.camera.bean

/** One photo of the camera's edit grid: its place in the taken list, its file, and its selection. */
data class PhotosOverrideBean(
    var index: Int,
    var path: String,
    var selected: Boolean = false
)
