/*
 * Shows the header of the signing-task screen: a two-step indicator, a document-title field with
 * empty-title validation, buttons to add signers and a sign-in-order switch. All visible state is
 * recomputed by refreshIndicators from the current TaskMode, the two hidden flags, the shared
 * signing type in SigningTaskTopMenuView and the static SigningTaskActivity.openType, and each
 * setter stores its value and then calls it. Listeners are wired in onAttachedToWindow, and user
 * actions leave through ButtonClickCallBack and DocTextChangeCallBack. Because refreshIndicators
 * reads static state, a signing-type change made elsewhere appears here only after the next
 * refresh.
 */
package com.briribex.android.signhere.screen.signingtask.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.widget.TextWatcherAdapter

class SigningTaskTopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val selectPoint: Drawable? by lazy { ContextCompat.getDrawable(context, R.drawable.sign_indicate_selected) }

    private val normalPoint: Drawable? by lazy { ContextCompat.getDrawable(context, R.drawable.sign_indicate_normal) }

    private val selectLine: Drawable? by lazy { ContextCompat.getDrawable(context, R.drawable.sign_indicate_bridge_selected) }

    private val normalTextColor: Int by lazy { ContextCompat.getColor(context, R.color.indicate_normal_text) }

    private val selectLineColor: Int by lazy { ContextCompat.getColor(context, R.color.load_progress_number_text_color_press) }

    /**
     * Color for the active step's label. Nothing in this class changes it from black.
     */
    private var defaultTextColor: Int = Color.BLACK

    var docTextChangeCallBack: DocTextChangeCallBack? = null

    var buttonClickCallBack: ButtonClickCallBack? = null

    enum class TaskMode(name:String) {
        TASK_THUMBS("缩列图管理"),
        TASK_SIGNERS("签名人员管理")
    }

    private var indicateHidden = false
    private var orderHidden = false
    /**
     * Prevents a second title watcher when the view is detached and attached again, which would
     * fire onTitleEmptyChanged twice per edit.
     */
    private var titleWatcherAdded = false
    private var taskMode = TaskMode.TASK_THUMBS
    /**
     * Set by the host. UPDATE makes isCreatingTemplate true, which changes the add-other button
     * text and hides add-me.
     */
    var top_templateType = SignReaderActivity.TemplateType.NONE

    init {
        LayoutInflater.from(context).inflate(R.layout.signing_task_top_view, this, true)
    }

    /**
     * Besides styling, the TASK_SIGNERS branch reports the order setting to buttonClickCallBack on
     * every refresh. Under remote signing it sends the switch's current state, and under guest
     * signing, where the switch row is hidden, it sends false.
     */
    private fun refreshIndicators() {
        findViewById<TextView>(R.id.id_signing_task_indicate_assign_tv).setText(if (isRemoteSigning()) R.string.lang_sign_assign else R.string.lang_sign_should_assign)
        // Hidden when the activity was opened for signing oneself, or after
        // setIndicateState(false).
        findViewById<ConstraintLayout>(R.id.id_signing_task_indicate).visibility = if (SigningTaskActivity.openType == SigningTaskActivity.OpenType.SIGN_SELF_OPEN || indicateHidden) View.GONE else View.VISIBLE

        when (taskMode) {
            TaskMode.TASK_THUMBS -> {
                // Step one is active here: the bridge takes the selected drawable, the second
                // point stays normal, and only the title field is shown.
                findViewById<View>(R.id.id_signing_task_indicate_bridge_one).background = selectLine
                findViewById<ImageView>(R.id.id_signing_task_indicate_invite_iv).setImageDrawable(normalPoint)
                findViewById<TextView>(R.id.id_signing_task_indicate_create_tv).setTextColor(defaultTextColor)
                findViewById<TextView>(R.id.id_signing_task_indicate_invite_tv).setTextColor(normalTextColor)

                findViewById<TextInputLayout>(R.id.id_sign_filename_et_tl).visibility = View.VISIBLE
                findViewById<Button>(R.id.id_sign_signer_add_me_btn).visibility = View.GONE
                findViewById<Button>(R.id.id_sign_signer_add_other_btn).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_sign_by_order_rl).visibility = View.GONE
                // The text is set even though the button is hidden in this mode, so it is already
                // correct when signers mode shows it.
                findViewById<Button>(R.id.id_sign_signer_add_other_btn).text = context.getString(if (isCreatingTemplate()) R.string.lang_template_assign else R.string.lang_people_assign)
            }
            TaskMode.TASK_SIGNERS -> {
                findViewById<View>(R.id.id_signing_task_indicate_bridge_one).setBackgroundColor(selectLineColor)
                findViewById<ImageView>(R.id.id_signing_task_indicate_invite_iv).setImageDrawable(selectPoint)
                findViewById<TextView>(R.id.id_signing_task_indicate_create_tv).setTextColor(normalTextColor)
                findViewById<TextView>(R.id.id_signing_task_indicate_invite_tv).setTextColor(defaultTextColor)

                findViewById<TextInputLayout>(R.id.id_sign_filename_et_tl).visibility = View.GONE
                // Example: remote signing outside template creation shows add-me. Guest signing,
                // CREATE_TEMPLATE_OPEN or top_templateType UPDATE each hide it.
                findViewById<Button>(R.id.id_sign_signer_add_me_btn).visibility = if (isRemoteSigning() && !isCreatingTemplate()) View.VISIBLE else View.GONE
                findViewById<Button>(R.id.id_sign_signer_add_other_btn).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.id_sign_by_order_rl).run {
                    if (isRemoteSigning()) {
                        buttonClickCallBack?.onOrderChanged(findViewById<Switch>(R.id.id_sign_by_order_switch).isChecked)
                        visibility = if (orderHidden) View.GONE else View.VISIBLE
                    } else {
                        buttonClickCallBack?.onOrderChanged(false)
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    fun setTaskMode(taskMode: TaskMode) {
        this.taskMode = taskMode
        refreshIndicators()
    }

    fun setOrderHidden(hidden: Boolean) {
        this.orderHidden = hidden
        refreshIndicators()
    }

    fun isRemoteSigning(): Boolean {
        return SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.REMOTE_SIGNING
    }

    fun isCreatingTemplate(): Boolean {
        return SigningTaskActivity.openType == SigningTaskActivity.OpenType.CREATE_TEMPLATE_OPEN || top_templateType == SignReaderActivity.TemplateType.UPDATE
    }

    fun getDocTitle(): String {
        // Returns an empty string rather than null when the field or its text is missing.
        return findViewById<EditText>(R.id.id_sign_filename_et)?.text?.toString() ?: ""
    }

    /**
     * Once the title watcher is attached, setting the text runs afterTextChanged, so an empty
     * title shows the error and reports onTitleEmptyChanged(true).
     */
    fun setDocTitle(docTitle: String?) {
        findViewById<EditText>(R.id.id_sign_filename_et)?.setText(docTitle)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        setOnClickListeners(context, { view ->
            when (view) {
                findViewById<Button>(R.id.id_sign_signer_add_me_btn) -> {
                    buttonClickCallBack?.onAddMeClicked()
                }
                findViewById<Button>(R.id.id_sign_signer_add_other_btn) -> {
                    buttonClickCallBack?.onAddOtherClicked(view)
                }
            }
        }, findViewById(R.id.id_sign_signer_add_me_btn), findViewById(R.id.id_sign_signer_add_other_btn))

        findViewById<Switch>(R.id.id_sign_by_order_switch).setOnCheckedChangeListener { _, isChecked ->
            buttonClickCallBack?.onOrderChanged(isChecked)
        }
        findViewById<EditText>(R.id.id_sign_filename_et).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Done closes the keyboard and consumes the action. Any other action returns
                // false, so the default handling still runs.
                EditorInfo.IME_ACTION_DONE -> {
                    KeyboardUtils.hideKeyboard(findViewById<EditText>(R.id.id_sign_filename_et))
                    true
                }
                else -> false
            }
        }
        if (!titleWatcherAdded) {
            titleWatcherAdded = true
            findViewById<EditText>(R.id.id_sign_filename_et).addTextChangedListener(object : TextWatcherAdapter() {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)

                    // Runs after every edit. Empty text shows the error on the TextInputLayout and
                    // reports true, and any other text clears the error and reports false.
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.id_sign_filename_et).text.toString())) {
                        findViewById<TextInputLayout>(R.id.id_sign_filename_et_tl).error = context.getString(R.string.lang_error_filename_empty)
                        findViewById<TextInputLayout>(R.id.id_sign_filename_et_tl).isErrorEnabled = true
                        docTextChangeCallBack?.onTitleEmptyChanged(true)
                    } else {
                        findViewById<TextInputLayout>(R.id.id_sign_filename_et_tl).isErrorEnabled = false
                        docTextChangeCallBack?.onTitleEmptyChanged(false)
                    }
                }
            })
        }

        // Refreshing on attach applies any state set before attachment, and in signers mode it
        // also reports the order setting.
        refreshIndicators()
    }

    /**
     * Collapsing hides the step indicator.
     */
    fun setIndicateState(isExpanded: Boolean) {
        indicateHidden = !isExpanded
        refreshIndicators()
    }

    interface ButtonClickCallBack {
        fun onAddMeClicked()
        fun onOrderChanged(isChecked: Boolean)
        fun onAddOtherClicked(view: View)
    }

    interface DocTextChangeCallBack {
        fun onTitleEmptyChanged(isEmpty: Boolean)
    }

    /**
     * A change in checked state fires the listener set in onAttachedToWindow, once that has run,
     * and the listener forwards the value to onOrderChanged. Setting the same value again fires
     * nothing.
     */
    fun setOrder(order: Boolean) {
        findViewById<Switch>(R.id.id_sign_by_order_switch).isChecked = order
    }
}
