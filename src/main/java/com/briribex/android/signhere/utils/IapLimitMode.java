package com.briribex.android.signhere.utils;

/**
 * Identifies which action or entry point triggered the purchase-limit handling.
 */
public enum IapLimitMode {
    ENTER_APP_OR_SOCKET,
    ENTER_TEMPLATE, //進入模板
    ADD_ATTACHMENT, //新增附件
    ADD_SIGNERS, //新增簽署者
    SHOW_FREE, //顯示免費版
}
