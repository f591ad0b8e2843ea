/*
 * Reports whether the annotation controller currently allows creating and modifying widgets.
 */
package com.briribex.android.signhere.sdkwrapper

internal fun canCreateWidget(): Boolean {
    return ReaderViewAnnotationController.isCreateAndModifyWidgetEnabled
}
