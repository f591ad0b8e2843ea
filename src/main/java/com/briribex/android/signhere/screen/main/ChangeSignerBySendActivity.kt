/*
 * Lets the user replace a pending signer of a sign task with a new email address. start() puts the
 * task into ActivityDataHolder under a fixed key, and onCreate reads it back before the list is
 * built. The inner adapter shows only signers that are not yet sent or done, and one selected row
 * chooses who is replaced. Pressing send checks the input, calls ApiService.changeSigner in a
 * coroutine, stores the returned task under the same key, posts it on the event bus and closes the
 * screen; onDestroy removes the key only when the activity is finishing.
 */
package com.briribex.android.signhere.screen.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.SignerBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.SpannableStringBuilderUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.CommonEditText
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.apache.commons.validator.routines.EmailValidator

class ChangeSignerBySendActivity : BaseActivity() {

    /**
     * Stays null when nothing was stored under the key; the list is then empty and send stops at
     * the selected-signer check.
     */
    private var signTask: SignTaskBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_change_signer_by_send)

        // Must run before the list gets its adapter below, because the lazy adapter builds its
        // signer list from signTask when it is first accessed.
        signTask = ActivityDataHolder.instance.getData("ChangeSignerBySendActivity") as SignTaskBean?

        findViewById<CommonEditText>(R.id.id_sender_change_signer_enter).apply {
            updateFocusState(true)
            setSingleLineMode()
        }
        findViewById<ImageView>(R.id.id_sender_change_signer_back).withTrigger().clickWithTrigger {
            finish()
        }
        findViewById<RecyclerView>(R.id.id_sender_change_signer_list).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = adapterLazy
        }
        findViewById<MaterialButton>(R.id.id_sender_change_signer_send).withTrigger().clickWithTrigger {
            val enterEditText = findViewById<CommonEditText>(R.id.id_sender_change_signer_enter)
            val text = enterEditText.text

            // Empty input only changes the field's focus state; no toast is shown and no request
            // is made.
            if (TextUtils.isEmpty(text)) {
                enterEditText.updateFocusState(false)
                return@clickWithTrigger
            }
            // Only a well-formed address goes on to the signer checks and the network call.
            if (!EmailValidator.getInstance().isValid(text)) {
                ToastUtil.showToast(R.string.invalid_recipient_err_msg)
                return@clickWithTrigger
            }

            // With an empty list, getOrNull gives null here and the click ends silently.
            val bean = adapterLazy.getSelectedSigner() ?: return@clickWithTrigger
            val oldEmail = bean.email
            if (oldEmail == text.trim().toString()) {
                ToastUtil.showToast(R.string.same_signer_warning)
                return@clickWithTrigger
            }

            // awaitFirst suspends until the Rx call emits its first result. The one-second delay
            // keeps the progress dialog up at least that long after the response. The view work is
            // switched to the main dispatcher.
            lifecycleScope.launchWithLog(onExecute = {
                showProgress(R.string.process_msg_change_signer)
                val baseApiResult = ApiService.changeSigner(bean, text).awaitFirst()
                delay(1000)
                stopProgress()
                withContext(Dispatchers.Main) {
                    // A response without data leaves the screen open with nothing updated.
                    val task = baseApiResult.data ?: return@withContext

                    signTask = task
                    // Replaces the stored task so the holder matches the task sent on the event
                    // bus.
                    ActivityDataHolder.instance.put("ChangeSignerBySendActivity", task)
                    adapterLazy.updateSigners(signTask?.detail?.filter { !it.isSendOrDone })

                    // Subscribers to this event string receive the updated task before the screen
                    // finishes.
                    EventBusUtils.instance.postEvent("change signer by sender", task)
                    ToastUtil.showToast(getString(R.string.change_success_msg))
                    finish()
                }
            }, onError = { throwable ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(this, throwable, signTask?.task_id)
                if (throwable is ApiException && throwable.errorCode == 400050) {
                    // Error code 400050 is shown with the same-signer text. Every failure first
                    // goes through showForError with the task id, if one is known.
                    ApiException.showError(throwable, getString(R.string.same_signer_warning))
                } else {
                    ApiException.showDefaultError(throwable)
                }
            })
        }
    }

    override fun onDestroy() {
        // Clears the handed-over task so it does not outlive this screen; a screen recreated after
        // a configuration change still reads it. A later start() puts it back.
        if (isFinishing) ActivityDataHolder.instance.remove("ChangeSignerBySendActivity")
        super.onDestroy()
    }

    /**
     * Lazy, so the adapter and its filtered list are created on first access when the RecyclerView
     * is set up, after signTask has been read.
     */
    private val adapterLazy by lazy { ChangeSignerBySendAdapter() }

    /**
     * Lists the replaceable signers with a check mark on the selected one; its positions are what
     * selectedPosition and getSelectedSigner refer to.
     */
    inner class ChangeSignerBySendAdapter : RecyclerView.Adapter<ChangeSignerBySendAdapter.ViewHolder>() {

        /**
         * Computed once when the adapter is constructed; it changes only through updateSigners.
         */
        private var signers: List<SignerBean>? = signTask?.detail?.filter { !it.isSendOrDone }

        /**
         * Starts at 0, so the first pending signer is preselected when the list opens.
         */
        private var selectedPosition = 0

        fun getSelectedSigner(): SignerBean? = signers?.getOrNull(selectedPosition)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_sign_detail_signers,
                    parent,
                    false
                )
            )
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Binds by adapterPosition and skips rows whose index is outside the list.
            val item = signers?.getOrNull(holder.adapterPosition) ?: return
            holder.notifyView.isGone = true
            holder.statusView.isGone = true
            holder.loadAvatar(item)
            holder.bindName(item.getNameOrEmail(), item.isMe)
            holder.emailView.apply {
                isVisible = !TextUtils.isEmpty(item.email)
                text = item.email
            }
            holder.selectView.run {
                isVisible = true
                // Only the row whose position equals selectedPosition shows the checked icon;
                // every other row shows the unchecked one.
                setImageResource(if (selectedPosition == holder.adapterPosition) R.drawable.ic_check_checked else R.drawable.ic_check_unchecked)
            }
        }

        override fun getItemCount(): Int = signers?.size ?: 0

        @SuppressLint("NotifyDataSetChanged")
        fun updateSigners(signers: List<SignerBean>?) {
            this.signers = signers
            // Only the selected row is redrawn; other rows keep their old binding until they are
            // rebound.
            notifyItemChanged(selectedPosition)
        }

        inner class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
            private val avatarView: CircleImageView = view.findViewById(R.id.id_signer_img)
            private val nameView: TextView = view.findViewById(R.id.id_signer_name)
            val statusView: TextView = view.findViewById(R.id.id_signer_status_tv)
            val notifyView: AppCompatImageView = view.findViewById(R.id.id_signer_email_notify)
            val emailView: TextView = view.findViewById(R.id.id_signer_email)
            val selectView: AppCompatImageView = view.findViewById(R.id.id_signer_select)

            init {
                // Notifies the old row before moving the selection and the new row after it, so
                // both redraw. For example, moving from row 0 to row 2 rebinds rows 0 and 2.
                view.withTrigger().clickWithTrigger {
                    notifyItemChanged(selectedPosition)
                    selectedPosition = adapterPosition
                    notifyItemChanged(selectedPosition)
                }
            }

            fun loadAvatar(signer: SignerBean?) {
                // Posted so the view has been measured before its width and height go into the
                // cache signature. If any part of the icon chain is null, the default avatar is
                // set instead.
                avatarView.post {
                    signer?.icon_info?.icon_url?.url100?.let { url ->
                        // the signature includes the view size so each size is cached on its own
                        GlideApp.with(avatarView)
                            .asBitmap()
                            .load(url)
                            .signature(ObjectKey("$url ${avatarView.measuredWidth} ${avatarView.measuredHeight}"))
                            .placeholder(R.drawable.icon_sign_default_avatar)
                            .error(R.drawable.icon_sign_default_avatar)
                            .into(avatarView)
                    } ?: avatarView.setImageResource(R.drawable.icon_sign_default_avatar)
                }
            }

            fun bindName(name: String?, isMe: Boolean) {
                // Fills the signer_ format with a 1-based index and a name, so the row at position
                // 0 gets "1". For the current user the name is replaced by "(Me)".
                val nameString = String.format(
                    getString(R.string.signer_),
                    (adapterPosition + 1).toString(),
                    if (isMe) "(Me)" else name
                )
                val nameShow = if (isMe) {
                    val spannable = SpannableStringBuilder(nameString)
                    // Colors the "(Me)" text inside the built string with the divider color
                    // resource.
                    SpannableStringBuilderUtils.applyColorSpan(spannable, SpannableStringBuilderUtils.createForegroundColorSpan(this@ChangeSignerBySendActivity, R.color.sign_divider_color), "(Me)")
                    spannable
                } else {
                    nameString
                }
                nameView.text = nameShow
            }
        }
    }

    companion object {
        /**
         * Does nothing when signTask is null. FLAG_ACTIVITY_NEW_TASK lets a context that is not an
         * activity start this screen.
         */
        fun start(context: Context, signTask: SignTaskBean?) {
            signTask?.let {
                // Stored before startActivity so onCreate can read it under the same key.
                ActivityDataHolder.instance.put("ChangeSignerBySendActivity", it)
                Intent(context, ChangeSignerBySendActivity::class.java)
                    .apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    .also { intent -> context.startActivity(intent) }
            }
        }
    }
}
