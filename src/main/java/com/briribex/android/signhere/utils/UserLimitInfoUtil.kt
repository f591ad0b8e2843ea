/*
 * Decides whether the current user may go ahead with a limited action, using a per-user limit
 * record that is stored as JSON in shared preferences and refreshed from the server. Callers go
 * through checkUserLimit or checkUserLimitWithOpenMode. These reuse the stored record when the
 * in-memory hasLimitation flag is set and a record exists; otherwise they fetch it in the caller's
 * lifecycle scope, store it and raise the flag. Both paths end in applyLimitResult, which,
 * depending on the IapLimitMode, passes the record to the callback or shows an upgrade dialog
 * through showIapDialog.
 */
package com.briribex.android.signhere.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import com.briribex.android.signhere.R
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.LimitBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.IAPActivity
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager
import com.briribex.android.signhere.utils.sputils.SpManagers
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.zendesk.sdk.requests.RequestActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class UserLimitInfoUtil {

    //判断本地是否已有limitBean缓存
    private var hasLimitation = false

    companion object {
        /**
         * This single shared instance holds hasLimitation, so the cached shortcut only helps calls
         * made through this instance.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UserLimitInfoUtil() }

        fun onLimitBeanChanged(limitBean: LimitBean?) {

        }

        /**
         * The key is rebuilt on every call from the current uuid, so each account reads its own
         * entry. Nothing stored, or an empty string, gives null; otherwise Gson parses the JSON.
         */
        fun loadLimitBean(): LimitBean? {
            /* 防止用户多账号切换后，limitBean一直缓存 */
            val key = "${SpUtils.instance.userUuid}_user_limit_beans"
            val json: String? = SpManagers.getInstance().getString2(key = key, default = null)
            if (json.isNullOrEmpty()) return null

            return GsonUtil.jsonToBean(json, object : TypeToken<LimitBean>() {}.type)
        }

        /**
         * Null deletes the current user's entry instead of writing it, so a later loadLimitBean
         * returns null and the next check fetches again. The key must stay identical to
         * loadLimitBean's key.
         */
        fun saveLimitBean(limitBean: LimitBean?) {
            val key = "${SpUtils.instance.userUuid}_user_limit_beans"

            if (limitBean == null) {
                SpManagers.getInstance().remove3(key = key)
            } else {
                SpManagers.getInstance().put(key = key, value = GsonUtil.objectToJson(limitBean, object : TypeToken<LimitBean>() {}.type))
            }
            // onLimitBeanChanged gets the same value that was just stored, or null after a
            // removal.
            onLimitBeanChanged(limitBean)
        }
    }

    /**
     * A null record goes straight to callback(null), and no dialog is considered. Each mode branch
     * returns early, so the trailing callback(null) only runs when no fragment manager could be
     * found.
     */
    private fun applyLimitResult(
            limitBean: LimitBean?,
            lifecycleOwner: LifecycleOwner,
            iapLimitMode: IapLimitMode,
            callback: ((limitationBean: LimitBean?) -> Boolean)?,
            iapOpenMode: IAPFirebaseManager.IapOpenMode
    ) {
        if (limitBean == null) {
            callback?.invoke(null)
            return
        }

        // A Fragment caller uses its child manager and an AppCompatActivity uses its support
        // manager. Any other LifecycleOwner gets null and ends in callback(null) below.
        val fragmentManager = (lifecycleOwner as? Fragment)?.childFragmentManager
                ?: (lifecycleOwner as? AppCompatActivity)?.supportFragmentManager

        fragmentManager?.let {
            when (iapLimitMode) {
                // For a free user, ENTER_TEMPLATE shows the dialog and never calls back. Modes not
                // listed here, such as ENTER_APP_OR_SOCKET, neither call back nor show anything.
                IapLimitMode.ENTER_TEMPLATE -> {
                    //当前用户为free状态，弹出模版限制
                    if (limitBean.isFree) {
                        showIapDialog(it, IapLimitMode.ENTER_TEMPLATE, limitBean.limitation, iapOpenMode)
                    } else {
                        callback?.invoke(limitBean)
                    }
                }
                IapLimitMode.ADD_ATTACHMENT -> {
                    //回调返回false时，弹出已达限制上限的弹窗
                    val agreed = callback?.invoke(limitBean)
                    if (agreed == false) {
                        showIapDialog(it, IapLimitMode.ADD_ATTACHMENT, limitBean.limitation, iapOpenMode)
                    }
                }
                IapLimitMode.ADD_SIGNERS -> {
                    val agreed = callback?.invoke(limitBean)
                    if (agreed == false) {
                        showIapDialog(it, IapLimitMode.ADD_SIGNERS, limitBean.limitation, iapOpenMode)
                    }
                }
                IapLimitMode.SHOW_FREE -> callback?.invoke(limitBean)
                else -> {
                }
            }
            return
        }
        callback?.invoke(null)
    }


    /**
     * @param callback 返回false时代表被限制使用.
     */
    fun checkUserLimitWithOpenMode(
            lifecycleOwner: LifecycleOwner,
            iapLimitMode: IapLimitMode,
            iapOpenMode: IAPFirebaseManager.IapOpenMode,
            callback: ((limitationBean: LimitBean?) -> Boolean)?
    ) {

        // The shortcut needs both a flag raised in this process and a stored record. In this path
        // the callback runs synchronously on the caller's thread rather than inside a coroutine.
        if (hasLimitation && loadLimitBean() != null) {

            applyLimitResult(loadLimitBean(), lifecycleOwner, iapLimitMode, callback, iapOpenMode)
            return
        }

        // The request runs in the caller's lifecycleScope. Progress is stopped on both the success
        // and error paths, so neither outcome leaves it showing. The Main switch before saving
        // keeps the callback and any dialog on the UI thread.
        lifecycleOwner.lifecycleScope.launchWithLog(
                onExecute = {
                    /* ENTER_APP_OR_SOCKET 不阻挡主流程，不显示progress */
                    if (iapLimitMode != IapLimitMode.ENTER_APP_OR_SOCKET) when (lifecycleOwner) {
                        is Fragment -> lifecycleOwner.showProgress(R.string.api_checking_limitation_msg)
                        is AppCompatActivity -> lifecycleOwner.showProgress(R.string.api_checking_limitation_msg)
                        else -> Unit
                    }

                    val response = ApiService.getUserTypeLimit()
                            .compose(RetrofitUtil.getThisIfUserTokenInvalid())
                            .awaitFirst()
                    val limitBean: LimitBean? = response.data

                    if (iapLimitMode != IapLimitMode.ENTER_APP_OR_SOCKET) when (lifecycleOwner) {
                        is Fragment -> lifecycleOwner.stopProgress()
                        is AppCompatActivity -> lifecycleOwner.stopProgress()
                        else -> Unit
                    }

                    withContext(Dispatchers.Main) {
                        //更新全局的limitBean对象，供所有调用点复用。
                        if (limitBean?.limitation != null) {
                            // The flag is only raised when the response carries a limitation. A
                            // record without one is still saved, but later checks fetch again.
                            setHasLimitation(true)
                        }
                        // A response without data saves null, which clears any earlier stored
                        // record for this user.
                        UserLimitInfoUtil.saveLimitBean(limitBean)

                        applyLimitResult(limitBean, lifecycleOwner, iapLimitMode, callback, iapOpenMode)
                    }
                },
                onError = {

                    if (iapLimitMode != IapLimitMode.ENTER_APP_OR_SOCKET) when (lifecycleOwner) {
                        is Fragment -> lifecycleOwner.stopProgress()
                        is AppCompatActivity -> lifecycleOwner.stopProgress()
                        else -> Unit
                    }

                    //提示错误后回调null
                    AppNotSupportDialogFragment.showForError(throwable = it)
                    ApiException.showError(it)

                    withContext(Dispatchers.Main) {
                        // An error reaches the callback as null on the main thread, after the
                        // error has been shown.
                        callback?.invoke(null)
                    }
                }
        )

    }

    fun checkUserLimit(
            lifecycleOwner: LifecycleOwner,
            iapLimitMode: IapLimitMode,
            callback: ((limitationBean: LimitBean?) -> Boolean)? = null
    ) {

        // Uses the OTHERS open mode. With the default null callback, only ENTER_TEMPLATE for a
        // free user can lead to an upgrade dialog.
        checkUserLimitWithOpenMode(lifecycleOwner, iapLimitMode, IAPFirebaseManager.IapOpenMode.OTHERS, callback)
    }


    /**
     * Strings come from the current activity's resources, and the method returns without showing
     * anything when no activity is current. Modes other than the three handled ones leave the
     * title and message empty.
     */
    private fun showIapDialog(
            fragmentManager: FragmentManager,
            mode: IapLimitMode,
            limitation: LimitBean.Limitation?,
            iapOpenMode: IAPFirebaseManager.IapOpenMode
    ) {
        //显示IAP限制Dialog
        val activity = ActivityNavigator.currentActivity() ?: return

        var title: String = ""
        var message: String = ""
        when (mode) {
            IapLimitMode.ENTER_TEMPLATE -> {
                title = activity.getString(R.string.open_template_fail_title)
                message = activity.getString(R.string.open_template_fail_mes)
            }
            IapLimitMode.ADD_ATTACHMENT -> {
                title = activity.getString(R.string.add_attach_fail_limit_title)
                message = activity.getString(R.string.add_attach_fail_limit_mes)
            }
            IapLimitMode.ADD_SIGNERS -> {
                title = activity.getString(R.string.signing_task_vip_warning_title)
                // sign_stage fills the message placeholder and falls back to 3 when the limitation
                // or that value is null; for example, sign_stage 5 puts 5 into the text.
                message = String.format(activity.getString(R.string.signing_task_vip_warning_mes), limitation?.sign_stage ?: 3)
            }
            else -> {
            }
        }

        val mContent1 = activity.getString(R.string.iap_dialog_positive)
        val mContent2 = ""

        // When the callback gets true, ADD_ATTACHMENT opens the Zendesk request screen and every
        // other mode opens IAPActivity with the caller's open mode. Both use the activity that was
        // current when the dialog was built.
        WarnDialogFragment.showWarning(title, fragmentManager, message, mContent1, mContent2) { clickSub ->
            if (clickSub) {
                when (mode) {
                    IapLimitMode.ADD_ATTACHMENT -> {
                        RequestActivity.startActivity(activity, null)
                    }
                    else -> {
                        IAPActivity.launch(activity, iapOpenMode)
                    }
                }
            }
        }

    }

    /**
     * Passing false makes the next check fetch again even when a record is stored.
     */
    fun setHasLimitation(hasLimitation: Boolean) {
        this.hasLimitation = hasLimitation
    }

}
