/*
 * Lets the user review and edit the signer list for a template before handing it back. The
 * caller's list arrives through ActivityDataHolder under "UserList" and the template type as a
 * string extra, and onCreate passes both to AddSignersView. Each deletion is posted on
 * EventBusUtils, and in remote signing a confirm toast can put the signer back. On continue, a
 * valid list overwrites "UserList" and an event with an empty payload tells listeners to read it
 * from the holder.
 */
package com.briribex.android.signhere.screen.signreader.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signingtask.widget.AddSignersView
import com.briribex.android.signhere.screen.signingtask.widget.SigningTaskTopMenuView
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.ViewAnimUtils
import com.briribex.android.signhere.widget.ToastCustomView
import kotlinx.android.synthetic.main.activity_add_recipient.*

class AddRecipientActivity : BaseActivity() {

    // Stays NONE only when the activity has no intent; otherwise it holds whatever
    // parseTemplateType returns for the extra.
    private var templateType = SignReaderActivity.TemplateType.NONE

    companion object {
        fun start(activity: Activity, signerList: List<SigningTaskBean>, templateType: String) {
            try {
                // The list is stored before startActivity so that onCreate finds it under the same
                // key; it travels through the holder rather than the Intent extras.
                ActivityDataHolder.instance.put("UserList", signerList)
                val intent = Intent(activity, AddRecipientActivity::class.java)
                intent.putExtra("TemplateType", templateType)
                activity.startActivity(intent)
            } catch (e: Exception) {
                // On failure the error is only printed and no activity is started.
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // 添加聯絡人
            1003 -> {
                if (data != null) {
                    data.data?.let {
                        // The returned content URI is resolved through this activity's
                        // contentResolver to add signers.
                        id_add_recipient_addSignsView.addSignersFromContacts(contentResolver, it)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_recipient)
        intent?.let {
            templateType =
                SignReaderActivity.parseTemplateType(it.getStringExtra("TemplateType"))
        }
        id_add_recipient_tcv.setCurrentMode(ToastCustomView.ShowMode.DeleteSigner)
        id_add_recipient_addSignsView.let {
            it.templateType = templateType
            it.viewType = AddSignersView.ViewType.ADDRECIPIENT
            it.clearIndicateState()

            // 載入所有使用者
            it.initSigners(
                ActivityDataHolder.instance.getData("UserList") as MutableList<SigningTaskBean>,
                PDFOpenManager.isSortAscending,
                false
            ) { index, signer ->
                // 刪除使用者處理
                if (SigningTaskTopMenuView.getSharedSigningType() ==
                    SigningTaskTopMenuView.SigningType.REMOTE_SIGNING
                ) {
                    // The callback given to the toast puts the removed signer back at its old
                    // index and hides the toast; the toast hides itself after 2000 ms.
                    id_add_recipient_tcv.showConfirm(getString(2131820857),
                        getString(2131820856),
                        Runnable {
                            id_add_recipient_addSignsView.insertSigner(index, signer)
                            id_add_recipient_tcv.visibility = View.GONE
                        })
                    id_add_recipient_tcv.visibility = View.VISIBLE
                    id_add_recipient_tcv.handler.postDelayed(
                        { ViewAnimUtils.hideView(id_add_recipient_tcv) },
                        2000
                    )
                }
                // This is posted for every deletion, whatever the signing type.
                EventBusUtils.instance.postEvent(
                    "delete_signingTaskBean",
                    signer
                )
            }
        }
        setOnClickListeners(this, { v ->
            when (v) {
                id_add_recipient_back -> finish()
                id_add_recipient_continue -> {
                    // An invalid list only shows the message for 2000 ms and keeps the activity
                    // open.
                    if (!id_add_recipient_addSignsView.validateSigners()) {
                        id_add_recipient_tcv.setText(getString(R.string.choose_one_colleague_at_lease))
                        id_add_recipient_tcv.visibility = View.VISIBLE
                        id_add_recipient_tcv.handler.postDelayed({
                            ViewAnimUtils.hideView(id_add_recipient_tcv)
                        }, 2000)
                    } else {
                        // 回傳所有使用者列表
                        ActivityDataHolder.instance.put(
                            "UserList",
                            id_add_recipient_addSignsView.getSigners()
                        )
                        EventBusUtils.instance.postEvent(
                            "addRecipient_signerList",
                            ""
                        )
                        finish()
                    }
                }
            }
        }, id_add_recipient_back, id_add_recipient_continue)
    }

}
