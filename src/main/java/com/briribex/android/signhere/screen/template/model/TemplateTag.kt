package com.briribex.android.signhere.screen.template.model

/**
 * A template tag as SelectTemplateTagAdapter lists it: [id] is its index in the list, [selected]
 * whether it is picked.
 */
data class TemplateTag(val id: Int, val name: String, var selected: Boolean? = false)
