/*
 * Runs onboarding's account flows under Robolectric against the SignedUpOnServer server: sign-in
 * with remembered details, a password reset through a mailed link, sign-up through a provider
 * answer from SignInService, and the verify banner going and coming back. Screens are opened by
 * clicking onboarding buttons and building the activity from the recorded intent. Success is
 * judged by the next activity a screen starts, mostly MainActivity. Mailed links are read from the
 * server's outbox and opened with a plain OkHttp call. The socket tests set the socket URL
 * property and wait out SocketManager's 6 s windows with real sleeps.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.run.SignInService
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.waitFor
import com.briribex.kdanloginregisterui.ResetPwdDialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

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
        // Fails early if the button starts some other screen.
        assertEquals(screen.name, intent.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Fills the form and taps login without waiting; callers wait for the result, for example with
     * waitForHome.
     */
    private fun signIn(screen: SignInActivity, email: String, password: String, remember: Boolean = false) {
        screen.findViewById<EditText>(R.id.et_emailLoginForm_email).setText(email)
        screen.findViewById<EditText>(R.id.et_pwdEditText_pwd).setText(password)
        // Set in both cases, so the box never keeps a state from earlier.
        screen.findViewById<CheckBox>(R.id.cb_emailLogin_rememberMe).isChecked = remember
        screen.findViewById<View>(R.id.btn_emailLoginForm_login).performClick()
    }

    /**
     * Home counts as opened once the next started intent targets MainActivity; peek leaves that
     * intent queued for backHome to take.
     */
    private fun waitForHome(from: Activity) = waitFor("home", 15_000) {
        shadowOf(from).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
    }

    @Test
    fun theSignInScreenOpensAndARememberedEmailSignInFillsItNextTime() {
        ApiClient.createRegisterObservable("Cleo", "cleo@example.org", "secret123").blockingFirst() // the form wants 8 characters
        val screen = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        // remember = true is what makes the next sign-in screen arrive with both fields filled.
        signIn(screen, "cleo@example.org", "secret123", remember = true)
        waitForHome(screen)

        // A fresh onboarding and sign-in screen, which reads back the remembered e-mail and
        // password.
        val again = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        assertEquals("cleo@example.org", again.findViewById<EditText>(R.id.et_emailLoginForm_email).text.toString())
        assertEquals("secret123", again.findViewById<EditText>(R.id.et_pwdEditText_pwd).text.toString())
    }

    @Test
    fun aForgottenPasswordIsResetThroughTheMailedLink() {
        val screen = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        // The help link shows ResetPwdDialogFragment, and idle commits it.
        screen.findViewById<View>(R.id.tv_emailLogin_pwdHelp).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<ResetPwdDialogFragment>().single().requireView()
        dialog.findViewById<EditText>(R.id.et_resetPwd_email).setText("ann@example.org")
        dialog.findViewById<View>(R.id.btn_resetPwd_positive).performClick()
        // A var, so that the polling lambda below can store the link it finds.
        var link: String? = null
        waitFor("the reset mail") {
            // The newest reset_password mail's link, or null until such a mail exists.
            link = backend.server.outbox().lastOrNull { it["subject"].asString == "reset_password" }?.get("link")?.asString
            link != null
        }
        // The new password is appended with &, since the link already carries a query, and the
        // server must answer 200.
        OkHttpClient().newCall(Request.Builder().url("$link&password=newsecret9").build()).execute().use { assertEquals(200, it.code) }

        // Signing in with the new password shows that the reset took effect.
        signIn(screen, "ann@example.org", "newsecret9")
        waitForHome(screen)
    }

    @Test
    fun googleSignUpThroughTheSignInServiceOpensHomeForTheNamedAccount() {
        val screen = fromOnboarding(R.id.id_onboard_register, SignUpActivity::class.java)
        // The register-with-provider view starts an intent, which is recorded rather than run.
        screen.findViewById<View>(R.id.view_registerA_googleRegister).performClick()
        val google = shadowOf(screen).nextStartedActivity
        assertEquals("google", SignInService.providerOf(google))
        // The answer fed back names the account; the last check expects SpUtils' member info to
        // hold that e-mail and name.
        shadowOf(screen).receiveResult(google, Activity.RESULT_OK, SignInService.answer(google, "bob@example.org", "Bob Builder"))
        waitForHome(screen)
        assertEquals("bob@example.org" to "Bob Builder", SpUtils.instance.memberInfo?.let { it.email to it.name })
    }

    @Test
    fun theVerifyBannerGoesOnceTheMailedLinkIsOpened() {
        // Cleared in the finally block, even when a wait fails.
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
        try {
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val banner = home.findViewById<View>(R.id.id_signing_toast_tcv)
            // The rule's member has not confirmed her e-mail, so home shows the verify banner.
            waitFor("the verify banner", 20_000) { banner.visibility == View.VISIBLE }
            // Resend mails the link again and says so
            home.findViewById<View>(R.id.id_toast_custom_action).performClick()
            waitFor("the resend toast") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.resend_successfully) }
            Thread.sleep(6_500) // SocketManager drops an event that comes within 6 s of the one before
            // last picks the newest verify mail, the one that resend just sent.
            val link = backend.server.outbox().last { it["subject"].asString == "verify_email" }["link"].asString
            OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { assertEquals(200, it.code) }
            // Polled for up to 20 s, since the confirmation reaches home through the socket set
            // above.
            waitFor("the banner to go", 20_000) { banner.visibility != View.VISIBLE }
        } finally {
            System.clearProperty("signhere.socket.url")
        }
    }

    @Test
    fun aMemberWhoSignsUpAfterALogoutThatFollowedASecondSignInIsAskedToVerify() {
        // Gina confirms right away, so she gets no banner; Hugo, who signs up later on the same
        // home, must get one.
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
        ApiClient.createRegisterObservable("Gina", "gina@example.org", "secret123").blockingFirst()
        val link = backend.server.outbox().last { it["subject"].asString == "verify_email" }["link"].asString
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { assertEquals(200, it.code) }
        // The controller is kept rather than the activity, so the same home can be paused, given
        // new intents and resumed.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()

        /** Home's sheet → account centre → log out: onboarding opens over home. */
        fun logOut() {
            home.get().onMenu(home.get().window.decorView)
            shadowOf(Looper.getMainLooper()).idle()
            home.get().supportFragmentManager.fragments.filterIsInstance<BottomSheetDialogFragment>().single().requireView().findViewById<View>(R.id.id_nav_account).performClick()
            // Paused as Android would pause home when the centre opens over it.
            home.pause()
            val centre = Robolectric.buildActivity(AccountCenterActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
            centre.findViewById<View>(R.id.btn_logout).performClick()
            waitFor("onboarding", 15_000) { shadowOf(centre).peekNextStartedActivity()?.component?.className == OnBoardingActivity::class.java.name }
        }
        /** MainActivity.launch's start, as Android takes it: the home below gets the intent (CLEAR_TOP, SINGLE_TOP) and resumes. */
        fun backHome(from: Activity) {
            waitForHome(from)
            val intent = shadowOf(from).nextStartedActivity
            // Both flags must be set; any other flags are masked out.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            home.newIntent(intent).resume()
        }

        logOut()
        val signInScreen = fromOnboarding(R.id.id_onboard_login, SignInActivity::class.java)
        signIn(signInScreen, "gina@example.org", "secret123")
        backHome(signInScreen)
        // her home joins her channel (on the main thread) by its next 6-s poll at most, and SocketManager drops an event within 6 s of the one before
        val joined = System.currentTimeMillis() + 12_500
        // Judged by wall-clock time; the 15 s limit leaves room above the 12.5 s.
        waitFor("her channel's verify message to pass", 15_000) { System.currentTimeMillis() > joined }
        logOut()
        val signUp = fromOnboarding(R.id.id_onboard_register, SignUpActivity::class.java)
        signUp.findViewById<EditText>(R.id.et_emailRegisterForm_name).setText("Hugo")
        signUp.findViewById<EditText>(R.id.et_emailRegisterForm_email).setText("hugo@example.org")
        signUp.findViewById<EditText>(R.id.et_pwdEditText_pwd).setText("secret123")
        // Submitting registers Hugo, whose e-mail is never confirmed.
        signUp.findViewById<View>(R.id.btn_emailRegisterForm_submit).performClick()
        backHome(signUp)

        val message = home.get().findViewById<TextView>(R.id.id_toast_custom_message)
        // Waits for the banner message to be shown with the ui_book_string_97 text.
        waitFor("Hugo's verify banner", 20_000) { message.isShown && message.text == home.get().getString(R.string.ui_book_string_97) }
        // The timeline button stays disabled while the member is unverified.
        assertFalse(home.get().findViewById<View>(R.id.id_bottom_timeline).isEnabled)
    }
}
