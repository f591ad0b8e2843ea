/*
 * Hosts the main screen: bottom bar clicks arrive through BottomItemManager.Listener and either
 * swap the inbox, search or timeline fragment through MainFragmentManager or open a menu dialog.
 * One ToastCustomView banner is driven by three sources: the view model's connectivity LiveData,
 * EventBus messages about verification and deleted-task tips, and the resend flow in
 * requestVerification. EventBus registration lasts from the start of onCreate to onDestroy.
 * bottomItemManager is assigned in onCreate, so any event or response that enables or disables it
 * must arrive after that.
 */
package com.briribex.android.signhere.screen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.firebase.analytics.FirebaseAnalytics
import com.briribex.android.signhere.R
import com.briribex.android.signhere.network.common.BaseObserver
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.google.fcm.FcmRegistrar
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.screen.main.fragment.inbox.BottomSheetNavigationFragment
import com.briribex.android.signhere.screen.main.fragment.inbox.InboxTaskFragment
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import com.briribex.android.signhere.screen.main.fragment.inbox.SteamOptionFragment
import com.briribex.android.signhere.screen.main.fragment.search.SearchFragment
import com.briribex.android.signhere.screen.main.fragment.timeline.TimelineFragment
import com.briribex.android.signhere.screen.main.manager.BottomItemManager
import com.briribex.android.signhere.screen.main.manager.MainFragmentManager
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.BackPressedSecondConfirmed
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.IapLimitMode
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.utils.threadpools.launchInOwnerScope
import com.briribex.android.signhere.widget.ToastCustomView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.zendesk.sdk.model.access.AnonymousIdentity
import com.zendesk.sdk.network.impl.ZendeskConfig
import io.reactivex.Observable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import retrofit2.Response

