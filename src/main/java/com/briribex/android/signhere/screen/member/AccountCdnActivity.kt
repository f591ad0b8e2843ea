/*
 * Shows a CDN switch together with an explanatory message. The switch starts from the stored CDN
 * flag, and AccountCdnSwitchListener saves each change back. In the message, the policy phrase is
 * coloured and made into a link.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.utils.SpannableStringBuilderUtils
import com.briribex.android.signhere.utils.sputils.SpUtils
import kotlinx.android.synthetic.main.activity_account_cdn.*

class AccountCdnActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_cdn)

        id_cdn_switch.isChecked = SpUtils.instance.isCdnOpen
        id_cdn_switch.setOnCheckedChangeListener(AccountCdnSwitchListener)

        // The policy text is inserted into the message template, then that same substring is
        // located again to receive the colour span and the link span.
        val sb = SpannableStringBuilder(getString(R.string.account_text_cdn, getString(R.string.account_policy)).toString())
        SpannableStringBuilderUtils.applyColorSpan(sb, SpannableStringBuilderUtils.createForegroundColorSpan(this, R.color.color_0084ff), getString(R.string.account_policy))
        SpannableStringBuilderUtils.applyUrlSpan(sb, "https://www.signing.example/privacy_policy", getString(R.string.account_policy))
        SpannableStringBuilderUtils.setTextAndEnableLinks(sb, id_cdn_mes)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The toolbar is set up on every focus gain rather than once in onCreate.
        if (hasFocus) {
            initToolbar(getString(R.string.toolbar_title_accountcdn), false)
        }
    }
    companion object Launcher {
        fun start(activity: Activity) {
            val intent = Intent(activity, AccountCdnActivity::class.java)
            // Assigning flags makes NEW_TASK the only launch flag on this fresh intent.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
}
