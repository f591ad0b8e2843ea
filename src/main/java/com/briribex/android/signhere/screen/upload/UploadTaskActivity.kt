/*
 * Shows upload progress and sends the document through one of five presenters chosen by the
 * UploadMode named in the launch intent. Callers use the companion functions, which put the
 * SignTaskBean, and for attachments a map of UploadInfoBean, into ActivityDataHolder and pass file
 * paths and flags as intent extras. onCreate reads them, starts the matching presenter's upload,
 * and routes the close button to that presenter's onSignTaskResult. Back, menu and home keys are
 * consumed so the user cannot leave while an upload runs. The held data is removed only when the
 * activity is really finishing.
 */
package com.briribex.android.signhere.screen.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.UploadInfoBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.upload.presenter.AttachmentUploadPresenter
import com.briribex.android.signhere.screen.upload.presenter.CreateFormPresenter
import com.briribex.android.signhere.screen.upload.presenter.GuestSignUploadPresenter
import com.briribex.android.signhere.screen.upload.presenter.SelfSignUploadPresenter
import com.briribex.android.signhere.screen.upload.presenter.TemplateUploadPresenter
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import kotlinx.android.synthetic.main.act_upload_process.*

class UploadTaskActivity : BaseActivity() {
    enum class UploadMode {
        SELF_SIGNED,
        CREATE_FORM_DRAFT,
        CREATE_FORM_EMAIL,
        GUEST_SIGN,
        TEMPLATE,
        ATTACH
    }

    // Read once on first access; the value is null if the key was never put or has already been
    // removed.
    private val signTaskBean by lazy { ActivityDataHolder.instance.getData("UploadFileActivity_signTaskBean") as SignTaskBean? }

    // Null when the intent has no mode, in which case no upload starts and the close button does
    // nothing.
    private var uploadMode: UploadMode? = null
    private var originalFilePath = ""
    private var completeFilePath: String? = null
    private var isNewTaskForm = false
    private var uploadFile = true

    // Each presenter is lazy, so only the one matching uploadMode is ever built.
    private val selfSignPresenter by lazy { SelfSignUploadPresenter(this) }
    private val createFormPresenter by lazy { CreateFormPresenter(this) }
    private val guestSignPresenter by lazy { GuestSignUploadPresenter(this) }
    private val templatePresenter by lazy { TemplateUploadPresenter(this) }
    private val attachmentPresenter by lazy { AttachmentUploadPresenter(this) }

