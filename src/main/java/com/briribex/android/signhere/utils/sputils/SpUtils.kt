/*
 * Wraps a key-value preference store behind typed getters and setters for login tokens, member and
 * profile data, OTP and passcode settings, subscription and cloud space info, stamp and signature
 * lists, and assorted display flags. Most keys join the stored user UUID with a fixed prefix or
 * suffix, so each account keeps its own entries, and setUserUuid decides which set every later
 * read and write touches. Objects and lists are stored as JSON strings through GsonUtil, with the
 * nested TypeToken classes supplying the generic type. For these JSON-backed values, a missing or
 * empty string reads back as null or an empty list. One lazily created instance is shared through
 * the companion object.
 */
package com.briribex.android.signhere.utils.sputils

import androidx.lifecycle.LifecycleOwner
import com.google.gson.reflect.TypeToken
import com.briribex.android.signhere.net.responses.DefaultIconBean
import com.briribex.android.signhere.net.responses.ProfileBean
import com.briribex.android.signhere.net.responses.ResLogin
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.net.responses.StampOrSignatureBean
import com.briribex.android.signhere.net.responses.UserBuyInfoBean
import com.briribex.android.signhere.net.responses.UserSpaceBean
import com.briribex.android.signhere.screen.member.bean.OTPSettingBean
import com.briribex.android.signhere.utils.GsonUtil
import com.briribex.android.signhere.utils.IapLimitMode
import com.briribex.android.signhere.utils.UserLimitInfoUtil

/**
 * 一个用来获取与保存SharedPreference中内容的类
 */
class SpUtils {

    /**
     * Runs once, when the companion's lazy instance is first built, so loginRes here is resolved
     * against whatever user UUID is stored at that moment.
     */
    init {
        // FOR URI Authorize
        val login = loginRes
        if (login != null) {
            val authorization = login.token_type + " " + login.access_token
        }

        // Two lists are allocated here but never kept
        ArrayList<Any>()
        ArrayList<Any>()
    }

    /**
     * 以 IapLimitMode.SHOW_FREE 查詢使用者限制，非免費使用者時回傳 true
     */
    fun isDottedSignVip(owner: LifecycleOwner, callback: ((Boolean) -> Unit)) {
        // The answer is delivered through the lambda rather than returned, so callers must act
        // inside callback.
        UserLimitInfoUtil.instance
            .checkUserLimit(
                owner,
                IapLimitMode.SHOW_FREE
            ) { userLimitBean ->
                val result2 = userLimitBean != null && !userLimitBean.isFree
                callback.invoke(result2)
                // The lambda's last expression, true, is returned to checkUserLimit; what that
                // value means there is decided by UserLimitInfoUtil.
                true
            }
    }

    /**
     * 檢查是否為首次進入創建公版頁面
     * 如果是，在首次進入創建公版頁面後，後續的檢查都會返回 false
     */
    fun consumeFirstEnterCreateForm(): Boolean {
        val key = "is_first_enter_create_form"
        // apply hands back the value read before the write, so the first call returns true and
        // stores false, and every later call reads false and skips the write: true, then false,
        // false. Nothing in this class resets the key.
        return SpManagers.getInstance().getBoolean2(key = key, default = true).apply {
            if (this) {
                SpManagers.getInstance().put(key = key, value = false)
            }
        }
    }

    /**
     * @param loginRes 某些授權使用的是獨特的authorization
     * @return String authorization
     */
    fun getAuthorizationHeader(loginRes: ResLogin?): String {
        // Joins token_type and access_token with a single space, e.g. "Bearer" and "abc" give
        // "Bearer abc"; a null login yields an empty string rather than null.
        return if (loginRes != null) {
            loginRes.token_type + " " + loginRes.access_token
        } else ""
    }

    fun savePasscode(passcode: String?) {
        // A null or empty passcode deletes the per-user entry instead of storing an empty string,
        // so getAppPasscode then falls back to its null default.
        if (passcode == null || passcode.isEmpty()) {
            SpManagers.getInstance().remove3(key = userUuid + "_appPasscode")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_appPasscode", value = passcode)
        }
    }

