/*
 * Shows the saved stamp or signature list in a horizontal strip, lets the user pick one, delete
 * one, or add a new one from the camera or the gallery. A camera or gallery tap starts a system
 * activity, onActivityResult sends the image to a rectangle PNG crop, and the crop result is
 * passed to ImageEditActivity. When a "filter_image_task" EventBus message arrives, the list is
 * reloaded from SpUtils and analytics are logged. Picking an item is forwarded to the parent
 * SignListDialogFragment. Deleting an item asks for confirmation, then calls the API, which
 * returns the updated list.
 */
package com.briribex.android.signhere.screen.signreader.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookSdk
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.StampOrSignatureBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.screen.member.bean.StampBean
import com.briribex.android.signhere.screen.signreader.adapter.ReaderViewSignListRecyclerViewAdapter
import com.briribex.android.signhere.utils.CameraUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.SignListDialogFragment
import com.briribex.android.signhere.widget.SpacesItemDecoration
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import java.io.File
import java.io.IOException

/**
 * Acts as the adapter's OnStampActionListener, so item taps and delete requests from the list come
 * back to onStampClicked and onStampIdSelected.
 */
class SignListSecondFragment : BaseFragment(), ReaderViewSignListRecyclerViewAdapter.OnStampActionListener {
    private var signListDialogFragment: SignListDialogFragment? = null
    private var cameraButton: ImageView? = null
    private var galleryButton: ImageView? = null
    private var emptyView: ImageView? = null
    private var stampRecyclerView: RecyclerView? = null
    private var stampAdapter: ReaderViewSignListRecyclerViewAdapter? = null
    /**
     * photoUri and photoFile are set by the camera button and read later in onActivityResult.
     * photoFile being non-null is also how onMessageEvent tells a camera import from a gallery
     * import.
     */
    private var photoUri: Uri? = null
    private var photoFile: File? = null
    private var progressLayout: RelativeLayout? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_second_sign_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraButton = view.findViewById(R.id.fragment_second_sign_list_camera_button)
        galleryButton = view.findViewById(R.id.fragment_second_sign_list_gallery_button)
        emptyView = view.findViewById(R.id.fragment_second_sign_list_empty_view)
        stampRecyclerView = view.findViewById(R.id.fragment_second_sign_list_recycler_view)
        stampAdapter = ReaderViewSignListRecyclerViewAdapter(context)
        // Reads the stored list with the true flag and fills the adapter, so the empty view and
        // list visibility are correct before the adapter is attached.
        val stampOrSignatureBeanList = SpUtils.instance.getStampOrSignatureList(true)
        setStamps(stampOrSignatureBeanList)
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        stampRecyclerView?.layoutManager = mLayoutManager
        stampRecyclerView?.setAdapter(stampAdapter)
        val space = resources.getDimension(R.dimen.invite_friend_grid_item_divider).toInt()

        // Adds the same dimension as spacing on the first two sides of each item and zero on the
        // last two.
        stampRecyclerView?.addItemDecoration(SpacesItemDecoration(space, space, 0, 0))
        stampAdapter?.setOnStampActionListener(this)
        progressLayout = view.findViewById(R.id.fragment_second_sign_list_progress_layout)
        val camera = cameraButton
        val gallery = galleryButton
        // Click handling is attached only when both buttons were found in the layout.
        if (camera != null && gallery != null) {
            mContext.setOnClickListeners({ v: View ->
                when (v.id) {
                    R.id.fragment_second_sign_list_gallery_button -> {
                        //Firebase事件紀錄:從相簿選擇檔案
                        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.FIREBASE_BTN_ALBUM)

                        // 8194 is the request code that onActivityResult treats as a gallery
                        // result.
                        CameraUtils.pickImageFromFragment(this@SignListSecondFragment, 8194)
                    }
                    R.id.fragment_second_sign_list_camera_button -> {
                        try {
                            //Firebase事件紀錄:使用相機拍照
                            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.FIREBASE_BTN_CAMERA)

                            val dir = PathManager.getInstance().temporaryFileSaveDir
                            val fileName = BrowserUtils.createFileName()
                            photoFile = File(dir, fileName)
                            // Creates the file only when it does not exist yet. An IOException
                            // from createNewFile is caught below, and in that case the camera is
                            // not opened.
                            if (photoFile == null || !photoFile!!.exists()) {
                                photoFile?.createNewFile()
                            }
                            // The camera app writes the photo to this URI, which is built from the
                            // file, not to the result intent.
                            photoUri = PathManager.getInstance().getShareUriBySystem(FacebookSdk.getApplicationContext(), photoFile)
                            // If no URI could be built, the click handler returns without opening
                            // the camera. 8193 marks the result as a camera result.
                            CameraUtils.openSystemCamera(this@SignListSecondFragment, photoUri ?: return@setOnClickListeners, 8193)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }, camera, gallery)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent of any other type makes this cast throw. A null parent leaves the field null,
        // so selection callbacks are then dropped.
        signListDialogFragment = parentFragment as SignListDialogFragment?
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK are ignored for every request code, including a cancelled
        // crop.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8193 || requestCode == 8194) {
                var uri: Uri? = null
                if (requestCode == 8194) {
                    // ActivityResult = Gallery
                    uri = data?.data
                    if (uri == null) {
                        return
                    }
                } else {
                    // ActivityResult = Camera
                    if (photoFile != null && photoFile!!.exists()) {
                        uri = Uri.fromFile(photoFile)
                    }
                    if (uri == null) {
                        return
                    }
                }
                // Crops to a rectangle PNG written to the crop cache file, with rotation disabled.
                // The crop activity reports back to this fragment with
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(uri)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .setOutputUri(Uri.fromFile(PathManager.getInstance().cropCacheFile))
                        .setAllowRotation(false)
                        .start(mContext, this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val cropResultData = data ?: return
                // The whole crop result intent is handed to the edit screen, started from the host
                // activity with request code 21845.
                ImageEditActivity.startEditActivity(mActivity, cropResultData, 21845)
            }
        }
    }

