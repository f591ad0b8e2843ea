/*
 * Shows the user's stored profile in a bottom-anchored dialog split over three swipeable pages,
 * and hands a tapped field's text to a listener before closing. onCreateDialog inflates the root
 * layout and the three pages, gives them to a ViewPager and moves a dot indicator on each page
 * change. onResume fills the fields first from the profile cached in SpUtils and then from the
 * network. While started, an EventBus subscription refills the fields from the cache. The edit
 * button sends the current field contents to the server and opens the edit screen with the
 * returned profile.
 */
package com.briribex.android.signhere.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.ProfileBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.textfield.listener.ContentListener
import com.briribex.android.signhere.screen.member.MyProfileEditActivity
import com.briribex.android.signhere.screen.signreader.adapter.ProfileViewPagerAdapter
import com.briribex.android.signhere.utils.GsonUtil
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.sputils.SpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import org.greenrobot.eventbus.Subscribe

class ProfileDialogFragment : AppCompatDialogFragment {
    private var rootView: View? = null
    /**
     * Set in onAttach. Inside this class the name refers to this field rather than the fragment's
     * getContext(), so the adapter setup calls getContext() explicitly.
     */
    private var context: Context? = null
    private var viewPager: ViewPager? = null
    private var pointIndicator: PointIndicatorView? = null
    /**
     * Filled by initPage1..3. Each stays null, along with its fields, if rootView had no context
     * when the init ran.
     */
    private var page1: View? = null
    private var page2: View? = null
    private var page3: View? = null
    private var editButton: ImageView? = null
    private var fullNameField: ProfileEditText? = null
    private var firstNameField: ProfileEditText? = null
    private var emailField: ProfileEditText? = null
    private var telephoneField: ProfileEditText? = null
    private var organizationField: ProfileEditText? = null
    private var nationalityField: ProfileEditText? = null
    private var addressField: ProfileEditText? = null
    private var loadingLayout: RelativeLayout? = null
    /**
     * Passed unchanged as the first argument to onAddContentToTextField; nothing in this class
     * sets it, so it stays 0.
     */
    private var sourceType: Int = 0

    /**
     * Null when the no-argument constructor is used. A tap on a filled field then only logs the
     * event and dismisses the dialog.
     */
    private var contentListener:ContentListener? = null

    /**
     * Cached values appear at once and the server response overwrites them. If the request fails,
     * the cached values stay on screen and the error is shown. Both fills switch to Main because
     * setText touches views.
     */
    private fun initData() {
        lifecycleScope.launchWithLog(onExecute = {
            // 先拿缓存
            withContext(Dispatchers.Main) {
                val localBean = SpUtils.instance.profileBean
                fillFields(localBean)
            }

            // 再拿网络
            val remoteBean = ApiService.getProfile().awaitFirst()
            withContext(Dispatchers.Main) { fillFields(remoteBean) }
        }, onError = { error ->
            AppNotSupportDialogFragment.showForError(activity, error)
            ApiException.showError(error, getString(R.string.get_profile_fail))
        })
    }

    /**
     * Depends on onCreateDialog having set rootView first. Otherwise it returns early and the page
     * and its fields stay null, so later setText and click bindings are skipped.
     */
    private fun initPage1() {
        val context = rootView?.context ?: return
        val inflate = LayoutInflater.from(context).inflate(R.layout.profile_manager_page_1, null)
        page1 = inflate

        fullNameField = page1?.findViewById(R.id.fullNameField)
        firstNameField = page1?.findViewById(R.id.firstNameField)

        // Each field logs its own analytics event name when tapped, for example the full name
        // field logs PROFILE_FULL_NAME_CLICK.
        fullNameField.bindFieldClick(FirebaseEventNames.PROFILE_FULL_NAME_CLICK)
        firstNameField.bindFieldClick(FirebaseEventNames.PROFILE_FIRST_NAME_CLICK)
    }

    private fun initPage2() {
        val context = rootView?.context ?: return
        val inflate = LayoutInflater.from(context).inflate(R.layout.profile_manager_page_2, null)
        page2 = inflate

        emailField = page2?.findViewById(R.id.emailField)
        telephoneField = page2?.findViewById(R.id.telephoneField)
        organizationField = page2?.findViewById(R.id.organizationField)

        emailField.bindFieldClick(FirebaseEventNames.PROFILE_EMAIL_CLICK)
        telephoneField.bindFieldClick(FirebaseEventNames.PROFILE_TELEPHONE_CLICK)
        organizationField.bindFieldClick(FirebaseEventNames.PROFILE_ORGANIZATION_CLICK)
    }

    private fun initPage3() {
        val context = rootView?.context ?: return
        val inflate = LayoutInflater.from(context).inflate(R.layout.profile_manager_page_3, null)
        page3 = inflate

        nationalityField = page3?.findViewById(R.id.nationalityField)
        addressField = page3?.findViewById(R.id.addressField)

        nationalityField.bindFieldClick(FirebaseEventNames.PROFILE_NATIONALITY_CLICK)
        addressField.bindFieldClick(FirebaseEventNames.PROFILE_ADDRESS_CLICK)
    }

    /**
     * The framework needs the no-argument form to recreate the fragment. After such a recreation
     * the listener is null.
     */
    constructor()
    constructor(
        contentListener: ContentListener,
    ) {
        this.contentListener = contentListener
    }