    fun saveOtpSetting(bean: OTPSettingBean?) {
        if (bean == null) {
            SpManagers.getInstance().remove3(key = userUuid + "_OTPSettingInfo")
        } else {
            // Serialized with the write token; otpSettingInfo parses it back with the matching
            // read token, so both tokens must keep describing the same type.
            SpManagers.getInstance().put(key = userUuid + "_OTPSettingInfo", value = GsonUtil.objectToJson(bean, OtpSettingWriteToken().type))
        }
    }

    val otpSettingInfo: OTPSettingBean?
        get() {
            val otpSettingString = SpManagers.getInstance().getString2(key = userUuid + "_OTPSettingInfo", default = null)
            // Missing and empty strings are both treated as no setting, so GsonUtil is never
            // handed empty input.
            return if (otpSettingString == null || otpSettingString.isEmpty()) {
                null
            } else GsonUtil.jsonToBean(otpSettingString, OtpSettingReadToken().type)
        }

    fun getAppPasscode(): String? {
        return SpManagers.getInstance().getString2(key = userUuid + "_appPasscode", default = null)
    }

    /**
     * This key puts the UUID after a prefix, unlike suffix keys such as "_appPasscode";
     * isHideDeleteTask must build it the same way or it will read a different entry.
     */
    fun setHideDeleteTask(hideDeleteTask: Boolean) {
        SpManagers.getInstance().put(key = "hide_delete_task_" + userUuid, value = hideDeleteTask)
    }

    fun isHideDeleteTask(): Boolean {
        return SpManagers.getInstance().getBoolean2(key = "hide_delete_task_" + userUuid, default = false)
    }

    fun setInboxThumbMode(visible: Boolean) {
        // Not user-scoped: the flag is shared by every account on the device, and it reads as true
        // until first set.
        SpManagers.getInstance().put(key = "inbox_thumb_mode", value = visible)
    }

    val isInboxThumbMode: Boolean
        get() = SpManagers.getInstance().getBoolean2(key = "inbox_thumb_mode", default = true)

    /**
     * Changing this value moves every UUID-keyed getter and setter in this class to a different
     * set of entries; data saved under the previous UUID stays stored but is no longer read.
     * Clearing it removes the key, and userUuid then reads as "".
     */
    fun setUserUuid(useruuid: String?) {
        if (useruuid == null || useruuid.isEmpty()) {
            SpManagers.getInstance().remove3(key = "signhere_useruuid")
        } else {
            SpManagers.getInstance().put(key = "signhere_useruuid", value = useruuid)
        }
    }

    fun setMemberInfo(memberInfo: ResMemberInfo?) {
        if (memberInfo == null) {
            SpManagers.getInstance().remove3(key = userUuid + "_MemberInfo")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_MemberInfo", value = GsonUtil.objectToJson(memberInfo, MemberInfoWriteToken().type))
        }
    }

    val userUuid: String
        get() = SpManagers.getInstance().getString2(key = "signhere_useruuid", default = "") ?: ""

    val memberInfo: ResMemberInfo?
        get() {
            val memberInfoString = SpManagers.getInstance().getString2(key = userUuid + "_MemberInfo", default = null)
            return if (memberInfoString == null || memberInfoString.isEmpty()) {
                null
            } else GsonUtil.jsonToBean(memberInfoString, MemberInfoReadToken().type)
        }

    fun setCdnOpen(cdnOpen: Boolean) {
        SpManagers.getInstance().put(key = "is_open_cdn", value = cdnOpen)
    }

    /**
     * Shared across accounts and off until explicitly set.
     */
    val isCdnOpen: Boolean
        get() = SpManagers.getInstance().getBoolean2(key = "is_open_cdn", default = false)

