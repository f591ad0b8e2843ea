/*
 * Shows a bottom sheet listing the template tags kept in SpUtils, with the caller's current tags
 * pre-checked, and hands the checked tags back through a callback when Apply is tapped.
 * showWithTags stores the callback and the initial selection in the fragment, and onBindData then
 * builds the adapter from them. While the fragment exists it listens on the event bus for tag
 * refreshes, such as after editing in TemplateManageTagActivity, and rebuilds the list without
 * losing tags that still exist.
 */
package com.briribex.android.signhere.screen.template.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.template.activity.TemplateManageTagActivity
import com.briribex.android.signhere.screen.template.adapter.SelectTemplateTagAdapter
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.bottomsheet.ViewPagerBottomSheetDialog
import com.briribex.android.signhere.widget.bottomsheet.ViewPagerBottomSheetDialogFragment
import kotlinx.android.synthetic.main.frag_bottom_sheet_template_tag_select.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BottomSheetTagSelectFragment : ViewPagerBottomSheetDialogFragment() {
    /**
     * Created on first use in onBindData; the refresh handler reuses the same instance, so list
     * updates reach the displayed RecyclerView.
     */
    private val tagAdapter: SelectTemplateTagAdapter by lazy { SelectTemplateTagAdapter() }

    /**
     * Only showWithTags assigns this, so a sheet opened with plain show() never reports a
     * selection.
     */
    var onTagsSelected: ((List<String>) -> Unit)? = null
        private set

    /**
     * Tags that should appear checked; filled by showWithTags and pruned on each refresh event.
     */
    private val selectedTags = mutableListOf<String>()

    override fun getLayoutRes(): Int = R.layout.frag_bottom_sheet_template_tag_select

    override fun onBindData() {
        super.onBindData()

        tagAdapter.apply {
            // The full list comes from storage each time, not from the caller; the caller only
            // decides which of these start checked.
            setTags(SpUtils.instance.templateTags)

            // select
            selectTags(this@BottomSheetTagSelectFragment.selectedTags)
        }

        val recyclerView = id_bottom_template_tag_list
        recyclerView.adapter = tagAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)

        // slide
        val dialog = dialog as ViewPagerBottomSheetDialog
        // Above half expanded, the sheet gets a plain white background and a visible back button;
        // otherwise it goes back to the shaped drawable.
        dialog.setSlideListener(object : ViewPagerBottomSheetDialog.SlideListener {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val backView = id_bottom_template_tag_back
                backView.visibility = if (slideOffset > 0.5) View.VISIBLE else View.INVISIBLE
                if (slideOffset > 0.5) {
                    bottomSheet.setBackgroundColor(Color.WHITE)
                } else {
                    // An offset of -1 means the sheet has slid fully down, which is treated as
                    // closing it.
                    if (slideOffset == -1f) {
                        // dismiss when slide down.
                        dismissAllowingStateLoss()
                    } else {
                        bottomSheet.background = ContextCompat.getDrawable(id_bottom_template_tag_back.context, R.drawable.cnv_shape_bottom_sheet_background)
                    }
                }
            }
        })

        context?.let { ctx ->
            val backView = id_bottom_template_tag_back
            val applyButton = id_bottom_template_tag_apply
            val editView = id_bottom_template_tag_edit

            setOnClickListeners(ctx, {
                when (it) {
                    backView -> {
                        dismissAllowingStateLoss()
                    }
                    applyButton -> {
                        // Reports whatever the adapter currently has checked, which may differ
                        // from selectedTags if the user toggled items.
                        onTagsSelected?.invoke(tagAdapter.getSelectedTags())
                        dismissAllowingStateLoss()
                    }
                    editView -> {
                        // Opens the tag editor while the sheet stays open; the editor's changes
                        // come back through the template_tag_refresh event.
                        context?.let { editContext -> TemplateManageTagActivity.start(editContext) }
                    }
                }
            }, backView, applyButton, editView)
        }
    }

    /**
     * show() only commits a fragment transaction that runs later, so the callback and tags
     * assigned after it are already in place when the views are built.
     */
    fun showWithTags(fm: FragmentManager, tags: List<String>, onTagsSelected: ((List<String>) -> Unit)?) {
        show(fm, "BottomSheetTagSelectFragment")
        this.onTagsSelected = onTagsSelected
        selectedTags.addAll(tags)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered from creation to destruction rather than while visible, so refreshes sent
        // while the tag editor covers the sheet are still received.
        EventBusUtils.instance.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * MAIN thread mode means the adapter is updated on the UI thread whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage<*>) {
        when (event.key) {
            "template_tag_refresh" -> {
                // 維持原來的項目
                // 用來處理編輯標籤資料時，有些項目被刪掉。此時維持沒被刪的項目
                val userTags = mutableListOf<String>()
                val updateTags = SpUtils.instance.templateTags
                // Walks the stored order, so kept tags follow storage order: selected [A, C] with
                // stored [C, B] leaves selected as [C].
                updateTags.forEach {
                    if (selectedTags.contains(it)) {
                        userTags.add(it)
                    }
                }
                selectedTags.clear()
                selectedTags.addAll(userTags)

                tagAdapter.apply {
                    setTags(updateTags)
                    selectTags(this@BottomSheetTagSelectFragment.selectedTags)
                }
            }
        }
    }
}
