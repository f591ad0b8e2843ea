/*
 * Defines the fixed set of socket message names the app recognizes, each enum constant paired with
 * its string name. fromEvent turns an incoming name back into its constant.
 */
package com.briribex.android.signhere.screen.service

enum class SocketEvent(val event: String) {
    SOCKET_MES_STAMP_ADD("stamp_add"),
    SOCKET_MES_STAMP_DELETE("stamp_delete"),

    SOCKET_MES_SIGN_ADD("signature_add"),
    SOCKET_MES_SIGN_DELETE("signature_delete"),

    SOCKET_MES_PROFILE("profile_update"),
    SOCKET_MES_PREFERENCE("preference_update"),

    SOCKET_MES_VALID("pro_valid"),
    SOCKET_MES_INVALID("pro_invalid"),


    SOCKET_MES_TASK_ADD("task_add"),
    SOCKET_MES_TASK_DELETE("task_delete"),

    SOCKET_MES_TASK_UPDATE("task_update"),
    SOCKET_MES_TASK_SETTING_UPDATE("task_setting_update"),

    SOCKET_MES_TASK_STATUS_CHANGE("task_status_change"),
    SOCKET_MES_TASK_SIGN("task_sign"),
    SOCKET_MES_TASK_COMPLETE("task_complete"),
    SOCKET_MES_TASK_EXPIRE("task_expire"),

    SOCKET_MES_MEMBER_VERIFY("member_verify"),

    SOCKET_MES_TEMPLATE_CREATE("template_create"),
    SOCKET_MES_TEMPLATE_DELETE("template_delete"),

    SOCKET_MES_TEMPLATE_UPLOADED("template_uploaded"),
    /**
     * The string differs from the constant name, so lookups must use "file_uploaded", not
     * "attach".
     */
    SOCKET_MES_ATTACH_UPLOADED("file_uploaded"),

    SOCKET_MES_USER_SUBSCRIBE("user_subscribe");

    companion object {
        /**
         * Scans every constant in declaration order and compares strings exactly, so case matters.
         * An unknown or empty name returns null, which callers must handle. All strings here are
         * distinct, so at most one constant can match.
         */
        fun fromEvent(event: String): SocketEvent? {
            return values().firstOrNull { it.event == event }
        }
    }
}
