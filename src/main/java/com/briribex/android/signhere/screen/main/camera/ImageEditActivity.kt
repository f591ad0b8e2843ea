/*
 * Takes a cropped image file, compresses it, decodes it with Glide and shows it in a GPU filter
 * surface. An ImageEditView drives filter changes, background-removal adjustments and saving
 * through the listener callbacks implemented here. The decoded image lives in sourceBitmap.
 * Background removal derives maskBitmap and resultBitmap from it on the shared thread pool, and
 * bitmapLock with adjustmentCount keeps those passes serialized and drops superseded ones. Saving
 * writes a PNG and, depending on filterType, either uploads it as a stamp or posts its path over
 * the event bus, then finishes. On destroy every bitmap is recycled and the cropped file is
 * deleted off the main thread.
 */
package com.briribex.android.signhere.screen.main.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.camera.widget.ImageEditView
import com.briribex.android.signhere.screen.main.camera.widget.ImageEditView.EditMode
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.CloseUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.ViewAnimUtils
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.threadpools.getThreadPool
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.briribex.sdkwrapper.FileCleaner
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirstOrNull
import kotlinx.coroutines.rx2.awaitFirst
import org.wysaid.nativePort.CGENativeLibrary
import org.wysaid.view.ImageGLSurfaceView
import java.io.File

class ImageEditActivity : BaseActivity(), ImageGLSurfaceView.OnSurfaceCreatedCallback, CGENativeLibrary.LoadImageCallback, ImageEditView.ImageEditListener {

    /**
     * Path of the cropped file taken from the cropImagePath extra; it is also the file deleted in
     * onDestroy.
     */
    private var imagePath: String? = null
    /**
     * Working image: set by the first decode, then replaced by each capture of the filter
     * surface's result.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Mask built lazily from sourceBitmap and reused across adjustment passes until recycleBitmaps
     * clears it.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Background-removed output, which is what gets saved when the save mode is neither Filter nor
     * Filter_Only.
     */
    private var resultBitmap: Bitmap? = null
    private var filterType = 0
    /**
     * Guards the three bitmap fields, so recycling and background removal never interleave.
     */
    private val bitmapLock = Any()
    /**
     * Generation counter bumped on each non-capturing adjustment; a queued pass runs only if it
     * still holds the latest value.
     */
    @Volatile
    private var adjustmentCount = 0

    companion object {
        /**
         * Reads the crop result out of data and launches the editor only when the result, its uri
         * and that uri's path are all non-null; otherwise it silently does nothing.
         */
        fun startEditActivity(activity: Activity, data: Intent, filterType: Int) {
            val result = CropImage.getActivityResult(data)
            if (result != null) {
                val uri = result.uri
                if (uri != null) {
                    val outputPath = uri.path
                    if (outputPath != null) {
                        val intent = Intent(activity, ImageEditActivity::class.java)
                        intent.putExtra("filterType", filterType)
                        intent.putExtra("cropImagePath", outputPath)
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492915)
        intent?.let {
            imagePath = it.getStringExtra("cropImagePath")
            // Falls back to 21845 when the extra is absent; that same value later selects the
            // stamp-upload branch in onSave.
            filterType = it.getIntExtra("filterType", 21845)
        }

        findViewById<ImageEditView>(R.id.id_imageedit).apply {
            // 21846 selects Filter_Only mode; every other value, the default included, selects
            // Filter.
            switchEditMode(if (filterType == 21846) EditMode.Filter_Only else EditMode.Filter)
            setImageEditListener(this@ImageEditActivity)
        }

        findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs).apply {
            setSurfaceCreatedCallback(this@ImageEditActivity)
            setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FIT)
        }

        // Routes the native library's image loading to loadImage and loadImageOK below.
        CGENativeLibrary.setLoadImageCallback(this, null)
    }

    /**
     * Try release self used several memory consumption object.
     */
    override fun onDestroy() {
        CGENativeLibrary.setLoadImageCallback(null, null)
        // Recycling and deletion run on the thread pool; runCatching swallows any failure of the
        // delete.
        getThreadPool().execute {
            recycleBitmaps()
            runCatching {
                FileCleaner.delete(File(imagePath!!), delDir = true)
            }
        }

        super.onDestroy()
    }

    /**
     * Called once the GL surface exists, so the bitmap and initial filter are only set on a ready
     * surface.
     */
    override fun surfaceCreated() {
        imagePath?.let {
            lifecycleScope.launch(Dispatchers.IO) {
                // The compressed stream is filtered to files that exist, then decoded to fit a
                // square of three quarters of the screen width (1080 px wide gives 810 x 810).
                // awaitFirstOrNull yields null if nothing is emitted.
                BrowserUtils.compressImage(baseContext, File(it))
                    .filter { it.exists() }
                    .map {
                        GlideApp.with(this@ImageEditActivity).asBitmap()
                            .load(it)
                            .fitCenter()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .submit(ScreenUtils.getScreenWidth(baseContext) * 3 / 4, ScreenUtils.getScreenWidth(baseContext) * 3 / 4)
                            .get()
                    }
                    .awaitFirstOrNull()
                    .also {
                        // This block runs on the IO dispatcher. The initial filter comes from
                        // buildFilterConfig with an empty argument.
                        sourceBitmap = it
                        findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)?.apply {
                            setImageBitmap(it)
                            val filterConfig: String? = this@ImageEditActivity.findViewById<ImageEditView>(R.id.id_imageedit)?.buildFilterConfig("")
                            setFilterWithConfig(filterConfig)
                        }
                    }
            }
        }
    }

