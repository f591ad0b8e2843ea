/*
 * Shows a bottom-anchored dialog whose pager holds a signature tab and, when showType is
 * DRAW_AND_STAMP, a stamp tab, and keeps their lists current. On each resume it first pushes the
 * cached lists into the child pages. It then fetches the categories concurrently and pushes the
 * fetched lists in their place. Socket event messages that arrive while the dialog is started
 * refresh the pages again from the cache. Picking an item gives the registered
 * SignatureSelectListener an image path, either the given file or a PNG written from a drawn image
 * string, and then the dialog dismisses. setShowType must be called before the view is created,
 * and a listener must be set before a pick for anything to be returned.
 */
package com.briribex.android.signhere.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.StampOrSignatureBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.common.listener.SignatureSelectListener
import com.briribex.android.signhere.screen.signreader.fragment.SignListFirstFragment
import com.briribex.android.signhere.screen.signreader.fragment.SignListSecondFragment
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.sdkwrapper.SignHereMode
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import io.reactivex.Observable
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SignListDialogFragment : AppCompatDialogFragment() {
    private var viewPager: ViewPager? = null
    /**
     * Progress overlay, shown while an image is being saved or the lists are loading, and hidden
     * when that work finishes or fails.
     */
    private var layout: RelativeLayout? = null
    private var pagerAdapter: FragmentStatePagerItemAdapter? = null
    private var tabLayout: SmartTabLayout? = null
    private var signListener: SignatureSelectListener? = null
    private var selectedIndex = 0
    /**
     * Read in onViewCreated to build the tabs and in loadHttpDatas to pick the categories, so a
     * later change does not rebuild tabs that already exist.
     */
    private var showType: ShowType = ShowType.DRAW_AND_STAMP
    private var signHereMode = SignHereMode.SELF_SIGN

    fun setShowType(showType: ShowType) {
        this.showType = showType
    }

    @Synchronized
    fun onSelectSign_Draw(id: String, picSource: String?) {
        if (signListener == null) {
            return
        }
        lifecycleScope.launchWithLog(
            onExecute = {
                withContext(Dispatchers.Main) { layout?.visibility = View.VISIBLE }
                val file = File(
                    PathManager.getInstance().signedImgDir,
                    String.format(Locale.US, "sign_%s.png", System.currentTimeMillis())
                )
                val bitmap = BitmapUtil.string2Bitmap(picSource)
                BitmapUtil.saveBitmap(bitmap, file.absolutePath)

                withContext(Dispatchers.Main) {
                    layout?.visibility = View.GONE
                    // If the file was not written the listener is skipped, but the dialog is still
                    // dismissed; if the listener throws, the exception is printed and the dismiss
                    // is skipped.
                    try {
                        if (file.exists()) {
                            signListener?.onSelectSignature(selectedIndex, id, file.absolutePath)
                        }
                        dismissAllowingStateLoss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            },
            onError = { withContext(Dispatchers.Main) { layout?.visibility = View.GONE } }
        )
    }

    /** A signature or initials picked: the listener gets its image file as it is. */
    fun onSignSelected(id: String, path: String?) {
        // A null path or a missing file skips the callback, but the dialog is dismissed either
        // way.
        if (path != null && File(path).exists()) {
            signListener?.onSelectSignature(selectedIndex, id, path)
        }
        dismissAllowingStateLoss()
    }

    fun setSignListener(signListener: SignatureSelectListener?) {
        this.signListener = signListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without a parent, so the window size comes from setLayout in onStart rather
        // than from the layout root.
        val view = View.inflate(context, R.layout.fragment_dialog_sign, null)
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.view_pager)
        layout = view.findViewById(R.id.framelayout_progress)
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        // Both socket keys refresh both categories from the cache, whatever showType is; in DRAW
        // mode the stamp update finds no SignListSecondFragment and is dropped.
        when (messageEvent.key) {
            "socket_mes_sign", "socket_mes_stamp" -> {
                dispatchToChildFragments(false, SpUtils.instance.getStampOrSignatureList(false))
                dispatchToChildFragments(true, SpUtils.instance.getStampOrSignatureList(true))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the lists are reloaded each time the dialog returns to the
        // foreground.
        loadHttpDatas()
    }

    private fun loadHttpDatas() {
        lifecycleScope.launchWithLog(
            onExecute = {
                withContext(Dispatchers.Main) { layout?.visibility = View.VISIBLE }

                val categories = when (showType) {
                    ShowType.DRAW -> listOf(false)
                    ShowType.DRAW_AND_STAMP -> listOf(false, true)
                }

                categories.forEach { isStamp ->
                    val list = SpUtils.instance.getStampOrSignatureList(isStamp)
                    withContext(Dispatchers.Main) {
                        dispatchToChildFragments(isStamp, list)
                    }
                }

                val signObservables = categories.map { isStamp ->
                    ApiService.fetchStampOrSignatureList(isStamp, false).map { list -> isStamp to list }
                }

                mergeDelayError(this, signObservables) { pair ->
                    withContext(Dispatchers.Main) {
                        dispatchToChildFragments(pair.first, pair.second)
                    }
                }
            },
            onError = { error ->
                error.printStackTrace()
                AppNotSupportDialogFragment.showForError(activity, error)
                ApiException.showError(error, getString(R.string.sign_list_load_sign_fail))
            },
            onFinally = { withContext(Dispatchers.Main) { layout?.visibility = View.GONE } }
        )
    }

    // Awaits all sources concurrently, hands every value to [block] and afterwards rethrows a collected failure.
    internal suspend fun <T> mergeDelayError(
        scope: CoroutineScope,
        list: List<Observable<T>>,
        block: suspend (T) -> Unit
    ) {
        // Only one error is kept; when several sources fail, the last one in list order is
        // rethrown.
        var error: Throwable? = null
        list.map {
            scope.async { runCatching { it.awaitFirst() } }
        }.forEach { deferred ->
            val result = deferred.await()
            val value = result.getOrNull()
            // A failed source gives null from getOrNull and its exception is recorded; each
            // successful source passes its first emission to block.
            if (value == null) {
                error = result.exceptionOrNull()
            } else {
                block(value)
            }
        }
        error?.let { throw it }
    }

    private fun dispatchToChildFragments(isStamp: Boolean, datas: List<StampOrSignatureBean>?) {
        try {
            // Only child fragments the pager has already added are reached; a page not yet created
            // gets nothing from this call and relies on a later dispatch.
            childFragmentManager.fragments.forEach { fragment ->
                if (isStamp) {
                    if (fragment is SignListSecondFragment) {
                        // Stamps receive the list as it is, null included, while signatures get an
                        // empty list in place of null.
                        fragment.setStamps(datas)
                    }
                } else {
                    if (fragment is SignListFirstFragment) {
                        fragment.showSignatures(datas.orEmpty())
                    }
                }
            }
        } catch (e: Exception) {
            // An exception from a child's setter is printed, and the remaining children in that
            // pass are skipped.
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        // Socket events are received only between onStart and onStop, matching the unregister in
        // onStop.
        EventBusUtils.instance.register(this)
        // Anchors the dialog at the bottom with full width and content height, over a transparent
        // window background.
        dialog?.window?.let { dialogWindow ->
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onStop() {
        EventBusUtils.instance.unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tapping outside the dialog dismisses it.
        dialog?.setCanceledOnTouchOutside(true)
        super.onViewCreated(view, savedInstanceState)

        val navTabs = when (showType) {
            ShowType.DRAW -> FragmentPagerItems.with(context)
                .add(getString(R.string.signature_single), SignListFirstFragment::class.java)
                .create()
            ShowType.DRAW_AND_STAMP -> FragmentPagerItems.with(context)
                .add(getString(R.string.signature_single), SignListFirstFragment::class.java)
                .add(getString(R.string.signature_stamp), SignListSecondFragment::class.java)
                .create()
        }

        val adapter: FragmentStatePagerItemAdapter =
            object : FragmentStatePagerItemAdapter(childFragmentManager, navTabs) {
                // Returning null keeps no saved page state, so after recreation the pages are
                // built fresh instead of restored.
                override fun saveState(): Parcelable? {
                    return null
                }
            }
        pagerAdapter = adapter
        viewPager?.let { pager ->
            pager.offscreenPageLimit = 1
            pager.adapter = pagerAdapter
            tabLayout?.let { tabs ->
                tabs.setViewPager(pager)
                tabs.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageSelected(position: Int) {
                        // Log the selected tab while in self-sign mode
                        when (ShowType.values()[position]) {
                            ShowType.DRAW -> {
                                if (signHereMode == SignHereMode.SELF_SIGN) {
                                    FirebaseEventUtils.instance
                                        .logAnalyticsEvent(FirebaseEventNames.SIGN_LIST_TAB_SIGNATURE)
                                }
                            }
                            ShowType.DRAW_AND_STAMP -> {
                                if (signHereMode == SignHereMode.SELF_SIGN) {
                                    FirebaseEventUtils.instance
                                        .logAnalyticsEvent(FirebaseEventNames.SIGN_LIST_TAB_STAMP)
                                }
                            }
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                })
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Routes every plain show call through showAllowingStateLoss, so callers need no special
        // method.
        showAllowingStateLoss(manager, tag)
    }

    /**
     * DRAW builds only the signature tab; DRAW_AND_STAMP adds the stamp tab after it. The ordinals
     * also stand for tab positions in onPageSelected.
     */
    enum class ShowType {
        DRAW, DRAW_AND_STAMP
    }
}