    // Posting to the view lets presenters report progress from a background thread; 37 shows as
    // the n_sending text with "37%".
    fun showSendProgress(sendDataPercent: Long) {
        id_send_tv.post {
            id_send_tv.text = getString(R.string.n_sending, "$sendDataPercent%")
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event gives a null key code and falls through to the default handling.
        return when (event?.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_HOME -> {
                // disable back/menu/home key
                true
            }
            else -> {
                return super.dispatchKeyEvent(event)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_upload_process)
        id_send_tv.text = getString(R.string.n_sending, "0%")

        intent?.let {
            originalFilePath = it.getStringExtra("original_filepath") ?: ""
            completeFilePath = it.getStringExtra("complete_filepath")
            isNewTaskForm = it.getBooleanExtra("isNewTaskForm", false)
            // The mode travels as its enum name; a name that matches no constant makes valueOf
            // throw IllegalArgumentException.
            uploadMode = it.getStringExtra("uploadMode")?.let { type ->
                UploadMode.valueOf(type)
            }
            uploadFile = it.getBooleanExtra("uploadFile", true)
        }

        id_send_close.withTrigger().clickWithTrigger {
            uploadMode?.let {
                when (it) {
                    UploadMode.SELF_SIGNED -> selfSignPresenter.onSignTaskResult(signTaskBean)
                    UploadMode.CREATE_FORM_DRAFT,
                    UploadMode.CREATE_FORM_EMAIL -> createFormPresenter.onSignTaskResult(signTaskBean)
                    UploadMode.GUEST_SIGN -> guestSignPresenter.onSignTaskResult(signTaskBean)
                    UploadMode.TEMPLATE -> templatePresenter.onSignTaskResult(signTaskBean)
                    UploadMode.ATTACH -> attachmentPresenter.onSignTaskResult(signTaskBean)
                }
            }
        }

        uploadMode?.let {
            when (it) {
                UploadMode.SELF_SIGNED -> selfSignPresenter.upload(signTaskBean, originalFilePath, completeFilePath)
                UploadMode.CREATE_FORM_DRAFT,
                UploadMode.CREATE_FORM_EMAIL -> {
                    createFormPresenter.submit(signTaskBean,
                                               originalFilePath,
                                               uploadMode == UploadMode.CREATE_FORM_DRAFT,
                                               isNewTaskForm,
                                               uploadFile)
                }
                UploadMode.GUEST_SIGN -> guestSignPresenter.startUpload(signTaskBean, originalFilePath)
                UploadMode.TEMPLATE -> templatePresenter.upload(signTaskBean, originalFilePath)
                UploadMode.ATTACH -> attachmentPresenter.uploadAttachments()
            }
        }
    }

    override fun onDestroy() {
        // Skipped on recreation, such as a rotation, so the new instance can still read the held
        // bean.
        if (isFinishing) {
            ActivityDataHolder.instance.remove("UploadFileActivity_signTaskBean")
            // Cleared here along with the bean, because launchAttachments stores its map under
            // this key.
            ActivityDataHolder.instance.remove("UploadFileActivity_attachUploadInfo") // attachment
        }
        super.onDestroy()
    }

    // With isOpenDoc, control goes to ActivityNavigator.returnTo with the reader and this class
    // rather than just closing this screen.
    fun finishOrReturnToReader(isOpenDoc: Boolean = false) {
        if (isOpenDoc) {
            // return to the reader
            ActivityNavigator.returnTo(SignReaderActivity::class.java, UploadTaskActivity::class.java)
        } else {
            finish()
        }
    }

    fun postInboxCurrentItem(nextPosition: Int) {
        // Posts the new inbox position first and then a refresh request, both through the event
        // bus.
        EventBusUtils.instance.postEvent("inbox current item setting", nextPosition)
        EventBusUtils.instance.postEvent("inbox_data_refresh", true)
    }

    // Consumes the same keys as dispatchKeyEvent; other keys return false without the default
    // handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // onKeyDown and dispatchKeyEvent + KEYCODE_BACK
        return when (keyCode) {
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK -> {
                true
            }
            else -> false
        }
    }

    companion object {
        /**
         * Shortcut for start with no complete file path, isNewTaskForm false and uploadFile true.
         */
        fun launch(context: Context, originalFilePath: String?, bean: SignTaskBean?, uploadMode: UploadMode) {
            start(context, originalFilePath, bean, uploadMode, false)
        }

        fun start(context: Context, originalFilePath: String?,
                  bean: SignTaskBean?,
                  uploadMode: UploadMode,
                  isNewTaskForm: Boolean = false,
                  uploadFile: Boolean = true,
                  completeFilePath: String? = null
        ) {
            // the bean is handed over through ActivityDataHolder, not through the intent
            ActivityDataHolder.instance.put("UploadFileActivity_signTaskBean", bean)

            val intent = Intent(context, UploadTaskActivity::class.java).apply {
                // NEW_TASK allows the context to be a non-activity context such as an application
                // context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("original_filepath", originalFilePath)
                putExtra("complete_filepath", completeFilePath)
                putExtra("uploadMode", uploadMode.name)
                putExtra("isNewTaskForm", isNewTaskForm)
                putExtra("uploadFile", uploadFile)
            }
            context.startActivity(intent)
        }

        // attachment
        fun launchAttachments(context: Context, attachUploadInfo: Map<String, UploadInfoBean>) {
            // Attachment uploads carry no bean and an empty original path; only the map stored
            // under the attachUploadInfo key goes with them.
            val bean: SignTaskBean? = null
            ActivityDataHolder.instance.put("UploadFileActivity_attachUploadInfo", attachUploadInfo)
            start(context, "", bean, UploadMode.ATTACH, false)
        }
    }
}
