/*
 * Lets the current user, as a receiver of a sign task, hand their pending turn to another person
 * named by e-mail. The task goes from start() to onCreate through ActivityDataHolder under a fixed
 * key, so start() must store it before the activity is created. onDestroy drops it only on a real
 * finish. On send, the address is checked and ApiService.changeSigner is awaited. Two event bus
 * messages then tell other screens to update before the activity closes.
 */
package com.briribex.android.signhere.screen.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.launchWithLog
import kotlinx.coroutines.rx2.awaitFirst
import org.apache.commons.validator.routines.EmailValidator

/**
 * A receiver hands their own turn on a task to someone else, by e-mail.
 */
class ChangeSignerByReceiverActivity : BaseActivity() {

    companion object {
        fun start(context: Context, signTask: SignTaskBean?) {
            // A null task opens nothing, since onCreate would find no receiver entry and close at
            // once.
            signTask ?: return
            ActivityDataHolder.instance.put("ChangeSignerByReceiverActivity", signTask)
            context.startActivity(Intent(context, ChangeSignerByReceiverActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_signer_by_receiver)
        initToolbar(getString(R.string.id_change_requester), false)
        // The receiver entry is the first detail marked as me whose turn is not yet sent or done.
        // Without it, or without a task, there is nothing to hand over and the screen closes.
        val signTask = ActivityDataHolder.instance.getData("ChangeSignerByReceiverActivity") as SignTaskBean?
        val me = signTask?.detail?.firstOrNull { it.isMe && !it.isSendOrDone }
        if (me == null) {
            finish()
            return
        }
        findViewById<android.view.View>(R.id.id_receiver_change_send).clickWithTrigger {
            val email = findViewById<EditText>(R.id.id_receiver_change_email).text.toString().trim()
            // A blank field is ignored silently; only a non-blank but invalid address shows the
            // error toast.
            if (email.isEmpty()) return@clickWithTrigger
            if (!EmailValidator.getInstance().isValid(email)) {
                ToastUtil.showToast(R.string.invalid_recipient_err_msg)
                return@clickWithTrigger
            }
            // On success the progress is stopped before the events are posted and the screen
            // closes. When the block fails, the progress is stopped and the error shown, and the
            // screen stays open for another try.
            lifecycleScope.launchWithLog(onExecute = {
                showProgress(R.string.loading)
                val task = ApiService.changeSigner(me, email).awaitFirst().data
                stopProgress()
                EventBusUtils.instance.postEvent("change signer request by receiver", task)
                EventBusUtils.instance.postEvent("inbox_data_refresh", "")
                finish()
            }, onError = {
                stopProgress()
                ApiException.showError(it)
            })
        }
    }

    override fun onDestroy() {
        // Only a real finish drops the held task, so an activity recreated after a configuration
        // change can read it again in onCreate.
        if (isFinishing) ActivityDataHolder.instance.remove("ChangeSignerByReceiverActivity")
        super.onDestroy()
    }
}
