/*
 * Shows the user's stamps in a two-column grid, lets the user select or delete one, and adds new
 * stamps from the gallery or the camera. On creation the refresh layout is triggered at once, so
 * loadDates shows the cached list from SpUtils and then the server list from ApiService, each
 * passed to updateStampList. A picked or captured image goes through the cropper and then to
 * ImageEditActivity, and later EventBus messages make the screen reload the cached list. photoFile
 * is shared by the camera button, the activity result and the event handler, where a non-null
 * value marks a camera-based flow.
 */
package com.briribex.android.signhere.screen.member

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.StampOrSignatureBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.screen.member.adapter.StampListRecyclerViewAdapter
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.CameraUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.SpacesItemDecoration
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe

class StampListActivity : BaseActivity() {

    /**
     * View references stay null until onCreate looks them up, so every use goes through a safe
     * call.
     */
    private var galleryButton: ImageButton? = null
    private var cameraButton: ImageButton? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var refreshLayout: SmartRefreshLayout? = null

    // Adapter
    private var adapter: StampListRecyclerViewAdapter? = null

    // PickImage need
    private var photoUri: Uri? = null
    /**
     * Set only by the camera button and cleared when the camera result is not OK or when a filter
     * event arrives; onMessageEvent reads it to tell camera flows from gallery flows.
     */
    private var photoFile: File? = null

