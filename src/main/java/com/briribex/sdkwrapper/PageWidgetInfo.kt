/*
 * A Serializable pair of a page number, -1 by default, and its widgets.
 */
package com.briribex.sdkwrapper

import java.io.Serializable

data class PageWidgetInfo(
        var pageNum: Int = -1,
        var widgetInfoList: List<WidgetInfo> = ArrayList()) : Serializable