    /**
     * A null receiver makes the binding a no-op. On a click the event is always logged, but only
     * non-empty content is forwarded and closes the dialog. An empty field leaves the dialog open.
     */
    private fun ProfileEditText?.bindFieldClick(eventNames: Array<String?>) {
        this?.withTrigger()?.clickWithTrigger {
            FirebaseEventUtils.instance.logAnalyticsEvent(eventNames)
            this.getContent().takeIf { !it.isNullOrEmpty() }?.let {
                contentListener?.onAddContentToTextField(sourceType,it)
                dismissSafely()
            }
        }
    }

    /**
     * dismissAllowingStateLoss avoids the state-loss exception after the activity has saved its
     * state. The catch prints and swallows any other failure, such as a dismiss while detached.
     */
    private fun dismissSafely () {
        try {
            dismissAllowingStateLoss()
        }catch (e : Exception) {
            e.printStackTrace()
        }
    }



    /**
     * A null bean changes nothing. Each value is set as given, so a null property in a non-null
     * bean is passed to setText as it is.
     */
    private fun fillFields(profileBean: ProfileBean?) {
        profileBean?.let {
            fullNameField?.setText(it.full_name)
            firstNameField?.setText(it.first_name)
            emailField?.setText(it.email)
            telephoneField?.setText(it.telephone)
            organizationField?.setText(it.organization)
            nationalityField?.setText(it.nationality)
            addressField?.setText(it.address)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    /**
     * rootView must be assigned before the page inits, because each one reads rootView's context.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var view = android.view.View.inflate(context, R.layout.dialog_fragnment_profile_manager, null)
        rootView = view

        editButton = view.findViewById(R.id.editButton)
        editButton?.withTrigger()?.clickWithTrigger {
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.PROFILE_EDIT_CLICK)
            onModifyProfile()
        }
        viewPager = view.findViewById(R.id.viewPager)
        pointIndicator = view.findViewById(R.id.pointIndicator)

        initPage1()
        initPage2()
        initPage3()
        // List order is page order, so the indicator positions run 0 to 2 for page1 to page3.
        val views = arrayListOf(page1, page2, page3)
        val adapter = ProfileViewPagerAdapter(getContext(), views)

        viewPager?.adapter = adapter
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // For example, swiping to the third page calls setPosition(2), then invalidate redraws
            // the dots.
            override fun onPageSelected(position: Int) {
                pointIndicator?.setPosition(position)
                pointIndicator?.invalidate()
            }
        })

        loadingLayout = view.findViewById(R.id.loadingLayout)

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)
        var dialog = builder.create()
        // Called before the dialog is shown, since a window feature must be requested before its
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread. Only the
     * "socket_mes_sign" key triggers a refill from the cache; the network is not queried.
     */
    @Subscribe
    fun onMessageEvent(event: EventMessage<*>) {
        if ("socket_mes_sign" == event.key) {
            fillFields(SpUtils.instance.profileBean)
        }
    }

    /**
     * Reloads every time the fragment resumes, for example after returning from the edit screen,
     * so the fields show the latest server data.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }

    /**
     * Registering here and unregistering in onStop limits event delivery to the time the dialog is
     * started. The window is pinned to the bottom at full width, and its transparent background
     * lets the layout's own background show.
     */
    override fun onStart() {
        super.onStart()
        EventBusUtils.instance.register(this)
        val window = dialog?.window ?: return
        window.setGravity(Gravity.BOTTOM)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onStop() {
        EventBusUtils.instance.unregister(this)
        super.onStop()
    }

    /**
     * Every show call, including showSafely, goes through showAllowingStateLoss.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        showAllowingStateLoss(manager, tag)
    }

    /**
     * The loading overlay is hidden on both the success path and the error path. Field contents,
     * possibly null, go to updateProfile as they are. The returned profile is serialized to JSON
     * for MyProfileEditActivity, which is not started if the fragment has no activity.
     */
    fun onModifyProfile() {
        lifecycleScope.launchWithLog(onExecute = {
            withContext(Dispatchers.Main) {
                loadingLayout?.visibility = View.VISIBLE
            }
            val fullName = fullNameField?.getContent()
            val firstName = firstNameField?.getContent()
            val email = emailField?.getContent()
            val telephone = telephoneField?.getContent()
            val organization = organizationField?.getContent()
            val nationality = nationalityField?.getContent()
            val address = addressField?.getContent()

            val profileBean = ApiService.updateProfile(fullName, firstName, email, telephone, organization, nationality, address).awaitFirst()

            withContext(Dispatchers.Main) {
                loadingLayout?.visibility = View.GONE
                activity?.let { MyProfileEditActivity.start(it, GsonUtil.objectToJson(profileBean), false) }
            }
        }, onError = { error ->
            withContext(Dispatchers.Main) {
                loadingLayout?.visibility = View.GONE
            }
            AppNotSupportDialogFragment.showForError(activity, error)
            ApiException.showError(error)
        })
    }

    /**
     * Any exception from show is printed and swallowed, so the caller never sees a failed show.
     */
    fun showSafely(fragmentManager: FragmentManager) {
        try {
            show(fragmentManager,"ProfileDialogFragment")
        }catch (e : Exception) {
            e.printStackTrace()
        }
    }

    private var viewCache : HashMap<*,*>? = null
    fun clearViewCache() {
        viewCache?.clear()
    }
    /**
     * Runs after the base class has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
