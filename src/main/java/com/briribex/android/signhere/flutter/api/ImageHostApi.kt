/*
 * Serves two image requests from Flutter, and each one answers through a callback rather than a
 * return value. Edge detection runs ML Kit object detection on the file and reports the first
 * object's box as left, top, width and height, or an empty list when nothing is found or detection
 * fails. Background removal picks an Otsu threshold from a grayscale histogram, makes lighter
 * pixels transparent and saves the result as a PNG in the cache directory, then returns its path.
 */
package com.briribex.android.signhere.flutter.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.briribex.android.signhere.flutter.pigeon.HostFlutterImageAPI
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.pow

class ImageHostApi(private val context: Context): HostFlutterImageAPI {
    /**
     * Taking min and max over the four corners also reorders a rect whose edges are swapped. For a
     * box from (10, 20) to (110, 70), the result is [10, 20, 100, 50].
     */
    private fun getCornersFromBoundingBox(boundingBox: RectF): List<Double> {
        val topLeft = PointF(boundingBox.left, boundingBox.top)
        val topRight = PointF(boundingBox.right, boundingBox.top)
        val bottomLeft = PointF(boundingBox.left, boundingBox.bottom)
        val bottomRight = PointF(boundingBox.right, boundingBox.bottom)

        val minX = minOf(topLeft.x, topRight.x, bottomLeft.x, bottomRight.x)
        val minY = minOf(topLeft.y, topRight.y, bottomLeft.y, bottomRight.y)

        val maxX = maxOf(topLeft.x, topRight.x, bottomLeft.x, bottomRight.x)
        val maxY = maxOf(topLeft.y, topRight.y, bottomLeft.y, bottomRight.y)

        return listOf(minX.toDouble(), minY.toDouble(), (maxX - minX).toDouble(), (maxY - minY).toDouble())
    }
    private fun otsuRemoveBackground(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Calculate the histogram
        val histogram = IntArray(256)
        for (pixel in pixels) {
            // The weights 30, 59 and 11 add up to 100, so gray stays within 0 to 255 and always
            // indexes the histogram. Alpha is ignored.
            val gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100
            histogram[gray]++
        }

        // Calculate the probability of each intensity level
        val total = width * height
        val probability = ArrayList<Float>(256)
        for (i in 0 until 256) {
            probability.add(histogram[i].toFloat() / total)
        }

        // Otsu's method to determine the optimal threshold
        val threshold = calculateThreshold(probability)

        // Apply the threshold to remove the background
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)

            // The grayscale value as the histogram counted it, so the threshold splits the same classes
            val gray = (red * 30 + green * 59 + blue * 11) / 100
            // Pixels lighter than the threshold become transparent. Darker ones keep their color
            // but are made fully opaque, whatever their alpha was.
            pixels[i] = if (gray > threshold) {
                Color.TRANSPARENT // Set background to transparent
            } else {
                Color.argb(255, red, green, blue) // Retain original color for foreground
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Tries every cut t and keeps the first one with the largest between-class variance. With half
     * the pixels at 50 and half at 200, each t from 50 to 199 gives w0 = w1 = 0.5, u0 = 50, u1 =
     * 200 and mean 125, so variance is 5625. The strict comparison then keeps t = 50.
     */
    private fun calculateThreshold(probability: List<Float>): Int {
        var maxVariance = 0f
        var threshold = 0

        for (t in 0 until 256) {
            var w0 = 0f
            var w1 = 0f
            var u0 = 0f
            var u1 = 0f

            for (i in 0 until 256) {
                if (i <= t) {
                    w0 += probability[i]
                    u0 += i * probability[i]
                } else {
                    w1 += probability[i]
                    u1 += i * probability[i]
                }
            }

            val u = u0 + u1
            // An empty class gives 0 divided by 0, which is NaN, so the comparison below is false
            // and that cut is skipped. A single-gray image therefore gets threshold 0.
            u0 /= w0
            u1 /= w1

            val variance = w0 * (u0 - u).pow(2) + w1 * (u1 - u).pow(2)
            if (variance > maxVariance) {
                maxVariance = variance
                threshold = t
            }
        }

        return threshold
    }

    override fun edgeDetectionOfImage(
        filePath: String,
        callback: (Result<List<Double>>) -> Unit
    ) {
        // A new detector is built for each call and closed once the task completes or the image
        // fails to load.
        val options = ObjectDetectorOptions.Builder()
            .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
            .enableMultipleObjects()
            .enableClassification()
            .build()
        val objectDetector = ObjectDetection.getClient(options)
        val uri = Uri.fromFile(File(filePath))
        try {
            val image = InputImage.fromFilePath(context, uri)
            objectDetector.process(image).addOnSuccessListener { results ->
                if (results.isNotEmpty()) {
                    for(result in results) {
                        val boundingBox = RectF(result.boundingBox)
                        val corners = getCornersFromBoundingBox(boundingBox)
                        callback(Result.success(corners))
                        break
                    }
                } else {
                    callback(Result.success(listOf()))
                }
            }.addOnFailureListener { e ->
                callback(Result.success(listOf()))
                // The failure is answered as an empty success, the same answer as finding nothing.
                Log.e("Object Detection", "Object detection failed", e)
            }.addOnCompleteListener { objectDetector.close() }
        } catch (e: IOException) {
            objectDetector.close()
            callback(Result.success(listOf()))
            e.printStackTrace()
        }

    }

    override fun removeBackgroundOfImage(
        filePath: String,
        callback: (Result<String?>) -> Unit
    ) {
        val uri = Uri.fromFile(File(filePath))
        try {
            val image = InputImage.fromFilePath(context, uri)
            val bitmap: Bitmap = image.bitmapInternal?.let { otsuRemoveBackground(it) } ?: return

            // Save the processed bitmap to the cache directory
            val backgroundRemovedFile = File(context.cacheDir, "background_removed_${System.currentTimeMillis()}.png")
            // The millisecond timestamp in the name keeps repeated calls from overwriting each
            // other. PNG is lossless and keeps the transparent pixels, so the quality of 100 has
            // no effect here.
            FileOutputStream(backgroundRemovedFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            callback(Result.success(backgroundRemovedFile.absolutePath))

        } catch (e: IOException) {
            // Unlike edge detection, a read or write error here reaches Flutter as a failure.
            callback(Result.failure(e))
        }
    }
}
