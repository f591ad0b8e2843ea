package com.briribex.android.signhere.screen.signreader.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.sdkwrapper.SignHereMode

/**
 * The sign, fill and create-form reader screen. So far it shows which document it opened, in which
 * mode, and for how many signers of the session in PDFOpenManager; the reader itself, with the
 * members its other callers use, is not written yet.
 */
class SignReaderActivity : BaseActivity() {

    var signHereMode = SignHereMode.READ_ONLY
    var templateType = TemplateType.NONE

    enum class TemplateType { NONE, CREATE, UPDATE, SIGN_TASK }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_reader)
        val filePath = intent.getStringExtra(EXTRA_PATH)
        signHereMode = intent.getStringExtra(EXTRA_MODE)?.let { SignHereMode.valueOf(it) } ?: SignHereMode.READ_ONLY
        templateType = parseTemplateType(intent.getStringExtra(EXTRA_TEMPLATE_TYPE))
        initToolbar(PDFOpenManager.fileName ?: FileUtils.getFileName(filePath ?: ""), false)
        findViewById<TextView>(R.id.id_sign_reader_mode).text =
            getString(R.string.sign_reader_mode, signHereMode.name, templateType.name, PDFOpenManager.signingTasks.size)
    }

    companion object Launcher {
        private const val EXTRA_PATH = "filePath"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_TEMPLATE_TYPE = "TemplateType"

        /** Any unknown or missing name is NONE. */
        fun parseTemplateType(name: String?): TemplateType =
            TemplateType.values().firstOrNull { it.name == name } ?: TemplateType.NONE

        fun start(context: Context, filePath: String?, mode: SignHereMode, templateTypeName: String) {
            context.startActivity(Intent(context, SignReaderActivity::class.java).apply {
                putExtra(EXTRA_PATH, filePath)
                putExtra(EXTRA_MODE, mode.name)
                putExtra(EXTRA_TEMPLATE_TYPE, templateTypeName)
            })
        }
    }
}