    /**
     * Decodes the named asset and closes its stream before returning the bitmap.
     */
    override fun loadImage(name: String, arg: Any): Bitmap {
        assets.open(name).apply {
            val bitmap = BitmapFactory.decodeStream(this)
            CloseUtils.closeIOQuietly(this)
            return bitmap
        }
    }

    /**
     * Recycles the bitmap handed back through this callback, unless it is already recycled.
     */
    override fun loadImageOK(bmp: Bitmap, arg: Any) {
        bmp.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
    }

    override fun onNext() {
        WarnDialogFragment.Factory.showWarning(
            title = getString(R.string.remove_bg_title),
            manager = supportFragmentManager,
            msg = getString(R.string.remove_bg_tip),
            positive = getString(R.string.keep_edit),
            negative = getString(R.string.save_anyway)) {
            // A true answer switches the editor into background removal. Otherwise the current
            // filtered result replaces sourceBitmap and is saved in Filter mode.
            if (it) {
                findViewById<ImageEditView>(R.id.id_imageedit)?.enableRemoveBackground()
            } else {
                findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)?.getResultBitmap {
                    sourceBitmap = it
                    onSave(EditMode.Filter)
                }
            }
        }
    }

    /**
     * With needCaptureBitmap set, the filtered image is captured once, then this method calls
     * itself with false to run the removal pass. The monitor is reentrant, so that nested call
     * does not block.
     */
    @Synchronized
    override fun onAdjustmentChanged(adjustColorBrightness: Int, adjustContrast: Int, needCaptureBitmap: Boolean) {
        if (needCaptureBitmap) {
            findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)?.getResultBitmap {
                synchronized(bitmapLock) {
                    // Recycling all three bitmaps before storing the capture also drops the cached
                    // mask, so the next pass builds a fresh mask from the new source.
                    recycleBitmaps()
                    sourceBitmap = it
                }
                findViewById<AppCompatImageView>(R.id.id_image_edit_remove_bg)?.apply {
                    post {
                        setImageBitmap(it)
                    }
                }
                // Cross-fades from the filter surface to the plain image view that shows removal
                // results.
                ViewAnimUtils.animateVisibility(findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs), show = false, duration = 300)
                ViewAnimUtils.animateVisibility(findViewById<AppCompatImageView>(R.id.id_image_edit_remove_bg), show = true, duration = 300)
                onAdjustmentChanged(adjustColorBrightness, adjustContrast, false)
            }
        } else {
            // Mask building and background removal run on the thread pool; any exception is
            // swallowed by runCatching and the preview stays unchanged. A pass that a newer
            // adjustment has replaced before it starts is skipped, so no stale result is shown.
            val adjustment = ++adjustmentCount
            getThreadPool().execute {
                synchronized(bitmapLock) {
                    // If three adjustments arrive in quick succession, the first two tasks find
                    // adjustmentCount at 3 and do nothing.
                    if (adjustment == adjustmentCount) runCatching {
                        if (maskBitmap == null || maskBitmap?.isRecycled!!) {
                            maskBitmap = BitmapProcessor.createMask(sourceBitmap)
                        }
                        val result = BitmapProcessor.removeBackground(maskBitmap, sourceBitmap, adjustColorBrightness, adjustContrast)
                        resultBitmap = result
                        // post hands the bitmap to the view on its UI thread, because this code
                        // runs on a pool thread.
                        findViewById<AppCompatImageView>(R.id.id_image_edit_remove_bg)?.apply {
                            post {
                                setImageBitmap(result)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onSave(mode: EditMode) {
        when (mode) {
            // Filter_Only first captures the surface's filtered result into sourceBitmap, then
            // reuses the Filter save path.
            EditMode.Filter_Only -> {
                findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)?.getResultBitmap {
                    sourceBitmap = it
                    onSave(EditMode.Filter)
                }
            }
            else -> {
                // The PNG name carries the current millisecond time. Filter mode writes
                // sourceBitmap; any other mode writes resultBitmap.
                lifecycleScope.launchWithLog(onExecute = {
                    this@ImageEditActivity.showProgress(2131821229)
                    val file = File(PathManager.getInstance().getTemporaryFileSaveDir(), "ImageEdit_${System.currentTimeMillis()}.png")
                    if (mode == EditMode.Filter) {
                        BitmapUtil.saveBitmap(sourceBitmap, file.absolutePath)
                    } else {
                        BitmapUtil.saveBitmap(resultBitmap, file.absolutePath)
                    }

                    if (21845 == filterType) {
                        // This event is posted before the upload, so it is already sent even if
                        // the upload later fails.
                        EventBusUtils.instance.postEvent("guest_sign_image_task", file.absoluteFile)

                        // The saved file is scaled to fit 360 x 360 and encoded to a string, which
                        // is sent as a png stamp. The coroutine waits for the first response
                        // before continuing.
                        val bitmap = BitmapUtil.createBitmapFitRect(file, width = 360, height = 360)
                        val raw = BitmapUtil.bitmap2String(bitmap)
                        ApiService.addStampOrSignature(ReqStampOrSignatureBody().apply {
                            file_type = "png"
                            this.raw = raw
                            device_width = 0
                            category = "stamp"
                        }, true).awaitFirst()
                        // The payload is true only when the saved image came from RemoveBackground
                        // mode.
                        EventBusUtils.instance.postEvent("filter_image_task", mode == EditMode.RemoveBackground)
                    } else {
                        EventBusUtils.instance.postEvent("filter_image_task_end", file.absolutePath)
                    }

                    this@ImageEditActivity.stopProgress()
                    withContext(Dispatchers.Main) { finish() }
                }, onError = { e ->
                    this@ImageEditActivity.stopProgress()
                    AppNotSupportDialogFragment.showForError(this@ImageEditActivity, e)

                    when {
                        // Error code 413 gets its own toast; every other error shows the generic
                        // add-stamp failure message. The dialog above is shown in both cases.
                        e is ApiException && e.errorCode == 413 -> {
                            ToastUtil.showToast(getString(2131820842))
                        }
                        else -> {
                            ApiException.showError(e, getString(R.string.stamp_list_add_stamp_fail))
                        }
                    }
                })
            }
        }
    }


    /**
     * needCancel discards all bitmaps and fades the filter surface back in. Otherwise the activity
     * just closes.
     */
    override fun onBackgroundRemoveToggled(needCancel: Boolean) {
        if (needCancel) {
            recycleBitmaps()
            ViewAnimUtils.animateVisibility(findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs), show = true, duration = 200)
            ViewAnimUtils.animateVisibility(findViewById<AppCompatImageView>(R.id.id_image_edit_remove_bg), show = false, duration = 300)
        } else {
            finish()
        }
    }

    /**
     * Each bitmap is recycled only if not already recycled and is then nulled, which makes
     * repeated calls harmless.
     */
    private fun recycleBitmaps() {
        synchronized(bitmapLock) {
            sourceBitmap?.run {
                if (!this.isRecycled) {
                    this.recycle()
                }
            }
            sourceBitmap = null

            maskBitmap?.run {
                if (!this.isRecycled) {
                    this.recycle()
                }
            }
            maskBitmap = null

            resultBitmap?.run {
                if (!this.isRecycled) {
                    this.recycle()
                }
            }
            resultBitmap = null
        }

        // Clears the image view on its UI thread, because this method is also called from the
        // thread pool in onDestroy.
        findViewById<AppCompatImageView>(R.id.id_image_edit_remove_bg)?.apply {
            post {
                setImageBitmap(null)
            }
        }
    }

    /**
     * Back presses go to the editor view instead of the default handling, so pressing back does
     * not close the activity directly.
     */
    override fun onBackPressed() {
        findViewById<ImageEditView>(R.id.id_imageedit)?.onBackClicked()
    }

    /**
     * Each config string from the editor is applied straight to the filter surface.
     */
    override fun onFilterConfigChanged(filterConfig: String) {
        findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)?.setFilterWithConfig(filterConfig)
    }
}
