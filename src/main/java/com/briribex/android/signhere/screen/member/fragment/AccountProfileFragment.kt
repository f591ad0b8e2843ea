/*
 * Lets the user edit their display name and avatar, then saves both to the server. An avatar comes
 * either from the default icon list, which reports a choice through an EventBus
 * "Default_icon_reset" message, or from the gallery or camera; picked images are cropped to an
 * oval, compressed and previewed. The pending changes live in modifyBean, which is created in
 * onActivityCreated, filled by the event handler and compressFile, read by onSave and replaced
 * with a fresh instance after a successful save. The default icon row is filled first from the
 * SpUtils cache and then from the server.
 */
package com.briribex.android.signhere.screen.member.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.amazonaws.util.IOUtils
import com.bumptech.glide.signature.ObjectKey
import com.briribex.android.signhere.R
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.DefaultIconBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.AccountCenterActivity
import com.briribex.android.signhere.screen.member.adapter.AccountDefaultIconsAdapter
import com.briribex.android.signhere.screen.member.bean.AccountProfileModifyBean
import com.briribex.android.signhere.utils.CameraUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.CustomRecyclerView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.greenrobot.eventbus.Subscribe

class AccountProfileFragment : BaseFragment() {
    // Views
    private var avatarView: CircleImageView? = null
    private var editAvatarButton: ImageView? = null
    private var nameEdit: AppCompatEditText? = null
    private var saveView: TextView? = null
    private var iconRecycler: CustomRecyclerView? = null

    // Adapter
    private var iconAdapter: AccountDefaultIconsAdapter? = null

    // Popup
    private var avatarPopup: ListPopupWindow? = null
    /**
     * URI of the file the camera app writes into. It is set in showAvatarPicker before the camera
     * starts, and onActivityResult reads it for request code 1 instead of the result intent.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Null until onActivityCreated. Until then the safe calls in onMessageEvent and compressFile
     * drop their writes, and onSave's coroutine returns early.
     */
    private var modifyBean: AccountProfileModifyBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription covers the whole fragment lifetime, not just the view's. Handlers may
        // therefore run while views are null, and they reach views only through safe calls.
        EventBusUtils.instance.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Init views
        avatarView = view.findViewById(R.id.fgm_acc_info_avatar)
        editAvatarButton = view.findViewById(R.id.fgm_acc_info_edit_avatar)
        nameEdit = view.findViewById(R.id.fgm_acc_info_edit_name)
        saveView = view.findViewById(R.id.fgm_acc_info_save)
        iconRecycler = view.findViewById(R.id.fgm_acc_info_icons_recycler)

