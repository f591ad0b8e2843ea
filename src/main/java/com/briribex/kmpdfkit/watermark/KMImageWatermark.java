/*
 * Image watermark variant: its private constructor binds a native handle with the
 * WATERMARK_TYPE_IMG tag.
 */
package com.briribex.kmpdfkit.watermark;

public class KMImageWatermark extends KMWatermark {

    private KMImageWatermark(long watermarkPtr) {
        super(Type.WATERMARK_TYPE_IMG, watermarkPtr);
    }
}
