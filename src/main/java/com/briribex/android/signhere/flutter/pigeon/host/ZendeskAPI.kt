/*
 * Opens Zendesk support screens for the Dart side: the request list for reports and the help
 * center for questions. Each screen first sets the help center locale from the app's language
 * string. It then puts an anonymous identity, built from the member's account and email, on the
 * shared Zendesk instance before launching the activity. The GDPR report goes through the plain
 * report flow.
 */
package com.briribex.android.signhere.flutter.pigeon.host

import android.content.Context
import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.pigeon.HostZendeskAPI
import com.briribex.android.signhere.flutter.pigeon.MemberInfoForZendesk
import java.util.Locale
import zendesk.core.AnonymousIdentity
import zendesk.core.Identity
import zendesk.core.Zendesk
import zendesk.support.Support
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.requestlist.RequestListActivity

/** Kotlin class implementing the Pigeon interface */
class ZendeskAPI constructor(context: Context): HostZendeskAPI {
    private val context: Context = context

    override fun showReport(info: MemberInfoForZendesk) {
        setLocale()
        val auth: Identity = AnonymousIdentity.Builder()
            .withNameIdentifier(info.account)
            .withEmailIdentifier(info.email)
            .build()

        Zendesk.INSTANCE.setIdentity(auth)
        RequestListActivity.builder()
            .show(context)
    }

    override fun showQuestions(info: MemberInfoForZendesk) {
        setLocale()
        val auth: Identity = AnonymousIdentity.Builder()
            .withNameIdentifier(info.account)
            .withEmailIdentifier(info.email)
            .build()

        Zendesk.INSTANCE.setIdentity(auth)
        HelpCenterActivity.builder()
            .show(context)
    }

    override fun showReportGDPR(info: MemberInfoForZendesk) {
        // Same screen and identity as showReport; nothing GDPR-specific happens here.
        showReport(info)
    }

    private fun setLocale() {
        Support.INSTANCE.setHelpCenterLocaleOverride(getLocale())
    }

    private fun getLocale(): Locale {
        // Maps the app's language resource to a locale; "en" and any unmatched value, for example
        // "fr", both give Locale.US.
        return when (context.getString(R.string.language)) {
            "zh-TW" -> Locale.TRADITIONAL_CHINESE
            "zh-CN" -> Locale.SIMPLIFIED_CHINESE
            "ja" -> Locale.JAPANESE
            "en" -> Locale.US
            else -> Locale.US
        }
    }
}
