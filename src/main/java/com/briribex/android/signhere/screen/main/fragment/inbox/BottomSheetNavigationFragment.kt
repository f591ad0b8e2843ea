/*
 * Presents a bottom sheet whose items each open one account or settings screen through that
 * screen's start function and then close the sheet. Item ids are paired with start functions in a
 * single map. Adding an entry therefore needs both a view with that id in the layout and a start
 * function that takes the activity. show() adds the sheet under a fixed tag and skips it while a
 * sheet with that tag is already in the fragment manager, so repeated taps do not stack sheets.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.member.AccountCdnActivity
import com.briribex.android.signhere.screen.member.AccountCenterActivity
import com.briribex.android.signhere.screen.member.AccountHelpActivity
import com.briribex.android.signhere.screen.member.AccountMyProfileActivity
import com.briribex.android.signhere.screen.member.AccountOTPSettingsActivity
import com.briribex.android.signhere.screen.member.AccountReminderActivity
import com.briribex.android.signhere.screen.member.StampListActivity
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The home screen's navigation sheet (the bottom bar's menu): the account and settings screens.
 * A tap opens the screen and closes the sheet.
 */
class BottomSheetNavigationFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bottom_sheet_navigation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapOf(
            R.id.id_nav_account to AccountCenterActivity::start,
            R.id.id_nav_profile to AccountMyProfileActivity::start,
            R.id.id_nav_stamps to StampListActivity::start,
            R.id.id_nav_otp to AccountOTPSettingsActivity::start,
            R.id.id_nav_reminder to AccountReminderActivity::start,
            R.id.id_nav_cdn to AccountCdnActivity::start,
            R.id.id_nav_help to AccountHelpActivity::start,
        ).forEach { (id, start) ->
            view.findViewById<View>(id).clickWithTrigger {
                // requireActivity is called at tap time, when the sheet is attached, rather than
                // captured when the view is created.
                start(requireActivity())
                // dismissAllowingStateLoss lets the sheet close even after the host's state has
                // been saved as the new screen covers it; a plain dismiss would throw in that
                // case.
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        private const val TAG = "BottomSheetNavigationFragment"

        fun show(fragmentManager: FragmentManager) {
            // The tag lookup also finds a sheet the fragment manager restored after recreation,
            // because show registers every sheet under the same TAG.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                BottomSheetNavigationFragment().show(fragmentManager, TAG)
            }
        }
    }
}
