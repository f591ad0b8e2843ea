/*
 * Shows a titled radio list in a bottom sheet and closes itself once a row is picked.
 * showRadioList stores the title, checked index, rows and callback, and onInitViews later reads
 * them to fill the title and the list view. The sheet's background also changes with how far it
 * has been slid.
 */
package com.briribex.android.signhere.widget.radiobuttonlist

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.widget.bottomsheet.ViewPagerBottomSheetDialog
import com.briribex.android.signhere.widget.bottomsheet.ViewPagerBottomSheetDialogFragment
import kotlinx.android.synthetic.main.dialog_radio_button.*

class RadioButtonListBottomSheet : ViewPagerBottomSheetDialogFragment() {

    private var title = ""
    private var checkedPosition = 0
    var onItemSelectedListener: ((Int) -> Unit)? = null
        private set
    private val tags: MutableList<RadioButtonListItem> = mutableListOf()

    override fun getLayoutRes(): Int {
        return R.layout.dialog_radio_button
    }

    override fun onInitViews() {
        super.onInitViews()

        id_bottom_sheet_radio_title.text = title
        (dialog as ViewPagerBottomSheetDialog).setSlideListener(object : ViewPagerBottomSheetDialog.SlideListener {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                when {
                    slideOffset > 0.5 -> {
                        bottomSheet.setBackgroundColor(Color.WHITE)
                    }
                    slideOffset == -1f -> {
                        dismissAllowingStateLoss()
                    }
                    else -> {
                        bottomSheet.background = ContextCompat.getDrawable(id_bottom_sheet_radio_list.context, R.drawable.bg_dialog_top_round)
                    }
                }
            }
        })

        // Reports the picked index before dismissing; dismissAllowingStateLoss does not throw if
        // the state has already been saved.
        id_bottom_sheet_radio_list.setData(tags, checkedPosition) {
            onItemSelectedListener?.invoke(it)
            dismissAllowingStateLoss()
        }
    }

    fun showRadioList(
        fm: FragmentManager,
        title: String,
        checkedPosition: Int,
        tags: List<RadioButtonListItem>,
        onItemSelectedListener: ((Int) -> Unit)?
    ) {
        // The fields set below are what onInitViews reads to fill the sheet.
        show(fm, "RadioButtonListBottomSheet")
        this.title = title
        this.checkedPosition = checkedPosition
        this.onItemSelectedListener = onItemSelectedListener
        this.tags.addAll(tags)
    }
}
