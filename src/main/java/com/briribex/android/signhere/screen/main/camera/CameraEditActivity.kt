/*
 * Shows a set of captured or picked photos in a grid where the user can reorder, rotate, delete,
 * crop and add images before passing them on to SigningTaskActivity. The photo list arrives
 * through ActivityDataHolder under "dataList" and is copied into beanList, which is handed to
 * CameraEditAdapter. The adapter holds the working order and selection, and beanList is re-synced
 * from it before each use. Every change is broadcast over EventBus with the same refresh key so
 * the camera screen can mirror it. Cropping is a chain: crop screen, then ImageEditActivity, then
 * a "filter_image_task_end" event that writes the new path back.
 */
package com.briribex.android.signhere.screen.main.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.main.camera.adapter.CameraEditAdapter
import com.briribex.android.signhere.screen.main.camera.bean.PhotosOverrideBean
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.bean.ImageItem
import com.briribex.android.signhere.screen.signreader.drag.ItemTouchHelpCallback
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.ViewAnimUtils
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.PaddingItemDecoration
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.CameraEditFabMenu
import com.briribex.android.signhere.widget.CameraEditToolbar
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shared with the adapter and re-filled from adapter.getPhotos() before it is read or posted,
 * because the adapter may reorder or drop items on its own.
 */
