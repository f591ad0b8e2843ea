package com.briribex.android.signhere.screen.main.camera.bean

/**
 * A photo picked or taken for a new task: its place in the list, its image file and whether it
 * is selected in the camera editor.
 */
class PhotosOverrideBean(var index: Int, var path: String, var isSelected: Boolean = false)