        iconRecycler?.apply {
            // The host activity must be an AccountCenterActivity, or this cast throws.
            setSwipeRefreshLayout((mActivity as AccountCenterActivity).swipeRefreshLayout)
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.HORIZONTAL }
        }

        val v = saveView
        val aV = avatarView
        val be = editAvatarButton
        val c = context

        // Click listeners are attached only when all three views and the context are present.
        if (v != null && aV != null && be != null && c != null) {
            c.setOnClickListeners({ handleClick(it) }, v, aV, be)
        }
    }

    @Subscribe
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            "account_refresh" -> {
                refreshUserInfo()
                onHttpDefaultIcons()
            }
            "icon_refresh" -> refreshUserInfo()
            "Default_icon_reset" -> {
                // The unchecked cast requires this key's payload to be a DefaultIconBean. Only the
                // icon id is recorded for saving; the URL is used just for the preview.
                val data = messageEvent.data as DefaultIconBean
                modifyBean?.defaultAvatarId = data.icon_id
                setImageHead(data.url100)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        modifyBean = AccountProfileModifyBean()
        refreshUserInfo()
        onHttpDefaultIcons()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 0 and 1 match the ones showAvatarPicker passes to pickImageFromFragment and
        // openSystemCamera.
        when (requestCode) {
            // Gallery
            0 -> {
                if (resultCode != Activity.RESULT_OK) return
                val dataUri = data?.data ?: return
                startCrop(dataUri)
            }

            // Camera
            1 -> {
                if (resultCode != Activity.RESULT_OK) return
                startCrop(cameraImageUri)
            }

            // Crop Image
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // A result code other than OK or the crop error code, such as a cancel, matches
                // neither branch and does nothing.
                val result = CropImage.getActivityResult(data)
                val file: File
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val uriPath = result.uri.path ?: return
                        file = File(uriPath)
                        compressFile(file)
                    }

                    CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> ToastUtil.showToast(result.error.message)
                }
            }
        }
    }

    /**
     * A null URI, for example when no camera file was prepared, skips cropping. The fixed aspect
     * ratio with an oval shape yields a circular crop, written as PNG to PathManager's crop cache
     * file.
     */
    private fun startCrop(uri: Uri?) {
        if (uri == null) return
        CropImage.activity(uri).apply {
            setGuidelines(CropImageView.Guidelines.OFF)
            setCropShape(CropImageView.CropShape.OVAL)
            setOutputCompressFormat(Bitmap.CompressFormat.PNG)
            setOutputUri(Uri.fromFile(PathManager.getInstance().getCropCacheFile()))
            setFixAspectRatio(true)
            start(mContext, this@AccountProfileFragment)
        }
    }

    private fun compressFile(originalFile: File) {
        // awaitFirst suspends until the Rx compression source emits its first value. Failures go
        // to launchWithLog rather than crashing.
        lifecycleScope.launchWithLog(onExecute = {
            val compressedFile = BrowserUtils.compressImage(mContext, originalFile).awaitFirst()
            val idProfileImage = avatarView ?: return@launchWithLog
            withContext(Dispatchers.Main) {
                modifyBean?.customizeAvatarFile = compressedFile
                // post queues the Glide load on the view's message queue, so measuredWidth and
                // measuredHeight are read when it runs rather than immediately.
                idProfileImage.post {
                    GlideApp.with(idProfileImage).asBitmap().load(compressedFile).placeholder(R.mipmap.img_00009)
                            .error(R.mipmap.img_00009)
                            .override(idProfileImage.measuredWidth, idProfileImage.measuredHeight)
                            .into(idProfileImage)
                }
            }
        })
    }

    // Default icons
    private fun onHttpDefaultIcons() {
        // The cached list appears at once, then the server list replaces it. If the request fails,
        // the cached icons stay on screen and the error dialog is shown.
        lifecycleScope.launchWithLog(onExecute = {
            SpUtils.instance.defaultIcons.let {
                withContext(Dispatchers.Main) { updateDefaultIcons(it) }
            }
            ApiClient.getDefaultIcons().awaitFirst().let {
                withContext(Dispatchers.Main) { updateDefaultIcons(it) }
            }
        }, onError = { e ->
            AppNotSupportDialogFragment.showForError(activity, e)
            ApiException.showError(e)
        })
    }

    @Synchronized
    private fun updateDefaultIcons(list: List<DefaultIconBean>) {
        // The adapter is created once and later reused. Each new list replaces its data and
        // triggers a full notifyDataSetChanged.
        val tempAdapter = iconAdapter
        if (tempAdapter == null) {
            iconAdapter = AccountDefaultIconsAdapter(list).also {
                iconRecycler?.adapter = it
            }
        } else {
            tempAdapter.apply {
                replaceIcons(list)
                notifyDataSetChanged()
            }
            // Reattaches the adapter only if the recycler currently holds a different one.
            if (iconRecycler?.adapter !== tempAdapter) iconRecycler?.adapter = tempAdapter
        }
    }

    // Save name and avatar
    private fun onSave() {
        saveView?.let {
            // Dims the save button for 300 ms as press feedback.
            it.alpha = 0.4f
            it.postDelayed({ saveView?.alpha = 1.0f }, 300L)
        }

        nameEdit?.clearFocus()
        val name = nameEdit?.text.toString()
        // An empty name aborts the whole save, including any pending avatar change.
        if (name.isEmpty()) return

        // The requests run one after another. If any of them throws, control jumps to onError,
        // skipping the later steps and the modifyBean reset, so a retry resends the same pending
        // changes.
        lifecycleScope.launchWithLog(onExecute = {
            val modifiedBean = modifyBean ?: return@launchWithLog
            showProgress(R.string.loading_tips)

            // Update username
            val originalName = SpUtils.instance.memberInfo?.name
            if (originalName != name) ApiClient.updateName(name).awaitFirst()

            // Update default icon
            if (modifiedBean.isUpdateWithDefaultAvatar) {
                // Both avatar branches are checked independently, so a bean that reports both
                // kinds of update makes both requests in this order.
                ApiClient.updateDefaultIcon(modifiedBean.defaultAvatarId).awaitFirst()
            }

            // Update customize icon
            val isUpdateWithCustomizeAvatar = modifiedBean.isUpdateWithCustomizeAvatar
            val file = modifiedBean.customizeAvatarFile
            if (isUpdateWithCustomizeAvatar && file.exists()) {
                // The upload has two steps: fetch a presigned link, then send the file's raw bytes
                // to that URL as application/octet-stream.
                val response = ApiClient.getImgUploadLink().awaitFirst()

                // Convert image to byte array
                val fis = FileInputStream(file)
                val bytes = fis.use { IOUtils.toByteArray(it) }
                val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())

                // The Rx delay holds the upload's emission for 7 seconds before awaitFirst
                // resumes. With a custom avatar, the fixed waits of 7, 5 and 3 seconds keep the
                // progress dialog up for at least 15 seconds.
                RetrofitUtil.getInstance().getUploadService().uploadImage(response?.presign_url ?: "", body)
                        .delay(7, TimeUnit.SECONDS)
                        .awaitFirst()
            }

            // Reload user information
            delay(5000L)
            ApiClient.getMemberInfo().awaitFirst()

            EventBusUtils.instance.postEvent("inbox_data_refresh", true)
            EventBusUtils.instance.postEvent("icon_refresh", true)

            delay(3000L)
            stopProgress()
            modifyBean = AccountProfileModifyBean()
        }, onError = { e ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(activity, e)
            ApiException.showError(e)
        })
    }

    /**
     * ObjectKey(url) ties Glide's cache key to the URL string, so a changed URL forces a fresh
     * load. The load is launched on Main because onMessageEvent may call this from the thread that
     * posted the event.
     */
    private fun setImageHead(url: String) {
        avatarView?.let { idProfileImage ->
            lifecycleScope.launch(Dispatchers.Main) {
                GlideApp.with(idProfileImage).asBitmap().load(url).signature(ObjectKey(url))
                        .placeholder(R.mipmap.img_00009)
                        .error(R.mipmap.img_00009)
                        .override(idProfileImage.measuredWidth, idProfileImage.measuredHeight)
                        .into(idProfileImage)
            }
        }
    }

    /**
     * Position 0 of the head_chose array opens the camera; any other position opens the gallery
     * picker.
     */
    private fun showAvatarPicker() {
        // Don't open a second popup while one is already showing
        if (avatarPopup?.isShowing == true) return

        val context = context ?: return
        ListPopupWindow(context).also {
            val data = resources.getStringArray(R.array.head_chose)
            it.setAdapter(ArrayAdapter(mContext, android.R.layout.simple_list_item_1, data))
            it.width = resources.getDimensionPixelSize(R.dimen.dimen_142)
            it.height = ListPopupWindow.WRAP_CONTENT
            it.anchorView = avatarView
            it.isModal = true
            it.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
                if (position == 0) {
                    try {
                        // The same cache file name is reused on every camera capture. The file is
                        // created first so that a share URI can be built for it to hand to the
                        // camera app.
                        val file = File(PathManager.getInstance().getBitmapCacheDir(), "result.jpeg")
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        cameraImageUri = PathManager.getInstance().getShareUriBySystem(mContext, file)
                        cameraImageUri?.let { CameraUtils.openSystemCamera(this, it, 1) }
                    } catch (e: IOException) {
                        // If the file cannot be created, the camera is not opened, and the popup
                        // is still dismissed below.
                        e.printStackTrace()
                    }
                } else {
                    CameraUtils.pickImageFromFragment(this, 0)
                }
                it.dismiss()
            })
            it.show()
            // Kept so that the isShowing check at the top of this method sees the open popup.
            avatarPopup = it
        }
    }

    private fun refreshUserInfo() {
        // Does nothing when no member info is cached. The icon URL path assumes profile_data and
        // icon_info are non-null.
        SpUtils.instance.memberInfo?.let {
            nameEdit?.setText(it.name)
            setImageHead(it.profile_data.icon_info.icon_url.url100)
        }
    }

    private fun handleClick(view: View) {
        when (view.id) {
            // The avatar image and the edit button both open the same picker.
            R.id.fgm_acc_info_avatar -> showAvatarPicker()
            R.id.fgm_acc_info_edit_avatar -> showAvatarPicker()
            R.id.fgm_acc_info_save -> onSave()
        }
    }
}
