package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.run.SignInService
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.waitFor
import com.briribex.kdanloginregisterui.ResetPwdDialogFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs from onboarding, against the server stand-in where Ann has signed up (ann@example.org, secret1). */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    @get:Rule
    val backend = SignedUpOnServer()

    /** Onboarding's [button] starts the screen it names; that screen, opened (onStart asks for Play services). */
    private fun <T : Activity> fromOnboarding(button: Int, screen: Class<T>): T {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        onboarding.findViewById<View>(button).performClick()
        val intent = shadowOf(onboarding).nextStartedActivity
        assertEquals(screen.name, intent.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun signIn(screen: SignInActivity, email: String, password: String, remember: Boolean = false) {
        screen.findViewById<EditText>(R.id.et_emailLoginForm_email).setText(email)
        screen.findViewById<EditText>(R.id.et_pwdEditText_pwd).setText(password)
        screen.findViewById<CheckBox>(R.id.cb_emailLogin_rememberMe).isChecked = remember
        screen.findViewById<View>(R.id.btn_emailLoginForm_login).performClick()
    }

    private fun waitForHome(from: Activity) = waitFor("home", 15_000) {
        shadowOf(from).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
    }

    @Test
    fun theSignInScreenOpensAndARememberedEmailSignInFillsItNextTime() {
        ApiClient.createRegisterObservable("Cleo", "cleo@example.org", "secret123").blockingFirst() // the form wants 8 characters
        val screen = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        signIn(screen, "cleo@example.org", "secret123", remember = true)
        waitForHome(screen)

        val again = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        assertEquals("cleo@example.org", again.findViewById<EditText>(R.id.et_emailLoginForm_email).text.toString())
        assertEquals("secret123", again.findViewById<EditText>(R.id.et_pwdEditText_pwd).text.toString())
    }

    @Test
    fun aForgottenPasswordIsResetThroughTheMailedLink() {
        val screen = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        screen.findViewById<View>(R.id.tv_emailLogin_pwdHelp).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<ResetPwdDialogFragment>().single().requireView()
        dialog.findViewById<EditText>(R.id.et_resetPwd_email).setText("ann@example.org")
        dialog.findViewById<View>(R.id.btn_resetPwd_positive).performClick()
        var link: String? = null
        waitFor("the reset mail") {
            link = backend.server.outbox().lastOrNull { it["subject"].asString == "reset_password" }?.get("link")?.asString
            link != null
        }
        OkHttpClient().newCall(Request.Builder().url("$link&password=newsecret9").build()).execute().use { assertEquals(200, it.code) }

        signIn(screen, "ann@example.org", "newsecret9")
        waitForHome(screen)
    }

    @Test
    fun googleSignUpThroughTheSignInServiceOpensHomeForTheNamedAccount() {
        val screen = fromOnboarding(R.id.id_onboard_register, SignUpActivity::class.java)
        screen.findViewById<View>(R.id.view_registerA_googleRegister).performClick()
        val google = shadowOf(screen).nextStartedActivity
        assertEquals("google", SignInService.providerOf(google))
        shadowOf(screen).receiveResult(google, Activity.RESULT_OK, SignInService.answer(google, "bob@example.org", "Bob Builder"))
        waitForHome(screen)
        assertEquals("bob@example.org" to "Bob Builder", SpUtils.instance.memberInfo?.let { it.email to it.name })
    }

    @Test
    fun theVerifyBannerGoesOnceTheMailedLinkIsOpened() {
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
        try {
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val banner = home.findViewById<View>(R.id.id_signing_toast_tcv)
            waitFor("the verify banner", 20_000) { banner.visibility == View.VISIBLE }
            Thread.sleep(6_500) // SocketManager drops an event that comes within 6 s of the one before
            val link = backend.server.outbox().first { it["subject"].asString == "verify_email" }["link"].asString
            OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { assertEquals(200, it.code) }
            waitFor("the banner to go", 20_000) { banner.visibility != View.VISIBLE }
        } finally {
            System.clearProperty("signhere.socket.url")
        }
    }
}
