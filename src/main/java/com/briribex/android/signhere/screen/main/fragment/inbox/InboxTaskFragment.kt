package com.briribex.android.signhere.screen.main.fragment.inbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.responses.TaskSummaryBean
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.colorByResId
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The inbox: one tab per task list (waiting for me, waiting for others, completed, drafts), each an
 * InboxTaskChildFragment with its "inbox type". The tabs of the two waiting lists show how many of
 * their tasks expire soon; "inbox current item setting" names the tab to show.
 */
class InboxTaskFragment : BaseFragment() {

    private val tabs = listOf(
        "inbox me" to R.string.wait_for_me,
        "inbox others" to R.string.wait_for_others,
        "inbox completed" to R.string.completed,
        "inbox draft" to R.string.draft
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusUtils.instance.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        if (messageEvent.key == "inbox current item setting") {
            view?.findViewById<ViewPager>(R.id.id_inbox_viewpager)?.currentItem = messageEvent.data as Int
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_inbox_task, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val items = FragmentPagerItems.with(mContext)
        tabs.forEach { (type, title) ->
            items.add(FragmentPagerItem.of(getString(title), InboxTaskChildFragment::class.java, Bundle().apply {
                putString("inbox type", type)
            }))
        }
        val viewPager = view.findViewById<ViewPager>(R.id.id_inbox_viewpager)
        viewPager.offscreenPageLimit = tabs.size
        viewPager.adapter = FragmentPagerItemAdapter(childFragmentManager, items.create())
        view.findViewById<SmartTabLayout>(R.id.id_inbox_tablayout).setViewPager(viewPager)
    }

    /** Shows the expiring-soon counts of the summary on the two waiting tabs. */
    fun updateTabCounts(summary: TaskSummaryBean?) {
        val tabLayout = view?.findViewById<SmartTabLayout>(R.id.id_inbox_tablayout) ?: return
        listOf(0 to summary?.me_expire_soon, 1 to summary?.others_expire_soon).forEach { (position, count) ->
            val title = getString(tabs[position].second)
            (tabLayout.getTabAt(position) as? TextView)?.text =
                if (count == null || count == 0) title else getString(R.string.inbox_tab_count, title, count)
        }
    }

    /** The background behind the lists, which follows the list or thumbnail mode. */
    fun setViewBackground(@ColorRes colorRes: Int) {
        view?.let { it.setBackgroundColor(it.colorByResId(colorRes)) }
    }
}
