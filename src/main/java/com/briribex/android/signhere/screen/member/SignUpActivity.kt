/*
 * Shows a sign-up screen built from RegisterAView and wires its buttons to email registration,
 * Facebook or Google sign-in, switching to the login screen, and opening policy pages in a
 * browser. Every registration path ends in register, which awaits the first value of an Observable
 * built by ApiClient inside a lifecycle-scoped coroutine, then logs analytics events and opens
 * MainActivity. Facebook and Google results arrive through onActivityResult, which forwards them
 * to the CallbackManager and the GoogleSignInHelper, so both social flows depend on that
 * forwarding. loginHelper lives from onCreate to onDestroy, and callbacks reach it only through
 * safe calls.
 */
package com.briribex.android.signhere.screen.member

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.briribex.android.signhere.R
import com.briribex.android.signhere.network.common.NetworkChecker
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.member.helper.GoogleSignInHelper
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.showCdnNoticeDialog
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.kdanloginregisterui.RegisterAView
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst

class SignUpActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun launchSignUp() {
            val intent = Intent(DottedSignApplication.getInstance(), SignUpActivity::class.java)
            // The activity is started from the application context rather than from an Activity,
            // and Android requires FLAG_ACTIVITY_NEW_TASK for that kind of start.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            DottedSignApplication.getInstance().startActivity(intent)
        }
    }

    private var registerView: RegisterAView? = null
    private var loginHelper: GoogleSignInHelper? = null
    /**
     * Created once per activity instance; it collects Facebook login results only when
     * onActivityResult feeds them in.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registerView = RegisterAView(this)
        setContentView(registerView)

        loginHelper = GoogleSignInHelper()

        bindClickListeners()
    }

    override fun onStart() {
        super.onStart()

        // onStart also runs when the user returns from another activity or from the background, so
        // this check repeats on every return while the flag stays off and the device is online.
        if (!SpUtils.instance.isCdnOpen && BrowserUtils.isOnline(this)) {
            showCdnNoticeDialog(supportFragmentManager)
        }
    }

    override fun onStop() {
        // isFinishing separates leaving the screen for good from being covered by another screen;
        // the keyboard is hidden only in the first case.
        if (isFinishing) {
            KeyboardUtils.hideKeyboard(window.decorView)
        }

        super.onStop()
    }

    override fun onDestroy() {
        loginHelper = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each result goes to both the Facebook manager and the Google helper, so whichever flow
        // started the request can pick it up.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper?.handleActivityResult(requestCode, resultCode, data)
    }

    private fun bindClickListeners() {
        registerView?.run {
            onClickClose = (Runnable {
                finish()
            })
            onClickEmailRegister = (Runnable {
                // name, email and pwd are read from the view when the button is clicked; false
                // means "sign_up" is always logged on success.
                register(ApiClient.createRegisterObservable(name, email, pwd), false)
            })

            onClickFbRegister = (Runnable {
                if (NetworkChecker.isNetworkAvailable(applicationContext)) {
                    val manager = LoginManager.getInstance()
                    // Clear any previous Facebook session before logging in again
                    manager.logOut()
                    // The only read permission requested is "email".
                    manager.logInWithReadPermissions(this@SignUpActivity, object : ArrayList<String>() {
                        init {
                            add("email")
                        }
                    })

                    // The callback is registered right after the login call, which is early enough
                    // because the result comes back later through onActivityResult.
                    manager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {
                            val accessToken = loginResult.accessToken
                            // The Facebook access token string is what the backend receives as the
                            // token, tagged with the provider "facebook".
                            val idToken = accessToken.token
                            register(ApiClient.createThirdPartyObservable(idToken, "facebook"), true)
                        }

                        // A cancelled login is ignored without any message.
                        override fun onCancel() { }

                        override fun onError(error: FacebookException) {
                            ToastUtil.showToast(getString(R.string.error_tip))
                        }
                    })
                } else {
                    ToastUtil.showToast(R.string.network_unavailable)
                }
            })

            onClickGoogleRegister = (Runnable {
                if (NetworkChecker.isNetworkAvailable(applicationContext)) {
                    loginHelper?.signIn(this@SignUpActivity, GoogleSignInHelper.AccountCallback { account, client ->
                        if (account == null) {
                            loginHelper?.resolveAccount(this@SignUpActivity, client, object : GoogleSignInHelper.ResolveCallback {
                                override fun onResolved(account: GoogleSignInAccount) {
                                    val idToken = account.idToken
                                    register(ApiClient.createThirdPartyObservable(idToken, "google_oauth2"), true)
                                }

                                override fun onError(msg: String) {
                                    ToastUtil.showToast(getString(R.string.error_tip))
                                }
                            })
                        } else {
                            val idToken = account.idToken
                            register(ApiClient.createThirdPartyObservable(idToken, "google_oauth2"), true)
                        }
                    })
                } else {
                    ToastUtil.showToast(R.string.network_unavailable)
                }
            })

            onClickSwitchToLogin = (Runnable {
                // finish keeps the sign-up screen from staying underneath the login screen.
                SignInActivity.start(false)
                finish()
            })

            onClickPrivacyPolicy = (Runnable {
                BrowserUtils.openUrl(this@SignUpActivity, "https://www.docsapp.example/privacy_policy")
            })

            onClickTurnOfService = (Runnable {
                BrowserUtils.openUrl(this@SignUpActivity, "https://www.docsapp.example/terms_of_service")
            })
        }
    }

    /**
     * Progress and keyboard hiding run on Main before the network wait, and the analytics calls
     * and navigation run on Main after the first member value arrives.
     */
    fun register(loginObservable: Observable<ResMemberInfo>, isThirdPartyLogin: Boolean) {
        lifecycleScope.launchWithLog(
            onExecute = {
                withContext(Dispatchers.Main) {
                    this@SignUpActivity.showProgress(R.string.creating_account)
                    KeyboardUtils.hideKeyboard(this@SignUpActivity.window.decorView)
                }

                val memberInfo = loginObservable.awaitFirst()
                this@SignUpActivity.stopProgress()

                withContext(Dispatchers.Main) {
                    // Third-party logins count as a sign-up only for new members
                    if (isThirdPartyLogin) {
                        // For example, a Google login with isNewMember false or null logs only
                        // "login", while an email registration logs "sign_up" and then "login".
                        if (memberInfo.isNewMember == true) {
                            FirebaseEventUtils.instance.logEvent("sign_up")
                        }
                    } else {
                        FirebaseEventUtils.instance.logEvent("sign_up")
                    }

                    FirebaseEventUtils.instance.logEvent("login")
                    // MainActivity is launched but this activity is not finished here.
                    MainActivity.launch(this@SignUpActivity)
                }
            },
            onError = { exception ->
                this@SignUpActivity.stopProgress()
                AppNotSupportDialogFragment.showForError(this@SignUpActivity, exception)

                if (exception is ApiException) {
                    // AppNotSupportDialogFragment.showForError has already been called for every
                    // error. Codes 0 and 401001 then get a generic long toast, and every other
                    // ApiException code, like any non-API exception, goes to
                    // ApiException.showError.
                    when (exception.errorCode) {
                        0,
                        401001 -> {
                            ToastUtil.showToast(this@SignUpActivity.getString(R.string.oops_wrong), Toast.LENGTH_LONG)
                        }
                        else -> {
                            ApiException.showError(exception)
                        }
                    }
                } else {
                    ApiException.showError(exception)
                }
            })
    }

}