    /** 點擊 RecyclerView */
    private val onRecyclerItemListener: OnRecyclerItemListener by lazy {
        // Built lazily so the lambda can call back into this same listener through the property
        // (isTouchInside) once it is in use. Any exception thrown while handling a tap is printed
        // rather than rethrown.
        OnRecyclerItemListener(
            this,
            { vh: RecyclerView.ViewHolder, view: View ->
                try {
                    // Taps that arrive before onCreate has created the adapter are ignored.
                    val adapter = adapter ?: return@OnRecyclerItemListener
                    val holderView = vh as StampListRecyclerViewAdapter.StampListHolderView
                    // 判斷刪除鍵
                    if (onRecyclerItemListener.isTouchInside(holderView.button)) {
                        // A tap inside the holder's button goes to removeStampItem, and the
                        // current selection is left as it was.
                        val id = adapter.getStamp(holderView.adapterPosition).id
                        removeStampItem(id)
                        return@OnRecyclerItemListener
                    }

                    // Example: with item 2 selected, tapping item 5 checks 5, unchecks 2, redraws
                    // both and stores 5; tapping 5 again stops at the check below.
                    val position = vh.adapterPosition
                    val selectedPosition = adapter.selectedPosition
                    // 避免重複選取 Item
                    if (selectedPosition == position) return@OnRecyclerItemListener

                    // 取消選定現存的 Item
                    adapter.checkItem(position)
                    adapter.notifyItemChanged(position)
                    adapter.uncheckItem(selectedPosition)
                    adapter.notifyItemChanged(selectedPosition)

                    adapter.selectedPosition = position
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
    }

    /**
     * Only a result of RESULT_OK moves the flow on; a cancelled camera capture also drops
     * photoFile so that a later filter event is not counted as a camera flow.
     */
    @SuppressLint("StaticFieldLeak")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 8193) photoFile = null
            return
        }

        when (requestCode) {
            // 照片剪裁
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // The crop result Intent is handed unchanged to ImageEditActivity together with
                // the request code 21845.
                if (data == null) return
                ImageEditActivity.startEditActivity(this, data, 21845)
            }
            // 相機 (8193)、相簿 (8194) 結果
            8193, 8194 -> {
                // A gallery result carries its image in data.data, while a camera result uses the
                // file whose URI was given to the camera; if either one is missing, no crop
                // starts.
                val imageUri = if (requestCode == 8194) {
                    data?.data ?: return
                } else {
                    photoFile?.let { Uri.fromFile(it) }
                } ?: return
                // 照片剪裁
                CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .setOutputUri(Uri.fromFile(PathManager.getInstance().cropCacheFile))
                    .setFlipHorizontally(false)
                    .start(this)
            }
        }
    }

    /**
     * The activity is registered with EventBus before anything else and unregistered in onDestroy,
     * so onMessageEvent receives events only while the activity exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusUtils.instance.register(this)
        setContentView(R.layout.activity_stamp_list)

        // layout
        refreshLayout = findViewById(R.id.refresh_layout)
        refreshLayout?.run {
            // 是否啟用加載更多
            setEnableLoadMore(false)
            // Every pull-to-refresh, and the autoRefresh call below, reloads the list with the
            // cache shown first.
            setOnRefreshListener {
                loadDates(isRefresh = true)
            }
        }
        galleryButton = findViewById(R.id.gallery_button)
        cameraButton = findViewById(R.id.camera_button)
        recyclerView = findViewById(R.id.recycler_view)
        emptyView = findViewById(R.id.emptyView)


        // 設定 List 軸向，對 View 做設定
        adapter = StampListRecyclerViewAdapter(baseContext)
        // Grid of two columns, spaced by the mini_margin dimension.
        recyclerView?.layoutManager = GridLayoutManager(baseContext, 2)
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(
            SpacesItemDecoration(
                resources.getDimension(R.dimen.mini_margin).toInt()
            )
        )
        recyclerView?.addOnItemTouchListener(onRecyclerItemListener)

        // 馬上要求重新整理資料
        refreshLayout?.autoRefresh()

        // 相機、相簿鍵事件
        val gallery = galleryButton ?: return
        val camera = cameraButton ?: return
        setOnClickListeners(this, {
            when (it.id) {
                // 相簿物件
                R.id.gallery_button -> {
                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.STAMP_LIST_GALLERY)
                    CameraUtils.pickImage(this, 8194)
                }
                // 相機物件
                R.id.camera_button ->
                    try {
                        // The camera writes into a new file in the temporary save directory,
                        // created empty first; the camera receives a share URI for that file,
                        // while onActivityResult later builds a plain file URI from photoFile.
                        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.STAMP_LIST_CAMERA)
                        val directory = PathManager.getInstance().temporaryFileSaveDir
                        photoFile = File(directory, BrowserUtils.createFileName())
                        val photo = photoFile ?: return@setOnClickListeners
                        if (!photo.exists()) {
                            photo.createNewFile()
                        }
                        photoUri = PathManager.getInstance().getShareUriBySystem(applicationContext, photo)
                        CameraUtils.openSystemCamera(this, photoUri ?: return@setOnClickListeners, 8193)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
            }
        }, gallery, camera)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Any event, whatever its key, ends with the list being reloaded from the SpUtils cache on the
     * main thread.
     */
    @Subscribe
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            // 影像濾鏡調整 Task
            "filter_image_task" -> {
                // The message data must be a Boolean, or the cast throws. It is combined with
                // whether photoFile is set to choose one of four analytics event names, and a
                // camera flow then clears photoFile.
                val cameraFrom = messageEvent.data as Boolean
                if (photoFile == null) {
                    FirebaseEventUtils.instance.logAnalyticsEvent(
                            (if (cameraFrom) {
                                FirebaseEventNames.STAMP_GALLERY_FILTER_TRUE
                            } else {
                                FirebaseEventNames.STAMP_GALLERY_FILTER_FALSE
                            })
                    )
                } else {
                    FirebaseEventUtils.instance.logAnalyticsEvent(
                            (if (cameraFrom) {
                                FirebaseEventNames.STAMP_CAMERA_FILTER_TRUE
                            } else {
                                FirebaseEventNames.STAMP_CAMERA_FILTER_FALSE
                            })
                    )
                    photoFile = null
                }
            }
            "socket_mes_stamp" -> {
                // Hides the progress indicator before the cached list is reloaded below.
                stopProgress()
            }
        }
        lifecycleScope.launch(Dispatchers.Main) { updateStampList(SpUtils.instance.getStampOrSignatureList(true)) }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The toolbar title is set each time the window regains focus.
        if (hasFocus) initToolbar(getString(R.string.stamp_list), false)
    }

    /**
     * On a refresh the cached list is shown first, so the grid has content while the server
     * request is in flight; the server list then replaces it.
     */
    private fun loadDates(isRefresh: Boolean) {
        // 先顯示緩存資料，再向伺服器取得
        lifecycleScope.launchWithLog(onExecute = {
            withContext(Dispatchers.Main) {
                if (isRefresh) {
                    updateStampList(SpUtils.instance.getStampOrSignatureList(true))
                }
            }
            val list = ApiService.getStampList(true, false).awaitFirst()
            withContext(Dispatchers.Main) {
                updateStampList(list)
            }
        },onError = {
            AppNotSupportDialogFragment.showForError(this, it)
            ApiException.showError(it, getString(R.string.refresh_footer_failed))
        },onFinally = {
            withContext(Dispatchers.Main) {
                // Placed in onFinally rather than after updateStampList, so the refresh indicator
                // is stopped outside the success path as well.
                refreshLayout?.finishRefresh()
            }
        })

    }

    /**
     * Replaces the adapter's stamps, then shows either the empty view or the grid and never both;
     * locking on the activity means concurrent callers run one at a time.
     */
    @Synchronized
    private fun updateStampList(list: List<StampOrSignatureBean>) {
        adapter?.setStamps(list)
        if (adapter?.isEmpty() == true) {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    private fun removeStampItem(id: String) {
        // An empty id opens no dialog and sends no request.
        if (id.isEmpty()) return

        TipDialogFragment("", getString(R.string.delete), getString(R.string.sign_delete_confirm), "",
                { ok ->
                    if (!ok) return@TipDialogFragment
                    // After the user confirms, the server returns the updated stamp list, which
                    // replaces the grid contents; progress is stopped on success and on error.
                    lifecycleScope.launchWithLog(onExecute = {
                        showProgress(R.string.searching)
                        val list = ApiService.deleteStamp(id, true).awaitFirst()
                        stopProgress()
                        withContext(Dispatchers.Main) {
                            updateStampList(list)
                        }
                    },onError = {
                        stopProgress()
                        AppNotSupportDialogFragment.showForError(this, it)
                        ApiException.showError(it, getString(R.string.stamp_list_delete_stamp_fail))
                    })
                }).showTip(supportFragmentManager)
    }


    companion object {
        /**
         * 打開 [StampListActivity]
         * @param activity Activity context
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, StampListActivity::class.java)
            // NEW_TASK is set on the launch flags even though the caller passes an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
}