class MainActivity : BaseActivity(), BottomItemManager.Listener {
    companion object Launcher {
        /**
         * Brings an existing main screen to the front, or starts a new one in a new task.
         */
        fun launch(activity: Activity) {
            // findActivity returns a MainActivity registered by an earlier onCreate; null means
            // none is running, so a fresh one is started with NEW_TASK.
            val existing = ActivityNavigator.ActivityManager.findActivity(MainActivity::class.java)
            if (existing == null) {
                val intent = Intent(activity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } else {
                // CLEAR_TOP with SINGLE_TOP finishes activities above the existing instance and
                // hands it the intent instead of creating a second copy.
                val reorderTop = Intent(activity, existing.javaClass)
                reorderTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                reorderTop.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                reorderTop.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                activity.startActivity(reorderTop)
            }
        }
    }

    /**
     * Assigned in onCreate after setContentView, because it takes the activity as both context and
     * listener; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bottomItemManager: BottomItemManager
    /**
     * Lazy, so supportFragmentManager is first read on the first tab switch, after the activity
     * has been created.
     */
    private val mainFragmentManager: MainFragmentManager by lazy {
        MainFragmentManager(this, supportFragmentManager)
    }
    private val backPressedSecondConfirmed: BackPressedSecondConfirmed by lazy {
        BackPressedSecondConfirmed(this)
    }
    private val mainViewModel: MainActivityViewModel by viewModel()

    /**
     * Refreshes the user's limit info and language in the background; failures are ignored.
     */
    private fun onRefreshUserLanguage() {
        // The two calls sit in separate try blocks, so a failing limit check does not skip the
        // language update.
        launchInOwnerScope {
            try {
                UserLimitInfoUtil.instance.checkUserLimit(this@MainActivity, IapLimitMode.ENTER_APP_OR_SOCKET)
            } catch (err: Throwable) {
            }
            try {
                // The subscription is dropped on ON_PAUSE, so a language update still running when
                // the screen pauses has its result discarded.
                ApiClient.updateLanguage(BrowserUtils.getLanguage(this@MainActivity))
                    .bindUntilEvent(this@MainActivity, Lifecycle.Event.ON_PAUSE)
                    .subscribe(BaseObserver())
            } catch (err: Throwable) {
            }
        }
    }

    private fun requestVerification(isEmailVerify: Boolean) {
        // The emitted value is not used by VerifyMapper; its constructor flag alone picks the
        // email or security resend request.
        Observable.just(isEmailVerify)
            .flatMap(VerifyMapper(isEmailVerify))
            .bindUntilEvent(this, Lifecycle.Event.ON_PAUSE)
            .subscribe(object : BaseObserver<Response<Void>>() {
                override fun onNext(response: Response<Void>) {
                    super.onNext(response)
                    // Stays false for an error response that has no body or whose body lacks
                    // "400", which leads to the try-later toast below.
                    var isSuccess = false
                    if (response.isSuccessful) {
                        isSuccess = true
                        findViewById<ToastCustomView>(R.id.id_signing_toast_tcv).dismissAction()
                        ToastUtil.showToast(R.string.resend_successfully)
                    } else {
                        val body = response.errorBody()
                        if (body != null) {
                            // A "400" in the error body means the account is already verified
                            val errorMsg = body.string()
                            if (errorMsg != null) {
                                // Example: an error body containing "400" anywhere hides the
                                // verify banner, re-enables the bottom bar and shows the
                                // already-verified toast instead of the try-later one.
                                if (errorMsg.indexOf("400") != -1) {
                                    isSuccess = true
                                    findViewById<ToastCustomView>(R.id.id_signing_toast_tcv).setShowing(
                                        false,
                                        ToastCustomView.ShowMode.AccountVerify
                                    )

                                    bottomItemManager.setEnabled(true)
                                    Toast.makeText(this@MainActivity, R.string.account_already_verified, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    if (!isSuccess) {
                        ToastUtil.showToast(R.string.try_later)
                    }
                }
            })
    }

    /**
     * Locks on the activity instance, so overlapping show and hide calls do not interleave their
     * banner and bottom bar updates.
     */
    @Synchronized
    private fun updateEmailVerifyState(show: Boolean) {
        if (show) {
            // The resend action passes true, meaning email resend, when no member info is cached
            // or it is unconfirmed; otherwise it requests security verification.
            findViewById<ToastCustomView>(R.id.id_signing_toast_tcv).setAction(
                getString(R.string.ui_book_string_97),
                getString(R.string.resend),
                Runnable {
                    val info = SpUtils.instance.memberInfo
                    requestVerification(info == null || !info.isConfirmed)
                }
            )
            findViewById<ToastCustomView>(R.id.id_signing_toast_tcv).setShowing(true, ToastCustomView.ShowMode.AccountVerify)
            // Tabs stay disabled while the verify banner is shown; requestVerification or a later
            // hide event re-enables them.
            bottomItemManager.setEnabled(false)
        } else if (findViewById<FrameLayout>(R.id.id_signing_toast_tcv).visibility == View.VISIBLE) {
            val info = SpUtils.instance.memberInfo
            if (info != null && !info.isConfirmed) {
                info.isConfirmed = true
                SpUtils.instance.setMemberInfo(info)
            }
            findViewById<ToastCustomView>(R.id.id_signing_toast_tcv).setShowing(false, ToastCustomView.ShowMode.AccountVerify)
            bottomItemManager.setEnabled(true)
        }
    }

    override fun onTemplateClick() {
        // Clears any pending file and held activity data, so the template dialog starts without
        // data left by an earlier flow.
        PDFOpenManager.getInstance().setPendingFile(null)
        ActivityDataHolder.instance.clear()
        MainMenuDialogFragment
            .newMenuInstance(getString(R.string.menu_tp_template_title), MainMenuDialogFragment.MenuType.TEMPLATE)
            .show(supportFragmentManager)
    }

    override fun onAddDocumentClick() {
        // Same reset as onTemplateClick before opening the send-mode dialog.
        PDFOpenManager.getInstance().setPendingFile(null)
        ActivityDataHolder.instance.clear()
        MainMenuDialogFragment
            .newSendModeInstance(getString(R.string.add_document_task), true, false)
            .show(supportFragmentManager)
    }

    override fun onBackPressed() {
        // The first lambda shows the press-again hint and the second exits the app;
        // handleBackPress chooses which one runs.
        backPressedSecondConfirmed.handleBackPress(
            {
                ToastUtil.showToast(getString(R.string.press_back_again_to_exit))
            },
            {
                ActivityNavigator.ActivityManager.exitApp()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate and unregistered in onDestroy, so onMessageEvent can
        // run at any point in between.
        EventBusUtils.instance.register(this)
        FirebaseAnalytics.getInstance(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bottomItemManager = BottomItemManager(this, this)
        // Registering lets launch find this instance and bring it to the front instead of starting
        // another.
        ActivityNavigator.ActivityManager.register(MainActivity::class.java)
        setSupportActionBar(findViewById<View>(R.id.id_bottombar) as BottomAppBar)

        val cachedMemberInfo: ResMemberInfo? = SpUtils.instance.memberInfo
        // The steam option fragment is shown only when a cached member is already confirmed; with
        // nothing cached it is skipped.
        if (cachedMemberInfo != null && cachedMemberInfo.isConfirmed) {
            SteamOptionFragment.showIfExists(supportFragmentManager)
        }
        mainViewModel.connected.observe(this, Observer { connected: Boolean? ->
            val v = findViewById<ToastCustomView>(R.id.id_signing_toast_tcv)
            if (v != null) {
                // Example: null or false shows the no-connection message in NetError mode; true
                // hides that mode.
                val bShow = connected != true
                if (bShow) {
                    v.setMessage(getString(R.string.no_internet_connection), false)
                }
                v.setShowing(bShow, ToastCustomView.ShowMode.NetError)
            }
        })
        onRefreshUserLanguage()

        // The Zendesk identity is set only if member info is cached; otherwise nothing is sent.
        launchInOwnerScope {
            SpUtils.instance.memberInfo?.let {
                // for Zendesk, tracking by account name and email
                AnonymousIdentity.Builder().withNameIdentifier(it.account).withEmailIdentifier(it.email).build()
                    .let { identity ->
                        ZendeskConfig.INSTANCE.setIdentity(identity)
                    }
            }
        }
    }

    override fun onDestroy() {
        // The view model, EventBus and bottom bar manager are released before super.onDestroy,
        // while the activity is still valid.
        mainViewModel.onDestroy()
        EventBusUtils.instance.unregister(this)
        bottomItemManager.release()
        super.onDestroy()
    }

    override fun onInbox(view: View) {
        // Fragments are keyed by class simple name, so each tab maps to a single fragment entry.
        mainFragmentManager.showFragment(InboxTaskFragment::class.java.simpleName)
    }

    override fun onMenu(view: View) {
        BottomSheetNavigationFragment.show(supportFragmentManager)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventMessage: EventMessage<*>) {
        when (eventMessage.key) {
            "Email or security certification" -> {
                // The payload is cast to Boolean, so a non-Boolean payload throws
                // ClassCastException; false means verification is done, so the inbox is refreshed
                // before the banner is hidden.
                val show = eventMessage.data as Boolean
                if (!show) {
                    EventBusUtils.instance.postEvent("inbox_data_refresh", true)
                }
                updateEmailVerifyState(show)
            }
            "hide_delete_task_reset_tip" -> {
                findViewById<ToastCustomView>(R.id.id_signing_toast_tcv).run {
                    setMessage(getString(R.string.recent_real_delete_tip), false)
                    setShowing(true, ToastCustomView.ShowMode.HideDeletedTimeline)

                    // The deleted-task tip hides itself after 2,000 ms.
                    val delayTime = 2_000L
                    hideDelayed(delayTime)
                }
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.onResume()

        // FCM registration runs on every resume, not only on first start.
        FcmRegistrar(this, true).register()
    }

    override fun onSearch(view: View) {
        mainFragmentManager.showFragment(SearchFragment::class.java.simpleName)
    }

    override fun onTimeLine(view: View) {
        mainFragmentManager.showFragment(TimelineFragment::class.java.simpleName)
    }
}