    fun setDataTracing(isDataTracing: Boolean) {
        SpManagers.getInstance().put(key = "data_tracing_task", value = isDataTracing)
    }

    /**
     * Shared across accounts and on by default, so tracing stays enabled until
     * setDataTracing(false) is called.
     */
    val isDataTracing: Boolean
        get() = SpManagers.getInstance().getBoolean2(key = "data_tracing_task", default = true)

    fun setOverviewFormat(format: Int) {
        SpManagers.getInstance().put(key = "overview_format_" + userUuid, value = format)
    }

    /**
     * Stored per user; a user who never chose a format gets 0.
     */
    val overviewFormat: Int
        get() = SpManagers.getInstance().getInt2(key = "overview_format_" + userUuid, default = 0)

    fun setPwdRemember(isPwdRemember: Boolean) {
        SpManagers.getInstance().put(key = "pwd_remember", value = isPwdRemember)
    }

    val isPwdRemember: Boolean
        get() = SpManagers.getInstance().getBoolean2(key = "pwd_remember", default = false)

    val loginRes: ResLogin?
        get() {
            // For a user UUID "u1" this reads key "u1_reslogin", so a saved token is only found
            // while that same UUID is current.
            val loginString = SpManagers.getInstance().getString2(key = userUuid + "_reslogin", default = null)
            return if (loginString == null || loginString.isEmpty()) {
                null
            } else GsonUtil.jsonToBean(loginString, LoginReadToken().type)
        }

    fun setLoginRes(loginRes: ResLogin?) {
        if (loginRes == null) {
            SpManagers.getInstance().remove3(key = userUuid + "_reslogin")
        } else {
            // Stamps the save time in whole seconds before serializing, e.g. 5_500 ms becomes 5.
            // The passed object is mutated, so the caller's instance carries the new created_at as
            // well.
            loginRes.created_at = System.currentTimeMillis() / 1000
            SpManagers.getInstance().put(key = userUuid + "_reslogin", value = GsonUtil.objectToJson(loginRes, LoginWriteToken().type))
        }
    }

    fun setTextfieldTextSize(textfieldTextSize: Int) {
        SpManagers.getInstance().put(key = "textfield_textsize_" + userUuid, value = textfieldTextSize)
    }

    fun setSendEmailConfirm(isSendEmailConfirm: Boolean) {
        SpManagers.getInstance().put(key = "send_email_confirm_" + userUuid, value = isSendEmailConfirm)
    }

    val isSendEmailConfirm: Boolean
        get() = SpManagers.getInstance().getBoolean2(key = "send_email_confirm_" + userUuid, default = false)

    fun setTemplateTags(value: List<String>) {
        // An empty list removes the entry, and templateTags then returns a fresh empty ArrayList,
        // so an empty list round-trips as empty.
        if (value.isEmpty()) {
            SpManagers.getInstance().remove3(key = userUuid + "_template_tags")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_template_tags", value = GsonUtil.objectToJson(value, TagListWriteToken().type))
        }
    }

    val templateTags: List<String>
        get() {
            val tagsString = SpManagers.getInstance().getString2(key = userUuid + "_template_tags", default = null)
            return if (tagsString == null || tagsString.isEmpty()) {
                ArrayList()
            } else GsonUtil.jsonToList(tagsString, TagListReadToken().type) as MutableList<String>
        }

    /**
     * 設筆儲存在本機的訂閱資訊
     *
     */
    fun setCloudSubscribeInfo(productModelBean: UserBuyInfoBean?) {
        if (productModelBean == null) {
            SpManagers.getInstance().remove3(key = userUuid + "_cloud_product_subscribe_info")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_cloud_product_subscribe_info", value = GsonUtil.objectToJson(productModelBean, UserBuyInfoWriteToken().type))
        }
    }

    /**
     * 取得儲存在本機的訂閱資訊
     *
     */
    val cloudSubscribeInfo: UserBuyInfoBean?
        get() {
            val productModelString = SpManagers.getInstance().getString2(key = userUuid + "_cloud_product_subscribe_info", default = null)
            return if (productModelString == null || productModelString.isEmpty()) {
                null
            } else GsonUtil.jsonToBean(productModelString, UserBuyInfoReadToken().type)
        }

