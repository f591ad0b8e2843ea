/*
 * Gives every annotation one read-write id: form widgets use their field name and other
 * annotations their name, both for reading and for writing.
 */
package com.briribex.android.signhere.sdkwrapper.ext

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget

var KMPDFAnnotation.id: String
    get() {
        return if (this is KMPDFWidget)
            fieldName
        else
            name
    }
    set(value) {
        if (this is KMPDFWidget)
            fieldName = value
        else
            name = value
    }
