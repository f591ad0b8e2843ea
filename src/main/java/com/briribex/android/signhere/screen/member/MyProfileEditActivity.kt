package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.ProfileBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.GsonUtil
import com.briribex.android.signhere.utils.KeyboardHeightHelper
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.CommonEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext

class MyProfileEditActivity : BaseActivity() {
    companion object {
        private const val INTENT_KEY_IS_FROM_ACCOUNT = "isFromAccount"
        private const val INTENT_KEY_MY_PROFILE = "myProfile"

        /**
         * The profile travels as a JSON string and is parsed back in onCreate.
         * FLAG_ACTIVITY_NEW_TASK is set on every launch.
         */
        fun start(activity: Activity, myProfile: String?, isFromAccount: Boolean) {
            val intent = Intent(activity, MyProfileEditActivity::class.java).apply {
                putExtra(INTENT_KEY_IS_FROM_ACCOUNT, isFromAccount)
                putExtra(INTENT_KEY_MY_PROFILE, myProfile)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
        }
    }

    private var fromAccount: Boolean = false
    private var profileBean: ProfileBean? = null

    private var fullNameEdit: CommonEditText? = null
    private var firstNameEdit: CommonEditText? = null
    private var emailEdit: CommonEditText? = null
    private var telephoneEdit: CommonEditText? = null
    private var organizationEdit: CommonEditText? = null
    private var nationalityEdit: CommonEditText? = null
    private var addressEdit: CommonEditText? = null

    private var fullName: String = ""
    private var firstName: String = ""
    private var email: String = ""
    private var telephone: String = ""
    private var organization: String = ""
    private var nationality: String = ""
    private var address: String = ""

    private var originalFullName: String = ""
    private var originalFirstName: String = ""
    private var originalEmail: String = ""
    private var originalTelephone: String = ""
    private var originalOrganization: String = ""
    private var originalNationality: String = ""
    private var originalAddress: String = ""

    private var backButton3: ImageButton? = null
    private var saveButton: ImageButton? = null
    private var spacerView: View? = null
    private var keyboardListener: KeyboardHeightHelper? = null

    /**
     * Copies every edit box into the current-value fields before comparing. A missing view counts
     * as an empty string, so it matches an empty original.
     */
    private fun saveDates() {
        fullName = fullNameEdit?.text?:""
        firstName = firstNameEdit?.text?:""
        email = emailEdit?.text?:""
        telephone = telephoneEdit?.text?:""
        organization = organizationEdit?.text?:""
        nationality = nationalityEdit?.text?:""
        address = addressEdit?.text?:""

        // Saving with no differences skips the network call and simply closes the screen.
        if (!hasChanges()) {
            finish()
            return
        }

        // Runs only when at least one field differs from its loaded value. On failure the progress
        // dialog is dismissed and the error is shown, and the activity stays open so the edits are
        // not lost.
        lifecycleScope.launchWithLog(onError = {
            stopProgress()

            AppNotSupportDialogFragment.showForError(this@MyProfileEditActivity, it)

            ApiException.showError(
                it,
                getString(R.string.save_profile_fail)
            )
        }, onExecute = {
            showProgress(R.string.processing)

            ApiService.saveProfile(
                getCurrentFullName(),
                getCurrentFirstName(),
                getCurrentEmail(),
                getCurrentTelephone(),
                getCurrentOrganization(),
                getCurrentNationality(),
                getCurrentAddress()
            ).await()


            stopProgress()
            withContext(Dispatchers.Main){
                ToastUtil.showToast(getString(R.string.save_profile_success))
                FirebaseEventUtils.instance.run {
                    // Compares against the values loaded in onCreate, so each changed field logs
                    // exactly one event. Editing a field and then restoring its original text logs
                    // nothing for it.
                    if (getCurrentFullName() != getOriginalFullName()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_FULL_NAME_CHANGED)
                    }
                    if (getCurrentFirstName() != getOriginalFirstName()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_FIRST_NAME_CHANGED)
                    }
                    if (getCurrentEmail() != getOriginalEmail()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_EMAIL_CHANGED)
                    }
                    if (getCurrentTelephone() != getOriginalTelephone()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_TELEPHONE_CHANGED)
                    }
                    if (getCurrentOrganization() != getOriginalOrganization()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_ORGANIZATION_CHANGED)
                    }
                    if (getCurrentNationality() != getOriginalNationality()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_NATIONALITY_CHANGED)
                    }
                    if (getCurrentAddress() != getOriginalAddress()) {
                        logAnalyticsEvent(FirebaseEventNames.PROFILE_ADDRESS_CHANGED)
                    }
                }
                // Closes only after a successful save; the error path leaves the screen in place.
                finish()
            }
        })
    }


    // Resizes the spacer below the form to follow the soft keyboard
    private fun setSpacerSize(width: Int, height: Int) {
        // Assumes the spacer sits inside a LinearLayout, since its layout params are cast to
        // LinearLayout.LayoutParams.
        spacerView?.let {
            (it.layoutParams as LinearLayout.LayoutParams).let { params ->
                params.height = height
                params.width = width
                // Reassigning the params makes the view pick up the new size.
                it.layoutParams = params
            }
        }
    }

    /**
     * Compares all seven fields one by one; a difference in any one of them makes this true.
     */
    private fun hasChanges(): Boolean {
        return fullName != originalFullName ||
                firstName != originalFirstName ||
                email != originalEmail ||
                telephone != originalTelephone ||
                organization != originalOrganization ||
                nationality != originalNationality ||
                address != originalAddress
    }

    fun getCurrentAddress(): String {
        return address
    }

    fun getOriginalAddress(): String {
        return originalAddress
    }

    fun getCurrentOrganization(): String {
        return organization
    }

    fun getOriginalOrganization(): String {
        return originalOrganization
    }

    fun getCurrentEmail(): String {
        return email
    }

    fun getOriginalEmail(): String {
        return originalEmail
    }

    fun getCurrentFirstName(): String {
        return firstName
    }

    fun getOriginalFirstName(): String {
        return originalFirstName
    }

    fun getCurrentFullName(): String {
        return fullName
    }

    fun getOriginalFullName(): String {
        return originalFullName
    }

    fun getCurrentNationality(): String {
        return nationality
    }

    fun getOriginalNationality(): String {
        return originalNationality
    }

    fun getCurrentTelephone(): String {
        return telephone
    }

    fun getOriginalTelephone(): String {
        return originalTelephone
    }

    fun isFromAccount(): Boolean {
        return fromAccount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile_edit)

        // Defaults to true when the extra is absent, so a bare launch is logged as coming from the
        // account screen.
        fromAccount = intent.getBooleanExtra(INTENT_KEY_IS_FROM_ACCOUNT, true)

        // When parsing yields null, the originals stay empty and the fields are left unfilled. Any
        // text typed then counts as a change.
        profileBean = GsonUtil.jsonToBean(
            intent.getStringExtra(INTENT_KEY_MY_PROFILE),
            ProfileBean::class.java
        )

        fullNameEdit = findViewById<CommonEditText>(R.id.editText_full_name)
        firstNameEdit = findViewById<CommonEditText>(R.id.editText_first_name)
        emailEdit = findViewById<CommonEditText>(R.id.editText_email)
        telephoneEdit = findViewById<CommonEditText>(R.id.editText_telephone)
        organizationEdit = findViewById<CommonEditText>(R.id.editText_organization)
        nationalityEdit = findViewById<CommonEditText>(R.id.editText_nationality)
        addressEdit = findViewById<CommonEditText>(R.id.editText_address)

        backButton3 = findViewById<ImageButton>(R.id.imageButton_back3)
        saveButton = findViewById<ImageButton>(R.id.imageButton_save)
        spacerView = findViewById<View>(R.id.spacer_view)

        fullNameEdit?.updateFocusState(false)
        firstNameEdit?.updateFocusState(false)
        emailEdit?.updateFocusState(false)
        telephoneEdit?.updateFocusState(false)
        organizationEdit?.updateFocusState(false)
        nationalityEdit?.updateFocusState(false)
        addressEdit?.updateFocusState(false)


        // The originals are set before the edit boxes are filled. hasChanges() later measures
        // every edit against these values.
        profileBean?.let {
            originalFullName = it.full_name
            originalFirstName = it.first_name
            originalEmail = it.email
            originalTelephone = it.telephone
            originalOrganization = it.organization
            originalNationality = it.nationality
            originalAddress = it.address

            fullNameEdit?.setText(originalFullName)
            firstNameEdit?.setText(originalFirstName)
            emailEdit?.setText(originalEmail)
            telephoneEdit?.setText(originalTelephone)
            organizationEdit?.setText(originalOrganization)
            nationalityEdit?.setText(originalNationality)
            addressEdit?.setText(originalAddress)
        }
        // Created here but only attached in onResume and detached in onPause, so the spacer
        // follows the keyboard only while the screen is in the foreground.
        keyboardListener = KeyboardHeightHelper(
            this,
            window,
            object : KeyboardHeightHelper.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(width: Int, height: Int) {
                    setSpacerSize(width, height)
                }

                override fun onKeyboardHidden() {
                    // Collapses the spacer when the keyboard is hidden, leaving no blank gap under
                    // the form.
                    setSpacerSize(0, 0)
                }
            }
        )


        // Without both buttons no click handling is wired up. This check also makes the !! below
        // safe.
        if (backButton3 == null || saveButton == null) {
            return
        }

        setOnClickListeners(
            {
                when (it.id) {
                    R.id.imageButton_back3 -> {
                        finish()
                    }

                    R.id.imageButton_save -> {
                        // The save event is logged on every tap, even when nothing changed and the
                        // screen just closes.
                        FirebaseEventUtils.instance.logAnalyticsEvent(
                            if (isFromAccount()) FirebaseEventNames.SAVE_PROFILE_FROM_ACCOUNT
                            else FirebaseEventNames.SAVE_PROFILE_NOT_FROM_ACCOUNT
                        )

                        saveDates()
                    }
                }
            },
            backButton3!!,
            saveButton!!
        )
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so the global layout listener is never added twice or left
        // registered on the decor view.
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)
    }

    override fun onResume() {
        super.onResume()
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }
}
