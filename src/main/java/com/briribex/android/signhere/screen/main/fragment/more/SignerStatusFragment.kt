/*
 * Lists each signer of a sign task with their signing status, and lets the task owner email a
 * reminder to a signer who has not yet received or signed. onAttach takes the task from the host
 * activity, so it must run before onViewCreated builds the adapter. The adapter skips the first
 * entry of the task's detail list and binds one row per remaining signer. Each row gets an avatar,
 * a numbered name, a colored status and, when the task rules allow, a notify button. Tapping that
 * button calls onEmailNotifySigner, which sends the request through ApiService and reports the
 * result.
 */
package com.briribex.android.signhere.screen.main.fragment.more

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.signature.ObjectKey
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.SignerBean
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.SpannableStringBuilderUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.rx2.awaitFirst

class SignerStatusFragment : BaseFragment() {

    /**
     * Null when the host activity has no task; the adapter then shows no rows and
     * onEmailNotifySigner returns without a request.
     */
    private var signTask: SignTaskBean? = null
    private lateinit var moreInformationActivity: MoreInformationActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        moreInformationActivity = context as MoreInformationActivity
        signTask = moreInformationActivity.getSignTaskBean()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_more_content, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val smartRefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.id_more_smart_refresh)
        // Pull-to-refresh is off because the task is read once from the activity and never
        // reloaded here.
        smartRefreshLayout.setEnableRefresh(false)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.id_more_recycler)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = SignerStatusAdapter()
    }

    private fun onEmailNotifySigner(email: String) {
        // The task is captured once, so the error handler reports the same task_id that was sent.
        val signTaskBean = signTask ?: return

        // stopProgress runs on both the success and the error path, so the progress started here
        // is dismissed whatever the outcome. On failure the user sees both the error dialog and a
        // toast.
        lifecycleScope.launchWithLog(onExecute = {
            showProgress(R.string.common_loading)
            ApiService.notifyEmail(signTaskBean.task_id, email).awaitFirst()
            stopProgress()
            ToastUtil.showToast(R.string.user_login_4_reset_password_message)
        }, onError = {
            stopProgress()
            AppNotSupportDialogFragment.showForError(
                activity,
                it,
                signTaskBean.task_id
            )
            ToastUtil.showToast(R.string.error_service_unavailable_hint)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Inner class so rows can read signTask and call onEmailNotifySigner on the fragment.
     */
    inner class SignerStatusAdapter :
        RecyclerView.Adapter<SignerStatusAdapter.ViewHolder>() {

        /**
         * Built once when the adapter is created, so later changes to signTask are not reflected.
         * drop(1) skips the first entry: a detail list of 4 entries gives 3 rows.
         */
        private val signers = signTask?.detail?.drop(1)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // If adapterPosition is NO_POSITION (-1), getOrNull yields null and the row is left as
            // it was.
            val signerBean = signers?.getOrNull(holder.adapterPosition) ?: return

            holder.getEmailText().apply {
                // Hidden when the email is null or empty, so the row does not show a blank line.
                visibility = if (TextUtils.isEmpty(signerBean.email)) View.GONE else View.VISIBLE
                text = signerBean.email
            }

            holder.loadIcon(signerBean)
            holder.bindName(signerBean.getNameOrEmail(), signerBean.isMe)
            holder.bindStatus(signerBean)
            holder.updateEmailNotify(signerBean)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_signer_status, parent, false)
            return ViewHolder(view)
        }

        /**
         * Zero rows when the task or its detail list is null.
         */
        override fun getItemCount() = signers?.size ?: 0

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val signerImg: CircleImageView = itemView.findViewById(R.id.id_signer_img)
            private val statusText: TextView = itemView.findViewById(R.id.id_signer_status_tv)
            private val nameText: TextView = itemView.findViewById(R.id.id_signer_name)
            private val emailNotifyButton: AppCompatImageView = itemView.findViewById(R.id.id_signer_email_notify)
            private val emailText: TextView = itemView.findViewById(R.id.id_signer_email)

            fun getEmailText() = emailText

            fun loadIcon(signerBean: SignerBean?) {
                // Posting waits until the view has been laid out, so measuredWidth and
                // measuredHeight hold real sizes for the cache key below.
                signerImg.post {
                    val url = signerBean?.icon_info?.icon_url?.url100
                    // If bitmap is ok, just load the bitmap
                    if (url != null) {
                        val bitmapRequest = GlideApp.with(signerImg).run {
                            asBitmap().load(url)
                        }

                        // Putting the view size in the signature makes Glide cache the same URL
                        // separately for each display size. The fallback line after this block is
                        // reached when there is no url, or when into returns null.
                        if (bitmapRequest
                                .signature(ObjectKey(url + " " + signerImg.measuredWidth + " " + signerImg.measuredHeight))
                                .placeholder(R.drawable.ic_default_signature) // To show the default icon before onResourceReady called.
                                .error(R.drawable.ic_default_signature) // To show the default icon when error.
                                .into(signerImg) != null) {
                            return@post
                        }
                    }
                    // If user does not have icon, we will show default icon
                    signerImg.setImageResource(R.drawable.ic_default_signature)
                }
            }

            fun bindName(name: String?, isMe: Boolean) {
                // The number is the row position plus one: the row at position 0 shows "1". For
                // the current user "(Me)" replaces the name.
                val sequences = String.format(
                    mContext.getString(R.string.signer_),
                    (adapterPosition + 1).toString(),
                    if (isMe) "(Me)" else name
                )

                if (isMe) {
                    val spannableBuilder = SpannableStringBuilder(sequences)
                    // Only the "(Me)" part of the text gets the dark gray color; the rest keeps
                    // the TextView's color.
                    SpannableStringBuilderUtils.applyColorSpan(
                            spannableBuilder,
                            SpannableStringBuilderUtils.createForegroundColorSpan(
                                    mContext,
                                    R.color.text_color_dark_gray
                            ),
                            "(Me)"
                    )
                    nameText.text= spannableBuilder
                } else
                    nameText.text = sequences
            }

            fun bindStatus(signerBean: SignerBean?) {
                val actionType = signerBean?.action_type
                // An unknown, new or missing action_type is shown as pending, the same as
                // "initial".
                val (statusTextRes, backgroundColor) = when (actionType) {
                    "done" -> R.string.common_signed to mContext.colorByResId(R.color.color_hub_green)
                    "send" -> R.string.common_received to mContext.colorByResId(R.color.color_hub_blue)
                    "processing" -> R.string.common_processing to mContext.colorByResId(R.color.color_hub_orange)
                    "initial" -> R.string.common_pending to mContext.colorByResId(R.color.color_hub_red)
                    else -> R.string.common_pending to mContext.colorByResId(R.color.color_hub_red)
                }

                // The color picked in the when is applied to the text, not to a background.
                statusText.setText(statusTextRes)
                statusText.setTextColor(backgroundColor)
            }

            /**
             * Rows are recycled, so every path sets the button's visibility to clear what an
             * earlier signer left. Expired and draft tasks are checked first and hide the button
             * for everyone.
             */
            fun updateEmailNotify(signerBean: SignerBean) {
                // The task is expired
                if (signTask?.isExpired == true) {
                    emailNotifyButton.visibility = View.INVISIBLE
                    return
                }

                // The task is draft
                if (signTask?.isDraft == true) {
                    emailNotifyButton.visibility = View.INVISIBLE
                    return
                }

                // Only the owner of the task can notify signers
                if (signTask?.own_by_me == true) {
                    // Hidden by default; only the branches below that return early make it
                    // visible.
                    emailNotifyButton.visibility = View.INVISIBLE

                    // The task is designate sign order
                    if (signTask?.has_order == true) {
                        // Skip signers who already received or signed,
                        // and require the previous signer to have received or signed
                        val previousSigner = signers?.getOrNull(adapterPosition - 1)
                        // The first row has no previous signer, so null counts as received or
                        // signed and that signer can be reminded. For example, with rows done,
                        // initial, initial, only the second row gets the button.
                        val isPreviousSignerSignOrSend = previousSigner?.isSendOrDone ?: true

                        if (isPreviousSignerSignOrSend && !signerBean.isSendOrDone && !signerBean.isMe && signerBean.email != null) {
                            emailNotifyButton.visibility = View.VISIBLE
                            emailNotifyButton.withTrigger().clickWithTrigger {
                                // The button is shown only for a signer that has not received or
                                // signed, is not the current user and has an email; a missing
                                // email keeps the button hidden.
                                signerBean.email?.let { onEmailNotifySigner(it) }
                            }
                            return
                        }
                    } else { // un-ordered
                        // Without a sign order, any signer who has not received or signed, is not
                        // the current user and has an email can be reminded, regardless of the
                        // other rows.
                        if (!signerBean.isSendOrDone && !signerBean.isMe && signerBean.email != null) {
                            // make sure that it is no draft
                            if (signTask?.isDraft != true) {
                                emailNotifyButton.visibility = View.VISIBLE
                                emailNotifyButton.withTrigger().clickWithTrigger {
                                    signerBean.email?.let { onEmailNotifySigner(it) }
                                }
                                return
                            }
                        }
                    }

                    // Clearing the listener stops a recycled row from keeping a click action that
                    // was bound for another signer.
                    emailNotifyButton.visibility = View.INVISIBLE
                    emailNotifyButton.setOnClickListener(null)
                    return
                }

                // Reached only when the current user does not own the task, so such users never
                // see the button.
                emailNotifyButton.visibility = View.INVISIBLE
            }
        }
    }
}
