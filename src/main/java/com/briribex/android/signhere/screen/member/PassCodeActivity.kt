/*
 * Shows a password screen with three modes chosen by an Int extra: checking the app passcode
 * stored in SpUtils, or checking a PDF file's password by path or Uri for the reader or the
 * signing-task screen. The Launcher companion builds the intent from the type, path and uri
 * extras, and onCreate reads them back, closing at once on bad input. The Done key and the confirm
 * button both lead to checkPassword. In app mode a match opens the next screen in a new task; in
 * file modes a match shows a dialog whose positive answer returns the password.
 */
package com.briribex.android.signhere.screen.member

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.briribex.sdkwrapper.PdfSdkWrapper

/**
 *
 * collection:
 * 0. 輸入App 的Passcode 用(@type == TYPE_APP)
 * 1. 輸入Reader 的File 的Password 用(@type == TYPE_READER && (@path != "" || @uri != Uri.EMPTY))
 * 2. 輸入SigningTask 的File 的Password 用(@type == TYPE_SIGNING_TASK && (@path != "" || @uri != Uri.EMPTY))
 * */
class PassCodeActivity : BaseActivity() {
    /**
     * Keeps TYPE_APP only when there is no intent; a present intent without the extra gives -1
     * instead.
     */
    private var type: Int = TYPE_APP
    private var path: String = ""
    /**
     * Uri.EMPTY, like an empty path, means no file source was supplied; checkPassword uses the
     * path when uri is Uri.EMPTY.
     */
    private var uri: Uri = Uri.EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        type = intent?.getIntExtra(EXTRA_RESULT_TYPE, -1) ?: type
        path = intent?.getStringExtra(EXTRA_PATH) ?: path
        uri = intent?.getParcelableExtra<Uri>(EXTRA_URI) ?: uri

        // For example, TYPE_READER with a null path and no uri leaves path "" and uri Uri.EMPTY,
        // so the screen finishes before any layout is set.
        if (type == -1 || (type != TYPE_APP && path.isEmpty() && uri == Uri.EMPTY)) {
            finish()
            return
        }

        setContentView(R.layout.activity_passcode)

        // The confirm message shows only in app mode and stays INVISIBLE, still taking space, in
        // file modes.
        findViewById<TextView>(R.id.id_passcode_confirm_mes).visibility = when (type) {
            TYPE_APP        -> { View.VISIBLE }
            else            -> { View.INVISIBLE }
        }

        // Starts at the root layout so every non-input view hides the keyboard when touched.
        setupTouchToHideKeyboard(findViewById<RelativeLayout>(R.id.id_passcode_root))

