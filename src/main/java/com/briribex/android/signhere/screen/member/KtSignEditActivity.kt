/*
 * Collects a signature and stores it on the server before returning to the caller. The signature
 * is either drawn on a SignatureEditView or, in GUEST mode, taken from a gallery or camera image.
 * launch sets the shared companion fields editType and addSignType and starts the screen for a
 * result, and onCreate wires the pen size seek bar, color list and buttons according to those
 * fields. On done, NORMAL mode saves the drawing with saveSignature and GUEST mode uploads it with
 * uploadSignatureFile. Both paths get a Base64 string from exportSignature and encodeSignatureFile
 * and end in finishWithSignatureId. Picked or captured images go through the cropper and
 * ImageEditActivity, and a "guest_sign_image_task" event carrying a file path starts the upload
 * from that file.
 */
package com.briribex.android.signhere.screen.member

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.screen.member.adapter.ColorSelectAdapter
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.CameraUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.SignatureEditView
import com.briribex.android.signhere.widget.SpacesItemDecoration
import com.briribex.android.signhere.widget.SuperButton
import com.briribex.android.signhere.widget.commonlistener.OnColorSelectListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe

class KtSignEditActivity : BaseActivity() {
    /**
     * NORMAL saves the drawing as the user's own initial or signature, while GUEST shows the photo
     * and camera buttons and uploads to the cloud endpoint, returning the server id.
     */
    enum class EditType {
        NORMAL,
        GUEST
    }

    companion object {
        /**
         * Stores the mode in companion fields, which outlive any single activity instance and are
         * read in onCreate and the save methods, so they must be set before the activity starts.
         * The raw addSignType int is also used as the request code, so the caller can tell the two
         * kinds apart in its own onActivityResult. Any value other than ADD_FIRST_SIGN's ordinal,
         * for example 1 or 7, maps to ADD_SECOND_SIGN.
         */
        fun launch(activity: Activity, editType: EditType, addSignType: Int) {
            this.editType = editType
            this.addSignType = if (addSignType == AddSignType.ADD_FIRST_SIGN.ordinal) {
                AddSignType.ADD_FIRST_SIGN
            } else {
                AddSignType.ADD_SECOND_SIGN
            }
            activity.startActivityForResult(Intent(activity, KtSignEditActivity::class.java), addSignType)
        }

        /**
         * Shared by every instance; it keeps the value from the last launch call, or NORMAL if
         * launch was never called.
         */
        var editType = EditType.NORMAL

        // 記錄要新增的簽名為哪一種
        var addSignType: AddSignType? = AddSignType.ADD_FIRST_SIGN
    }

    /**
     * Request codes that tell the gallery and camera results apart in onActivityResult.
     */
    private val REQUEST_CAMERA = 8193
    private val REQUEST_PHOTO = 8194

    /**
     * Pen width, shown with the "pt" label; it follows the seek bar progress and is passed to
     * setPen on each change.
     */
    private var signSize = 10
    /**
     * Palette shown by the color list; the index the adapter reports is used directly as an index
     * into this array.
     */
    private val colorOptions = intArrayOf(
        Color.parseColor("#000000"),
        Color.parseColor("#ff3b30"),
        Color.parseColor("#0076ff")
    )
    /**
     * Pen color passed to setPen; it is replaced by colorOptions[index] when the user picks a
     * color.
     */
    private var signColor = 0
    private var colorAdapter: ColorSelectAdapter? = null
    /**
     * Camera output file; its path goes into the saved instance state under "temp_file", so
     * onActivityResult can still find the photo if the activity is recreated while the camera app
     * is open.
     */
    private var tempFile: File? = null

    /**
     * Path of the image last encoded for saving: set by exportSignature to the exported PNG or by
     * onMessageEvent to the received path, and handed back to the caller as the signPath extra.
     */
    private var signPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tempFile = savedInstanceState?.getString("temp_file")?.let { File(it) }
        // Paired with unregister in onDestroy, so onMessageEvent receives events only while this
        // screen exists.
        EventBusUtils.instance.register(this)
        setContentView(R.layout.activity_edit_sign)
        findViewById<SeekBar>(R.id.id_edit_sign_size).apply {
            progress = signSize
        }
        // The initial label shows signSize with a "pt" suffix, for example "10pt", the same format
        // used after each seek bar change.
        findViewById<TextView>(R.id.id_edit_sign_size_content).text = "${signSize}pt"

