/*
 * Runs a camera screen that gathers a list of images, from shots taken with the CameraView or
 * picked from the gallery through Matisse, and hands that list to CameraEditActivity. The
 * companion launchers ask for the camera permission first and start the screen only when it is
 * granted; toPageWithData also parks a starting list in ActivityDataHolder, which onCreate copies
 * into imageItems. Each shot is written to a timestamped PNG under the cache directory, appended
 * to imageItems, and shown by updatePhotoPanel as a count plus a thumbnail of the last image.
 * Edits made on the edit screen come back as an EventBus message that replaces the whole list.
 */
package com.briribex.android.signhere.screen.main.camera

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.signature.ObjectKey
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.base.PermissionActivity
import com.briribex.android.signhere.screen.main.camera.bean.PhotosOverrideBean
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.bean.ImageItem
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.glide.GlideApp
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.FileCallback
import com.otaliastudios.cameraview.PictureResult
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File

class CameraActivity : BaseActivity() {

    companion object {
        /**
         * Does nothing unless the caller is a PermissionActivity, and the screen opens only when
         * the callback reports the permission granted; unlike toPageWithData it stores no list in
         * ActivityDataHolder.
         */
        fun toPage(activity: Activity, isSendMode: Boolean, openType: String) {
            if (activity is PermissionActivity) {
                activity.requestPermissionsIfNeeded(
                    {
                        if (it) {
                            Intent(activity, CameraActivity::class.java).apply {
                                putExtra("isSendMode", isSendMode)
                                putExtra("open_Type", openType)
                            }.run { activity.startActivity(this) }
                        }
                    },
                    R.string.permission_camera_reminder_content,
                    Manifest.permission.CAMERA
                )
            }
        }

        fun toPageWithData(activity: Activity, isSendMode: Boolean, data: List<ImageItem>?, openType: String) {
            if (activity is PermissionActivity) {
                activity.requestPermissionsIfNeeded(
                    {
                        if (it) {
                            // The list goes through the holder rather than the Intent, and a null
                            // list is stored as an empty one, so onCreate always finds a list
                            // under this key after this launcher runs.
                            ActivityDataHolder.instance.put(KEY_IMAGES_LIST, data ?: arrayListOf<ImageItem>())
                            Intent(activity, CameraActivity::class.java).apply {
                                putExtra("isSendMode", isSendMode)
                                putExtra("open_Type", openType)
                            }.run { activity.startActivity(this) }
                        }
                    },
                    R.string.permission_camera_reminder_content,
                    Manifest.permission.CAMERA
                )
            }
        }

        /**
         * Shared by toPageWithData (put), onCreate (read) and onDestroy (remove).
         */
        private const val KEY_IMAGES_LIST = "CameraActivityDataList"
        /**
         * Matched in onActivityResult to pick out the Matisse gallery result.
         */
        private const val REQUEST_CODE_CHOOSE_FROM_CAMERA = 1002
    }

    /**
     * Read from the Intent in onCreate and only passed on to CameraEditActivity.
     */
    private var sendMode = false
    /**
     * Ordered image list; each item gets its position in the list as its index when it is added.
     */
    private val imageItems = arrayListOf<ImageItem>()
    /**
     * Stays SIGN_OTHER_OPEN until onCreate sets it from whatever parseOpenType returns for the
     * extra.
     */
    private var openType: SigningTaskActivity.OpenType = SigningTaskActivity.OpenType.SIGN_OTHER_OPEN

    /**
     * Lazy because the inner listener needs the activity; it is first created when onCreate
     * registers it.
     */
    private val cameraListener: CameraListener by lazy { FocusCameraListener() }

