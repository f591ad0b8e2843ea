package com.briribex.android.signhere.net.responses

/**
 * Where each file of a task is stored, with the temporary credentials to read it.
 */
data class DownloadInfoBean(
    var original: DownloadBean? = null,
    var full: DownloadBean? = null,
    var completed: DownloadBean? = null,
    var attachment: DownloadBean? = null
) {
    /**
     * One stored object and the temporary credentials that reach it (also used for uploads).
     */
    data class DownloadBean(
        var credential: Credential = Credential(),
        var bucket_name: String = "",
        var object_key: String = ""
    )

    data class Credential(var credentials: Credentials = Credentials())

    data class Credentials(
        var access_key_id: String = "",
        var secret_access_key: String = "",
        var session_token: String = ""
    )
}
