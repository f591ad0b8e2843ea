/*
 * Help screen with three tappable entries: contacting support through the Zendesk request screen,
 * browsing the Zendesk help centre, and showing the rate-us dialog. The first two log a Firebase
 * analytics event before opening their screen. The toolbar is set up whenever the window gains
 * focus, not in onCreate.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.widget.commondialog.RateUsDialogFragment
import com.zendesk.sdk.requests.RequestActivity
import com.zendesk.sdk.support.SupportActivity

class AccountHelpActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_help)

        // init
        findViewById<TextView>(R.id.id_account_help_contact).withTrigger().clickWithTrigger {
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.accountHelp.contactEvent())
            RequestActivity.startActivity(this@AccountHelpActivity, null)
        }
        findViewById<TextView>(R.id.id_account_help_knowledge).withTrigger().clickWithTrigger {
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.accountHelp.knowledgeEvent())
            SupportActivity.Builder().show(this@AccountHelpActivity)
        }
        findViewById<TextView>(R.id.id_account_help_rate_us).withTrigger().clickWithTrigger {
            RateUsDialogFragment.showRateUs(this@AccountHelpActivity)
        }
    }

    /**
     * Runs on every focus gain, for example on return from the Zendesk screens or after the
     * rate-us dialog closes, so initToolbar can be called many times during one activity lifetime.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus){
            initToolbar(getString(R.string.text_account_help_title), false)
        }
    }

    /**
     * Same launcher pattern as the account screen: the new intent carries only
     * FLAG_ACTIVITY_NEW_TASK.
     */
    companion object AccountHelpLauncher {
        fun start(activity: Activity) {
            val intent = Intent(activity, AccountHelpActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
}
