/*
 * Stateless helpers that decode, scale, rotate, crop and encode Android bitmaps, load PDF
 * thumbnails through Glide, and build a PDF from image files. Some methods recycle a bitmap they
 * are given, so callers must not reuse a bitmap after passing it to cropBitmap or saveBitmap. For
 * PDFs, onBitmapsToPDF recreates the output file on the IO scheduler and hands it to
 * createDocumentByImages. That method rotates images by their EXIF tag into a cache directory,
 * sizes each page to fit an A4 box, inserts one page per image and saves through a file
 * descriptor.
 */
package com.briribex.android.signhere.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.bumptech.glide.signature.ObjectKey
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfkit.utils.PicUtils

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapUtil {

    @JvmStatic
    fun createBitmapFitRect(file: File, width: Int, height: Int): Bitmap {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val bitmapHeight = bitmap.height
        val bitmapWidth = bitmap.width
        // Picks the smaller of the two scale factors so the whole image fits inside width by
        // height at its own aspect ratio: a 2000x1000 file into 500x500 compares 2 > 4, which is
        // false, so rate is 500/2000 = 0.25 and the output is 500x250.
        val rate =
            if (bitmapHeight.toFloat() / height.toFloat() > bitmapWidth.toFloat() / width.toFloat()) {
                height.toFloat() / bitmapHeight.toFloat()
            } else {
                width.toFloat() / bitmapWidth.toFloat()
            }
        val matrix = Matrix()
        // preScale on an identity matrix applies one factor to both axes, and filter true smooths
        // the resampling.
        matrix.preScale(rate, rate)
        val newBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true)
        // The source is recycled once a separate scaled copy exists, so the file is decoded fresh
        // on every call.
        if (newBitmap !== bitmap) bitmap?.recycle()
        return newBitmap
    }

    @JvmStatic
    fun onRotateBitmap(path: String?): String {
        val bitmap = BitmapFactory.decodeFile(path)
        val matrix = Matrix()
        // 旋转90度
        matrix.postRotate(90f)
        // The rotation matrix swaps the output dimensions, so a 400x300 source becomes 300x400.
        val bitmapCrop =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val fileCacheDir = PathManager.getInstance().bitmapCacheDir
        val fileName = String.format("%s.png", System.currentTimeMillis())
        // The PNG is written into the bitmap cache directory under a millisecond timestamp name,
        // and callers get back its absolute path.
        val file = File(fileCacheDir, fileName)
        saveBitmapToFile(bitmapCrop, file)
        return file.absolutePath
    }

    /**
     * Returns null for a null bitmap or for a rect that is empty or falls outside the bitmap. On
     * success the input bitmap is recycled unless it is itself the result.
     */
    fun cropBitmap(bitmap: Bitmap?, rect: Rect): Bitmap? {
        if (bitmap == null) return null
        val outWidth = bitmap.width
        val outHeight = bitmap.height

        // Rect right and bottom are exclusive, so right == width still fits, while a rect such as
        // (0,0,0,50) has zero width and fails the left >= right check.
        if (rect.left < 0) return null
        if (rect.top < 0) return null
        if (rect.right > outWidth) return null
        if (rect.bottom > outHeight) return null
        if (rect.left >= rect.right) return null
        if (rect.top >= rect.bottom) return null

        // A null matrix with filter false copies pixels unscaled; createBitmap can return the
        // source itself when the rect covers all of it, which is why the identity check guards the
        // recycle.
        val cropBitmap = Bitmap.createBitmap(
            bitmap,
            rect.left,
            rect.top,
            rect.right - rect.left,
            rect.bottom - rect.top,
            null,
            false
        )
        if (cropBitmap !== bitmap && !bitmap.isRecycled) bitmap.recycle()
        return cropBitmap
    }

    fun loadBitmapFromView(view: View?): Bitmap? {
        if (view == null) {
            return null
        }
        // ARGB_4444 stores 4 bits per channel, half of ARGB_8888; createBitmap throws for a zero
        // width or height, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_4444)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    @JvmStatic
    fun saveBitmap(mBitmap: Bitmap?, savePath: String): String? {
        if (mBitmap == null) {
            return null
        }
        val f = File(savePath)
        var fOut: FileOutputStream? = null
        try {
            // Missing parent folders are created first, and an existing file is overwritten by the
            // stream.
            if (!f.exists()) {
                f.parentFile.mkdirs()
                f.createNewFile()
            }
            fOut = FileOutputStream(f)
            // PNG is lossless, so the quality value of 100 has no effect.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.flush()
        } catch (ex: Exception) {
            // On any failure the partly written file is deleted and null is returned.
            KMFileUtil.deleteFile(f)
            return null
        } finally {
            // The caller's bitmap is recycled on success and on failure alike, so it can't be
            // drawn after this call.
            if (!mBitmap.isRecycled) {
                mBitmap.recycle()
            }
            CloseUtils.closeIO(fOut)
        }
        return f.absolutePath
    }

    @JvmStatic
    fun getBitmapFromSVG(context: Context?, drawableId: Int, width: Int, height: Int): Bitmap? {
        if (context == null) {
            return null
        }

        val drawable = ContextCompat.getDrawable(context, drawableId)
        // Only vector drawables are rasterized; a null or raster drawable ends in the exception,
        // and the drawable is stretched to the requested size whatever its own aspect ratio.
        return if (drawable is VectorDrawable || drawable is VectorDrawableCompat) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } else {
            throw IllegalArgumentException("unsupported drawable type")
        }
    }

    /**
     * Unlike saveBitmap, this creates no parent folders and doesn't recycle the bitmap; only
     * IOException is caught and logged.
     */
    fun saveBitmapToFile(bitmap: Bitmap?, file: File) {
        if (bitmap == null) {
            return
        }
        var fOut: FileOutputStream? = null
        try {
            fOut = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.flush()
        } catch (ex: IOException) {
            ex.printStackTrace()
        } finally {
            CloseUtils.closeIO(fOut)
        }
    }

    //Bitmap → byte
    fun Bitmap2Bytes(bm: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // JPEG has no alpha channel, so transparent pixels lose their transparency, unlike the PNG
        // output used elsewhere in this object.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    //byte[] → Bitmap
    fun bytesToBitmap(bytes: ByteArray): Bitmap? {
        // An empty array gives null directly; bytes that aren't a decodable image also give null
        // from decodeByteArray.
        return if (bytes.isNotEmpty())
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        else null
    }

    @JvmStatic
    fun string2Bitmap(string: String?): Bitmap? {
        try {
            if (!TextUtils.isEmpty(string)) {
                // NO_WRAP matches bitmap2String's encoding; malformed Base64 throws
                // IllegalArgumentException, which the catch turns into null.
                val bytes = Base64.decode(string, Base64.NO_WRAP)
                return bytesToBitmap(bytes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 把Bitmap转Base64
     */
    fun bitmap2String(bitmap: Bitmap?): String? {
        var string: String? = null
        var bos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                bos = ByteArrayOutputStream()
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
                // close and the second close in finally changes nothing.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                bos.flush()
                bos.close()
                val bitmapBytes = bos.toByteArray()
                string = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (bos != null) {
                try {
                    bos.flush()
                    bos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return string
    }

    /**
     * 加载pdf缩略图
     *
     * @param url 文件路径
     */
    fun ImageView.onLoadPDFThumb(url: String?, signature: String) {
        // post runs the load after layout, so the measuredWidth and measuredHeight passed to
        // override are set.
        post {
            setImageBitmap(null)
            (context as? Activity)?.run {
                // Glide rejects with() on a destroyed Activity, so the load is skipped when the
                // hosting Activity is finishing or destroyed.
                if (isFinishing || isDestroyed) return@post
            }
            // The signature is part of Glide's cache key, so a changed signature forces a fresh
            // load even for the same url.
            GlideApp.with(this)
                .asBitmap()
                .load(url)
                .placeholder(R.drawable.svg_ic_pdf)
                .error(R.drawable.svg_ic_pdf)
                .signature(ObjectKey(signature))
                .centerCrop()
                .override(measuredWidth, measuredHeight)
                .into(this)
        }
    }

    /**
     * 将图片转PDF
     */
    fun onBitmapsToPDF(context: Context, paths: List<String>, filePath: String?): Observable<File> {
        // defer builds a new chain per subscription, so the output file is recreated each time the
        // Observable is subscribed.
        return Observable.defer {
            Observable.create<File> { emitter ->
                if (!emitter.isDisposed) {
                    val file = File(filePath)
                    // An existing file is deleted and recreated, leaving an empty file for the
                    // document to be written into.
                    if (file.exists()) {
                        KMFileUtil.deleteFile(file, false)
                        KMFileUtil.createFile(file, true)
                    } else {
                        KMFileUtil.createFile(file, true)
                    }
                    emitter.onNext(file)
                }
                emitter.onComplete()
            }
                .filter {
                    (it.exists() && paths.isNotEmpty())
                }
                .map {
                    // Exceptions thrown while building reach subscribers as onError; with an empty
                    // path list the earlier filter drops the file and the stream completes without
                    // an item.
                    createDocumentByImages(context, it, paths)
                    return@map it
                }
                .filter { it.exists() }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
        }
    }

    /**
     * 根据一组图片来创建document
     * @param context Context
     * @param file File
     * @param imagePathList List<String>
     */
    private fun createDocumentByImages(context: Context, file: File, imagePathList: List<String>) {
        // 當檔案本身不存在時，創建為一個新檔案(檔案大小為0，沒有內容)
        if (!file.exists()) {
            // A file with no parent folder can't be created here, so the method returns without
            // writing anything.
            val parent = file.parentFile ?: return
            // 先检查folder是否存在，若否則建置
            if (!parent.exists()) {
                parent.mkdirs()
            }
            // 创建檔案
            try {
                // 创建一空白檔案
                file.createNewFile()
            } catch (e: IOException) {
                return
            }
        }
        // A file Uri is opened through the ContentResolver to get a raw descriptor for the PDF
        // library. The ParcelFileDescriptor keeps ownership and is closed once the save is done.
        val contentUri = DocumentFile.fromFile(file).uri
        val contentResolver = context.contentResolver
        val documentDescriptor = contentResolver.openFileDescriptor(contentUri, "rw")
        val documentFd: Int? = documentDescriptor?.fd
        // A null descriptor or a non-positive fd aborts before any PDF work starts.
        if (documentFd == null || documentFd <= 0) {
            throw Exception("documentFd is invalid")
        } else {
            try {
                val documentRef = KMPDFDocument.createDocument(context)
                val uriList = mutableListOf<Uri>()
                val sizeList = mutableListOf<RectF>()
                val opts = BitmapFactory.Options()
                // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
                // allocating pixels, and the same options object is reused for every image.
                opts.inJustDecodeBounds = true
                var bitmap: Bitmap
                val rotatedDir =
                    PathManager.getInstance().rotatedBitmapCacheDir.absolutePath
                for (path in imagePathList) {
                    val degree = getBitmapRotation(path)

                    // For an EXIF-rotated image the pixels are rotated and saved to the rotated
                    // cache, and the size is read from that saved file, so a 90 or 270 degree turn
                    // swaps the page dimensions.
                    if (degree != 0) {
                        bitmap = BitmapFactory.decodeFile(path)
                        val matrix = Matrix()
                        // 旋转bitmap
                        matrix.postRotate(degree.toFloat())
                        val rotatedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        )
                        val fileName = "$rotatedDir${File.separator}${System.nanoTime()}"
                        // saveBitmap recycles rotatedBitmap; a null result aborts the whole build.
                        saveBitmap(rotatedBitmap, fileName) ?: throw Exception("rotated image save failed")
                        BitmapFactory.decodeFile(fileName, opts)
                        uriList.add(DocumentFile.fromFile(File(fileName)).uri)
                    } else {
                        BitmapFactory.decodeFile(path, opts)
                        uriList.add(DocumentFile.fromFile(File(path)).uri)
                    }
                    val width = opts.outWidth.toFloat()
                    val height = opts.outHeight.toFloat()
                    var maxWidth = 0f
                    var maxHeight = 0f
                    // Portrait images get a portrait A4 box; landscape and square images get the
                    // box turned sideways.
                    if (width < height) {
                        maxWidth = KMPDFPage.PageSize.A4.w.toFloat()
                        maxHeight = KMPDFPage.PageSize.A4.h.toFloat()
                    } else {
                        maxWidth = KMPDFPage.PageSize.A4.h.toFloat()
                        maxHeight = KMPDFPage.PageSize.A4.w.toFloat()
                    }
                    // One side of the box shrinks to match the image ratio: if a 3000x2000 image's
                    // 1.5 exceeds the box ratio, the full box width is kept and height becomes
                    // width*2000/3000; otherwise height stays and width shrinks.
                    if (width / height > maxWidth / maxHeight) {
                        maxHeight = maxWidth * height / width
                    } else {
                        maxWidth = maxHeight * width / height
                    }
                    // sizeList[i] lines up with uriList[i] because each path adds exactly one
                    // entry to both.
                    sizeList.add(RectF(0f, 0f, maxWidth, maxHeight))
                }
                for ((i, uri) in uriList.withIndex()) {
                    // Conversion to JPEG is tried first; any exception or null result falls back
                    // to the original image Uri.
                    val tmpUri = try {
                        PicUtils.ImgToJPG(context, uri) ?: throw Exception("tmpUri is null")
                    } catch (e: Exception) {
                        uri
                    }
                    // detachFd hands the raw descriptor to the PDF library, and the
                    // ParcelFileDescriptor no longer closes it.
                    val fd = contentResolver.openFileDescriptor(tmpUri, "r")?.detachFd()
                    if (fd == null || fd <= 0) {
                        throw Exception("fd is invalid")
                    } else {
                        val size = sizeList[i]
                        // Inserting at index i after i earlier pages appends, so pages follow the
                        // order of imagePathList.
                        documentRef.insertPageWithImage(i, size.width(), size.height(), fd)
                    }
                }
                if (!documentRef.save(
                        documentFd,
                        KMPDFDocument.PSOPDFDocumentSaveType.kPDFDocumentSaveIncremental
                    )
                ) {
                    throw Exception("document save failed")
                }
                val rotatedBitmapCacheDir =
                    PathManager.getInstance().rotatedBitmapCacheDir
                // The rotated copies are removed only after a successful save; when an exception
                // is thrown they stay in the cache.
                rotatedBitmapCacheDir.deleteRecursively()
            } finally {
                documentDescriptor?.close()
            }
        }
    }

    /**
     * 取得图片旋转角度
     *
     * @param path 图片路径
     * @return 图片旋转角度
     */
    private fun getBitmapRotation(path: String?): Int {
        val exifInterface = try {
            // A null path makes !! throw, which the catch turns into a null interface and so a
            // rotation of 0.
            ExifInterface(path!!)
        } catch (e: Exception) {
            null
        }
        val orientation = exifInterface?.let {
            try {
                return@let it.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            } catch (e: Exception) {
                return@let 0
            }
        }
        var bitmapRotateDegree = 0
        orientation?.let {
            // Only the three pure rotation tags map to degrees; normal, flipped, transposed or
            // missing orientation all give 0.
            bitmapRotateDegree = when (it) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }
        return bitmapRotateDegree
    }

    /** Shows a task's cover, the PDF placeholder while it loads or when it has none. */
    fun loadTaskThumbnail(signTask: SignTaskBean, imageView: ImageView) {
        val url = signTask.thumbnail?.cover_275
        // The signature joins url, task_id and category, so Glide reloads when any of them
        // changes.
        imageView.onLoadPDFThumb(url, "${url}_${signTask.task_id}_${signTask.category}")
    }
}
