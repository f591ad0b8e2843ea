package com.briribex.android.signhere.net.responses

/**
 * Where to upload one file of a task: the upload mission and the object with its temporary
 * credentials.
 */
data class UploadInfoBean(
    var id: String? = null,
    var mission_id: Long = 0,
    var upload_info: DownloadInfoBean.DownloadBean = DownloadInfoBean.DownloadBean()
)
