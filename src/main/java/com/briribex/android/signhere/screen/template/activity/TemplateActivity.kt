/*
 * Shows templates in a tabbed pager with one TemplateFragment per stored tag plus a leading "all"
 * page, and routes the toolbar buttons, the search box and EventBus messages to whichever page is
 * on screen. onCreate registers with EventBus, wires clicks and search, builds the pager from the
 * cached tags in SpUtils, then requests the tags from the server and rebuilds the pager. The
 * visible page is found each time by asking the FragmentStatePagerItemAdapter for the fragment at
 * the pager's current index, so each action works on the tab shown at that moment. The EventBus
 * registration made in onCreate is undone in onDestroy.
 */
package com.briribex.android.signhere.screen.template.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.template.fragment.TemplateFragment
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import com.zendesk.sdk.requests.RequestActivity
import kotlinx.android.synthetic.main.activity_template.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitSingle
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TemplateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template)

        // Registering here lets the activity receive the template events handled in onMessageEvent
        // for as long as it exists.
        EventBusUtils.instance.register(this)

        setOnClickListeners({
            when (it) {
                id_tp_template_back -> onBackPressed()
                id_tp_template_manage -> TemplateManageTagActivity.start(this@TemplateActivity)
                id_tp_template_add -> createTemplate()
                id_tp_template_edit -> {
                    // The visible page's list items are put into ActivityDataHolder under
                    // "ManageTemplateActivity_datas" before ManageTemplateActivity starts with
                    // that page's tag; if the pager, adapter or page is null, the click does
                    // nothing.
                    id_tp_template_viewpager?.let { vp ->
                        (vp.adapter as FragmentStatePagerItemAdapter?)?.let { adapter ->
                            (adapter.getPage(vp.currentItem) as com.briribex.android.signhere.screen.template.fragment.TemplateFragment?)?.let { fragment ->
                                ActivityDataHolder.instance.put("ManageTemplateActivity_datas", fragment.templateListAdapter.items)
                                ManageTemplateActivity.start(this@TemplateActivity, fragment.templateTag)
                            }
                        }
                    }
                }
            }
        }, id_tp_template_back, id_tp_template_manage, id_tp_template_edit, id_tp_template_add)

        //過濾功能
        id_tp_template_search?.let { et ->
            fun currentFragment(): com.briribex.android.signhere.screen.template.fragment.TemplateFragment? {
                // Looked up anew on each call rather than cached, because the pager's adapter is
                // replaced whenever refreshViews runs.
                var currentFragment: com.briribex.android.signhere.screen.template.fragment.TemplateFragment? = null
                id_tp_template_viewpager?.let { vp ->
                    (vp.adapter as FragmentStatePagerItemAdapter?)?.let { adapter ->
                        currentFragment = (adapter.getPage(vp.currentItem) as com.briribex.android.signhere.screen.template.fragment.TemplateFragment?)
                    }
                }
                return currentFragment
            }
            // Searching sends the box's current text to the visible page; clearing sends an empty
            // keyword rather than null.
            et.onSearchListener = {
                currentFragment()?.search(et.text?.toString())
            }
            et.onClearListener = {
                currentFragment()?.search("")
            }
        }

        // The first build passes isInit true to every page and uses whatever tags are already
        // cached; loadTags rebuilds with isInit false once the server call succeeds.
        refreshViews(true)
        loadTags()
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * 創建模板
     */
    private fun createTemplate() {
        // The progress dialog is stopped on both the success and the error path; on success the
        // menu dialog opens in CREATE_TEMPLATE_OPEN mode.
        lifecycleScope.launchWithLog(onExecute = {
            showProgress(R.string.main_loading, false)
            val res = ApiService.requestTemplate("create").awaitSingle()
            stopProgress()

            MainMenuDialogFragment.newOpenTypeInstance(
                getString(R.string.menu_create_template_title),
                SigningTaskActivity.OpenType.CREATE_TEMPLATE_OPEN.name
            ).show(supportFragmentManager, "MainMenuDialogFragment")
        }, onError = { e ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(this@TemplateActivity, e)
            if (e is ApiException) {
                when (e.errorCode) {
                    // Error code 403042 shows a limit warning with an empty negative label, and
                    // its positive button opens the support RequestActivity; other ApiException
                    // codes and non-API errors go to ApiException.showError, after showForError
                    // has run for every error.
                    403042 -> WarnDialogFragment.showWarning(
                        title = getString(R.string.add_template_fail_limit_title),
                        manager = supportFragmentManager,
                        msg = getString(R.string.add_template_fail_limit_mes),
                        positive = getString(R.string.iap_dialog_positive),
                        negative = "") { isPositive ->
                        if (isPositive) {
                            RequestActivity.startActivity(this@TemplateActivity, null)
                        }
                    }
                    else -> ApiException.showError(e)
                }
            } else ApiException.showError(e)
        })
    }

    private fun loadTags() {
        lifecycleScope.launchWithLog(onExecute = {
            //拉取模板標籤
            ApiService.getTemplateTags().awaitSingle()
            withContext(Dispatchers.Main) {
                refreshViews()
            }
        }, onError = { e ->
            AppNotSupportDialogFragment.showForError(this@TemplateActivity, e)
            ApiException.showError(e)
        })
    }

    /**
     * Rebuilds one pager page per stored tag plus a leading "all" page, then restores the page
     * that was selected. Callers are onCreate, loadTags and the "template_tag_refresh" event.
     */
    private fun refreshViews(isInit: Boolean = false) {
        // Holding the activity's monitor keeps two rebuilds from interleaving.
        synchronized(this) {
            // Saved before the adapter is replaced so the same tab index is selected again after
            // the rebuild, e.g. tab 2 stays tab 2.
            var target = id_tp_template_viewpager?.currentItem ?: 0
            val adapter = FragmentPagerItems.with(this)

            val tags = SpUtils.instance.templateTags.toMutableList()
            tags.add(0, getString(R.string.all_filter))
            tags.forEachIndexed { index, tag ->
                val bundle = Bundle()
                bundle.putBoolean("isInit", isInit)
                // Page 0 is the "all" page and gets no "tag" argument; with stored tags [A, B] the
                // pages are [all, A, B] and page 2 gets tag "B".
                if (index != 0) bundle.putString("tag", tag)
                adapter.add(tag, TemplateFragment::class.java, bundle)
            }
            val items = adapter.create()
            id_tp_template_viewpager?.apply {
                setAdapter(FragmentStatePagerItemAdapter(supportFragmentManager, items))
                // A limit above the page count keeps every page from being destroyed when off
                // screen.
                offscreenPageLimit = items.size + 1
                id_tp_template_tab?.setViewPager(this)
                id_tp_template_tab?.setBackgroundColor(colorByResId(R.color.card_background))
                // On each page change the search box shows that page's own keyword and the edit
                // button is enabled only if that page's list has items.
                id_tp_template_tab?.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(index: Int) {
                        super.onPageSelected(index)
                        (this@apply.adapter as FragmentStatePagerItemAdapter?)?.let { pagerAdapter ->
                            (pagerAdapter.getPage(index) as TemplateFragment?)?.let { fragment ->
                                //獲取當前 search keyword
                                id_tp_template_search?.setText(fragment.searchKeyword ?: "")
                                //同步 manage 按鈕狀態
                                fragment.templateListAdapter.apply {
                                    setEditButtonEnabled(itemCount != 0)
                                }
                            }
                        }
                    }
                })
                // Restores the index saved before the rebuild.
                setCurrentItem(target)
            }
        }
    }

    /**
     * Toggles clickability, enabled state and the stroke and text colours together, theme colour
     * when enabled and grey when not.
     */
    fun setEditButtonEnabled(enable: Boolean) {
        id_tp_template_edit?.apply {
            if (enable) {
                isClickable = true
                isEnabled = true
                setStrokeColorResource(R.color.theme_color)
                setTextColor(this.colorByResId(R.color.theme_color))
            } else {
                isClickable = false
                isEnabled = false
                setStrokeColorResource(R.color.selection_grey_color)
                setTextColor(this.colorByResId(R.color.selection_grey_color))
            }
        }
    }

    /**
     * EventBus 回調
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: EventMessage<*>) {
        // Runs on the main thread because of ThreadMode.MAIN, so the view changes below need no
        // dispatcher switch.
        when (msg.key) {
            "template_tag_refresh" -> {
                refreshViews()
            }
            "template_date_change" -> {
                // The event data is cast, unchecked, to a list of SignTaskBean and shown only on
                // the visible page.
                id_tp_template_viewpager?.let { vp ->
                    (vp.adapter as FragmentStatePagerItemAdapter?)?.let { adapter ->
                        (adapter.getPage(vp.currentItem) as com.briribex.android.signhere.screen.template.fragment.TemplateFragment?)?.let { fragment ->
                            fragment.showTemplates(msg.data as MutableList<SignTaskBean>)
                        }
                    }
                }
            }
            "template_tag_data_change" -> {
                // The list is built in the same order as in refreshViews, so a tag's index equals
                // its page index: with tags [A, B] and data "B", the list is [all, A, B] and page
                // 2 is selected. An unknown tag leaves index 0, the "all" page; with duplicates
                // the last match wins.
                if (msg.data is String) {
                    val tag = msg.data as String
                    val tags = SpUtils.instance.templateTags.toMutableList()
                    tags.add(0, getString(R.string.all_filter))
                    var index = 0
                    tags.forEachIndexed { i, lTag ->
                        if (tag == lTag) index = i
                    }
                    id_tp_template_viewpager.currentItem = index
                }
            }
        }
    }

    companion object Launcher {
        /**
         * Starts TemplateActivity with no extras from any given context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, TemplateActivity::class.java))
        }
    }
}
