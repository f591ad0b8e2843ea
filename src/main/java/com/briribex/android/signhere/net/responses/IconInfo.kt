package com.briribex.android.signhere.net.responses

import com.google.gson.annotations.SerializedName

/**
 * An avatar as the server describes it: its URLs by size in pixels (`{"icon_url": {"100": url}}`).
 */
data class IconInfo(var icon_url: IconUrl = IconUrl()) {
    data class IconUrl(@SerializedName("100") var url100: String = "")
}
