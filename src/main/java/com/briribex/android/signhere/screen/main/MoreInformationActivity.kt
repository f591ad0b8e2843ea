/*
 * Shows the details page for one signing task and the actions allowed on it. The static onToPage
 * fetches a fresh copy of the task, stores it in ActivityDataHolder under the
 * "MoreInformationActivity" key and starts the activity, which reads that key back in onCreate.
 * refreshTaskViews drives the whole screen: it sets the action-button visibility and permission
 * flags, rebuilds the tab pager, wires the click listeners and fills the header fields. The flags
 * notOwnedByMe, canDownload and canDeleteTask are written there and read later by the click
 * handlers and the popup menu. EventBus messages replace the task and re-run the refresh.
 */
package com.briribex.android.signhere.screen.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.fragment.more.AuditTrailFragment
import com.briribex.android.signhere.screen.main.fragment.more.SignerStatusFragment
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.DeadlineUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import kotlinx.android.synthetic.main.activity_fragment_more.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MoreInformationActivity : BaseActivity() {
    /**
     * The task being shown. It is null only when the holder had no entry, and in that case every
     * refresh does nothing.
     */
    private var signTaskBean: SignTaskBean? = null
    /**
     * Written only by updateActionButtons. It is true just for tasks that are neither draft,
     * completed nor expired, and it adds the change sender/requester item to the popup menu.
     */
    private var notOwnedByMe = false
    /**
     * Written only by updateActionButtons. When false it hides the email and share buttons and
     * drops the reset item from the popup menu. It also hides the more button, unless notOwnedByMe
     * is true.
     */
    private var canDownload = false
    /**
     * Set to true by refreshTaskViews before the pager is rebuilt. It adds the audit trail tab and
     * lets a completed task open on that tab.
     */
    private var hasAuditTrail = false
    /**
     * Delete permission from the task's access info. When no access info exists it defaults to
     * true.
     */
    private var canDeleteTask = false

    companion object {

        @JvmStatic
        fun onToPage(context: Context, signTaskBean: SignTaskBean?) {
            signTaskBean ?: return

            val taskId = signTaskBean.task_id
            // The activity comes from the navigator rather than from context, so context may be
            // any Context.
            val activity = ActivityNavigator.currentActivity() as? AppCompatActivity ?: return

            activity.lifecycleScope.launchWithLog(
                onExecute = {
                    activity.showProgress()
                    //get data from server
                    val loadedSignTaskBean = HttpInboxData.onPreSignTaskDownload(taskId).awaitFirst()
                    bindBean(loadedSignTaskBean)


                    activity.stopProgress()

                    withContext(Dispatchers.Main) {
                        // The bean travels through the holder rather than Intent extras, and it
                        // must be stored before startActivity because onCreate reads this key.
                        ActivityDataHolder.instance.put("MoreInformationActivity", loadedSignTaskBean)
                        val intent = Intent(context, MoreInformationActivity::class.java)
                        // NEW_TASK is needed when the caller's context is not an activity, since
                        // such a context can only start an activity with this flag.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                },
                onError = {
                    activity.stopProgress()
                    AppNotSupportDialogFragment.showForError(activity, it, taskId)
                    ApiException.handleError(it)
                }
            )
        }

        private fun bindBean(signTaskBean: SignTaskBean) {
        }
    }

    /**
     * The task shown on this page, read by the click and menu callbacks.
     */
    fun getSignTaskBean(): SignTaskBean? = signTaskBean

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads the task before super.onCreate. finish() only marks the page to close, so the rest
        // of onCreate still runs, and refreshTaskViews then skips all work because the bean is
        // null.
        signTaskBean = ActivityDataHolder.instance.getData("MoreInformationActivity") as SignTaskBean?
        if(signTaskBean == null) {
            finish()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_more)
        // Registration comes after setContentView, so an event that triggers refreshTaskViews
        // finds the views already inflated.
        EventBusUtils.instance.register(this)
        refreshTaskViews()
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate so the bus holds no reference to a destroyed
        // page.
        EventBusUtils.instance.unregister(this)
        // The holder entry lives only as long as this page (kept across configuration changes),
        // so later pages cannot read a stale task.
        if (!isChangingConfigurations) {
            ActivityDataHolder.instance.remove("MoreInformationActivity")
        }
        super.onDestroy()
    }

    /**
     * Runs on the main thread because handling an update touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage<*>) {
        // For both update keys the incoming bean replaces the current one but keeps the current
        // access_info. Download and delete permissions therefore keep coming from the copy loaded
        // in onToPage. If the page had no bean, access_info becomes null and deletion falls back
        // to allowed. The updated bean is put back into the holder under the same key before the
        // views are refreshed.
        when (event.key) {
            "change signer by sender",
            "update sign task information" -> {
                (event.data as SignTaskBean?)?.let { signTaskBean ->
                    //update local info
                    this@MoreInformationActivity.signTaskBean = signTaskBean.copy(access_info = this.signTaskBean?.access_info)
                    //update activity data
                    ActivityDataHolder.instance.put("MoreInformationActivity", this.signTaskBean)
                    //update views
                    refreshTaskViews()
                }
            }
            "change signer request by receiver" -> {
            }
        }
    }

    /**
     * Called on every refresh. It is one listener for all six views, dispatched by comparing the
     * clicked view.
     */
    private fun initClickListener() {
        setOnClickListeners({ view ->
            when (view) {
                id_more_toolbar_back -> {
                    finish()
                }
                id_more_more_ll -> {
                    onShowMoreMenu()
                }
                id_more_open_ll -> {
                    FirebaseEventUtils.instance.logEvent(FirebaseEventNames.moreOpen())

                    signTaskBean?.let { signTask ->
                        val isSignedAndReadOnly = signTask.isCompleted && signTask.is_sign_and_send
                        // A completed sign-and-send task opens read-only; every other task opens
                        // for signing. For example, isCompleted true with is_sign_and_send true
                        // gives shouldSign false.
                        val shouldSign = !isSignedAndReadOnly
                        PDFOpenManager.getInstance().openTask(this@MoreInformationActivity, signTask, shouldSign)
                    }
                }
                id_more_share_ll -> {
                    signTaskBean?.let { signTask ->
                        FirebaseEventUtils.instance.logEvent(FirebaseEventNames.moreShare())
                        val taskId = signTask.task_id
                        val activity = this

                        // Asks the server for a new share link on each tap, showing a progress
                        // message while waiting.
                        lifecycleScope.launchWithLog(
                            onExecute = {
                                showProgress(R.string.dialog_msg_creating_share_link)
                                //get data from server
                                val responseData = ApiService.getService().getShareLink(taskId).awaitFirst()
                                stopProgress()

                                withContext(Dispatchers.Main) {
                                    // A missing link becomes an empty string, which is still
                                    // passed to the share call.
                                    val url = responseData.data?.shareLink ?: ""
                                    BrowserUtils.shareLink(activity, url)
                                }
                            },
                            onError = { error ->
                                stopProgress()
                                AppNotSupportDialogFragment.showForError(activity, error, taskId)
                                ApiException.handleError(error)
                            }
                        )
                    }
                }
                id_more_email_ll -> {
                    signTaskBean?.let { signTask ->
                        val taskId = signTask.task_id
                        val activity = this

                        FirebaseEventUtils.instance.logEvent(FirebaseEventNames.moreEmail())
                        // On success only a toast is shown; the task itself is not reloaded.
                        lifecycleScope.launchWithLog(
                            onExecute = {
                                showProgress(R.string.resending_emails_progress_message)
                                // ask the server to email the document
                                HttpInboxData.onEmailMe(taskId).awaitFirst()
                                stopProgress()
                                ToastUtil.showToast(R.string.resend_document_link_to_emails)
                            },
                            onError = { error ->
                                stopProgress()
                                AppNotSupportDialogFragment.showForError(activity, error, taskId)
                                ApiException.showError(error, getString(R.string.email_me_failed))
                            }
                        )
                    }
                }
                id_more_delete_ll -> {
                    FirebaseEventUtils.instance.logEvent(FirebaseEventNames.moreDelete())

                    // The server delete runs only when the dialog reports confirmation; a false
                    // result returns at once.
                    WarnDialogFragment.showWithTitle(applicationContext, supportFragmentManager, R.string.dialog_msg_delete_task,
                        R.string.dialog_confirm_delete_task, R.string.delete) {
                        if (!it) {
                            return@showWithTitle
                        }

                        signTaskBean?.let { signTask ->
                            val taskId = signTask.task_id
                            val activity = this

                            lifecycleScope.launchWithLog(
                                onExecute = {
                                    showProgress(R.string.resending_emails_progress_message)
                                    // delete the task on the server
                                    HttpInboxData.onDeleteTask(taskId).awaitFirst()
                                    stopProgress()

                                    withContext(Dispatchers.Main) {
                                        // Other screens learn of the deletion through the
                                        // "task_delete" event. The page then closes after a 300 ms
                                        // delay through messageHandler.
                                        EventBusUtils.instance.postEvent("task_delete", "")

                                        messageHandler.postDelayed({
                                            finish()
                                        }, 300)
                                    }
                                },
                                onError = { error ->
                                    stopProgress()
                                    AppNotSupportDialogFragment.showForError(activity, error, taskId)
                                    ApiException.showError(error, getString(R.string.delete_fail))
                                }
                            )

                        }
                    }
                }

            }
        },
            id_more_toolbar_back,
            id_more_open_ll,
            id_more_share_ll,
            id_more_email_ll,
            id_more_delete_ll,
            id_more_more_ll
        )
    }

    /**
     * Works in two passes. First one state branch (draft, completed, expired, otherwise in
     * progress) sets every button and the needDisplaySignStatus and notOwnedByMe flags. Then the
     * permission checks below can only hide buttons, except delete, whose final visibility always
     * comes from canDeleteTask. Example: an owned in-progress task whose access info denies
     * download. The branch shows share and more and sets notOwnedByMe to true; canDownload then
     * becomes false, which hides share and email, but more stays visible because notOwnedByMe is
     * true.
     */
    private fun updateActionButtons() {
        var needDisplaySignStatus = false
        // bottom layout
        signTaskBean?.let { bean ->
            if (bean.isDraft) {
                id_more_delete_ll.visibility = VISIBLE
                id_more_open_ll.visibility = VISIBLE
                id_more_share_ll.visibility = GONE
                id_more_more_ll.visibility = VISIBLE
                id_more_email_ll.visibility = GONE
                needDisplaySignStatus = true
                notOwnedByMe = false
            } else if (bean.isCompleted) {
                when {
                    // Kotlin's infix or evaluates both sides; either flag selects this row, ahead
                    // of the own_by_me check.
                    bean.is_sign_and_send or bean.isGuestTask -> {
                        id_more_delete_ll.visibility = VISIBLE
                        id_more_open_ll.visibility = VISIBLE
                        id_more_share_ll.visibility = GONE
                        id_more_more_ll.visibility = VISIBLE
                        id_more_email_ll.visibility = GONE
                        needDisplaySignStatus = true
                        notOwnedByMe = false
                    }
                    bean.own_by_me -> {
                        id_more_delete_ll.visibility = GONE
                        id_more_open_ll.visibility = VISIBLE
                        id_more_share_ll.visibility = VISIBLE
                        id_more_more_ll.visibility = VISIBLE
                        id_more_email_ll.visibility = GONE
                        needDisplaySignStatus = true
                        notOwnedByMe = false
                    }
                    else -> {
                        id_more_delete_ll.visibility = GONE
                        id_more_open_ll.visibility = VISIBLE
                        id_more_share_ll.visibility = GONE
                        id_more_more_ll.visibility = VISIBLE
                        id_more_email_ll.visibility = VISIBLE
                        needDisplaySignStatus = true
                        notOwnedByMe = false
                    }
                }

            } else if (bean.isExpired) {
                // Expired tasks never show more, share or email, and they leave
                // needDisplaySignStatus false.
                if (bean.own_by_me) {
                    id_more_delete_ll.visibility = VISIBLE
                    id_more_open_ll.visibility = VISIBLE
                    id_more_share_ll.visibility = GONE
                    id_more_more_ll.visibility = GONE
                    id_more_email_ll.visibility = GONE
                    needDisplaySignStatus = false
                    notOwnedByMe = false
                } else {
                    id_more_delete_ll.visibility = GONE
                    id_more_open_ll.visibility = VISIBLE

                    id_more_share_ll.visibility = GONE
                    id_more_more_ll.visibility = GONE
                    id_more_email_ll.visibility = GONE
                    needDisplaySignStatus = false
                    notOwnedByMe = false
                }
            } else {
                if (bean.own_by_me) {
                    id_more_delete_ll.visibility = VISIBLE
                    id_more_open_ll.visibility = VISIBLE
                    id_more_share_ll.visibility = VISIBLE
                    id_more_more_ll.visibility = VISIBLE
                    id_more_email_ll.visibility = GONE
                    needDisplaySignStatus = true
                    notOwnedByMe = true
                } else {
                    id_more_delete_ll.visibility = GONE
                    id_more_open_ll.visibility = VISIBLE
                    id_more_share_ll.visibility = GONE
                    id_more_more_ll.visibility = VISIBLE
                    id_more_email_ll.visibility = VISIBLE
                    needDisplaySignStatus = false
                    notOwnedByMe = true
                }
            }
        }

        // download permission comes from the task's access info when present
        val accessInfo = signTaskBean?.access_info
        // With access info, download permission is its download_task check. Without it, the
        // permission falls back to needDisplaySignStatus from the branch above. For example, an
        // expired task with no access info gets canDownload false.
        val canBeDownloaded = accessInfo?.isAccessible(accessInfo.download_task) ?: needDisplaySignStatus

        canDownload = canBeDownloaded
        // The null check on signTaskBean matters: with no bean, accessInfo is also null and
        // deletion defaults to true.
        canDeleteTask = if (signTaskBean != null && accessInfo != null) {
            accessInfo.isAccessible(accessInfo.delete_task)
        }else{
            // no access info: deletion is allowed by default
            true
        }
        id_more_delete_ll.visibility = if (canDeleteTask) {
            VISIBLE
        } else {
            GONE
        }

        // The more button is hidden only when both of its menu items would be missing: the change
        // item needs notOwnedByMe and the reset item needs canDownload.
        if (!notOwnedByMe && !canDownload ){
            id_more_more_ll.visibility = GONE
        }

        if (!canDownload){
            id_more_email_ll.visibility = GONE
            id_more_share_ll.visibility = GONE
        }
    }

    /**
     * Builds a new adapter on every refresh. Tab 0 is always signer status; tab 1, audit trail, is
     * added only when hasAuditTrail is true. The page then selects tab 1 for a completed task that
     * has an audit trail and tab 0 in every other case.
     */
    private fun initTabOrViewPager() {
        //set adapter
        val adapter = FragmentStatePagerItemAdapter(supportFragmentManager,
            FragmentPagerItems
                .with(applicationContext)
                .apply {
                    //Recipient Status
                    add(getString(R.string.more_information_signer_status_title), SignerStatusFragment::class.java)
                    //Audit Trail
                    if (hasAuditTrail) {
                        add(getString(R.string.more_information_audit_trail_title), AuditTrailFragment::class.java)
                    }
                }
                .create())

        id_viewpager.setAdapter(adapter)
        id_tablayout.setViewPager(id_viewpager)
        id_tablayout.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Any position other than 0 is logged as the audit trail tab, which matches the
                // pager having at most two tabs.
                FirebaseEventUtils.instance.logEvent(if(position == 0){
                    FirebaseEventNames.signerStatusTab()
                }else{
                    FirebaseEventNames.auditTrailTab()
                })
            }
        })

        // Select default fragment page
        id_viewpager.setCurrentItem(if (hasAuditTrail && signTaskBean?.isCompleted == true) 1 else 0)

    }


    /**
     * Order matters here. hasAuditTrail must be set before the pager is built. updateActionButtons
     * must run before the listeners and the menu, because those read its flags. The whole refresh
     * is skipped when there is no task.
     */
    private fun refreshTaskViews() {
        signTaskBean?.let { signTask ->
            hasAuditTrail = true
            //action view
            updateActionButtons()
            //view pager
            initTabOrViewPager()
            //click listener
            initClickListener()

            id_collapsing_toolbar.apply {
                title = signTask.file_name
            }
            // The timestamps are treated as seconds and scaled to milliseconds. For example,
            // created_at 1 becomes 1000 ms after the epoch.
            id_create_time_content.text = DateUtils.getFormatDateString(signTask.created_at * 1000L, "yyyy-MM-dd HH:mm:ss")
            id_create_modify_content.text = DateUtils.getFormatDateString(signTask.modified_at * 1000L, "yyyy-MM-dd HH:mm:ss")

            // The expiry label is hidden when no expiry is set. Otherwise the thumbnail is dimmed
            // to 0.6 alpha for an expired task, and the label's colour and text come from
            // expires_in_days, with null treated as 0.
            id_isexpired.visibility = if (signTask.isNotSetExpired) {
                GONE
            } else {
                id_file_thumb.alpha = if (signTask.isExpired) 0.6f else 1.0f
                id_isexpired.setTextColor(DeadlineUtils.getExpiresColor(baseContext, signTask.expires_in_days ?: 0))
                id_isexpired.text = DeadlineUtils.getExpiresText(baseContext, signTask.expires_in_days ?: 0, false)
                VISIBLE
            }
            // The status badge on the thumbnail is always hidden on this page.
            id_file_thumb_status.visibility = GONE
            BitmapUtil.loadTaskThumbnail(signTask, id_file_thumb)
        }
    }

    /**
     * Builds the menu anew on each tap from the flags set by the last refresh, anchored to the
     * more button. If notOwnedByMe and canDownload are both false, the section holds no items.
     */
    private fun onShowMoreMenu() {
        popupMenu {
            style = R.style.PopupMenuTheme
            dropdownGravity = Gravity.END

            section {
                if (notOwnedByMe) {
                    item {
                        // The label and the target screen both follow own_by_me: an owned task
                        // goes to the sender's change flow, any other task to the receiver's.
                        label = getString(if (signTaskBean?.own_by_me == true){
                            R.string.id_change_sender
                        }else{
                            R.string.id_change_requester
                        })
                        callback = {
                            if (signTaskBean?.own_by_me == true) {
                                ChangeSignerBySendActivity.start(this@MoreInformationActivity, signTaskBean)
                            } else {
                                ChangeSignerByReceiverActivity.start(this@MoreInformationActivity, signTaskBean)
                            }
                        }
                    }
                }

                // The reset item reopens the task for signing by passing true as the last argument
                // to reopenTask.
                if (canDownload) {
                    item {
                        label = getString(R.string.id_reset_sign)
                        callback = {
                            signTaskBean?.let { signTask ->
                                PDFOpenManager.getInstance().reopenTask(this@MoreInformationActivity, signTask, true)
                            }
                        }
                    }
                }


            }
        }.show(this@MoreInformationActivity, id_more_more_ll)
    }

}