@Suppress("DEPRECATION")
class CameraEditActivity : BaseActivity(), CameraEditToolbar.ToolbarCallback,
    CameraEditFabMenu.FabMenuCallback {

    private var toolbar: CameraEditToolbar? = null
    private var recyclerView: RecyclerView? = null
    private var bottomLayout: LinearLayout? = null
    private var deleteView: ImageView? = null
    private var rotateView: ImageView? = null
    private var fabMenu: CameraEditFabMenu? = null

    private var adapter: CameraEditAdapter? = null

    /**
     * Index of the photo being cropped and filtered; set when cropping starts and read when the
     * filtered path comes back, so it must not change between those two events.
     */
    private var selectedPosition = 0

    private val beanList: MutableList<PhotosOverrideBean> = ArrayList()

    private var openType: SigningTaskActivity.OpenType =
        SigningTaskActivity.OpenType.SIGN_OTHER_OPEN

    /**
     * Created lazily, on first use in initView, once the adapter exists; a long press starts a
     * drag.
     */
    private val itemTouchHelper: ItemTouchHelper by lazy {
        // moveItems only animates the visual swap in the grid, while onItemMoved asks the adapter
        // to reorder its own data once the item is placed.
        val callback = ItemTouchHelpCallback(
            isLongPressDragEnable = true,
            onSelectedChanged = null,
            moveItems = { oldHolder, newHolder ->
                adapter?.notifyItemMoved(
                    oldHolder.adapterPosition,
                    newHolder.adapterPosition
                )
                true
            },
            onItemMoved = { oldPosition, newPosition ->
                adapter?.onItemMoved(oldPosition, newPosition)
            },
        )
        ItemTouchHelper(callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_edit)
        // Registered before the empty-list check, so an early finish still reaches the unregister
        // in onDestroy.
        EventBusUtils.instance.register(this)

        intent.getBooleanExtra("isSendMode", false)
        // A missing extra becomes an empty string for parseOpenType to handle.
        openType = SigningTaskActivity.parseOpenType(intent.getStringExtra("open_type") ?: "")
        // The list travels in memory through ActivityDataHolder rather than as Intent extras; a
        // null or empty list closes the screen at once.
        val dataList = ActivityDataHolder.instance.getData("dataList") as List<ImageItem>?
        if (dataList == null || dataList.isEmpty()) {
            finish()
            return
        }
        // If the first item has no file path it is skipped and the loop starts at 1. Each bean
        // keeps its original index, so with items [empty, a, b] the beans are (1, a) and (2, b).
        for (i in (if (TextUtils.isEmpty(dataList[0].filePath)) 1 else 0) until dataList.size) {
            val bean = PhotosOverrideBean(i, dataList[i].filePath)
            beanList.add(bean)
        }
        initView()
    }

    private fun initView() {
        toolbar = findViewById(R.id.camera_edit_toolbar)
        bottomLayout = findViewById(R.id.camera_edit_bottom_layout)
        // The bottom delete and rotate bar starts hidden and only shows in edit mode.
        ViewAnimUtils.animateVisibility(bottomLayout, false, 500L)
        deleteView = findViewById(R.id.camera_edit_bottom_delete)
        rotateView = findViewById(R.id.camera_edit_bottom_rotate)
        fabMenu = findViewById(R.id.camera_edit_fab)
        initListeners()
        recyclerView = findViewById(R.id.camera_edit_recycler_view)
        recyclerView?.setHasFixedSize(true)
        adapter = CameraEditAdapter(beanList)
        recyclerView?.adapter = adapter
        val imageViewSize = resources.getDimension(R.dimen.photos_image_edit_image_size)
        val screenWidth = ScreenUtils.getScreenWidth(this)
        // Columns are whole images that fit across the screen. With a 1080 px width and 300 px
        // images there are 3 columns, and each cell of 360 px leaves (360 - 300) / 2 = 30 px on
        // each side, converted to dp for the decoration.
        val spanCount = (screenWidth / imageViewSize).toInt()
        // 根据屏宽显示的个数计算间隔的宽度
        val horizontalSpace =
            ScreenUtils.px2dp(this, (screenWidth / spanCount - imageViewSize) / 2)
        val layoutManager =
            GridLayoutManager(baseContext, spanCount)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(PaddingItemDecoration(
            ScreenUtils.px2dp(
                this,
                resources.getDimension(R.dimen.photos_image_edit_margin_vertical)
            ),
            ScreenUtils.px2dp(
                this,
                resources.getDimension(R.dimen.photos_image_edit_margin_vertical)
            ),
            horizontalSpace,
            horizontalSpace
        ))
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onDestroy() {
        // The shared list is only dropped when the activity is really closing, so a configuration
        // change that recreates it can still read "dataList".
        if (isFinishing) ActivityDataHolder.instance.remove("dataList")
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    private fun initListeners() {
        toolbar?.setCallback(this)
        fabMenu?.setCallback(this)
        // Without both bottom views no click listener is set; the toolbar and fab callbacks above
        // are still attached.
        val deleteView = deleteView ?: return
        val rotateView = rotateView ?: return

        setOnClickListeners({ v: View ->
            when (v.id) {
                deleteView.id -> this.openRemoveImageDialog()
                rotateView.id -> {
                    val adapter = adapter ?: return@setOnClickListeners
                    // Rotation rewrites each selected photo through BitmapUtil and stores the
                    // returned path on the same bean. beanList is then re-synced, and the adapter
                    // update and refresh event run on the main thread.
                    lifecycleScope.launchWithLog(onExecute = {
                        this@CameraEditActivity.showProgress()
                        adapter.getSelectedPhotos().forEach { bean ->
                            bean.path = BitmapUtil.onRotateBitmap(bean.path)
                        }
                        beanList.clear()
                        beanList.addAll(adapter.getPhotos())
                        this@CameraEditActivity.stopProgress()
                        withContext(Dispatchers.Main) {
                            adapter.replacePhotos(beanList)
                            EventBusUtils.instance.postEvent(
                                "camera edit datas is deleted or rotated or moved or added, refresh camera activity datas",
                                beanList
                            )
                        }
                    }, onError = {
                        this@CameraEditActivity.stopProgress()
                    })
                }
                else -> {
                }
            }
        }, deleteView, rotateView)
    }

    /**
     * Confirms the edits: syncs beanList, tells the camera screen, and closes only this screen.
     */
    override fun onPrimaryAction() {
        beanList.clear()
        adapter?.getPhotos()?.let {
            beanList.addAll(it)
        }
        EventBusUtils.instance.postEvent(
            "camera edit datas is deleted or rotated or moved or added, refresh camera activity datas",
            beanList
        )
        finish()
    }

    override fun onBackClicked() {
        finish()
    }

    /**
     * Opens the Matisse picker for up to 9 images; the result comes back in onActivityResult under
     * request code 1002.
     */
    override fun onSecondaryAction() {
        Matisse.from(this)
            .choose(MimeType.ofImage())
            .countable(true)
            .maxSelectable(9)
            .restrictOrientation(1)
            .thumbnailScale(0.8f)
            .autoHideToolbarOnSingleTap(true)
            .gridExpectedSize(resources.getDimension(R.dimen.photos_matisse_grid_expected_size).toInt())
            .theme(R.style.Matisse_Zhihu)
            .imageEngine(com.zhihu.matisse.engine.impl.GlideEngine())
            .forResult(1002)
    }

    override fun onCheckAllChanged(isSelected: Boolean) {
        val adapter = adapter ?: return
        adapter.selectAll(isSelected)
        // The title shows the number of selected photos: all items when checking all, 0 when
        // clearing.
        toolbar?.setTitle(if (isSelected) adapter.itemCount else 0)
    }

    /**
     * Nothing happens when no photos remain. An open SigningTaskActivity is updated in place,
     * otherwise a new one is started. Then both camera screens are closed.
     */
    override fun onActionClicked() {
        beanList.clear()
        adapter?.getPhotos()?.let {
            beanList.addAll(it)
        }
        if (beanList.isEmpty()) return
        val signingActivity =
            ActivityNavigator.findActivity(SigningTaskActivity::class.java) as SigningTaskActivity?
        if (signingActivity == null) {
            SigningTaskActivity.start(this, beanList, openType)
        } else {
            signingActivity.updateImages(beanList)
        }
        ActivityNavigator.finishActivities(
            CameraActivity::class.java,
            CameraEditActivity::class.java
        )
    }

    override fun onEditModeChanged(isEditMode: Boolean) {
        if (isEditMode) {
            ViewAnimUtils.animateVisibility(fabMenu, false, 500L)
            // The bottom padding is applied after 500 ms, the same length as the visibility
            // animations, so the last row is not hidden behind the bottom bar once it is shown.
            // Leaving edit mode removes the padding at once.
            recyclerView?.let {
                it.postDelayed({
                    it.setPadding(
                        0, 0, 0,
                        resources.getDimension(R.dimen.photos_bottom_bar_height)
                            .toInt()
                    )
                }, 500)
            }
        } else {
            ViewAnimUtils.animateVisibility(fabMenu, true, 500L)
            recyclerView?.setPadding(0, 0, 0, 0)
        }
        ViewAnimUtils.animateVisibility(bottomLayout, isEditMode, 500L)
        adapter?.setSelectionMode(isEditMode)
    }

    /**
     * Handles adapter and editor events on the main thread; nothing is done before the adapter
     * exists.
     */
    @Suppress("UNCHECKED_CAST")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage<*>) {
        val action = message.key
        val adapter = adapter ?: return
        when (action) {
            "all_not_select" -> {
                // Updates the selected count in the title, and checks the select-all box only when
                // every photo is selected.
                val selectedCount = adapter.getSelectedPhotos().size
                toolbar?.setTitle(selectedCount)
                if (selectedCount == adapter.getPhotos().size)
                    toolbar?.enableAllChecked()
                else
                    toolbar?.disableAllChecked()
            }
            "filter_image_edit_start" -> {
                beanList.clear()
                beanList.addAll(adapter.getPhotos())
                // The payload is the adapter position. It indexes beanList, which was just
                // re-synced from the adapter, so the two orders match.
                val position = message.data as Int
                selectedPosition = position
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.CAMERA_EDIT_CROP_START)
                // The cropped PNG goes to a fixed cache file. The result returns in
                // onActivityResult under CropImage's request code.
                CropImage.activity(Uri.fromFile(File(beanList[position].path)))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .setOutputUri(Uri.fromFile(PathManager.getInstance().getCropCacheFile()))
                    .setFixAspectRatio(false)
                    .start(this)
            }
            "filter_image_task_end" -> {
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.CAMERA_EDIT_FILTER_DONE)
                // The payload is the path of the filtered image. It replaces the path at the
                // position saved when cropping began, then the grid is refreshed at that position.
                val path = message.data as String
                beanList[selectedPosition].path = path
                adapter.replacePhotos(beanList)
                adapter.notifyItemChanged(selectedPosition)
            }
            else -> {}
        }
    }

    /**
     * On confirm, only unselected photos are kept and the selection count is reset to 0.
     * Select-all is disabled when nothing is left, and the camera screen is told about the change.
     */
    private fun openRemoveImageDialog() {
        val dialog = TipDialogFragment(
            "",
            getString(R.string.camera_edit_remove_photos_title),
            getString(R.string.photos_remove_photos_content),
            "",
            callback = { isConfirm: Boolean ->
                if (!isConfirm) return@TipDialogFragment

                val adapter = adapter ?: return@TipDialogFragment
                val photos = adapter.getUnselectedPhotos()
                adapter.replacePhotos(photos)
                if (photos.isEmpty()) toolbar?.disableAllChecked()
                toolbar?.setTitle(0)
                beanList.clear()
                beanList.addAll(adapter.getPhotos())
                EventBusUtils.instance.postEvent(
                    "camera edit datas is deleted or rotated or moved or added, refresh camera activity datas",
                    beanList
                )
            },
        )
        dialog.showTip(supportFragmentManager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // New picks are appended after the current photos, with indices starting at the current
        // size. With 3 photos and 2 picks, the new beans get indices 3 and 4, and the picked flag
        // is false.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            val adapter = adapter ?: return
            beanList.clear()
            beanList.addAll(adapter.getPhotos())
            for (path in Matisse.obtainPathResult(data)) {
                val bean = PhotosOverrideBean(beanList.size, path, false)
                beanList.add(bean)
            }
            adapter.replacePhotos(beanList)
            EventBusUtils.instance.postEvent(
                "camera edit datas is deleted or rotated or moved or added, refresh camera activity datas",
                beanList
            )
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            // The crop result Intent is passed on whole to ImageEditActivity, whose result later
            // comes back as the "filter_image_task_end" event.
            if (data == null) return
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.CAMERA_EDIT_CROP_DONE)
            ImageEditActivity.startEditActivity(this, data, 21846)
        }
    }

    /**
     * Back first collapses an open fab menu, then leaves edit mode, and only then closes the
     * screen.
     */
    override fun onBackPressed() {
        fabMenu?.let {
            if (it.isExpanded()) {
                it.collapse()
                return
            }
        }

        toolbar?.let {
            if (it.mode == CameraEditToolbar.Mode.Edit) {
                it.setEditMode(false)
                return
            }
        }
        finish()
    }

    companion object {
        /**
         * Puts the list in ActivityDataHolder before starting, so that onCreate can read it.
         * FLAG_ACTIVITY_NEW_TASK is added to the launch Intent.
         */
        fun start(
            activity: Activity, paths: ArrayList<ImageItem>,
            isSendMode: Boolean, openType: String?,
        ) {
            ActivityDataHolder.instance.put("dataList", paths)
            Intent(
                activity,
                CameraEditActivity::class.java,
            ).let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra("isSendMode", isSendMode)
                it.putExtra("open_type", openType)
                activity.startActivity(it)
            }
        }
    }
}
