package com.briribex.android.signhere.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.bumptech.glide.signature.ObjectKey

/**
 * The account centre's header: the signed-in user's avatar, name and e-mail address, as the
 * cached member info holds them; [refresh] shows them again after that info changed.
 */
class UserHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val avatarView: ImageView
    private val nameView: TextView
    private val emailView: TextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_user_header, this, true)
        avatarView = findViewById(R.id.id_user_header_avatar)
        nameView = findViewById(R.id.id_user_header_name)
        emailView = findViewById(R.id.id_user_header_email)
        refresh()
    }

    /** Shows the cached member info; with none cached, the header stays as it is. */
    fun refresh() {
        val info = SpUtils.instance.memberInfo ?: return
        nameView.text = info.name
        emailView.text = info.email
        val url = info.profile_data.icon_info.icon_url.url100
        if (!url.isNullOrEmpty()) {
            // The URL is the cache key, so a new avatar is loaded rather than the cached one.
            GlideApp.with(avatarView).load(url).signature(ObjectKey(url)).into(avatarView)
        }
    }
}
