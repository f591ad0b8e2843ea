/*
 * Declares the backend's HTTP endpoints as a Retrofit interface and, in its companion, the calls
 * that wrap them. Each companion call gets the interface afresh from RetrofitUtil and builds a
 * JSON body from a map where one is needed. For answers worth keeping, it stores them in SpUtils
 * inside doOnNext, so the stored copy is written before any subscriber sees the item. Saving or
 * deleting a signature chains a refetch of its list with flatMap, so the caller receives the list
 * as the server now holds it. Several companion calls only forward to another.
 */
package com.briribex.android.signhere.net.https

import android.util.Base64
import com.briribex.android.signhere.net.requestbody.ReqCreateTemplateBody
import com.briribex.android.signhere.net.requestbody.ReqGuestSignBody
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.net.responses.BaseResponse
import com.briribex.android.signhere.net.responses.CountryInfoBean
import com.briribex.android.signhere.net.responses.DefaultIconBean
import com.briribex.android.signhere.net.responses.IpInfoBean
import com.briribex.android.signhere.net.responses.LimitBean
import com.briribex.android.signhere.net.responses.PresignUrlBean
import com.briribex.android.signhere.net.responses.ProfileBean
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.net.responses.ShareLinkBean
import com.briribex.android.signhere.net.responses.SignatureFileBean
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.SignerBean
import com.briribex.android.signhere.net.responses.StampOrSignatureBean
import com.briribex.android.signhere.net.responses.TaskSummaryBean
import com.briribex.android.signhere.net.responses.TimeInfoDataBean
import com.briribex.android.signhere.net.responses.UserBuyInfoBean
import com.briribex.android.signhere.net.responses.UserRelatedInfoBean
import com.briribex.android.signhere.net.responses.UserSpaceBean
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.screen.member.bean.OTPSettingBean
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo
import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.sputils.SpUtils
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import java.io.File

/**
 * Retrofit's converter turns each key into a JSON field name, so the snake_case keys built in the
 * companion must match the server's field names exactly.
 */
typealias JsonBody = Map<String, Any?>

/**
 * The backend's REST API (JSON; errors as {"code", "message"}, see ApiException). The companion
 * holds the calls as the screens make them, with what they keep in SpUtils.
 */
@JvmSuppressWildcards
interface ApiService {

    // Member and account
    @POST("api/v1/login")
    fun login(@Body body: JsonBody): Observable<ResMemberInfo>

    // Answers the same member shape as the e-mail login, so ApiClient keeps both through the same
    // keepLogin step.
    @POST("api/v1/login/third_party")
    fun loginThirdParty(@Body body: JsonBody): Observable<ResMemberInfo>

    // A new account also answers a signed-in member, which ApiClient keeps just as it does after a
    // login.
    @POST("api/v1/members")
    fun register(@Body body: JsonBody): Observable<ResMemberInfo>

    @POST("api/v1/password/reset")
    fun resetPassword(@Body body: JsonBody): Observable<Unit>

    // Response<Void> leaves the body unparsed while still giving the caller the HTTP status and
    // headers.
    @POST("api/v1/member/email_verification")
    fun resendEmailVerification(): Observable<Response<Void>>

    @POST("api/v1/member/security_verification")
    fun resendSecurity(): Observable<Response<Void>>

    // GET and PUT share this path: the PUT takes a partial map, and ApiClient sends one field per
    // call (language, name or icon_id).
    @GET("api/v1/member")
    fun member(): Observable<ResMemberInfo>

    @PUT("api/v1/member")
    fun updateMember(@Body body: JsonBody): Observable<Unit>

    // Answers no member; ApiClient fetches the member again afterwards so the stored copy holds
    // the new address.
    @PUT("api/v1/member/email")
    fun changeEmail(@Body body: JsonBody): Observable<Unit>

    @GET("api/v1/member/icon/upload_link")
    fun imgUploadLink(): Observable<PresignUrlBean>

    @GET("api/v1/default_icons")
    fun defaultIcons(): Observable<List<DefaultIconBean>>

    @GET("api/v1/member/space")
    fun userSpace(): Observable<UserSpaceBean>

