/*
 * Shows the member's account screen: a toolbar with up navigation, two tabbed pages (account info
 * and profile) in a ViewPager, pull-to-refresh that posts a refresh event, and a logout button. A
 * touch listener on the pager and the refresh handler share the swipe layout: refresh is turned
 * off while a finger drags past the touch slop and turned back on at release. Logout wipes stored
 * member data and local folders, then restarts at onboarding with a cleared task.
 */
package com.briribex.android.signhere.screen.member

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.member.fragment.AccountInfoFragment
import com.briribex.android.signhere.screen.member.fragment.AccountProfileFragment
import com.briribex.android.signhere.screen.service.SocketManager
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.sdkwrapper.FileCleaner
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

class AccountCenterActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var logoutButton: Button? = null
    private var tabLayout: SmartTabLayout? = null
    private var viewPager: ViewPager? = null
    /**
     * Readable from outside so other code can check it, but only this class assigns it, in
     * onCreate; it is null before that or if the layout has no such view.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set

    /**
     * Starts this screen with FLAG_ACTIVITY_NEW_TASK as the only flag on the new intent.
     */
    companion object AccountCenterLauncher {
        fun start(activity: Activity) {
            val intent = Intent(activity, AccountCenterActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    /**
     * Straight-line distance between (x, y) and (xx, yy); for (0, 0) and (3, 4) it gives sqrt(9 +
     * 16) = 5.
     */
    private fun euclideanDistance(x: Float, y: Float, xx: Float, yy: Float): Float {
        return sqrt(((x - xx) * (x - xx) + (y - yy) * (y - yy)).toDouble()).toFloat()
    }

    /**
     * Runs in lifecycleScope, so it is cancelled if the activity is destroyed first. Preferences
     * and the user uuid are cleared and the socket is closed before folders are cleaned and
     * onboarding starts. If the block fails, onError only hides the progress, leaving the user on
     * this screen with whatever was already cleared.
     */
    private fun performLogout() {
        lifecycleScope.launchWithLog(
            onExecute = {
                // loading
                showProgress()

                // clear data
                SpUtils.instance.setProfileBean(null)
                SpUtils.instance.setLoginRes(null)
                SpUtils.instance.setMemberInfo(null)
                SpUtils.instance.setCloudSpacesInfo(null)
                SpUtils.instance.setCloudSubscribeInfo(null)
                SpUtils.instance.setDefaultIcons(null)
                SpUtils.instance.setUserDateFormat(null)
                SpUtils.instance.setStampOrSignatureList(null, false)
                SpUtils.instance.setStampOrSignatureList(null, true)
                SpUtils.instance.savePasscode("")
                SpUtils.instance.setSendEmailConfirm(false)
                SpUtils.instance.saveOtpSetting(null)
                SpUtils.instance.setInboxThumbMode(true)
                SpUtils.instance.setDataTracing(true)

                // clear user uuid
                SpUtils.instance.setUserUuid(null)

                // close the member's socket channel (the socket is shared), so the next member's home joins their own
                SocketManager().onDestroy()

                // clear signhere folder
                val signHereDir = PathManager.getInstance().projectRootDir
                if (signHereDir.exists()) {
                    FileCleaner.clean(signHereDir, true)
                }

                // clear files folder
                val filesDir = this@AccountCenterActivity.baseContext.filesDir
                if (filesDir.exists()) {
                    // filesDir and cacheDir are the app's private storage folders, so everything
                    // in them is passed to the cleaner, not only this member's files.
                    FileCleaner.clean(filesDir, true)
                }

                // clear cache folder
                val cacheDir = this@AccountCenterActivity.baseContext.cacheDir
                if (cacheDir.exists()) {
                    FileCleaner.clean(cacheDir, true)
                }

                // dismiss loading
                stopProgress()

                withContext(Dispatchers.Main) {
                    // Navigation runs on the main thread; NEW_TASK with CLEAR_TASK removes every
                    // activity in the task, including this one, so Back cannot return to the
                    // signed-out account screen.
                    val intent = Intent(this@AccountCenterActivity, OnBoardingActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }
            },
            onError = {
                stopProgress()
            }
        )
    }

    /**
     * Writes isRefreshing only when it differs from the wanted state: if it is refreshing and
     * isRefresh is false, the spinner stops; if it is idle and isRefresh is true, the spinner
     * starts; equal states are left alone. Does nothing while the layout is null.
     */
    fun setRefreshing(isRefresh: Boolean) {
        if (swipeRefreshLayout?.isRefreshing == true) {
            if (!isRefresh) swipeRefreshLayout?.isRefreshing = false
        } else {
            if (isRefresh) swipeRefreshLayout?.isRefreshing = true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_center)

        // init
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        // swipe to update
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_account_info)
        swipeRefreshLayout?.let {
            // reload data
            it.setOnRefreshListener {
                // The spinner is always hidden after 6000 ms, whether or not a listener has
                // already called setRefreshing(false).
                EventBusUtils.instance.postEvent("account_refresh", true)
                swipeRefreshLayout?.postDelayed({
                    swipeRefreshLayout?.isRefreshing = false
                }, 6000)
            }
        }

        logoutButton = findViewById<Button>(R.id.btn_logout)
        logoutButton?.withTrigger()?.clickWithTrigger {
            performLogout()
        }

        tabLayout = findViewById(R.id.viewpagertab)
        viewPager = findViewById<ViewPager>(R.id.vp_account_page)?.also {
            // downX and downY live in this listener object, so each gesture's down point is kept
            // until the next ACTION_DOWN. Every branch returns false, so the pager still gets each
            // event and pages normally.
            it.setOnTouchListener(object : View.OnTouchListener {
                private var downX = 0f
                private var downY = 0f

                override fun onTouch(view: View, ev: MotionEvent): Boolean {
                    // The slop is read on every event and is in pixels scaled for the screen
                    // density.
                    val configuration = ViewConfiguration.get(view.context)
                    val touchSlop = configuration.scaledTouchSlop.toFloat()
                    return when (ev.action) {
                        // The down position is kept for the move checks. The down event is passed
                        // on untouched.
                        MotionEvent.ACTION_DOWN -> {
                            downX = ev.x
                            downY = ev.y
                            return false
                        }

                        MotionEvent.ACTION_MOVE -> {
                            // distance is measured from the down event
                            val distanceFromDownEvent = euclideanDistance(
                                downX,
                                downY,
                                ev.x,
                                ev.y
                            )
                            // Once the finger has moved farther than the touch slop,
                            // pull-to-refresh is switched off so that a horizontal page swipe is
                            // not taken as a refresh.
                            if (distanceFromDownEvent > touchSlop) {
                                // Example: a down at (100, 100) and a move to (106, 108) give a
                                // distance of 10, which turns refresh off only if the slop is
                                // below 10. Once off, refresh stays off for the rest of the
                                // gesture, even if the finger comes back near its start.
                                swipeRefreshLayout?.isEnabled = false
                            }
                            return false
                        }

                        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                            // The gesture has ended or been cancelled, so the next vertical pull
                            // can refresh again.
                            swipeRefreshLayout?.isEnabled = true
                            return false
                        }

                        else -> false
                    }
                }
            })
        }

        // Account info is page index 0 and profile is index 1; their string titles become the tab
        // labels.
        val pages = FragmentPagerItems.with(this)
            .add(
                getString(R.string.text_account_center_account),
                AccountInfoFragment::class.java
            )
            .add(
                getString(R.string.text_account_center_profile),
                AccountProfileFragment::class.java
            )
            .create()

        val adapter = FragmentStatePagerItemAdapter(supportFragmentManager, pages)
        viewPager?.adapter = adapter
        // Runs after the adapter is set, because the tab strip builds its tabs from the pager's
        // adapter.
        tabLayout?.setViewPager(viewPager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow finishes the activity; super still runs for every item, and its result
            // is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
