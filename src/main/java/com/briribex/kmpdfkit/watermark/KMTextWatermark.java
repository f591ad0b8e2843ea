/*
 * Text watermark variant: its private constructor binds a native handle with the
 * WATERMARK_TYPE_TEXT tag.
 */
package com.briribex.kmpdfkit.watermark;

public class KMTextWatermark extends KMWatermark {

    private KMTextWatermark(long watermarkPtr) {
        super(Type.WATERMARK_TYPE_TEXT, watermarkPtr);
    }
}