    /**
     * 儲存使用者日期格式
     *
     */
    fun setUserDateFormat(dateFormat: String?) {
        // Removing the entry lets userDateFormat fall back to "yyyy/MM/dd".
        if (dateFormat == null || dateFormat.isEmpty()) {
            SpManagers.getInstance().remove3(key = userUuid + "_userDateFormat")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_userDateFormat", value = dateFormat)
        }
    }

    /**
     * 取出使用者日期格式
     *
     */
    val userDateFormat: String
        get() = SpManagers.getInstance().getString2(key = userUuid + "_userDateFormat", default = "yyyy/MM/dd") ?: "yyyy/MM/dd"

    /**
     * 儲存預設 Avatar,大頭貼資料
     *
     */
    fun setDefaultIcons(icons: List<DefaultIconBean>?) {
        // Null and empty lists are treated alike and both remove the entry, so defaultIcons
        // returns an empty list in either case.
        if (icons == null || icons.isEmpty()) {
            SpManagers.getInstance().remove3(key = userUuid + "_default_icons")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_default_icons", value = GsonUtil.objectToJson(icons, DefaultIconListWriteToken().type))
        }
    }

    /**
     * 取得 使用者預設 Avatar,大頭貼資料
     *
     */
    val defaultIcons: List<DefaultIconBean>
        get() {
            val iconsString = SpManagers.getInstance().getString2(key = userUuid + "_default_icons", default = null)
            return if (iconsString == null || iconsString.isEmpty()) {
                ArrayList()
            } else GsonUtil.jsonToList(iconsString, DefaultIconListReadToken().type) as MutableList<DefaultIconBean>
        }

    fun setUserMd5(userMd5: String?) {
        if (userMd5 == null || userMd5.isEmpty()) {
            // Stored without the UUID, so a single value is kept across accounts.
            SpManagers.getInstance().remove3(key = "user_md5")
        } else {
            SpManagers.getInstance().put(key = "user_md5", value = userMd5)
        }
    }

    fun getUserMd5(): String {
        return SpManagers.getInstance().getString2(key = "user_md5", default = "") ?: ""
    }

    fun setProfileBean(profileBean: ProfileBean?) {
        if (profileBean == null) {
            SpManagers.getInstance().remove3(key = userUuid + "_profilebean")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_profilebean", value = GsonUtil.objectToJson(profileBean, ProfileWriteToken().type))
        }
    }

    val profileBean: ProfileBean?
        get() {
            val memberProfileBeanString = SpManagers.getInstance().getString2(key = userUuid + "_profilebean", default = null)
            return if (memberProfileBeanString == null || memberProfileBeanString.isEmpty()) {
                null
            } else {
                GsonUtil.jsonToBean(memberProfileBeanString, ProfileReadToken().type)
            }
        }

    /**
     * 儲存使用者雲端Space資訊
     *
     */
    fun setCloudSpacesInfo(cloudSpacesInfo: UserSpaceBean?) {
        if (cloudSpacesInfo == null) {
            SpManagers.getInstance().remove3(key = userUuid + "_cloud_spaces_info")
        } else {
            SpManagers.getInstance().put(key = userUuid + "_cloud_spaces_info", value = GsonUtil.objectToJson(cloudSpacesInfo, UserSpaceWriteToken().type))
        }
    }

    /**
     * 取得使用者雲端Space資訊
     *
     */
    val cloudSpacesInfo: UserSpaceBean?
        get() {
            val cloudSpaceBeanString = SpManagers.getInstance().getString2(key = userUuid + "_cloud_spaces_info", default = null)
            return if (cloudSpaceBeanString == null || cloudSpaceBeanString.isEmpty()) {
                null
            } else GsonUtil.jsonToBean(cloudSpaceBeanString, UserSpaceReadToken().type)
        }

