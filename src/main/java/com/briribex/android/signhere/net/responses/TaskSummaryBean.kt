package com.briribex.android.signhere.net.responses

/**
 * Counts of the inbox tasks that expire soon.
 */
data class TaskSummaryBean(var me_expire_soon: Int = 0, var others_expire_soon: Int = 0)
