/*
 * Lets the user edit the attachment list of either a remote sign or one named signer, both held in
 * shared lists in PDFOpenManager. A caller opens it through one of the two companion starters,
 * which set the extras that pick the source list. When the window attaches, the chosen shared list
 * is copied into a local list and given to the adapter. On back press, the adapter's items are
 * written back into that same shared list.
 */
package com.briribex.android.signhere.screen.template.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.template.bean.AttachBean
import com.briribex.android.signhere.screen.template.adapter.AddAttachListAdapter

class AddAttachActivity : BaseActivity() {
    private val adapter: AddAttachListAdapter by lazy {
        AddAttachListAdapter(this)
    }

    private var currentSigner: String = ""
    private var isRemoteSign = true
    /**
     * Filled from the shared list when the window attaches, then handed to the adapter.
     */
    private val attachList = mutableListOf<AttachBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_attach)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        initToolbar(getString(R.string.general_btn_done), false)
        currentSigner = intent?.getStringExtra(ARG_CURRENT_SIGNER)?: ""
        // A missing extra defaults to remote sign, so an intent with no extras loads the shared
        // remote list.
        isRemoteSign = intent?.getBooleanExtra(ARG_IS_REMOTE_SIGN, true)?: true
        if (isRemoteSign) {
            attachList.addAll(PDFOpenManager.attachList)
        } else {
            // A signer with no entry in the map starts with an empty list here.
            attachList.addAll(PDFOpenManager.extAttachMap[currentSigner] ?: mutableListOf())
        }

        val list = findViewById<RecyclerView>(R.id.id_add_attach_list)

        adapter.setItems(attachList)
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(list.context, RecyclerView.VERTICAL, false)

    }

    override fun onBackPressed() {
        if (isRemoteSign) {
            // The shared list is cleared first so it ends up holding exactly the adapter's items,
            // not the old ones followed by the new.
            PDFOpenManager.attachList.clear()
            PDFOpenManager.attachList.addAll(
                adapter.itemList
            )
        } else {
            // If the signer has no map entry, the list is null and both calls below are skipped,
            // so nothing is written back.
            val addList = PDFOpenManager.extAttachMap[currentSigner]
            addList?.clear()
            addList?.addAll(adapter.itemList)
        }
        super.onBackPressed()
    }

    companion object {
        private const val ARG_CURRENT_SIGNER = "current_signer"
        private const val ARG_IS_REMOTE_SIGN = "is_remote_sign"


        fun startForRemoteSign(context: Context) {
            val intent = Intent(context, AddAttachActivity::class.java)
            intent.putExtra(ARG_IS_REMOTE_SIGN, true)
            context.startActivity(intent)
        }
        /**
         * The signer name becomes the key into PDFOpenManager.extAttachMap, used for both loading
         * and saving.
         */
        fun startForSigner(context: Context, currentSignerName: String) {
            val intent = Intent(context, AddAttachActivity::class.java)
            intent.putExtra(ARG_CURRENT_SIGNER, currentSignerName)
            intent.putExtra(ARG_IS_REMOTE_SIGN, false)
            context.startActivity(intent)
        }
    }
}
