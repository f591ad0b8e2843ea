/*
 * Renders one PDF page into a Bitmap for Glide: loadData draws the page that the PdfBitmapUrl
 * names and passes the result to the callback in the same call, marked as a local source.
 */
package com.briribex.android.signhere.screen.signreader.loader

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelper

class PdfBitmapDataFetcher(
    private val url: PdfBitmapUrl
) : DataFetcher<Bitmap> {

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        // The width comes from the model, not from the target size Glide is loading for.
        val bitmap = PdfBasicInfoHelper.getBitmap(
            kmpdfDocument = url.kmpdfDocument,
            position = url.pageIndex,
            picWidth = url.width
        )
        callback.onDataReady(bitmap)
    }

    override fun getDataClass() = Bitmap::class.java
    override fun getDataSource() = DataSource.LOCAL
    override fun cleanup() {}
    override fun cancel() {}
}