    /**
     * An empty id is ignored, so no request is sent.
     */
    private fun removeStampItemConfirm(id: String) {
        if (id.isEmpty()) {
            return
        }
        // The progress overlay is shown on the main thread before the network call and hidden on
        // both the success and the error path.
        lifecycleScope.launchWithLog(onExecute = {
            withContext(Dispatchers.Main) {
                progressLayout?.visibility = View.VISIBLE
            }

            val stamps = ApiService.deleteStampAndList(id, true).awaitFirst()
            withContext(Dispatchers.Main) {
                progressLayout?.visibility = View.GONE
                setStamps(stamps)
            }
        }, onError = { e ->
            withContext(Dispatchers.Main) {
                progressLayout?.visibility = View.GONE
            }
            AppNotSupportDialogFragment.showForError(activity, e)
            ApiException.showError(e, getString(R.string.sign_list_delete_sign_fail))
        })
    }

    override fun onStampClicked(position: Int, stampBean: StampBean) {
        // Swaps the selection only when a different item is tapped. For example, with 2 selected
        // and 5 tapped, item 5 is checked, 2 is unchecked, both rows are redrawn and
        // selectedPosition becomes 5. Tapping the already selected item skips the redraw but still
        // sends its id and file source to the parent dialog.
        stampAdapter?.apply {
            val previous = selectedPosition
            if (previous != position) {
                checkItem(position)
                uncheckItem(previous)
                notifyItemChanged(position)
                notifyItemChanged(previous)
                selectedPosition = position
            }
            signListDialogFragment?.onSelectSign_Draw(stampBean.id, stampBean.fileSource)
        }
    }

    override fun onStampIdSelected(position: Int, id: String) {
        // The confirmation dialog runs the delete only when its callback reports isConfirm as
        // true.
        val deleteStampTipDialog = TipDialogFragment("", getString(R.string.MSG0000001), getString(R.string.delete_stamp), "") { isConfirm ->
            if (isConfirm) {
                removeStampItemConfirm(id)
            }
        }
        deleteStampTipDialog.showTip(childFragmentManager)
    }

    fun setStamps(list: List<StampOrSignatureBean>?) {
        stampAdapter?.setStamps(list)
        // If the adapter is null or empty, the empty view is shown and the list is hidden;
        // otherwise the reverse.
        emptyView?.visibility = if (stampAdapter != null && !stampAdapter!!.isEmpty) View.GONE else View.VISIBLE
        stampRecyclerView?.visibility = if (stampAdapter != null && !stampAdapter!!.isEmpty) View.VISIBLE else View.GONE
    }

    /*****************************************************************************
     ****  EventBus
     ****************************************************************************/
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Registers before super.onCreate and unregisters in onDestroy, so events reach this
        // fragment for the whole span between those two calls.
        EventBusUtils.instance.register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        // Only the "filter_image_task" key is handled. Its data is cast to Boolean: true logs a
        // done event, false logs an interrupt event, and non-Boolean data throws.
        if ("filter_image_task" == messageEvent.key) {
            if (photoFile == null) {
                //Firebase事件紀錄:裁切從相簿
                FirebaseEventUtils.instance.logAnalyticsEvent(if (messageEvent.data as Boolean) FirebaseEventNames.FIREBASE_IMPORT_SIGNATURE_DONE_ALBUM else FirebaseEventNames.FIREBASE_IMPORT_SIGNATURE_INTERRUPT_ALBUM)
            } else {
                //Firebase事件紀錄:裁切從相機
                FirebaseEventUtils.instance.logAnalyticsEvent(if (messageEvent.data as Boolean) FirebaseEventNames.FIREBASE_IMPORT_SIGNATURE_DONE_CAMERA else FirebaseEventNames.FIREBASE_IMPORT_SIGNATURE_INTERRUPT_CAMERA)
                // Clears photoFile after a camera import, so a later gallery import is logged as
                // coming from the album.
                photoFile = null
            }
            // Reloads the stored list whether the import finished or was interrupted.
            setStamps(SpUtils.instance.getStampOrSignatureList(true))
        }
    }
}