    private inner class FocusCameraListener : CameraListener() {
        /**
         * Set by the focus start and end callbacks and read by both runnables to tell whether a
         * focus is still in progress.
         */
        @Volatile
        private var focusing: Boolean = false
        private var focusPoint: PointF = PointF()

        // Focus was started but never ended: trigger autofocus again at the same point
        private val refocusRunnable = Runnable {
            if (focusing) findViewById<CameraView>(R.id.id_camera).startAutoFocus(focusPoint.x, focusPoint.y)
        }

        /**
         * Clears the indicator only if no new focus began during the delay, so a focus started
         * within that second keeps its focusing drawable.
         */
        private val clearFocusRunnable = Runnable {
            if (!focusing) {
                val focusView = findViewById<View>(R.id.id_camera_focus)
                focusView.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        private fun rotateView(view: View, rotation: Int) {
            ObjectAnimator.ofFloat(view, "rotation", rotation.toFloat())
                .setDuration(300)
                .start()
        }

        override fun onAutoFocusStart(point: PointF) {
            super.onAutoFocusStart(point)
            //开始对焦
            focusing = true
            val focusView = findViewById<View>(R.id.id_camera_focus)
            focusPoint = point
            focusView.setBackgroundResource(R.drawable.camera_focusing)
            // Centres the indicator on the touch point: a 100 px wide view at point x 300 gets x
            // 250.
            focusView.x = point.x - focusView.width / 2
            focusView.y = point.y - focusView.height / 2
            // If no end callback arrives within 3 s, refocusRunnable starts autofocus again at the
            // same point; onAutoFocusEnd cancels it.
            messageHandler.postDelayed(refocusRunnable, 3000)
        }

        override fun onAutoFocusEnd(success: Boolean, point: PointF) {
            super.onAutoFocusEnd(success, point)
            // Cancelled first so a pending refocus cannot fire after this focus has already ended.
            messageHandler.removeCallbacks(refocusRunnable)
            focusing = false
            focusPoint = point
            val focusView = findViewById<View>(R.id.id_camera_focus)
            focusView.setBackgroundResource(if (success) R.drawable.camera_focus_success else R.drawable.camera_focus_failed)
            // Drops any earlier clear request, so repeated ends restart the one-second timer
            // instead of stacking clears.
            focusView.removeCallbacks(clearFocusRunnable)
            focusView.postDelayed(clearFocusRunnable, 1000)
        }

        override fun onCameraError(exception: CameraException) {
            super.onCameraError(exception)
            ToastUtil.showToast(R.string.camera_service_currently_not_supported)
            // The screen closes one second after the toast is shown.
            messageHandler.postDelayed({
                finish()
            }, 1000)
        }

        override fun onPictureTaken(result: PictureResult) {
            super.onPictureTaken(result)
            try {
                // Shots are kept under the app cache directory in a Camera folder; any exception
                // from creating the folder or file ends in the save_fail toast.
                val cameraSavePath = File(cacheDir, "Camera")
                if (!cameraSavePath.exists()) {
                    cameraSavePath.mkdirs()
                }
                val file = File(cameraSavePath, "DottedSign_${System.currentTimeMillis()}.png")
                if (!file.exists()) {
                    file.createNewFile()
                }
                if (file.exists()) {
                    // toFile writes the picture and reports back through the callback; a null file
                    // means saving failed.
                    result.toFile(file, object : FileCallback {
                        override fun onFileReady(savedFile: File?) {
                            if (savedFile != null) {
                                // Appends with index equal to the current size, so it lands at the
                                // end with index matching its position.
                                imageItems.add(ImageItem(imageItems.size, savedFile.canonicalPath))
                                updatePhotoPanel()
                            } else {
                                ToastUtil.showToast(R.string.save_fail)
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtil.showToast(R.string.save_fail)
            }
        }

        override fun onOrientationChanged(orientation: Int) {
            super.onOrientationChanged(orientation)
            // Orientation changes are ignored while the camera is closed.
            if (!findViewById<CameraView>(R.id.id_camera).isOpened) return
            // Counter-rotate the shutter button so it stays upright
            val rotation = when (orientation) {
                // Only 90 and 270 are swapped in sign; 0 and 180 pass through, so orientation 270
                // turns the button to 90 degrees.
                90 -> -90
                270 -> 90
                else -> orientation
            }
            rotateView(findViewById<ImageView>(R.id.id_camera_done), rotation)
        }
    }

    init {
        // Registers at construction, before onCreate, so events can arrive from then on; onDestroy
        // unregisters.
        EventBusUtils.instance.register(this)
    }

    private fun updatePhotoPanel() {
        val photosView = findViewById<ImageView>(R.id.id_camera_photos)
        val countView = findViewById<AppCompatTextView>(R.id.id_photos_count)
        // With an empty list both views are hidden; with three items the count reads 3 and the
        // thumbnail shows the third item's file.
        if (imageItems.isNullOrEmpty()) {
            photosView.visibility = View.GONE
            countView.text = "0"
            countView.visibility = View.GONE
        } else {
            photosView.visibility = View.VISIBLE
            countView.text = "${imageItems.size}"
            countView.visibility = View.VISIBLE
            loadThumbnail(imageItems.last().filePath)
        }
    }

    private fun loadThumbnail(path: String?) {
        if (path == null) return
        // Posting waits until the view has been laid out, so measuredWidth and measuredHeight are
        // its real size when sizing the bitmap.
        findViewById<ImageView>(R.id.id_camera_photos).post {
            GlideApp
                .with(findViewById<ImageView>(R.id.id_camera_photos))
                .asBitmap()
                .signature(ObjectKey(path))
                .load(path)
                .override(
                    findViewById<ImageView>(R.id.id_camera_photos).measuredWidth,
                    findViewById<ImageView>(R.id.id_camera_photos).measuredHeight
                )
                .into(findViewById<ImageView>(R.id.id_camera_photos))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled gallery pick or any other request code leaves the list unchanged.
        if (requestCode == REQUEST_CODE_CHOOSE_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            val paths = Matisse.obtainPathResult(data)
            // imageItems.size is read before addAll runs, so with 2 items and 3 picks the new
            // indices are 2, 3 and 4.
            imageItems.addAll(paths.mapIndexed { index, s -> ImageItem(index + imageItems.size, s) })
            updatePhotoPanel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras and the handed-over list are read before the layout is set, so updatePhotoPanel
        // below already sees the preloaded items.
        intent?.apply {
            sendMode = getBooleanExtra("isSendMode", false)
            openType = SigningTaskActivity.parseOpenType(getStringExtra("open_Type") ?: "")
            // Items are added only when the holder has a non-empty list under the key.
            val dataList = ActivityDataHolder.instance
                .getData(KEY_IMAGES_LIST) as List<ImageItem>?
            if (!dataList.isNullOrEmpty()) imageItems.addAll(dataList)
        }
        setContentView(R.layout.activity_camera)
        // With the activity as lifecycle owner, CameraView opens and closes the camera with the
        // activity's lifecycle.
        findViewById<CameraView>(R.id.id_camera).setLifecycleOwner(this)
        findViewById<CameraView>(R.id.id_camera).addCameraListener(cameraListener)
        updatePhotoPanel()

        setOnClickListeners({
            when (it) {
                findViewById<ImageView>(R.id.id_camera_done) -> {
                    // Taps while the camera is closed or a capture is running are ignored, so one
                    // tap gives at most one picture.
                    if (findViewById<CameraView>(R.id.id_camera).isOpened && !findViewById<CameraView>(R.id.id_camera).isTakingPicture) {
                        findViewById<CameraView>(R.id.id_camera).takePicture()
                    }
                }
                findViewById<ImageView>(R.id.id_camera_photos) -> {
                    // Passes the current list, send mode and the open type's name to the edit
                    // screen.
                    CameraEditActivity.start(this, imageItems, sendMode, openType.name)
                }
                findViewById<ImageView>(R.id.id_camera_gallery) -> {
                    // Lets the user pick up to nine images; the paths come back in
                    // onActivityResult under REQUEST_CODE_CHOOSE_FROM_CAMERA.
                    Matisse.from(this)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .maxSelectable(9)
                        .restrictOrientation(1)
                        .thumbnailScale(0.8f)
                        .autoHideToolbarOnSingleTap(true)
                        .gridExpectedSize(resources.getDimension(R.dimen.grid_expected_size).toInt())
                        .theme(R.style.Matisse_Galaxy)
                        .imageEngine(com.zhihu.matisse.engine.impl.GlideEngine())
                        .forResult(REQUEST_CODE_CHOOSE_FROM_CAMERA)
                }
            }
        }, findViewById<ImageView>(R.id.id_camera_done), findViewById<ImageView>(R.id.id_camera_gallery), findViewById<ImageView>(R.id.id_camera_photos))
    }

    override fun onDestroy() {
        // Clears the handed-over list so a later launch does not pick up stale images; a screen
        // recreated after a configuration change still reads it.
        if (isFinishing) ActivityDataHolder.instance.remove(KEY_IMAGES_LIST)
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so updatePhotoPanel touches views from that thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventMessage: EventMessage<*>) {
        when (eventMessage.key) {
            "camera edit datas is deleted or rotated or moved or added, refresh camera activity datas" -> {
                (eventMessage.data as List<PhotosOverrideBean>?)?.also {
                    imageItems.clear()
                    imageItems.addAll(it.mapIndexed { index, photosOverrideBean -> ImageItem(index, photosOverrideBean.path) })
                    updatePhotoPanel()
                }
            }
        }
    }
}
