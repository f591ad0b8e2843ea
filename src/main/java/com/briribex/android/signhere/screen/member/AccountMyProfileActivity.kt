/*
 * Shows the signed-in user's profile on a pull-to-refresh screen and lets them open the edit
 * screen. onCreate finds the views and reads the hint strings and the placeholder color, then
 * calls autoRefresh, whose listener runs loadProfile. loadProfile binds the locally cached
 * profile, then awaits the server copy and binds that too. bindProfile keeps the last profile it
 * bound, and onActionClick sends that profile as JSON to the edit screen. An event bus
 * registration, held from onCreate to onDestroy, rebinds the cached profile when a
 * "socket_mes_sign" message arrives.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.ProfileBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.GsonUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe

class AccountMyProfileActivity : BaseActivity() {

    /**
     * Set in onCreate; the loadProfile callbacks read it, so they may run only after onCreate has
     * assigned it.
     */
    private lateinit var editButton: ImageButton

    private var refreshLayout: SmartRefreshLayout? = null

    private var fullNameText: TextView? = null
    private var firstNameText: TextView? = null
    private var emailText: TextView? = null
    private var telephoneText: TextView? = null
    private var organizationText: TextView? = null
    private var nationalityText: TextView? = null
    private var addressText: TextView? = null

    /**
     * Last non-null profile given to bindProfile; while it is null, onActionClick does nothing.
     */
    private var profile: ProfileBean? = null
    private val textColor = Color.BLACK

    private var fullNameHint: String? = null
    private var firstNameHint: String? = null
    private var emailHint: String? = null
    private var telephoneHint: String? = null
    private var organizationHint: String? = null
    private var nationalityHint: String? = null
    private var addressHint: String? = null
    /**
     * Stays 0 until onCreate reads the resource color, so any bind before that point would draw
     * hints with color 0.
     */
    private var placeholderColor: Int = 0

    // Shows the cached profile first, then replaces it with the one fetched from the server.
    private fun loadProfile() {
        // If the fetch fails, the cached profile bound in onExecute stays on screen and only the
        // edit button is hidden.
        lifecycleScope.launchWithLog(
            onError = { error ->
                AppNotSupportDialogFragment.showForError(this, error)

                withContext(Dispatchers.Main) {
                    editButton.visibility = View.INVISIBLE
                    ApiException.showError(error, getString(R.string.get_profile_fail))
                }
            },
            onExecute = {
                withContext(Dispatchers.Main) {
                    // Binding the cache first fills the screen before the network call; a null
                    // cache leaves the views unchanged.
                    bindProfile(SpUtils.instance.profileBean)
                }

                val response = ApiService.getProfile().awaitSingle()

                withContext(Dispatchers.Main) {
                    // The edit button is shown only after the server answers successfully, never
                    // from cached data alone.
                    editButton.visibility = View.VISIBLE
                    bindProfile(response)
                }
            },
            onFinally = {
                withContext(Dispatchers.Main) {
                    // onFinally also runs after a failure, so the refresh indicator always stops.
                    refreshLayout?.finishRefresh()
                }
            }
        )
    }

    /**
     * Null returns early, so the views and the stored profile keep their previous values.
     */
    private fun bindProfile(profile: ProfileBean?) {
        if (profile == null) {
            return
        }
        this.profile = profile

        val fullName = profile.full_name
        val firstName = profile.first_name
        val email = profile.email
        val telephone = profile.telephone
        val organization = profile.organization
        val nationality = profile.nationality
        val address = profile.address


        fullNameText?.let {
            setFieldText(it, fullName, fullNameHint)
        }

        firstNameText?.let {
            setFieldText(it, firstName, firstNameHint)
        }

        emailText?.let {
            setFieldText(it, email, emailHint)
        }

        telephoneText?.let {
            setFieldText(it, telephone, telephoneHint)
        }

        organizationText?.let {
            setFieldText(it, organization, organizationHint)
        }

        nationalityText?.let {
            setFieldText(it, nationality, nationalityHint)
        }

        addressText?.let {
            setFieldText(it, address, addressHint)
        }
    }

    // An empty value falls back to the hint, drawn in the placeholder color.
    private fun setFieldText(textView: TextView, message: String?, hintMessage: String?) {
        // An empty or null value shows the hint in the placeholder color. For example, telephone
        // "" shows telephoneHint, while "555" shows "555" in black.
        if (message.isNullOrEmpty()) {
            textView.text = hintMessage
            textView.setTextColor(placeholderColor)
        } else {
            textView.text = message
            textView.setTextColor(textColor)
        }
    }

    override fun onActionClick() {
        super.onActionClick()

        // Logs the click and opens the editor only when a profile has been bound.
        profile?.let {
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.EDIT_PROFILE_CLICK)
            // The whole profile goes to the editor as a JSON string built by GsonUtil.
            MyProfileEditActivity.start(this, GsonUtil.objectToJson(it), true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registering here, before setContentView, means an event that arrives early still calls
        // bindProfile; the view fields are null then, so every field is skipped.
        EventBusUtils.instance.register(this)

        setContentView(R.layout.activity_account_my_profile)

        fullNameText = findViewById(R.id.textView_myProfile_fullName)
        firstNameText = findViewById(R.id.textView_myProfile_firstName)
        emailText = findViewById(R.id.textView_myProfile_emailAddress)
        telephoneText = findViewById(R.id.textView_myProfile_phoneNumber)
        organizationText = findViewById(R.id.textView_myProfile_organization)
        nationalityText = findViewById(R.id.textView_myProfile_nationality)
        addressText = findViewById(R.id.textView_myProfile_address)

        refreshLayout = findViewById(R.id.account_my_profile_refresh_layout)
        // The listener is set before autoRefresh runs, so the first automatic refresh also calls
        // loadProfile.
        refreshLayout?.setOnRefreshListener { loadProfile() }

        editButton = findViewById(R.id.idToolbarEdit)

        // Hidden until loadProfile gets a successful server response.
        editButton.visibility = View.INVISIBLE

        fullNameHint = getString(R.string.account_my_profile_name)
        firstNameHint = getString(R.string.account_first_name)
        emailHint = getString(R.string.email)
        telephoneHint = getString(R.string.phone_number)
        organizationHint = getString(R.string.organization)
        nationalityHint = getString(R.string.nationality)
        addressHint = getString(R.string.address)

        placeholderColor = ContextCompat.getColor(this, R.color.color_1FB6F2)

        // Starts the first load and shows the refresh indicator; loading more is disabled because
        // the screen holds a single record.
        refreshLayout?.autoRefresh()
        refreshLayout?.setEnableLoadMore(false)
    }

    override fun onDestroy() {
        // Unregistering here pairs with the register call in onCreate.
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        // Only this key is handled. It rebinds from the local cache rather than fetching from the
        // server.
        if ("socket_mes_sign" == messageEvent.key) {
            bindProfile(SpUtils.instance.profileBean)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The toolbar is set up again every time the window gains focus, not only once.
            initToolbar(getString(R.string.account_toolbar_my_profile), true)
        }
    }

    companion object {
        fun start(activity: Activity) {
            Intent(activity, AccountMyProfileActivity::class.java).run {
                // NEW_TASK lets the screen start even from a context that is outside an existing
                // task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(this)
            }
        }
    }
}
