/*
 * A dialog fragment decides when to ask the user to rate the app, using stored counters in
 * SpManagers: the start count, the first-use time, a first-open flag and a rejection count.
 * showIfNeeded runs on each launch, counts the start at most once per process and shows the prompt
 * when shouldPrompt allows it; showRateUs shows it at once. The companion's instance field keeps
 * only one prompt alive at a time, and onDestroy clears it. Tapping rate clears the rejection
 * count and opens the store page; tapping feedback adds one rejection and opens the help screen.
 */
package com.briribex.android.signhere.widget.commondialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.member.AccountHelpActivity
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.sputils.SpManagers

class RateUsDialogFragment : AppCompatDialogFragment() {

    companion object {
        /**
         * The single live prompt; both show paths skip when it is non-null, and onDestroy clears
         * it.
         */
        private var instance: RateUsDialogFragment? = null
        /**
         * Once set, later showIfNeeded calls in this process no longer add to the start count.
         */
        private var rejectedThisSession = false
        /**
         * Set when a prompt is created, after which showIfNeeded does nothing for the rest of the
         * process; showRateUs does not check it.
         */
        private var promptShown = false

        private fun getFirstUseTime() =
            SpManagers.getInstance().getLong2(key = "Used for at least a few days", default = 0L)

        private fun getStartCount() = SpManagers.getInstance().getInt2(key = "APP start count statistics", default = 0)

        private fun getRejectionCount() = SpManagers.getInstance().getInt2(key = "User rejections", default = 0)

        private fun isFirstOpen() =
            SpManagers.getInstance().getBoolean2(key = "is first open", default = true)

        private fun saveFirstOpen(value: Boolean) = SpManagers.getInstance().put(key = "is first open", value = value)

        private fun saveFirstUseTime(time: Long) = SpManagers.getInstance().put(key = "Used for at least a few days", value = time)

        private fun saveStartCount(count: Int) = SpManagers.getInstance().put(key = "APP start count statistics", value = count)

        private fun saveRejectionCount(count: Int) = SpManagers.getInstance().put(key = "User rejections", value = count)

        /**
         * On first open a prompt needs more than 3 whole days since first use, allowPrompt and
         * more than 3 starts: 4 days and 4 starts pass, 3 days fail. Later a prompt needs at least
         * 7 days since the last prompt and at most 3 rejections. Integer division counts 3.9 days
         * as 3.
         */
        private fun shouldPrompt(allowPrompt: Boolean): Boolean {
            val duration = System.currentTimeMillis() - getFirstUseTime()
            val days = duration / DateUtils.ONE_DAY_TIME
            return if (isFirstOpen()) {
                days > 3 && allowPrompt && getStartCount() > 3
            } else {
                days >= 7 && getRejectionCount() <= 3
            }
        }

        @Synchronized
        fun showIfNeeded(fm: FragmentManager, allowPrompt: Boolean) {
            if (promptShown) {
                return
            }
            if (!rejectedThisSession) {
                saveStartCount(getStartCount() + 1)
                rejectedThisSession = true
            }
            val firstUseTime = getFirstUseTime()
            // A stored 0 means no first use has been recorded yet, so now is saved; on that call
            // days is 0 and no prompt appears.
            if (0L == firstUseTime) {
                saveFirstUseTime(System.currentTimeMillis())
            }
            if (instance == null && shouldPrompt(allowPrompt)) {
                val fragment = RateUsDialogFragment()
                instance = fragment
                fragment.showAllowingStateLoss(fm, "RateUsDialogFragment")
            }
        }

        /** Shows the prompt at once, when the user asks to rate the app (the help screen). */
        @Synchronized
        fun showRateUs(activity: FragmentActivity) {
            if (instance == null) {
                val fragment = RateUsDialogFragment()
                instance = fragment
                fragment.showAllowingStateLoss(activity.supportFragmentManager, "RateUsDialogFragment")
            }
        }

        /**
         * NEW_TASK lets a non-activity context start the store; if no app handles the market
         * scheme, the exception is only printed.
         */
        fun openMarket(context: Context) {
            try {
                val intent: Intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("market://details?id=com.briribex.android.signhere&referrer=utm_source=DottedSign&utm_medium=AndroidApp&utm_campaign=rate_us_recurring")
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Marking the prompt as shown, clearing first-open and resetting the first-use time makes
        // the next prompt wait at least 7 days from now.
        promptShown = true

        // 設為非初次開啟
        saveFirstOpen(false)

        saveFirstUseTime(System.currentTimeMillis())

        context?.let { context ->
            val rateUs = requireView().findViewById<AppCompatTextView>(R.id.id_rate_us)
            val feedback = requireView().findViewById<AppCompatTextView>(R.id.id_rate_help_feedback)

            // One handler serves both views; it dismisses the dialog only when the activity is
            // still attached.
            context.setOnClickListeners({ v ->
                activity?.let { activity ->
                    when (v) {
                        rateUs -> {
                            // Rating resets the rejection count, so later prompts are not blocked
                            // by earlier refusals.
                            saveRejectionCount(0)
                            openMarket(activity)
                        }
                        feedback -> {
                            // Feedback counts as a rejection; after the count passes 3,
                            // shouldPrompt returns false once first open is over.
                            val count = getRejectionCount()
                            saveRejectionCount(count + 1)
                            AccountHelpActivity.start(activity)
                        }
                    }
                    dismissSilently()
                }
            }, rateUs, feedback)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_rate_us, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing instance lets a later call show a new prompt.
        instance = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun dismissSilently() {
        // Any exception from the dismiss is ignored.
        try {
            dismissAllowingStateLoss()
        } catch (e: Exception) {
            // 忽略
        }
    }
}
