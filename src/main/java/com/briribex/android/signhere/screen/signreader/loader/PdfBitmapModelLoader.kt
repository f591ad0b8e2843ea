/*
 * Turns a PdfBitmapUrl into a Glide load made of a cache key and a fetcher that draws the page.
 */
package com.briribex.android.signhere.screen.signreader.loader

import android.graphics.Bitmap
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

class PdfBitmapModelLoader : ModelLoader<PdfBitmapUrl, Bitmap> {

    companion object {
        private const val KEY_PREFIX = "PDF"
    }

    /**
     * The width and height Glide passes are unused; a document whose uri prints as U, page 2, gets
     * the key PDF_U_2.
     */
    override fun buildLoadData(
        url: PdfBitmapUrl,
        width: Int,
        height: Int,
        options: Options
    ) = ModelLoader.LoadData(
        ObjectKey("${KEY_PREFIX}_${url.kmpdfDocument.uri}_${url.pageIndex}"), PdfBitmapDataFetcher(url)
    )

    override fun handles(url: PdfBitmapUrl) = true
}
