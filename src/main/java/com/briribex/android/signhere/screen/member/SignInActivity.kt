/*
 * A sign-in screen: it builds a LoginAView and connects its buttons to email, Facebook and Google
 * sign-in. Each sign-in path ends in login(), which takes an Observable<ResMemberInfo> from
 * ApiClient, waits for its first result, records analytics events and opens MainActivity. Facebook
 * and Google flows finish only when onActivityResult passes results to callbackManager and
 * googleSignInHelper. onCreate also refills remembered credentials. onStop releases loginHelper
 * only when the activity is finishing.
 */
package com.briribex.android.signhere.screen.member

import android.content.Context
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
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.briribex.android.signhere.R
import com.briribex.android.signhere.network.common.NetworkChecker
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.member.helper.GoogleSignInHelper
import com.briribex.android.signhere.screen.member.helper.SignInHelper
import com.briribex.android.signhere.utils.Base64Util
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.showAppNotSupportedDialog
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.kdanloginregisterui.LoginAView
import com.briribex.kdanloginregisterui.ResetPwdDialogFragment
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

/**
 * The reset-password dialog reports the email the user entered back through onEmailSubmitted,
 * because this class implements ResetPwdListener.
 */
class SignInActivity : BaseActivity(), ResetPwdDialogFragment.ResetPwdListener {
    companion object {

        /**
         * 開啟登入 Activity
         * @param isDestroyOthersActivities
         * 為 true 時，會結束其他持有 SignInActivity 的 Activity。
         */
        @JvmStatic
        fun start(isDestroyOthersActivities: Boolean?) {
            // The application context is used here instead of an Activity, so the
            // FLAG_ACTIVITY_NEW_TASK flag set below is required to start an activity from it.
            val context: Context = DottedSignApplication.getInstance()
            val intent = Intent(context, SignInActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // onCreate reads this extra with a default of false, so leaving it unset means no
            // other activities are finished.
            intent.putExtra("isDestroyOthersActivities", isDestroyOthersActivities)
            context.startActivity(intent)
        }
    }

    /**
     * This is created in onCreate, so every access goes through ?. and does nothing before then.
     */
    private var loginView: LoginAView? = null
    private var loginHelper: SignInHelper? = null
    private var googleSignInHelper: GoogleSignInHelper? = null
    /**
     * Holds pending Facebook login results until onActivityResult passes them to it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    private fun bindLoginViewListeners() {
        loginView?.let { loginAView ->
            loginAView.onClickClose = (Runnable { finish() })
            loginAView.onClickEmailLogin = (
                Runnable {
                    // Only the Observable is built here; the request result is awaited inside
                    // login().
                    login(ApiClient.loginWithEmail(loginAView.email, loginAView.pwd, loginAView.isFormValid()))
                }
            )
            loginAView.onClickFbLogin = (
                Runnable {
                    if (NetworkChecker.isNetworkAvailable(applicationContext)) {
                        val loginManager = LoginManager.getInstance()
                        // 登入前先清除既有的 Facebook 登入狀態
                        loginManager.logOut()
                        // Only the "email" read permission is asked for. The result comes back
                        // later through onActivityResult and callbackManager, and then reaches the
                        // callback registered just below.
                        loginManager.logInWithReadPermissions(
                            this@SignInActivity,
                            object : ArrayList<String>() {
                                init {
                                    add("email")
                                }
                            }
                        )
                        loginManager.registerCallback(
                            callbackManager,
                            object : FacebookCallback<LoginResult> {
                                override fun onSuccess(loginResult: LoginResult) {
                                    val token = loginResult.accessToken.token
                                    // The server receives the Facebook access token under the
                                    // provider name "facebook".
                                    login(ApiClient.loginWithThirdParty(token, "facebook"))
                                }

                                // A cancelled Facebook login shows nothing and leaves the form as
                                // it is.
                                override fun onCancel() {
                                }

                                override fun onError(error: FacebookException) {
                                    ToastUtil.showToast(getString(R.string.error_tip))
                                }
                            }
                        )
                    } else {
                        ToastUtil.showToast(R.string.no_network_connection)
                    }
                }
            )
            loginAView.onClickGoogleLogin = (
                Runnable {
                    if (NetworkChecker.isNetworkAvailable(applicationContext)) {
                        googleSignInHelper?.run {
                            signIn(this@SignInActivity, object : GoogleSignInHelper.AccountCallback {
                                override fun onAccount(account: GoogleSignInAccount?, googleSignInClient: GoogleSignInClient) {
                                    when {
                                        // A cached account that has not expired is used directly.
                                        // A null or expired account goes to resolveAccount, which
                                        // answers through ResolveCallback.
                                        account != null && !account.isExpired -> {
                                            login(ApiClient.loginWithThirdParty(account.idToken, "google_oauth2"))
                                        }
                                        else -> {
                                            googleSignInHelper?.resolveAccount(this@SignInActivity, googleSignInClient, object : GoogleSignInHelper.ResolveCallback {
                                                override fun onError(msg: String) {
                                                    ToastUtil.showToast(getString(R.string.error_tip))
                                                }

                                                override fun onResolved(account: GoogleSignInAccount) {
                                                    login(ApiClient.loginWithThirdParty(account.idToken, "google_oauth2"))
                                                }
                                            })
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                        ToastUtil.showToast(R.string.no_network_connection)
                    }
                }
            )
            loginAView.onClickSwitchToRegister = (Runnable {
                SignUpActivity.launchSignUp()
                // After the sign-up screen opens, this screen finishes and leaves the back stack.
                finish()
            })
            loginAView.onClickPwdHelp = (Runnable {
                ResetPwdDialogFragment().showDialog(
                    supportFragmentManager
                )
            })
            loginAView.onClickPrivacyPolicy = (Runnable { BrowserUtils.openUrl(this@SignInActivity, "https://www.contracts.example/privacy_policy") })
            loginAView.onClickTurnOfService = (Runnable {
                BrowserUtils.openUrl(
                    this@SignInActivity,
                    "https://www.contracts.example/terms_of_service"
                )
            })
        }
    }

    override fun onEmailSubmitted(email: String) {
        // Shows progress, waits for the first emission of the reset request and shows the server's
        // text as a long toast. On failure, an error message containing "404" gets a specific
        // toast; any other failure goes to ApiException.showError.
        lifecycleScope.launchWithLog(onExecute = {
            showProgress()
            val sendResetPwdEmail = ApiClient.sendResetPwdEmail(email).awaitFirst()
            stopProgress()
            ToastUtil.showToast(sendResetPwdEmail, Toast.LENGTH_LONG)
        }, onError = { e: Throwable ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(this@SignInActivity, e)

            if (e.message?.contains("404") == true) {
                ToastUtil.showToast(R.string.reset_pwd_email_404)
            } else {
                ApiException.showError(e)
            }
        })
    }

    /**
     * Progress and hiding the keyboard run on the main dispatcher before the request is awaited.
     * If the observable completes without emitting, awaitFirst throws and the onError branch
     * handles it.
     */
    fun login(loginObservable: Observable<ResMemberInfo>) {
        lifecycleScope.launchWithLog(onExecute = {
            withContext(Dispatchers.Main) {
                showProgress(R.string.signing_loading_message)
                KeyboardUtils.hideKeyboard(this@SignInActivity.window.decorView)
            }

            val memberInfo = loginObservable.awaitFirst()
            stopProgress()

            withContext(Dispatchers.Main) {
                // A null isNewMember counts as not new. A new member gets both "sign_up" and
                // "login" logged, and "sign_up" is logged first.
                if (memberInfo.isNewMember == true) {
                    FirebaseEventUtils.instance.logEvent("sign_up")
                }
                FirebaseEventUtils.instance.logEvent("login")
                MainActivity.launch(this@SignInActivity)
            }
        }, onError = { e: Throwable ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(this@SignInActivity, e)

            if (e is ApiException) {
                // Error codes 0 and 401001 show the generic sign-in-failed toast; for example,
                // 401001 shows signin_fail. Any other code, such as 500, goes to
                // ApiException.showError.
                val errorCode = e.errorCode
                if (errorCode != 0 && errorCode != 401001) {
                    ApiException.showError(e)
                } else {
                    ToastUtil.showToast(getString(R.string.signin_fail), Toast.LENGTH_LONG)
                }
            } else {
                ApiException.showError(e)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes first to the Facebook callback manager, then to the superclass, then
        // to the Google helper. Each one gets the same requestCode, resultCode and data.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        googleSignInHelper?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loginView = LoginAView(this)
        setContentView(loginView)

        // Finishes every activity the manager tracks except those of this class.
        if (intent.getBooleanExtra("isDestroyOthersActivities", false)) {
            ActivityNavigator.ActivityManager.finishAllExcept(SignInActivity::class.java)
        }

        // These helpers are created after setContentView. The click handlers read
        // googleSignInHelper at click time, not at binding time.
        loginHelper = SignInHelper(this)
        googleSignInHelper = GoogleSignInHelper()

        bindLoginViewListeners()

        try {
            // Remembered credentials are restored only when the remember flag is set and a stored
            // value exists.
            if (SpUtils.instance.isPwdRemember) {
                val userMd5 = SpUtils.instance.getUserMd5()

                // 還原記住的帳號密碼（Base64 編碼的 "email;pwd"）
                if (!userMd5.isNullOrEmpty()) {
                    loginView?.run {
                        setRemember(true)
                        // Index 0 becomes the email and index 1 the password. A decoded value with
                        // no ";" throws at index 1, and the catch below handles it. By then
                        // setRemember(true) and the email have already been applied.
                        Base64Util.decodedString(userMd5).split(";").let { userMd5Array ->
                            email = userMd5Array[0]
                            pwd = userMd5Array[1]
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Clearing the helper before destruction makes the later googleSignInHelper?. calls do
        // nothing, both in onActivityResult and in the Google callbacks.
        googleSignInHelper = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // This check runs on every onStart, so the dialog can show again when the user returns to
        // the screen. It shows only when the CDN flag is off and BrowserUtils reports that the app
        // is not supported.
        if (!SpUtils.instance.isCdnOpen && BrowserUtils.isAppNotSupported(this)) {
            showAppNotSupportedDialog(supportFragmentManager)
        }
    }

    override fun onStop() {
        super.onStop()
        // isFinishing separates leaving the screen from being sent to the background. loginHelper
        // is released and cleared only when leaving, so a stop caused by backgrounding keeps it.
        if (isFinishing) {
            KeyboardUtils.hideKeyboard(window.decorView)
            loginHelper?.release()
            loginHelper = null
        }
    }
}