        // The first color is shown as selected when the screen opens.
        colorAdapter = ColorSelectAdapter(colorOptions).apply { setSelectedIndex(0) }

        findViewById<RecyclerView>(R.id.id_edit_sign_colorList).run {
            layoutManager = LinearLayoutManager(this@KtSignEditActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = colorAdapter
            addItemDecoration(SpacesItemDecoration(24))
        }

        // Alpha 255 makes the pen fully opaque; the same alpha is passed on every later setPen
        // call.
        findViewById<SignatureEditView>(R.id.id_edit_sign_signatureEditView).setPen(signSize, signColor, 255)

        findViewById<TextView>(R.id.id_edit_sign_annotation).apply {
            // The hint stays visible until the first touch on the drawing view hides it.
            visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.id_edit_sign_photos).apply {
            // Gallery and camera sources are offered only in GUEST mode, the mode whose done path
            // uploads to the cloud.
            visibility = if (editType == EditType.NORMAL) View.GONE else View.VISIBLE
        }

        findViewById<ImageView>(R.id.id_edit_sign_camera).apply {
            visibility = if (editType == EditType.NORMAL) View.GONE else View.VISIBLE
        }

        setOnClickListeners(
            listener = { v ->
                when (v) {
                    findViewById<ImageButton?>(R.id.id_edit_sign_back) -> {
                        finish()
                    }
                    findViewById<TextView?>(R.id.id_edit_sign_done) -> {
                        // An untouched canvas only shows a toast, and nothing is saved.
                        if (findViewById<SignatureEditView>(R.id.id_edit_sign_signatureEditView).isEmpty) {
                            Toast.makeText(this, R.string.open_sign_align_message, Toast.LENGTH_LONG).show()
                        } else {
                            // NORMAL saves with a category and returns no id; GUEST uploads the
                            // image and returns the server id.
                            when (editType) {
                                EditType.NORMAL -> saveSignatureImg()
                                else -> saveSignatureImgToCloud(false)
                            }
                        }
                    }
                    findViewById<SuperButton?>(R.id.id_edit_sign_clear) -> {
                        // Clearing also brings back the hint that the first touch hid.
                        clearSignatureView()
                        findViewById<TextView>(R.id.id_edit_sign_annotation).apply {
                            visibility = View.VISIBLE
                        }
                    }
                    findViewById<ImageView?>(R.id.id_edit_sign_photos) -> {
                        // The button is dimmed and disabled for 300 ms before the picker opens, so
                        // further taps in that window start nothing more.
                        v.alpha = 0.4f
                        v.isEnabled = false
                        v.postDelayed({
                            v.alpha = 1.0f
                            v.isEnabled = true
                            CameraUtils.pickImage(this, REQUEST_PHOTO)
                        }, 300)
                    }
                    findViewById<ImageView?>(R.id.id_edit_sign_camera) -> {
                        v.alpha = 0.4f
                        v.isEnabled = false
                        v.postDelayed({
                            v.alpha = 1.0f
                            v.isEnabled = true
                            // Each shot gets a fresh file name. The file is created up front so
                            // that a share URI can be built for the camera app to write into, and
                            // tempFile keeps it for onActivityResult.
                            val file = File(PathManager.getInstance().temporaryFileSaveDir, BrowserUtils.createFileName())
                            if (!file.exists()) {
                                file.createNewFile()
                            }
                            tempFile = file
                            CameraUtils.openSystemCamera(
                                this@KtSignEditActivity,
                                PathManager.getInstance().getShareUriBySystem(applicationContext, tempFile),
                                REQUEST_CAMERA
                            )
                        }, 300)
                    }
                }
            },
            findViewById(R.id.id_edit_sign_back),
            findViewById(R.id.id_edit_sign_done),
            findViewById(R.id.id_edit_sign_clear),
            findViewById(R.id.id_edit_sign_photos),
            findViewById(R.id.id_edit_sign_camera)
        )

        findViewById<SeekBar?>(R.id.id_edit_sign_size)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress maps straight to pen width; for example, progress 25 shows "25pt" and
                // draws with width 25.
                signSize = progress
                findViewById<TextView?>(R.id.id_edit_sign_size_content)?.text = "${progress}pt"
                findViewById<SignatureEditView?>(R.id.id_edit_sign_signatureEditView)?.setPen(signSize, signColor, 255)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // do nothing
            }
        })

        colorAdapter?.setListener(object : OnColorSelectListener {
            override fun onColorSelected(index: Int) {
                // The reported index selects from colorOptions, and the pen is reset at once with
                // the current size.
                signColor = colorOptions[index]
                findViewById<SignatureEditView>(R.id.id_edit_sign_signatureEditView).setPen(signSize, signColor, 255)
            }
        })

        // Returning false lets the SignatureEditView still handle the touch and draw; this
        // listener only hides the hint.
        findViewById<SignatureEditView?>(R.id.id_edit_sign_signatureEditView)?.setOnTouchListener { _, _ ->
            findViewById<TextView>(R.id.id_edit_sign_annotation).apply {
                visibility = View.GONE
            }
            return@setOnTouchListener false
        }
    }

    private fun clearSignatureView() {
        findViewById<SignatureEditView?>(R.id.id_edit_sign_signatureEditView)?.apply {
            clear()
            invalidate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_PHOTO) {
                // A gallery pick comes back as a URI in the intent, while a camera shot is read
                // from tempFile, which the camera was told to fill.
                val fileUri = if (requestCode == REQUEST_PHOTO) {
                    data?.data
                } else {
                    Uri.fromFile(tempFile)
                }
                fileUri?.let {
                    // The crop writes a PNG to the shared cropFile without rotation. Its result
                    // comes back to this method with CROP_IMAGE_ACTIVITY_REQUEST_CODE, which is handled below.
                    CropImage.activity(it)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .setOutputUri(Uri.fromFile(PathManager.getInstance().cropCacheFile))
                        .setAllowRotation(false)
                        .start(this)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // 開啟編輯影像頁面
                data?.let {
                    // The cropper's result intent is passed on to ImageEditActivity under its own
                    // request code, which no branch in this method handles.
                    ImageEditActivity.startEditActivity(this, it, 21845)
                }
            }
        }
    }

    override fun onBackPressed() {
        // Clears the drawing before leaving, as finishWithSignatureId also does.
        clearSignatureView()
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tempFile?.let { outState.putString("temp_file", it.absolutePath) }
    }

    /**
     * When isFormPhoto is true, the file at signPath (as set by onMessageEvent) is encoded;
     * otherwise the drawn signature is exported first. The id of the uploaded item goes back to
     * the caller. Any failure stops the progress, shows the not-supported dialog for that error
     * and shows an error message with the add-fail string as fallback.
     */
    private fun saveSignatureImgToCloud(isFormPhoto: Boolean) {
        lifecycleScope.launchWithLog(onExecute = {
            showProgress(R.string.loading)
            val signCode = if (isFormPhoto) encodeSignatureFile(signPath).awaitFirst() else exportSignature().awaitFirst()
            var bean = ApiService.uploadSignatureFile(signCode).awaitFirst()
            stopProgress()
            withContext(Dispatchers.Main) {
                finishWithSignatureId(bean.id)
            }
        }, onError = { error ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(this, error)
            ApiException.showError(error, getString(R.string.sign_list_add_sign_fail))
        })
    }

    /**
     * Saves the drawing as the account's initial or signature, chosen from the companion
     * addSignType. No id comes back here, so the result carries 0 as signature_id.
     */
    private fun saveSignatureImg() {
        lifecycleScope.launchWithLog(onExecute = {
            showProgress(R.string.loading)
            val signCode = exportSignature().awaitFirst()
            ApiService.saveSignature(ReqStampOrSignatureBody().apply {
                file_type = "png"
                raw = signCode
                device_width = 0
                // ADD_FIRST_SIGN is stored as "initial", and any other type as "signature".
                category = if (addSignType == AddSignType.ADD_FIRST_SIGN) "initial" else "signature"
            }, false).awaitFirst()
            stopProgress()
            withContext(Dispatchers.Main) {
                finishWithSignatureId(0)
            }
        }, onError = { error ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(this, error)
            ApiException.showError(error, getString(R.string.sign_list_add_sign_fail))
        })
    }

    /**
     * The result extras are the signature id (0 when it comes from saveSignatureImg) and signPath,
     * which is null if nothing set it.
     */
    private fun finishWithSignatureId(signatureId: Long) {
        val intent = Intent()
        intent.putExtra("signature_id", signatureId)
        intent.putExtra("signPath", signPath)
        setResult(Activity.RESULT_OK, intent)
        clearSignatureView()
        finish()
    }

    /**
     * Compresses the image at filePath, then decodes the compressed file through Glide at 320 by
     * 320 with the memory cache skipped, waiting on get() for the bitmap, and emits it as a Base64
     * string.
     */
    private fun encodeSignatureFile(filePath: String?): Observable<String> {
        return Observable.just(filePath ?: "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .flatMap {
                BrowserUtils.compressImage(this@KtSignEditActivity, File(it))
                    .flatMap { tempFile ->
                        val bitmap = GlideApp.with(this@KtSignEditActivity)
                            .asBitmap()
                            .load(tempFile)
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .submit(320, 320)
                            .get()
                        // Encoded before recycling, since a recycled bitmap can no longer be read;
                        // recycling then frees its pixel memory.
                        val base64 = BitmapUtil.bitmap2String(bitmap)
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        // The !! throws if bitmapToBase64 returns null. The error then reaches the
                        // launchWithLog onError handler, which shows the failure dialog.
                        Observable.just(base64!!)
                    }
            }
    }

    /**
     * Renders the SignatureEditView into a bitmap cropped to its signViewRect and writes it to
     * sign_picture.png in the temporary directory. It then records that path in signPath and
     * encodes the file through encodeSignatureFile, so drawn and photo signatures get the same
     * compression and size.
     */
    private fun exportSignature(): Observable<String> {
        return Observable.just<SignatureEditView>(findViewById(R.id.id_edit_sign_signatureEditView))
            .debounce(600, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .filter(AcceptAllViewFilter)
            .map {
                // The background is made transparent before capture, so the PNG holds only the
                // strokes.
                findViewById<SignatureEditView>(R.id.id_edit_sign_signatureEditView)
                    .setBackgroundColor(Color.TRANSPARENT)
                BitmapUtil.cropBitmap(BitmapUtil.loadBitmapFromView(findViewById<SignatureEditView>(R.id.id_edit_sign_signatureEditView)), findViewById<SignatureEditView>(R.id.id_edit_sign_signatureEditView).signViewRect)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .flatMap { bitmap ->
                val imgFile = File(PathManager.getInstance().temporaryFileSaveDir, "sign_picture.png")
                // The file name is fixed, so each export overwrites the one before it.
                if (!imgFile.exists()) {
                    imgFile.createNewFile()
                }
                BitmapUtil.saveBitmap(bitmap, imgFile.absolutePath)
                signPath = imgFile.absolutePath
                encodeSignatureFile(imgFile.absolutePath)
            }
    }

    /**
     * Returns true for every view, so the filter step passes the single item through unchanged.
     */
    private object AcceptAllViewFilter : Predicate<SignatureEditView> {
        override fun test(view: SignatureEditView): Boolean {
            return true
        }
    }

    /**
     * Only the "guest_sign_image_task" key is acted on: the string form of its data is taken as
     * the image path and uploaded as a photo signature. Events with other keys are ignored.
     */
    @Subscribe
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            "guest_sign_image_task" -> {
                signPath = messageEvent.data.toString()
                saveSignatureImgToCloud(true)
            }
        }
    }

    /**
     * launch compares the caller's int against these ordinals, so 0 selects ADD_FIRST_SIGN, which
     * saveSignatureImg stores under the category "initial".
     */
    enum class AddSignType {
        ADD_FIRST_SIGN,ADD_SECOND_SIGN
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops event delivery once the screen is destroyed, so a late event can no longer start
        // an upload here.
        EventBusUtils.instance.unregister(this)
    }
}