    @GET("api/v1/member/purchases")
    fun userBuyInfo(): Observable<UserBuyInfoBean>

    // POSTing to the same path as userBuyInfo hands in a store purchase; the Response wrapper lets
    // the caller read the HTTP status, since there is no body to decode.
    @POST("api/v1/member/purchases")
    fun verifyPurchase(@Body body: JsonBody): Observable<Response<Unit>>

    // Answers a flat JSON object; ApiClient reads its "token" key and falls back to an empty
    // string when the key is absent.
    @GET("api/v1/member/token")
    fun token(): Observable<Map<String, String>>

    // Unlike most calls here, the answer comes inside BaseResponse, so callers unwrap it
    // themselves.
    @GET("api/v1/member/limit")
    fun userTypeLimit(): Observable<BaseResponse<LimitBean>>

    @GET("api/v1/ip_info")
    fun ipInfo(): Observable<IpInfoBean>

    @GET("api/v1/countries")
    fun countries(@Query("lang") lang: String): Observable<List<CountryInfoBean>>

    // Profile and preferences
    @GET("api/v1/profile")
    fun profile(): Observable<ProfileBean>

    // Answers the profile as the server saved it; the companion's saveProfile keeps that answer,
    // not the values sent.
    @PUT("api/v1/profile")
    fun saveProfile(@Body body: ProfileBean): Observable<ProfileBean>

    @GET("api/v1/preference")
    fun preference(): Observable<UserRelatedInfoBean>

    // The whole OTPSettingBean is the body, so every field in it is sent together.
    @PUT("api/v1/preference")
    fun savePreference(@Body body: OTPSettingBean): Observable<Unit>

    // Signatures and stamps
    @GET("api/v1/signatures")
    fun signatures(@Query("stamp") isStamp: Boolean, @Query("refresh") refresh: Boolean, @Query("id") id: String?): Observable<List<StampOrSignatureBean>>

    @POST("api/v1/signatures")
    fun addSignature(@Body body: ReqStampOrSignatureBody): Observable<StampOrSignatureBean>

    // Takes the signature as a string under the key raw (see uploadSignatureFile).
    @POST("api/v1/signatures/file")
    fun uploadSignature(@Body body: JsonBody): Observable<SignatureFileBean>

    // Answers no body; the companion's deleteStamp follows it with a refetch of the list.
    @DELETE("api/v1/signatures/{id}")
    fun deleteSignature(@Path("id") id: String): Observable<Unit>