        // <Enter>
        findViewById<EditText>(R.id.id_passcode_input_pass).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Done is handled and consumed; other IME actions return false so the default
                // handling still runs.
                EditorInfo.IME_ACTION_DONE -> {
                    checkPassword()
                    true
                }
                else -> false
            }
        }
        // Gives the button the same check as the Done key.
        findViewById<MaterialButton>(R.id.id_passcode_confirm).withTrigger().clickWithTrigger {
            checkPassword()
        }
    }

    private fun checkPassword() {
        val inputEditText = findViewById<EditText>(R.id.id_passcode_input_pass)
        val password = inputEditText.text.toString()
        val isPasswordEmpty = TextUtils.isEmpty(password)
        when (type) {
            TYPE_APP -> {
                // Empty input and a mismatch both show a toast and clear the field, so the user
                // retypes from scratch.
                if (isPasswordEmpty || !TextUtils.equals(SpUtils.instance.getAppPasscode(), password)) {
                    ToastUtil.showToast(R.string.error_occur_text)
                    findViewById<EditText>(R.id.id_passcode_input_pass).setText("")
                    return
                }
                KeyboardUtils.hideKeyboard(findViewById<EditText>(R.id.id_passcode_input_pass))
                // An empty userUuid sends the user to onboarding, otherwise to the main screen.
                val activity =
                    if (TextUtils.isEmpty(SpUtils.instance.userUuid)) OnBoardingActivity::class.java
                    else MainActivity::class.java
                // baseContext is not an Activity context, so FLAG_ACTIVITY_NEW_TASK is set, and
                // finish() then removes this screen from the stack.
                val intent = Intent(baseContext, activity).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                startActivity(intent)
                finish()
            }
            TYPE_READER, TYPE_SIGNING_TASK ->
            {

                // 依據Uri.EMPTY 與否做分析在path or uri 驗證password 資格
                val isMatch: Boolean =
                    if (uri == Uri.EMPTY) { PdfSdkWrapper.verifyFilePassword(baseContext, path, password) }
                    else { PdfSdkWrapper.verifyUriPassword(baseContext, uri, password) }

                // Success(0) or Fail(1)
                val passwordStatusCode = when (!isPasswordEmpty && isMatch) {
                    // Success only when the input is non-empty and the SDK reports a match.
                    true  -> 0
                    false -> 1
                }


                // 0 asks for confirmation before returning; 1 shows a toast and clears the field,
                // keeping the screen open.
                when (passwordStatusCode) {
                    0 -> {
                        KeyboardUtils.hideKeyboard(findViewById<EditText>(R.id.id_passcode_input_pass))
                        // The callback receives the user's choice from the warning dialog.
                        WarnDialogFragment.showWarning(
                            getString(R.string.delete_pwd_title),
                            supportFragmentManager,
                            getString(R.string.delete_pwd_tip),
                            getString(R.string.go_on),
                            getString(R.string.delete_pwd_cancle)
                        ) {
                            // true returns the password to the caller; false runs onBackPressed,
                            // which also closes the reader or signing-task screen.
                            when (it) {
                                true -> {
                                    val intent = Intent().apply {
                                        putExtra(EXTRA_PASSWORD, password)
                                    }
                                    // The caller gets this in onActivityResult with the mode
                                    // constant as requestCode and reads EXTRA_PASSWORD.
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }
                                false -> {
                                    onBackPressed()
                                }
                            }
                        }
                    }
                    1 -> {
                        ToastUtil.showToast(R.string.error_occur_text)
                        findViewById<EditText>(R.id.id_passcode_input_pass).setText("")
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchToHideKeyboard(view: View) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText && view !is MaterialButton) {
            // Returning false leaves the touch unconsumed, so the view's normal handling still
            // happens.
            view.setOnTouchListener { _, _ ->
                KeyboardUtils.hideKeyboard(findViewById<EditText>(R.id.id_passcode_input_pass))
                false
            }
        }
        // If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            // Recurses into nested groups; EditText and MaterialButton are skipped so tapping them
            // keeps the keyboard open.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupTouchToHideKeyboard(innerView)
            }
        }
    }

    override fun onDestroy() {
        // Removes the "KMPDFControllerManager" entry from ActivityDataHolder whenever this screen
        // is destroyed, whatever the mode.
        ActivityDataHolder.instance.remove("KMPDFControllerManager")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // post defers showing the keyboard to the view's message queue, after the view is
        // attached.
        findViewById<EditText>(R.id.id_passcode_input_pass).post {
            KeyboardUtils.showKeyboard(findViewById<EditText>(R.id.id_passcode_input_pass))
        }
    }

    /**
     * Closes the screen behind this one for the current mode before this activity finishes; an
     * unknown type only finishes this screen.
     */
    override fun onBackPressed() {
        when (type) {
            TYPE_APP -> ActivityNavigator.finish2Main()
            TYPE_READER -> ActivityNavigator.finish(SignReaderActivity::class.java)
            TYPE_SIGNING_TASK -> ActivityNavigator.finish(SigningTaskActivity::class.java)
        }
        super.onBackPressed()
    }

    companion object Launcher {
        /**
         * The mode constants also serve as request codes for startActivityForResult.
         */
        const val TYPE_APP = 39321
        const val TYPE_READER = 39319
        const val TYPE_SIGNING_TASK = 39320

        private const val EXTRA_RESULT_TYPE = "type"   // Int ，By all type
        private const val EXTRA_PATH = "path"          // String
        private const val EXTRA_URI = "uri"            // Uri
        const val EXTRA_PASSWORD = "password"          // String, result for TYPE_READER and TYPE_SIGNING_TASK

        /**
         * A null uri or path is still put; onCreate then falls back to Uri.EMPTY and "" for it.
         */
        private fun createIntent(context: Context, uri: Uri?, path: String?, type: Int): Intent {
            val packageContext = context
            return Intent(packageContext, PassCodeActivity::class.java).apply {
                putExtra(EXTRA_URI, uri)
                putExtra(EXTRA_PATH, path)
                putExtra(EXTRA_RESULT_TYPE, type)
            }
        }

        /**
         * The app passcode screen is started without a result because it replaces itself with the
         * next screen instead of returning.
         */
        fun start(activity: Activity) = startForResult(activity, null, null, TYPE_APP)

        /**
         * App mode is started plainly; file modes are started for a result with the type as
         * request code.
         */
        fun startForResult(activity: Activity, uri: Uri?, path: String?, type: Int) {
            val intent = createIntent(activity, uri, path, type)
            when (type) {
                TYPE_APP -> {
                    activity.startActivity(intent)
                }
                else -> activity.startActivityForResult(intent, type)
            }
        }

        fun startFromFragment(fragment: Fragment, uri: Uri?, path: String?, type: Int) {
            // A fragment with no context launches nothing.
            val context = fragment.context ?: return
            val intent = createIntent(context, uri, path, type)
            when (type) {
                TYPE_APP -> {
                    fragment.startActivity(intent)
                }
                else -> fragment.startActivityForResult(intent, type)
            }
        }
    }
}
