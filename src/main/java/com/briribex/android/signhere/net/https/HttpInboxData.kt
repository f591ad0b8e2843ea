package com.briribex.android.signhere.net.https

import com.briribex.android.signhere.net.responses.SignTaskBean
import io.reactivex.Observable

/**
 * The calls on one inbox task.
 */
object HttpInboxData {

    private val service get() = ApiService.getService()

    fun onSingleInboxData(taskId: Int): Observable<SignTaskBean> = service.task(taskId)

    fun onPreSignTaskDownload(taskId: Int): Observable<SignTaskBean> = service.task(taskId)

    /** The task with where its files are stored. */
    fun getSignTask(taskId: Int): Observable<SignTaskBean> = service.taskDownloadInfos(taskId, false)

    /** The same for a task the member signed and sent. */
    fun getSignAndSendTask(taskId: Int): Observable<SignTaskBean> = service.taskDownloadInfos(taskId, true)

    fun onEmailMe(taskId: Int): Observable<Unit> = service.emailMe(taskId)

    fun onDeleteTask(taskId: Int): Observable<Unit> = service.deleteTask(taskId)

    /** The task that a web link's token opens. */
    fun onWebTaskData(token: String): Observable<SignTaskBean> = service.webTask(token)
}
