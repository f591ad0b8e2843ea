/*
 * Turns the raw creation-params map from Dart into a typed bundle for the reader view. fromJson
 * returns null in three cases: filePath is not a String, previewMode or taskType is missing or not
 * an Int, or either int has no matching pigeon enum value.
 */
package com.briribex.android.signhere.flutter.model

import com.briribex.android.signhere.flutter.ext.toSignHereMode
import com.briribex.android.signhere.flutter.pigeon.PDFPreviewMode
import com.briribex.android.signhere.flutter.pigeon.SignTaskType
import com.briribex.android.signhere.sdkwrapper.SignHereMode

data class ReaderViewBundle(val filePath: String, val signHereMode: SignHereMode, val taskType: SignTaskType) {

    companion object {
        fun fromJson(map: Map<String, Any>): ReaderViewBundle? {
            val filePath = map["filePath"] as? String ?: return null
            // Dart integers that fit in 32 bits decode as Int. Larger ones arrive as Long and fail
            // this cast.
            val previewMode = map["previewMode"] as? Int
            val taskType = map["taskType"] as? Int
            if (previewMode == null || taskType == null) return null
            // Each `?: return null` in the argument list exits fromJson itself, so an unknown
            // previewMode or taskType value cancels construction.
            return ReaderViewBundle(
                filePath = filePath,
                signHereMode = PDFPreviewMode.ofRaw(previewMode)?.toSignHereMode() ?: return null,
                taskType = SignTaskType.ofRaw(taskType) ?: return null
            )
        }
    }
}