    // Tasks
    @GET("api/v1/tasks")
    fun tasks(@Query("category") category: String, @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<List<SignTaskBean>>

    @GET("api/v1/tasks/summary")
    fun taskSummary(): Observable<TaskSummaryBean>

    // Retrofit leaves out a query parameter whose value is null, so a null keyword is not sent at
    // all.
    @GET("api/v1/tasks/search")
    fun searchTasks(@Query("keyword") keyword: String?, @Query("by_file_name") byFileName: Boolean, @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<List<SignTaskBean>>

    // Dates go as plain strings; HttpTimelinePagingTask sends empty strings when no range is
    // chosen.
    @GET("api/v1/timelines")
    fun timelines(@Query("start_date") startDate: String, @Query("end_date") endDate: String, @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<List<TimeInfoDataBean>>

    @GET("api/v1/tasks/{id}")
    fun task(@Path("id") taskId: Int): Observable<SignTaskBean>

    /** The task with where its files are stored (`download_infos`). */
    @GET("api/v1/tasks/{id}/download_infos")
    fun taskDownloadInfos(@Path("id") taskId: Int, @Query("sign_and_send") isSignAndSend: Boolean): Observable<SignTaskBean>

    @GET("api/v1/tasks/web")
    fun webTask(@Query("token") token: String): Observable<SignTaskBean>

    @POST("api/v1/tasks/{id}/email_me")
    fun emailMe(@Path("id") taskId: Int): Observable<Unit>

    @DELETE("api/v1/tasks/{id}")
    fun deleteTask(@Path("id") taskId: Int): Observable<Unit>

    @GET("api/v1/tasks/{id}/share_link")
    fun getShareLink(@Path("id") taskId: Int): Observable<BaseResponse<ShareLinkBean>>

    @POST("api/v1/tasks/{id}/notify")
    fun notifyEmail(@Path("id") taskId: Int, @Body body: JsonBody): Observable<Unit>

    // The path carries the signer's id, not the task's; the new signer's e-mail goes in the body.
    @PUT("api/v1/signers/{id}")
    fun changeSigner(@Path("id") signerId: Int, @Body body: JsonBody): Observable<BaseResponse<SignTaskBean>>

    @POST("api/v1/tasks/{id}/otp")
    fun sendOtp(@Path("id") taskId: Int, @Body body: JsonBody): Observable<Unit>

    @PUT("api/v1/tasks/{id}/otp_setting")
    fun updateOtpTask(@Path("id") taskId: Int, @Body body: OTPTaskInfo): Observable<Unit>

    // Self-signing and guest signing both post a ReqGuestSignBody; only the path differs.
    @POST("api/v1/tasks/self_sign")
    fun createSignTask(@Body body: ReqGuestSignBody): Observable<SignTaskBean>

    @POST("api/v1/tasks/guest_sign")
    fun guestSign(@Body body: ReqGuestSignBody): Observable<SignTaskBean>

    @POST("api/v1/tasks")
    fun createForm(@Body body: JsonBody): Observable<BaseResponse<SignTaskBean>>

    // Task ids in the form calls are strings, while the other task calls take an Int.
    @PUT("api/v1/tasks/{id}")
    fun updateForm(@Path("id") taskId: String, @Body body: JsonBody): Observable<BaseResponse<SignTaskBean>>

    @POST("api/v1/tasks/{id}/start")
    fun startDraft(@Path("id") taskId: String): Observable<BaseResponse<SignTaskBean>>

    @POST("api/v1/tasks/{id}/fill")
    fun fillForm(@Path("id") taskId: String, @Body body: JsonBody): Observable<BaseResponse<SignTaskBean>>

    /** Makes the task's form from a template, with a token from ApiClient.getToken. */
    @POST("api/v1/tasks/form")
    fun createTaskForm(@Query("token") token: String, @Query("template_id") templateId: Int, @Query("task_id") taskId: Int): Observable<Unit>

    /** The task's file, with a token from ApiClient.getToken. */
    @Streaming
    @GET("api/v1/tasks/file")
    fun download(@Query("token") token: String, @Query("task_id") task_id: Int): Observable<ResponseBody>

    // Templates
    @GET("api/v1/templates")
    fun templates(@Query("tag") tag: String?, @Query("keyword") keyword: String?, @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<List<SignTaskBean>>

    /** Whether the plan allows the action on templates; refused with 403042. */
    @GET("api/v1/templates/usable")
    fun templateUsable(@Query("action") action: String): Observable<Unit>

    @GET("api/v1/templates/{id}")
    fun templateDetail(@Path("id") id: Int): Observable<SignTaskBean>

    @POST("api/v1/templates")
    fun createTemplate(@Body body: ReqCreateTemplateBody): Observable<SignTaskBean>

    @PUT("api/v1/templates/{id}")
    fun updateTemplate(@Path("id") id: Int, @Body body: ReqCreateTemplateBody): Observable<SignTaskBean>

    @PUT("api/v1/templates/{id}/name")
    fun renameTemplate(@Path("id") id: Int, @Body body: JsonBody): Observable<Unit>

    @PUT("api/v1/templates/{id}/tags")
    fun updateTemplateTags(@Path("id") id: Int, @Body body: JsonBody): Observable<Unit>

    // Retrofit's @DELETE does not allow a body, so this declaration goes through @HTTP with
    // hasBody set in order to send the ids.
    @HTTP(method = "DELETE", path = "api/v1/templates", hasBody = true)
    fun deleteTemplates(@Body body: JsonBody): Observable<Unit>

    // Each template-tag call answers the whole tag list, which the companion stores in SpUtils
    // after every change.
    @GET("api/v1/template_tags")
    fun templateTags(): Observable<List<String>>

    @POST("api/v1/template_tags")
    fun addTemplateTag(@Body body: JsonBody): Observable<List<String>>

    @PUT("api/v1/template_tags")
    fun renameTemplateTag(@Body body: JsonBody): Observable<List<String>>

    // Declared through @HTTP for the same reason as deleteTemplates: a DELETE that carries a body.
    @HTTP(method = "DELETE", path = "api/v1/template_tags", hasBody = true)
    fun deleteTemplateTag(@Body body: JsonBody): Observable<List<String>>

    @PUT("api/v1/template_tags/order")
    fun moveTemplateTag(@Body body: JsonBody): Observable<List<String>>

    companion object {
        // @JvmStatic lets Java code call ApiService.getService() directly instead of going through
        // Companion.
        @JvmStatic
        fun getService(): ApiService = RetrofitUtil.getInstance().getApiService()

        // A getter, so each use reads SpUtils.instance at that moment instead of holding one
        // captured instance.
        private val sp get() = SpUtils.instance

        // Member
        fun fetchMemberInfo(): Observable<ResMemberInfo> = getService().member().doOnNext { sp.setMemberInfo(it) }

        // Unlike the other companion calls, this one is composed with RetrofitUtil.ioMain, as
        // ApiClient.resendEmailVerification is.
        fun resendSecurityVerification(): Observable<Response<Void>> = getService().resendSecurity().compose(RetrofitUtil.ioMain())

        fun getUserTypeLimit(): Observable<BaseResponse<LimitBean>> = getService().userTypeLimit()

        // Profile and preferences
        fun getProfile(): Observable<ProfileBean> = getService().profile().doOnNext { sp.setProfileBean(it) }

        // The seven strings fill ProfileBean by position, so their order here must match its
        // constructor; SpUtils receives the server's answer, not the arguments.
        fun saveProfile(
            fullName: String, firstName: String, email: String, telephone: String,
            organization: String, nationality: String, address: String
        ): Observable<ProfileBean> =
            getService().saveProfile(ProfileBean(fullName, firstName, email, telephone, organization, nationality, address))
                .doOnNext { sp.setProfileBean(it) }

        // Turns each null into an empty string before saving, so a null field is sent as "" rather
        // than left out.
        fun updateProfile(
            fullName: String?, firstName: String?, email: String?, telephone: String?,
            organization: String?, nationality: String?, address: String?
        ): Observable<ProfileBean> = saveProfile(
            fullName.orEmpty(), firstName.orEmpty(), email.orEmpty(), telephone.orEmpty(),
            organization.orEmpty(), nationality.orEmpty(), address.orEmpty()
        )

        // Answers the preferences without storing anything; fetchPreference adds the caching.
        fun getUserRelatedInfo(): Observable<UserRelatedInfoBean> = getService().preference()

        /** Fetches the preferences and keeps the date format and OTP defaults in SpUtils. */
        fun fetchPreference(): Observable<UserRelatedInfoBean> = getUserRelatedInfo().doOnNext {
            // Only the date format and the OTP fields are kept; the rest of the bean reaches the
            // subscriber alone.
            sp.setUserDateFormat(it.date_format)
            // The OTP fields are copied into a new OTPSettingBean in its constructor's order,
            // giving the same shape that saveOtpSetting sends.
            sp.saveOtpSetting(
                OTPSettingBean(
                    it.isForget_remind, it.remind_days_before_expire, it.phone_number,
                    it.isOtp_via_email, it.isOtp_via_phone, it.phone_code
                )
            )
        }

        fun fetchOtpSetting(): Observable<UserRelatedInfoBean> = fetchPreference()

        // Stores the setting as it was sent, not an answer from the server, and only once the call
        // emits, so a failed save leaves the stored copy unchanged.
        fun saveOtpSetting(setting: OTPSettingBean): Observable<Unit> =
            getService().savePreference(setting).doOnNext { sp.saveOtpSetting(setting) }

        fun updateOtpSettings(setting: OTPSettingBean): Observable<Unit> = saveOtpSetting(setting)

        // Both the uuid and the signer's e-mail go in the body, and either may be null.
        fun sendOtpVerification(uuid: String?, taskId: Int, signerEmail: String?): Observable<Unit> =
            getService().sendOtp(taskId, mapOf("uuid" to uuid, "email" to signerEmail))

        fun updateOtpTask(taskId: Int, info: OTPTaskInfo): Observable<Unit> = getService().updateOtpTask(taskId, info)

        // Signatures and stamps: the lists are kept in SpUtils per kind, each image also in a file of
        // its own (the bean's path), from which the picker shows and hands on a signature
        fun fetchStampOrSignatureList(isStamp: Boolean, refresh: Boolean): Observable<List<StampOrSignatureBean>> =
            getService().signatures(isStamp, refresh, null).doOnNext { list ->
                list.forEach { bean ->
                    val file = File(PathManager.getInstance().signedImgDir, "${bean.id}.png")
                    // Writes the image only when no file exists yet. A bean with id 42 becomes
                    // 42.png in signedImgDir, decoded from the bean's base64 raw field, and a
                    // later fetch reuses that file.
                    if (!file.exists()) file.writeBytes(Base64.decode(bean.raw, Base64.DEFAULT))
                    // Every bean gets its path, whether the file was just written or was already
                    // there.
                    bean.path = file.absolutePath
                }
                // Stored after the loop, so the list kept in SpUtils already carries every path.
                sp.setStampOrSignatureList(list, isStamp)
            }

        // fetchSignatures and getStampList forward unchanged to fetchStampOrSignatureList.
        fun fetchSignatures(isStamp: Boolean, refresh: Boolean) = fetchStampOrSignatureList(isStamp, refresh)

        fun getStampList(isStamp: Boolean, refresh: Boolean) = fetchStampOrSignatureList(isStamp, refresh)

        /** Deletes the signature or initials [id], then answers the refreshed list. */
        fun requestSignatures(id: String, isStamp: Boolean) = deleteStamp(id, isStamp)

        // Only sends the raw signature code; nothing is stored locally.
        fun uploadSignatureFile(signCode: String): Observable<SignatureFileBean> =
            getService().uploadSignature(mapOf("raw" to signCode))

        /** Saves a signature or stamp, then answers the refreshed list of its kind. */
        fun saveSignature(body: ReqStampOrSignatureBody, isStamp: Boolean): Observable<List<StampOrSignatureBean>> =
            getService().addSignature(body).flatMap { fetchStampOrSignatureList(isStamp, true) }

        // addStampOrSignature and deleteStampAndList forward to saveSignature and deleteStamp,
        // whose refetch always passes refresh as true.
        fun addStampOrSignature(body: ReqStampOrSignatureBody, isStamp: Boolean) = saveSignature(body, isStamp)

        /** Deletes a signature or stamp, then answers the refreshed list of its kind. */
        fun deleteStamp(id: String, isStamp: Boolean): Observable<List<StampOrSignatureBean>> =
            getService().deleteSignature(id).flatMap { fetchStampOrSignatureList(isStamp, true) }

        fun deleteStampAndList(id: String, isStamp: Boolean) = deleteStamp(id, isStamp)

        // Tasks
        fun notifyEmail(taskId: Int, email: String): Observable<Unit> = getService().notifyEmail(taskId, mapOf("email" to email))

        // The signer's id picks the path; the new e-mail is converted from CharSequence, and a
        // null stays null in the body.
        fun changeSigner(signer: SignerBean, newSigner: CharSequence?): Observable<BaseResponse<SignTaskBean>> =
            getService().changeSigner(signer.id, mapOf("email" to newSigner?.toString()))

        // Builds the body in place; only file_name and stage are set, so the other
        // ReqGuestSignBody fields keep their defaults.
        fun createSignTask(taskName: String, stages: List<ReqGuestSignBody.Stage>): Observable<SignTaskBean> =
            getService().createSignTask(ReqGuestSignBody().apply {
                file_name = taskName
                stage = stages
            })

        fun guestSign(body: ReqGuestSignBody): Observable<SignTaskBean> = getService().guestSign(body)

        // createForm and updateForm send the same body from formBody; only updateForm names an
        // existing task, by its string id.
        fun createForm(
            fileName: String?, otpEnabled: Boolean, stages: MutableList<UserWidgetsInfo?>, otpInfo: OTPTaskInfo
        ): Observable<BaseResponse<SignTaskBean>> =
            getService().createForm(formBody(fileName, otpEnabled, stages, otpInfo))

        fun updateForm(
            taskId: String, fileName: String?, otpEnabled: Boolean, stages: MutableList<UserWidgetsInfo?>, otpInfo: OTPTaskInfo
        ): Observable<BaseResponse<SignTaskBean>> =
            getService().updateForm(taskId, formBody(fileName, otpEnabled, stages, otpInfo))

        // The OTP flag and the OTP setting are both sent, so the setting goes even when otpEnabled
        // is false.
        private fun formBody(fileName: String?, otpEnabled: Boolean, stages: List<UserWidgetsInfo?>, otpInfo: OTPTaskInfo) =
            mapOf("file_name" to fileName, "otp" to otpEnabled, "stages" to stages, "otp_setting" to otpInfo)

        fun startDraft(taskId: String): Observable<BaseResponse<SignTaskBean>> = getService().startDraft(taskId)

        // verifyInfo and attachmentUploadInfo are typed Any?, so whatever objects callers pass are
        // serialized as they are under verify_info and attachment_info.
        fun fillForm(taskId: String, xfdf: String?, verifyInfo: Any?, attachmentUploadInfo: Any?): Observable<BaseResponse<SignTaskBean>> =
            getService().fillForm(taskId, mapOf("xfdf" to xfdf, "verify_info" to verifyInfo, "attachment_info" to attachmentUploadInfo))

        // Templates
        fun requestTemplate(action: String): Observable<Unit> = getService().templateUsable(action)

        // requestTemplate and checkUsable make the identical request.
        fun checkUsable(action: String): Observable<Unit> = getService().templateUsable(action)

        fun fetchTemplateDetail(id: Int): Observable<SignTaskBean> = getService().templateDetail(id)

        fun createTemplate(body: ReqCreateTemplateBody): Observable<SignTaskBean> = getService().createTemplate(body)

        fun updateTemplate(id: Int, body: ReqCreateTemplateBody): Observable<SignTaskBean> = getService().updateTemplate(id, body)

        // The new name is the only field, under the key name.
        fun renameTemplateRequest(id: Int, name: String): Observable<Unit> = getService().renameTemplate(id, mapOf("name" to name))

        // A null tags list is put in the map as null under tags.
        fun updateTags(id: Int, tags: List<String>?): Observable<Unit> = getService().updateTemplateTags(id, mapOf("tags" to tags))

        // The ids go in the body under ids, sent with the DELETE declared through @HTTP.
        fun deleteTemplates(ids: Array<Int>): Observable<Unit> = getService().deleteTemplates(mapOf("ids" to ids))

        // Template tags: every answer is the whole list, kept in SpUtils
        fun getTemplateTags(): Observable<List<String>> = getService().templateTags().doOnNext { sp.setTemplateTags(it) }

        // Stores the answer, not the tag that was sent, so SpUtils holds the server's full list
        // and order.
        fun addTemplateTag(tag: String): Observable<List<String>> =
            getService().addTemplateTag(mapOf("tag" to tag)).doOnNext { sp.setTemplateTags(it) }

        // Both the old and the new name are sent, under tag and new_tag.
        fun renameTemplateTag(tag: String, newTag: String): Observable<List<String>> =
            getService().renameTemplateTag(mapOf("tag" to tag, "new_tag" to newTag)).doOnNext { sp.setTemplateTags(it) }

        fun deleteTemplateTag(tag: String?): Observable<List<String>> =
            getService().deleteTemplateTag(mapOf("tag" to tag)).doOnNext { sp.setTemplateTags(it) }

        // Sends the moved tag and the tag named behindTag; the answer is the reordered list, which
        // replaces the stored one.
        fun moveTemplateTag(tag: String?, behindTag: String?): Observable<List<String>> =
            getService().moveTemplateTag(mapOf("tag" to tag, "behind_tag" to behindTag)).doOnNext { sp.setTemplateTags(it) }
    }
}