    /**
     * 依 isStamp 取得儲存在 sp 的 Stamp 或是 Signature 清單
     *
     */
    fun getStampOrSignatureList(isStamp: Boolean): List<StampOrSignatureBean> {
        // Stamps and signatures share one key pattern that differs only in its suffix: UUID "u1"
        // with isStamp true gives "u1_StampOrSignatureBean_stamp", and false gives
        // "u1_StampOrSignatureBean_sign". setStampOrSignatureList builds the key the same way.
        val spKey = userUuid + "_StampOrSignatureBean_" + if (isStamp) "stamp" else "sign"
        val stampOrSignatureString = SpManagers.getInstance().getString2(key = spKey, default = null)
        return if (stampOrSignatureString == null || stampOrSignatureString.isEmpty()) {
            ArrayList()
        } else {
            GsonUtil.jsonToList(stampOrSignatureString, StampOrSignatureListReadToken().type) as MutableList<StampOrSignatureBean>
        }
    }

    /**
     * Serializes calls to this setter on the shared instance, so two threads cannot interleave a
     * remove and a put for a list; the getter is not synchronized.
     */
    @Synchronized
    fun setStampOrSignatureList(stampOrSignatureList: List<StampOrSignatureBean>?, isStamp: Boolean) {
        val spKey = userUuid + "_StampOrSignatureBean_" + if (isStamp) "stamp" else "sign"
        if (stampOrSignatureList == null || stampOrSignatureList.isEmpty()) {
            SpManagers.getInstance().remove3(key = spKey)
        } else {
            SpManagers.getInstance().put(key = spKey, value = GsonUtil.objectToJson(stampOrSignatureList, StampOrSignatureListWriteToken().type))
        }
    }

    /**
     * Each stored type has a read and a write TypeToken subclass with the same type argument.
     * Subclassing lets Gson recover the full generic type, which the list tokens need so that
     * elements parse as StampOrSignatureBean, String or DefaultIconBean rather than as generic
     * maps.
     */
    class OtpSettingReadToken : TypeToken<OTPSettingBean?>()

    class OtpSettingWriteToken : TypeToken<OTPSettingBean?>()

    class MemberInfoReadToken : TypeToken<ResMemberInfo?>()

    class MemberInfoWriteToken : TypeToken<ResMemberInfo?>()

    /**
     * Pairs with StampOrSignatureListWriteToken below; the two are declared apart but must keep
     * the same type argument.
     */
    class StampOrSignatureListReadToken : TypeToken<List<StampOrSignatureBean?>?>()

    class LoginReadToken : TypeToken<ResLogin?>()

    class LoginWriteToken : TypeToken<ResLogin?>()

    class StampOrSignatureListWriteToken : TypeToken<List<StampOrSignatureBean?>?>()

    class TagListReadToken : TypeToken<List<String?>?>()

    class TagListWriteToken : TypeToken<List<String?>?>()

    class UserBuyInfoReadToken : TypeToken<UserBuyInfoBean?>()

    class UserBuyInfoWriteToken : TypeToken<UserBuyInfoBean?>()

    class DefaultIconListReadToken : TypeToken<List<DefaultIconBean?>?>()

    class DefaultIconListWriteToken : TypeToken<List<DefaultIconBean?>?>()

    class ProfileReadToken : TypeToken<ProfileBean?>()

    class ProfileWriteToken : TypeToken<ProfileBean?>()

    class UserSpaceReadToken : TypeToken<UserSpaceBean?>()

    class UserSpaceWriteToken : TypeToken<UserSpaceBean?>()

    /**
     * The first access to instance runs the init block, so stored preferences are read at that
     * point.
     */
    companion object {
        /**
         * 以 LazyThreadSafetyMode.SYNCHRONIZED 延遲建立的單例，保證只被賦值一次
         */
        @JvmStatic
        val instance: SpUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SpUtils() }
    }
}
