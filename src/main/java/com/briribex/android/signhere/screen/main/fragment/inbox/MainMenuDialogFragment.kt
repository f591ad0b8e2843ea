/*
 * A dialog that offers ways to add a document to sign (camera, photo album, PDF browser and, in
 * template mode, a template entry) and sends each choice to the signing, camera or template
 * screens. The companion factories pack flags into the arguments bundle, and the fields read them
 * back lazily; the template flag picks the layout, the dialog height and which view IDs get click
 * handlers. A browsed PDF goes to onBrowseFile, which asks whether to turn its pages into images
 * and back into a PDF. That conversion runs in onPdf2Images2Pdf on a coroutine, and a
 * password-protected file detours through PassCodeActivity, with pendingUri or pendingPath kept
 * for the reply. Results come back to onActivityResult by request code, while attach mode reports
 * its picks through callback, including image paths that arrive on the event bus.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.screen.main.camera.CameraActivity
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.screen.main.camera.bean.PhotosOverrideBean
import com.briribex.android.signhere.screen.member.PassCodeActivity
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.CameraUtils
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.IapLimitMode
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.threadpools.getThreadPool
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.sdkwrapper.FileCleaner
import com.briribex.sdkwrapper.PdfImageExporter
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import org.greenrobot.eventbus.Subscribe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class MainMenuDialogFragment : AppCompatDialogFragment() {

    /**
     * Each flag is read from arguments once, on first access. A missing bundle or key yields
     * false, so a fragment built without newInstance acts as the plain menu.
     */
    private val sendMode by lazy {
        arguments?.getBoolean("isSendMode") ?: false
    }

    private val hideBrowse by lazy {
        arguments?.getBoolean("isHideBrowse") ?: false
    }

    private val template by lazy {
        arguments?.getBoolean("isTemplate") ?: false
    }

    private val attach by lazy {
        arguments?.getBoolean("isAttach") ?: false
    }

    /**
     * With no stored value this falls back to the name of SIGN_OTHER_OPEN, and parseOpenType turns
     * the stored string into the enum.
     */
    private val openType by lazy {
        SigningTaskActivity.parseOpenType(arguments?.getString("open_type") ?: SigningTaskActivity.OpenType.SIGN_OTHER_OPEN.name)
    }

    private val title by lazy {
        arguments?.getString("title") ?: ""
    }

    /**
     * Non-empty only when a factory was given a file; onViewCreated then starts the browse flow at
     * once, without waiting for a tap.
     */
    private val outFilePath by lazy {
        arguments?.getString("outFilePath") ?: ""
    }

    /**
     * Bound in onViewCreated from whichever layout was inflated, so any method that posts to it
     * must run after the view exists.
     */
    private lateinit var progressLayout: RelativeLayout

    /**
     * Opened in onBrowseFile on a pool thread or in the PASS_CODE_DECRYPT branch, and closed and
     * cleared both in onDestroy and before a password is requested.
     */
    private var document: KMPDFDocument? = null

    /**
     * Set just before the system camera is launched in attach mode; the CAMERA_REQUEST result
     * reads outFile back, so it must not change in between.
     */
    private var outFile: File? = null

    private var outUri: Uri? = null

    /**
     * Display name of the last camera or album pick. It is passed with every callback, including
     * for a picked PDF, so it holds whatever was last stored, possibly null.
     */
    private var fileName: String? = null

    /**
     * Invoked only in attach flows: isUri is true with a document URI string from the file picker,
     * and false with a file path taken from the event bus.
     */
    private var callback: ((isUri: Boolean, uriOrPath: String?, fileName: String?) -> Unit)? = null

    /**
     * Filled by requestPassword so that the PASS_CODE_DECRYPT result can reopen the same source
     * with the entered password.
     */
    private var pendingUri: Uri? = null

    private var pendingPath: String? = null

    /**
     * Asks whether to convert the PDF. On yes, a pool thread opens the document: a password error
     * hops back to the main thread through progressLayout.post, and every other result goes on to
     * onPdf2Images2Pdf. On no, the file opens unchanged in SigningTaskActivity and the dialog
     * closes 1500 ms later.
     */
    private fun onBrowseFile(uri: Uri?, file: File?) {
        try {
            WarnDialogFragment.showWarning(getString(R.string.pdf_images_title), childFragmentManager, getString(R.string.pdf_images_content), getString(R.string.pdf_images_ok), getString(R.string.pdf_images_cancel)) { goback ->
                val filePath = file?.absolutePath
                if (goback) {
                    getThreadPool().execute {
                        document = KMPDFDocument(context)
                        // A uri wins when both are given; otherwise the file path is used, which
                        // is null when file is null too.
                        val error = when {
                            document != null && uri != null -> {
                                document?.open(uri)
                            }
                            document != null -> {
                                document?.open(filePath)
                            }
                            else -> null
                        }
                        // The document is closed before asking for the password, because the
                        // PASS_CODE_DECRYPT branch builds a fresh KMPDFDocument rather than
                        // reusing this one.
                        if (error == KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorPassword) {
                            this.progressLayout.post {
                                document?.close()
                                document = null
                                requestPassword(uri, filePath)
                            }
                        } else {
                            onPdf2Images2Pdf()
                        }
                    }
                } else {
                    context?.let { ctx ->
                        if (uri != null) {
                            SigningTaskActivity.start(ctx, uri, openType)
                        } else {
                            SigningTaskActivity.start(ctx, filePath, openType)
                        }
                    }
                    this.progressLayout.postDelayed({
                        this.progressLayout.visibility = View.GONE
                        dismissDialog()
                    }, 1500L)
                }
            }
        } catch (e: Exception) {
            // Only exceptions raised while showing the warning land here; the answer callback runs
            // later, outside this try.
            e.printStackTrace()
        }
    }

    /**
     * Reloads the open document, exports each page as a JPEG named base name plus page index into
     * the PDF-to-image cache, then joins those images into base name .pdf in the temporary save
     * directory and opens that in SigningTaskActivity. For base name contract and 3 pages:
     * contract0.jpg, contract1.jpg, contract2.jpg, then contract.pdf.
     */
    private fun onPdf2Images2Pdf() {
        val kmpdfDocument = document
        // With no open document there is nothing to convert, so it shows the toast, hides the
        // progress and stops.
        if (kmpdfDocument == null) {
            ToastUtil.showToast(2131821200)
            this.progressLayout.post {
                this.progressLayout.visibility = View.GONE
            }
            return
        }
        // Shared finish step, run on Main because it touches views: success also dismisses the
        // dialog, while failure only hides the progress so the menu stays usable.
        val onDestroy = { isSuccess: Boolean ->
            if (isSuccess) {
                dismissDialog()
            }
            this.progressLayout.visibility = View.GONE
        }
        lifecycleScope.launchWithLog(onExecute = {
            showProgress(2131821603)
            val cacheDir = PathManager.getInstance().getPDFToImageCacheDir()
            val name = FileUtils.getFileNameNoExtension(kmpdfDocument.fileName)
            kmpdfDocument.reload()
            val pageCount = kmpdfDocument.pageCount
            val fileList = mutableListOf<String>()
            val pdfImageExporter = PdfImageExporter(kmpdfDocument)
            for (i in 0 until pageCount) {
                val fileName = name + i
                val file = File(cacheDir, "$fileName.jpg")
                // The list records the path built here, cacheDir/<fileName>.jpg, not a path
                // returned by the exporter, so the two must match.
                if (pdfImageExporter.exportImage(i, true, fileName, cacheDir.canonicalPath)) {
                    fileList.add(file.absolutePath)
                } else {
                    // A single failed page aborts the whole conversion. The thrown Throwable ends
                    // up in onError, which shows the toast and keeps the dialog open.
                    fileList.clear()
                    // Delete cache.
                    FileCleaner.delete(cacheDir, true)
                    throw Throwable(context?.getString(2131821200))
                }
            }
            val pdfDir = PathManager.getInstance().getTemporaryFileSaveDir()
            val targetFile = File(pdfDir, "$name.pdf")
            val result = BitmapUtil.onBitmapsToPDF(requireContext(), fileList, targetFile.absolutePath)
                .doOnError {
                    fileList.clear()
                    // Delete cache.
                    FileCleaner.delete(cacheDir, true)
                }.doOnNext {
                    fileList.clear()
                    // Delete cache.
                    FileCleaner.delete(cacheDir, true)
                }.awaitFirst()
            stopProgress()
            withContext(Dispatchers.Main) {
                context?.let { ctx ->
                    SigningTaskActivity.start(ctx, result.absolutePath, openType)
                }
                onDestroy(true)
            }
        }, onError = {
            stopProgress()
            ToastUtil.showToast(2131821200)
            withContext(Dispatchers.Main) {
                // The conversion failed, so only the progress is hidden and the dialog stays open
                // for another choice.
                onDestroy(false)
            }
        })
    }

    /**
     * The template layout wires four entries and the normal layout three. Each handler matches the
     * clicked view against findViewById results for the same IDs, so those IDs must exist in the
     * inflated layout.
     */
    private fun setupClickListeners() {
        if (template) {
            context?.let { ctx ->
                setOnClickListeners(ctx, { view ->
                    when (view) {
                        // The dialog is dismissed right after checkUserLimit returns, and
                        // TemplateActivity starts only when the check hands back non-null info.
                        requireView().findViewById<LinearLayout>(R.id.id_menu_invite_template) -> {
                            activity?.let { act ->
                                UserLimitInfoUtil.instance.checkUserLimit(act, IapLimitMode.ENTER_TEMPLATE) { info ->
                                    if (info != null) {
                                        TemplateActivity.start(act)
                                    }
                                    return@checkUserLimit true
                                }
                            }
                            dismissDialog()
                        }
                        requireView().findViewById<LinearLayout>(R.id.id_menu_invite_camera) -> {
                            openCamera()
                        }
                        requireView().findViewById<LinearLayout>(R.id.id_menu_invite_photo) -> {
                            pickPhotos()
                        }
                        requireView().findViewById<LinearLayout>(R.id.id_menu_invite_browse) -> {
                            openDocumentPicker()
                        }
                    }
                }, requireView().findViewById(R.id.id_menu_invite_template),
                requireView().findViewById(R.id.id_menu_invite_camera),
                requireView().findViewById(R.id.id_menu_invite_photo),
                requireView().findViewById(R.id.id_menu_invite_browse))
            }
        } else {
            context?.let { ctx ->
                setOnClickListeners(ctx, { view ->
                    when (view) {
                        requireView().findViewById<LinearLayout>(R.id.id_menu_camera) -> {
                            // Attach mode creates an empty file in the bitmap cache, turns it into
                            // a shareable URI and hands that URI to the system camera. If no URI
                            // can be built, nothing is launched.
                            if (attach) {
                                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.ATTACH_CAMERA)
                                val cacheDir = PathManager.getInstance().getBitmapCacheDir()
                                val fileName = BrowserUtils.createFileName()
                                outFile = File(cacheDir, fileName).apply {
                                    if (!exists()) {
                                        runCatching {
                                            // A failing createNewFile is swallowed, and the camera
                                            // is still given the URI.
                                            createNewFile()
                                        }
                                    }
                                }
                                outUri = PathManager.getInstance().getShareUriBySystem(context, outFile)
                                outUri?.let { CameraUtils.openSystemCamera(this, it, CAMERA_REQUEST) }
                            } else {
                                openCamera()
                            }
                        }
                        requireView().findViewById<LinearLayout>(R.id.id_menu_photo) -> {
                            // Attach mode uses the system image picker under ALBUM_REQUEST;
                            // otherwise the multi-select picker runs and later starts a signing
                            // task.
                            if (attach) {
                                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.ATTACH_PHOTO)
                                CameraUtils.pickImageFromFragment(this, ALBUM_REQUEST)
                            } else {
                                pickPhotos()
                            }
                        }
                        requireView().findViewById<LinearLayout>(R.id.id_menu_browse) -> {
                            openDocumentPicker()
                        }
                    }
                }, requireView().findViewById(R.id.id_menu_camera),
                      requireView().findViewById(R.id.id_menu_photo),
                      requireView().findViewById(R.id.id_menu_browse))
            }
        }
    }

    /**
     * With hideBrowse, the picker is delegated to a running SigningTaskActivity found through
     * ActivityNavigator; if none is found nothing opens, but the dialog still closes. Any throw is
     * swallowed by runCatching.
     */
    private fun pickPhotos() {
        runCatching {
            FirebaseEventUtils.instance.logAnalyticsEvent(if (sendMode) FirebaseEventNames.sendModePhotoEvent() else FirebaseEventNames.photoEvent())
            if (hideBrowse) {
                val signActivity = ActivityNavigator.ActivityManager.findActivity(SigningTaskActivity::class.java) as SigningTaskActivity?
                signActivity?.openImagePicker()
                // Close PDF browser.
                dismissDialog()
            } else {
                // Allows up to 9 JPEG or PNG images, returned under REQUEST_CODE_CHOOSE.
                Matisse.from(this)
                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                    .showSingleMediaType(true)
                    .countable(true)
                    .maxSelectable(9)
                    .restrictOrientation(1)
                    .thumbnailScale(0.8f)
                    .autoHideToolbarOnSingleTap(true)
                    .gridExpectedSize(resources.getDimension(2131168020).toInt())
                    .theme(2131886331)
                    .imageEngine(com.zhihu.matisse.engine.impl.GlideEngine())
                    .showSingleMediaType(true)
                    .forResult(REQUEST_CODE_CHOOSE)
            }
        }
    }

    /**
     * Keeps the source before launching the passcode screen, since its result carries only the
     * password.
     */
    private fun requestPassword(uri: Uri?, path: String?) {
        pendingUri = uri
        pendingPath = path
        PassCodeActivity.startFromFragment(this, uri, path, PASS_CODE_DECRYPT)
    }

    /**
     * Opens the Storage Access Framework for a single PDF, asking for read and persistable grants;
     * the result comes back under PICKFILE_REQUEST_CODE.
     */
    private fun openDocumentPicker() {
        runCatching {
            FirebaseEventUtils.instance.logAnalyticsEvent(if (sendMode) FirebaseEventNames.sendModeBrowseEvent() else FirebaseEventNames.browseEvent())
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, false)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                .apply {
                    addFlags(
                        flags or Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    )
                }.let {
                    startActivityForResult(it, PICKFILE_REQUEST_CODE)
                }
        }
    }

    /**
     * Unlike pickPhotos, this dismisses the dialog in both branches, once the camera screen has
     * been requested.
     */
    private fun openCamera() {
        runCatching {
            FirebaseEventUtils.instance.logAnalyticsEvent(if (sendMode) FirebaseEventNames.sendModeCameraEvent() else FirebaseEventNames.cameraEvent())
            if (hideBrowse) {
                val signActivity = ActivityNavigator.ActivityManager.findActivity(SigningTaskActivity::class.java) as SigningTaskActivity?
                signActivity?.openCameraWithImages()
            } else {
                activity?.let {
                    CameraActivity.toPage(it, sendMode, openType.name)
                }
            }
            dismissDialog()
        }
    }

    /**
     * Uses the state-loss variant and swallows any Throwable, so the delayed posts and result
     * handlers here call it without checking the fragment's state.
     */
    fun dismissDialog() {
        try {
            dismissAllowingStateLoss()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Tagged with the simple class name and shown through the state-loss-tolerant helper.
     */
    fun show(manager: FragmentManager) {
        showAllowingStateLoss(manager, MainMenuDialogFragment::class.java.simpleName)
    }

    fun setCallback(
        callback: ((isUri: Boolean, uriOrPath: String?, fileName: String?) -> Unit)?
    ) {
        this.callback = callback
    }

    /**
     * Any result other than OK, such as a cancelled picker or crop, closes the dialog before any
     * request code is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK) {
            dismissDialog()
            return
        }
        when (requestCode) {
            // An album pick reads its image from the result data. A camera shot reads outFile,
            // which was filled in before the camera was launched.
            CAMERA_REQUEST, ALBUM_REQUEST -> {
                runCatching {
                    val uri = if (requestCode == ALBUM_REQUEST) {
                        intent?.data
                    } else {
                        Uri.fromFile(outFile)
                    }
                    uri?.let {
                        // A URI whose name cannot be read stores the text null, because toString
                        // is called on the nullable name.
                        fileName = DocumentFile.fromSingleUri(DottedSignApplication.getInstance(), it)?.name.toString()
                    }
                    // Crops to PNG written to the crop cache file, and the result returns under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    context?.let { ctx ->
                        CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                            .setOutputUri(Uri.fromFile(PathManager.getInstance().getCropCacheFile()))
                            .setFixAspectRatio(false)
                            .start(ctx, this)
                    }
                }
            }
            // Each picked path becomes a PhotosOverrideBean whose index is its position, so three
            // picks get 0, 1 and 2.
            REQUEST_CODE_CHOOSE -> {
                runCatching {
                    val list = mutableListOf<PhotosOverrideBean>()
                    val obtainResult = Matisse.obtainPathResult(intent)
                    obtainResult.forEach {
                        list.add(PhotosOverrideBean(list.size, it, false))
                    }
                    context?.let { ctx ->
                        SigningTaskActivity.start(ctx, list, openType)
                        dismissDialog()
                    }
                }
            }
            // Attach mode reports the picked document URI as a string, with isUri true; otherwise
            // the PDF goes through the convert-or-open prompt.
            PICKFILE_REQUEST_CODE -> {
                runCatching {
                    if (attach) {
                        callback?.invoke(true, intent?.data?.toString(), fileName)
                    } else {
                        onBrowseFile(intent?.data, null)
                    }
                }
            }
            // The crop result intent is forwarded unchanged to ImageEditActivity, launched from
            // the host activity.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                runCatching {
                    intent?.let {
                        activity?.let { act ->
                            ImageEditActivity.startEditActivity(act, it, REQUEST_IMAGE_EDIT_CODE)
                        }
                    }
                }
            }
            // The pending source is reopened with the password, and the code then goes straight
            // into conversion. Without a password extra nothing happens and the dialog stays open.
            PASS_CODE_DECRYPT -> {
                intent?.apply {
                    val policy = getStringExtra("password")
                    if (policy != null) {
                        // When the fragment is detached, this return leaves onActivityResult
                        // entirely.
                        val ctx = context ?: return
                        document = KMPDFDocument(ctx)
                        if (pendingUri != null) {
                            document?.open(pendingUri, policy)
                        } else {
                            pendingPath?.let { document?.open(it, policy) }
                        }
                        onPdf2Images2Pdf()
                        return@apply
                    }
                }
            }
        }
    }

    /**
     * Registration here and unregistration in onDestroy keep the subscriber live for the
     * fragment's whole lifetime.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusUtils.instance.register(this)
    }

    /**
     * The template flag chooses between the two layouts, and setupClickListeners and onViewCreated
     * look up IDs from the matching one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return if (template) {
            inflater.inflate(2131493011, container, false)
        } else {
            inflater.inflate(2131493010, container, false)
        }
    }

    /**
     * The document may still be open from a conversion or an opened but unconverted file, so it is
     * released here before the fragment goes.
     */
    override fun onDestroy() {
        document?.close()
        document = null
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Only the filter_image_task_end key is handled. Its data is cast to String and passed as a
     * file path, with isUri false and the stored fileName.
     */
    @Subscribe
    fun onMessageEvent(event: EventMessage<*>) {
        when (event.key) {
            "filter_image_task_end" -> {
                callback?.invoke(false, event.data as String, fileName)
            }
        }
    }

    /**
     * Makes the window background transparent, sets the width to 75% of the screen (1080 px gives
     * 810), sets the height from a per-layout dimension and sets the dim to 0.4.
     */
    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
            val layoutParams = it.window?.attributes
            layoutParams?.width = (ScreenUtils.getScreenWidth(it.context) * 0.75f).toInt()
            layoutParams?.height = if (template) {
                it.context.resources.getDimension(2131167388).toInt()
            } else {
                it.context.resources.getDimension(2131166739).toInt()
            }
            layoutParams?.dimAmount = 0.4f
            it.window?.attributes = layoutParams
        }
    }

    /**
     * Listeners are wired first, then progressLayout is bound for the inflated layout. The
     * auto-browse for outFilePath must come after that binding, because onBrowseFile posts to
     * progressLayout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        if (template) {
            val titleView = view.findViewById<TextView>(R.id.id_menu_invite_title)
            titleView.text = title
            progressLayout = view.findViewById(R.id.id_menu_invite_progress)

            UserLimitInfoUtil.instance.checkUserLimit(this, IapLimitMode.SHOW_FREE) {
                // The badge is shown only when the limit check returns info with isFree true; a
                // null info hides it.
                view.findViewById<TextView>(R.id.id_menu_invite_template_pro).visibility = if (it?.isFree == true) View.VISIBLE else View.GONE
                return@checkUserLimit true
            }
        } else {
            val titleView = view.findViewById<TextView>(R.id.id_menu_title)
            titleView.text = title
            val browseView = view.findViewById<LinearLayout>(R.id.id_menu_browse)
            browseView.visibility = if (hideBrowse) View.GONE else View.VISIBLE
            progressLayout = view.findViewById(R.id.id_menu_progress)
        }
        if (!TextUtils.isEmpty(outFilePath)) {
            progressLayout.visibility = View.VISIBLE
            onBrowseFile(null, File(outFilePath))
        }
    }

    /**
     * TEMPLATE and ATTACH select the special menus; a null MenuType in newInstance means the plain
     * menu.
     */
    enum class MenuType {
        TEMPLATE,
        ATTACH;
    }

    /**
     * Every factory funnels into newInstance, which alone decides the bundle keys that the lazy
     * fields read.
     */
    companion object MainMenuDialogFactory {
        /**
         * The request codes are distinct so that onActivityResult can route each result.
         * REQUEST_IMAGE_EDIT_CODE is only handed to ImageEditActivity and has no branch here.
         */
        private const val REQUEST_CODE_CHOOSE = 1002

        private const val CAMERA_REQUEST = 8193

        private const val ALBUM_REQUEST = 8194

        // SAF api for pick file.
        private const val PICKFILE_REQUEST_CODE = 1001

        private const val PASS_CODE_DECRYPT = 39320

        private const val REQUEST_IMAGE_EDIT_CODE = 21846

        /**
         * Always SIGN_OTHER_OPEN, with send mode and hideBrowse off.
         */
        fun newMenuInstance(title: String, menuType: MenuType): MainMenuDialogFragment {
            return newInstance(title, false, false, menuType, SigningTaskActivity.OpenType.SIGN_OTHER_OPEN.name, null)
        }

        fun newOpenTypeInstance(title: String, openType: String): MainMenuDialogFragment {
            return newInstance(title, false, false, null, openType, null)
        }

        /**
         * Send mode opens tasks as SIGN_SELF_OPEN; otherwise they open as SIGN_OTHER_OPEN.
         */
        fun newSendModeInstance(title: String, sendMode: Boolean, hideBrowse: Boolean): MainMenuDialogFragment {
            return newInstance(title, sendMode, hideBrowse, null, if (sendMode) SigningTaskActivity.OpenType.SIGN_SELF_OPEN.name else SigningTaskActivity.OpenType.SIGN_OTHER_OPEN.name, null)
        }

        fun newInstance(
            title: String,
            sendMode: Boolean,
            hideBrowse: Boolean,
            menuType: MenuType?,
            openType: String,
            outFile: File?
        ): MainMenuDialogFragment {
            val bundle = Bundle()
            // A null menuType leaves both flags false.
            val isTemplate = menuType == MenuType.TEMPLATE
            val isAttach = menuType == MenuType.ATTACH
            bundle.putString("title", title)
            bundle.putBoolean("isSendMode", sendMode)
            bundle.putBoolean("isHideBrowse", hideBrowse)
            bundle.putBoolean("isTemplate", isTemplate)
            bundle.putBoolean("isAttach", isAttach)
            bundle.putString("open_type", openType)
            // A null file stores a null string, which the lazy outFilePath turns into the empty
            // string, so no auto-browse occurs.
            bundle.putString("outFilePath", outFile?.absolutePath)
            val mainMenuDialogFragment = MainMenuDialogFragment()
            mainMenuDialogFragment.arguments = bundle
            return mainMenuDialogFragment
        }

        /**
         * Uses a fixed title from the app's strings and picks the open type from sendMode, the
         * same way newSendModeInstance does.
         */
        fun newFileInstance(sendMode: Boolean, file: File?): MainMenuDialogFragment {
            val context = DottedSignApplication.getInstance()
            val title = context.getString(R.string.add_document_task)
            return newInstance(title, sendMode, false, null, if (sendMode) SigningTaskActivity.OpenType.SIGN_SELF_OPEN.name else SigningTaskActivity.OpenType.SIGN_OTHER_OPEN.name, file)
        }
    }
}
