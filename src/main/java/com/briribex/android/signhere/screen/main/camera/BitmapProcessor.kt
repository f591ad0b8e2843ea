package com.briribex.android.signhere.screen.main.camera

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Background removal for stamps photographed on paper: dark ink stays, the light paper becomes
 * transparent.
 */
object BitmapProcessor {
    // Pixels darker than this luminance count as ink.
    private const val INK_LUMINANCE = 200

    /** A mask as large as [source]: opaque where the picture is ink, clear where it is paper. */
    fun createMask(source: Bitmap?): Bitmap {
        requireNotNull(source) { "No picture to mask" }
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        for (i in pixels.indices) {
            pixels[i] = if (luminance(pixels[i]) < INK_LUMINANCE) Color.BLACK else Color.TRANSPARENT
        }
        return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * [source] with the paper cut away by [mask], its colours moved by [brightness] and stretched
     * by [contrast], both from -100 to 100.
     */
    fun removeBackground(mask: Bitmap?, source: Bitmap?, brightness: Int, contrast: Int): Bitmap {
        requireNotNull(mask) { "No mask" }
        requireNotNull(source) { "No picture" }
        val width = source.width
        val height = source.height
        val pixels = IntArray(width * height)
        val maskPixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height)
        val factor = 1f + contrast / 100f
        fun adjust(channel: Int) = ((channel - 128) * factor + 128 + brightness).toInt().coerceIn(0, 255)
        for (i in pixels.indices) {
            val color = pixels[i]
            pixels[i] = Color.argb(
                Color.alpha(maskPixels[i]), adjust(Color.red(color)), adjust(Color.green(color)), adjust(Color.blue(color))
            )
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun luminance(color: Int) =
        (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
}
