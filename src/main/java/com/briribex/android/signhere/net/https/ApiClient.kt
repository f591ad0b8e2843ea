package com.briribex.android.signhere.net.https

import android.util.Base64
import com.android.billingclient.api.Purchase
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.responses.CountryInfoBean
import com.briribex.android.signhere.net.responses.DefaultIconBean
import com.briribex.android.signhere.net.responses.IpInfoBean
import com.briribex.android.signhere.net.responses.PresignUrlBean
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.net.responses.UserBuyInfoBean
import com.briribex.android.signhere.net.responses.UserSpaceBean
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.utils.sputils.SpUtils
import io.reactivex.Observable
import retrofit2.Response

/**
 * The account, member and purchase calls, keeping what the screens later read in SpUtils.
 */
object ApiClient {

    private val service get() = ApiService.getService()
    private val sp get() = SpUtils.instance

    /**
     * Keeps a signed-in member: the user id first, since SpUtils keys the login and the member
     * by it.
     */
    private fun keepLogin(member: ResMemberInfo): ResMemberInfo {
        sp.setUserUuid(member.uid)
        sp.setLoginRes(member.login)
        member.login = null
        sp.setMemberInfo(member)
        return member
    }

    /**
     * Signs in with e-mail and password. The third flag is the form's "remember me" (the view
     * names it isFormValid): when set, the e-mail and password are kept (base64 "email;pwd") for
     * the sign-in screen to fill in next time.
     */
    fun loginWithEmail(email: String, pwd: String, isFormValid: Boolean): Observable<ResMemberInfo> =
        service.login(mapOf("email" to email, "password" to pwd)).map(::keepLogin).doOnNext {
            sp.setPwdRemember(isFormValid)
            sp.setUserMd5(if (isFormValid) Base64.encodeToString("$email;$pwd".toByteArray(), Base64.NO_WRAP) else null)
        }

    /** Signs in (or up) with a token of a third party: provider "facebook" or "google_oauth2". */
    fun loginWithThirdParty(token: String?, provider: String): Observable<ResMemberInfo> =
        service.loginThirdParty(mapOf("token" to token, "provider" to provider)).map(::keepLogin)

    fun createThirdPartyObservable(idToken: String?, provider: String): Observable<ResMemberInfo> =
        loginWithThirdParty(idToken, provider)

    fun createRegisterObservable(name: String, email: String, pwd: String): Observable<ResMemberInfo> =
        service.register(mapOf("name" to name, "email" to email, "password" to pwd)).map(::keepLogin)

    /** Answers the text to show once the e-mail is sent. */
    fun sendResetPwdEmail(email: String): Observable<String> =
        service.resetPassword(mapOf("email" to email))
            .map { DottedSignApplication.getInstance().getString(R.string.net_reset_pwd_sent) }

    /** Answers on the main thread: home hides its banner's action and shows a toast from the answer. */
    fun resendEmailVerification(): Observable<Response<Void>> = service.resendEmailVerification().compose(RetrofitUtil.ioMain())

    fun getMemberInfo(): Observable<ResMemberInfo> = ApiService.fetchMemberInfo()

    fun fetchUserInfo(): Observable<ResMemberInfo> = getMemberInfo()

    fun fetchUserId(): Observable<String> = getMemberInfo().map { it.uid ?: "" }

    /** Refreshes the subscriptions, after the server says the plan became valid or invalid. */
    fun fetchValidity(): Observable<UserBuyInfoBean> = getUserBuyInfo()

    fun updateLanguage(lang: String): Observable<Unit> = service.updateMember(mapOf("language" to lang))

    fun updateName(name: String?): Observable<Unit> = service.updateMember(mapOf("name" to name))

    fun updateDefaultIcon(iconId: String?): Observable<Unit> = service.updateMember(mapOf("icon_id" to iconId))

    /** Then fetches the member again, so the stored member holds the new address. */
    fun changeEmail(email: String?): Observable<Unit> =
        service.changeEmail(mapOf("email" to email)).flatMap { getMemberInfo() }.map { }

    fun getDefaultIcons(): Observable<List<DefaultIconBean>> = service.defaultIcons().doOnNext { sp.setDefaultIcons(it) }

    fun getImgUploadLink(): Observable<PresignUrlBean> = service.imgUploadLink()

    fun getUserSpaceInfo(): Observable<UserSpaceBean> = service.userSpace().doOnNext { sp.setCloudSpacesInfo(it) }

    fun getUserBuyInfo(): Observable<UserBuyInfoBean> = service.userBuyInfo().doOnNext { sp.setCloudSubscribeInfo(it) }

    fun userBuyInfo(): Observable<UserBuyInfoBean> = getUserBuyInfo()

    fun getIpInfo(): Observable<IpInfoBean> = service.ipInfo()

    fun getCountryList(lang: String): Observable<List<CountryInfoBean>> = service.countries(lang)

    /** A short-lived token for the file calls. */
    fun getToken(): Observable<String> = service.token().map { it["token"] ?: "" }

    /** Hands a purchase to the server, which alone decides whether it is paid. */
    fun verifyPurchase(purchase: Purchase): Observable<Response<Unit>> = service.verifyPurchase(
        mapOf("product_ids" to purchase.skus, "purchase_token" to purchase.purchaseToken, "order_id" to purchase.orderId)
    )

    fun buyInfoRequest(purchase: Purchase): Observable<Response<Unit>> = verifyPurchase(purchase)
}
