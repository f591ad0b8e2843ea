/*
 * Builds the top toolbar of the PDF sign reader, a custom ConstraintLayout that inflates its own
 * layout and shows the title, back, complete, tag, more and attachment buttons plus a collapsible
 * signer list. The host must call setSignActivity, setIReaderToolbarCallback and setupToolbar
 * before the view is attached, because onAttachedToWindow reads the mode and template type to pick
 * visibilities, wire clicks and build the signer adapter. Button presses go out through
 * ReaderToolbarCallback or start other activities. Most counts and flags are read from the shared
 * PDFOpenManager state. Signer changes flow from signerList into the adapter, and the chosen
 * signer is kept in currentSigner for the header row and the attachment badge.
 */
package com.briribex.android.signhere.screen.signreader.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.signingtask.adapter.SigningTaskSignerAdapter
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.activity.AddRecipientActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.drag.ItemTouchHelpCallback
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.main.DownloadActivity
import com.briribex.android.signhere.screen.template.AddAttachView
import com.briribex.android.signhere.screen.template.activity.AddAttachActivity
import com.briribex.android.signhere.screen.template.activity.CreateAttachActivity
import com.briribex.android.signhere.screen.template.bean.AttachBean
import com.briribex.android.signhere.utils.DeadlineUtils
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.ViewAnimUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.widget.SymbolView
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener
import com.briribex.sdkwrapper.SignHereMode

class KtReaderToolBarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleArr: Int = 0
) : ConstraintLayout(context, attrs, defStyleArr) {

    /**
     * Set only by setupToolbar; null until then, which leaves the mode-specific branches in
     * onAttachedToWindow unused.
     */
    private var mode: SignHereMode? = null
    /**
     * Whether the signer list panel is open; the expand, collapse and toggle methods flip it only
     * after they start their animation.
     */
    private var expanded = false
    /**
     * Tracks which of toolbar and bottom view toggleBottomView showed last; false means the
     * toolbar is showing.
     */
    private var bottomViewShown = false
    private var signerAdapter: SigningTaskSignerAdapter? = null
    private var signActivity: SignReaderActivity? = null
    private var callback: ReaderToolbarCallback? = null
    private var currentSigner: SigningTaskBean? = null
    /**
     * Read once on first access and then cached, so a later change to
     * PDFOpenManager.currentSignTask is not seen here, while hasDraftSigners and the attachment
     * methods read PDFOpenManager directly each time.
     */
    private val signTaskBean: SignTaskBean? by lazy {
        PDFOpenManager.currentSignTask
    }
    /**
     * Runs when either animation starts and clears the panel background, so the panel has no
     * background while it animates.
     */
    private val animationStart: Runnable by lazy {
        Runnable { findViewById<RelativeLayout>(R.id.id_reader_user_list_layout_more_layout).background = null }
    }
    /**
     * Passed only to expand, so the background comes back once the panel is fully open and stays
     * off after a collapse.
     */
    private val animationEnd: Runnable by lazy {
        Runnable { findViewById<RelativeLayout>(R.id.id_reader_user_list_layout_more_layout).setBackgroundResource(2131231050) }
    }

    interface ReaderToolbarCallback {
        fun onBackClicked()
        fun onSignerRemoved(signingTask: SigningTaskBean)
        fun onCompleteClicked()
        fun onTagClicked()
        fun onInfoClicked()
        fun onShareClicked()
        fun onPrintClicked()
    }

    /**
     * Toolbar-side copy of the signers; refreshSignerList copies it into the adapter, which keeps
     * and reorders its own list.
     */
    private var signerList: MutableList<SigningTaskBean> = ArrayList()

    init {
        LayoutInflater.from(context).inflate(2131493078, this, true)
    }

    /**
     * Splits attachments into counts and picks one of the two badge styles. Example: attachCount 3
     * and a list with two uploaded live entries and one deleted entry give unreadCount 2, allCount
     * 2 and signCount 1, so the highlighted badge shows 1. With attachCount 2 the difference is 0,
     * so the add style shows 2. A negative difference also counts as non-zero.
     */
    private fun refreshAttachCounts(attachCount: Int, list: List<AttachBean>) {
        var unreadCount = 0
        var allCount = 0
        for (bean in list) {
            if (bean.isUploaded && !bean.isDeleted) {
                unreadCount += 1
            }
            if (!bean.isDeleted) {
                allCount += 1
            }
        }
        val signCount = attachCount - unreadCount
        if (signCount != 0) {
            showAttachPanel(true, signCount)
            updateAttachPanel(false, 0)
        } else {
            showAttachPanel(false, 0)
            updateAttachPanel(true, allCount)
        }
    }

    /**
     * Does nothing when no signer is chosen. The badge is one-based, so index 0 shows "1". Guest
     * signing and create or update modes show the name; other modes show the email.
     */
    private fun updateCurrentSignerView() {
        val signer = currentSigner
        if (null != signer) {
            findViewById<SymbolView>(R.id.reader_user_list_current_index).apply {
                content = (signer.index + 1).toString()
                bgColor = signer.color
                invalidate()
            }
            val text =
                    when (mode == SignHereMode.GUEST_SIGN || this.isCreateOrUpdateMode()) {
                        true -> signer.name
                        false -> signer.email
                    }
            findViewById<TextView>(R.id.reader_user_list_current_user_tv).text = text
        }
    }

    /**
     * Rebuilds the adapter contents from signerList, makes rows editable only when ascending sort
     * is on, and syncs the switch. The first signer becomes current only when the list has
     * entries; an empty list keeps the previous current signer.
     */
    private fun refreshSignerList() {
        signerAdapter?.run {
            this@KtReaderToolBarView.let {
                this.signers.clear()
                this.signers.addAll(it.signerList)
                this.setEditable(PDFOpenManager.isSortAscending)
            }
        }
        findViewById<Switch>(R.id.reader_user_list_order_switch).isChecked = PDFOpenManager.isSortAscending
        if (signerList.isNotEmpty()) {
            currentSigner = signerList[0]
            updateCurrentSignerView()
        }
    }

    private fun isAddSignMode(): Boolean {
        return signActivity?.templateType == SignReaderActivity.TemplateType.ADD_SIGN
    }

    private fun isAttachMode(): Boolean {
        return signActivity?.templateType == SignReaderActivity.TemplateType.ATTACH
    }

    private fun isCompletedMode(): Boolean {
        return signActivity?.templateType == SignReaderActivity.TemplateType.COMPLETED
    }

    /**
     * True only when there is at least one signing task and the current task is a draft.
     */
    private fun hasDraftSigners(): Boolean {
        val signingTaskBean = PDFOpenManager.signingTasks
        if (signingTaskBean.size > 0) {
            val signTaskBean = PDFOpenManager.currentSignTask
            if (null != signTaskBean) {
                if (signTaskBean.isDraft) {
                    return true
                }
            }
        }
        return false
    }

    private fun isSignTaskMode(): Boolean {
        return signActivity?.templateType == SignReaderActivity.TemplateType.SIGN_TASK
    }

    private fun isCreateOrUpdateMode(): Boolean {
        return (signActivity?.templateType == SignReaderActivity.TemplateType.CREATE
                || signActivity?.templateType == SignReaderActivity.TemplateType.UPDATE)
    }

    /**
     * True for every SIGN_TASK screen except guest signing with no signing tasks; false for every
     * other template type.
     */
    private fun isGuestSignTaskWithoutAttachments(): Boolean {
        val isSignTaskModeWithoutAttachments = when (signActivity?.templateType) {
            SignReaderActivity.TemplateType.SIGN_TASK ->
                !(this.mode == SignHereMode.GUEST_SIGN && PDFOpenManager.signingTasks.size <= 0)
            else -> false
        }
        return isSignTaskModeWithoutAttachments
    }

    /**
     * The icon is chosen from the state before the flip. animationEnd is passed only on expand, so
     * the background comes back only when the panel opens.
     */
    private fun toggleUserListExpanded() {
        signActivity?.resetWidgets()
        findViewById<ImageView>(R.id.reader_user_list_expand_iv).setImageResource(if (expanded) 2131231189 else 2131231190)
        if (expanded) {
            ViewAnimUtils.collapse(findViewById<ConstraintLayout>(R.id.reader_user_list_layout_more), animationStart, null)
        } else {
            ViewAnimUtils.expand(findViewById<ConstraintLayout>(R.id.reader_user_list_layout_more), animationStart, animationEnd)
        }
        expanded = !expanded
    }

    /**
     * With a task that is not waiting for others, shows the share and print popup, with share
     * hidden unless access info allows download_task. A task waiting for others gets the info
     * popup instead. With no task, only attach mode shows a popup, with share and print both
     * present.
     */
    private fun showMoreMenu(view: View) {
        val signTaskBean = signTaskBean
        if (signTaskBean != null) {
            var popupView: View? = null
            if (!signTaskBean.isWaitingForOthers) {
                popupView = LayoutInflater.from(context).inflate(2131493153, null).apply {
                    val accessInfo = signTaskBean.access_info
                    if (accessInfo?.let { it.isAccessible(it.download_task) } != true) {
                        findViewById<RelativeLayout>(R.id.share_layout).visibility = View.GONE
                    }
                    setOnClickListeners(context, { v ->
                        if (v == findViewById<RelativeLayout>(R.id.share_layout)) {
                            callback?.onShareClicked()
                        } else { // print_layout
                            callback?.onPrintClicked()
                        }
                    }, findViewById<RelativeLayout>(R.id.share_layout), findViewById<RelativeLayout>(R.id.print_layout))
                }
            } else {
                popupView = LayoutInflater.from(context).inflate(2131493152, null).apply {
                    findViewById<RelativeLayout>(R.id.info_layout).withTrigger().clickWithTrigger { callback?.onInfoClicked() }
                }
            }
            // Focusable and outside-touchable with a transparent background, so a tap outside
            // dismisses it; it opens below the pressed button.
            val pop = PopupWindow(popupView, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT, true).apply {
                isOutsideTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            pop.showAsDropDown(view, 0, 0, Gravity.BOTTOM)
        } else {
            if (isAttachMode()) {
                val popupMenuView = LayoutInflater.from(context).inflate(2131493153, null)
                setOnClickListeners(popupMenuView.context, { v ->
                    if (v == popupMenuView.findViewById<RelativeLayout>(R.id.share_layout)) {
                        callback?.onShareClicked()
                    } else { // print_layout
                        callback?.onPrintClicked()
                    }
                }, popupMenuView.findViewById<RelativeLayout>(R.id.share_layout), popupMenuView.findViewById<RelativeLayout>(R.id.print_layout))
                val pop = PopupWindow(popupMenuView, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT, true).apply {
                    isOutsideTouchable = true
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                pop.showAsDropDown(view, 0, 0, Gravity.BOTTOM)
            }
        }
    }

    /**
     * Badge in the highlighted, unread style; compare updateAttachPanel, which uses the add style.
     */
    fun showAttachPanel(highlight: Boolean, badge: Int) {
        findViewById<AddAttachView>(R.id.reader_attach_layout).setUnreadCount(highlight, badge)
    }

    /**
     * Hidden when the task has no expiry set; a missing day count is passed as 0 for both the text
     * and the color.
     */
    fun updateExpirationTip(signTaskBean: SignTaskBean) {
        findViewById<TextView>(R.id.expiration_tip).run {
            this.visibility = when (signTaskBean.isNotSetExpired) {
                true -> View.GONE
                false -> View.VISIBLE
            }

            this.text = DeadlineUtils.getExpiresText(this.context, signTaskBean.expires_in_days ?: 0, true)
            this.setTextColor(DeadlineUtils.getExpiresColor(this.context, signTaskBean.expires_in_days ?: 0))
        }
    }

    fun getCurrentSigner(): SigningTaskBean? {
        return currentSigner
    }

    fun getIReaderToolbarCallback(): ReaderToolbarCallback? {
        return callback
    }

    fun getSignActivity(): SignReaderActivity? {
        return signActivity
    }

    fun getSignerList(): MutableList<SigningTaskBean> {
        return signerList
    }

    /**
     * Picks the attachment badge from the template type. For guest signing the counts are looked
     * up by the current signer's name and only refreshed when that name has a stored list. Other
     * sign-task, create and update screens show the signing-task count.
     */
    fun refreshAttachState() {
        signActivity?.run {
            when (this.templateType) {
                SignReaderActivity.TemplateType.SIGN_TASK -> {
                    if (mode != null && mode == SignHereMode.GUEST_SIGN) {
                        currentSigner?.name?.run {
                            val number = PDFOpenManager.attachNumberMap[this] ?: 0
                            PDFOpenManager.attachListMap[this]?.let {
                                refreshAttachCounts(number, it)
                            }
                        }

                    } else {
                        var signCount = PDFOpenManager.signingTasks.size
                        updateAttachPanel(signCount > 0, signCount)
                    }
                }
                SignReaderActivity.TemplateType.ADD_SIGN -> {
                    refreshAttachCounts(PDFOpenManager.attachCount, PDFOpenManager.attachList)
                }
                SignReaderActivity.TemplateType.CREATE, SignReaderActivity.TemplateType.UPDATE -> {
                    var signCount = PDFOpenManager.signingTasks.size
                    updateAttachPanel(signCount > 0, signCount)
                }
                else -> {
                }
            }
        }
        // Runs after the template switch and even with no activity set, so for a draft task the
        // signing-task count overwrites whatever badge was set above.
        val signTaskBean = PDFOpenManager.currentSignTask
        signTaskBean?.run {
            if (this.isDraft) {
                var signCount = PDFOpenManager.signingTasks.size
                updateAttachPanel(signCount > 0, signCount)
            }
        }
    }

    /**
     * Like refreshAttachState, but guest signing reads the count of the activity's first signing
     * task rather than the current signer, and the draft override applies only to the NONE type.
     */
    fun refreshAttachPanel() {
        signActivity?.run {
            when (this.templateType) {
                SignReaderActivity.TemplateType.SIGN_TASK -> {
                    if (mode == SignHereMode.GUEST_SIGN) {
                        this.getSigningTasks()[0].name?.let {
                            val number = PDFOpenManager.attachNumberMap[it] ?: 0
                            when (number) {
                                0 -> showAttachPanel(false, 0)
                                else -> showAttachPanel(true, number)
                            }
                        }
                    } else {
                        var signCount = PDFOpenManager.signingTasks.size
                        updateAttachPanel(signCount > 0, signCount)
                    }
                }
                SignReaderActivity.TemplateType.ADD_SIGN -> {
                    when (PDFOpenManager.attachCount) {
                        0 -> showAttachPanel(false, 0)
                        else -> showAttachPanel(true, PDFOpenManager.attachCount)
                    }
                }
                SignReaderActivity.TemplateType.CREATE, SignReaderActivity.TemplateType.UPDATE -> {
                    var signCount = PDFOpenManager.signingTasks.size
                    updateAttachPanel(signCount > 0, signCount)
                }
                SignReaderActivity.TemplateType.NONE -> {
                    val signTaskBean = PDFOpenManager.currentSignTask
                    signTaskBean?.run {
                        if (this.isDraft) {
                            var signCount = PDFOpenManager.signingTasks.size
                            updateAttachPanel(signCount > 0, signCount)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Wiring happens each time the view is attached. Every visibility and listener below depends
     * on mode, signActivity and the cached task, so these must already be set.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        signTaskBean?.let { updateExpirationTip(it) }
        val mUserListLayout = findViewById<ConstraintLayout>(R.id.user_list_layout)
        mUserListLayout.withTrigger().clickWithTrigger {
            toggleUserListExpanded()
        }

        this.context?.let {
            val btnMore = findViewById<ImageButton>(R.id.reader_more)
            val btnBack = findViewById<ImageView>(R.id.signreader_back)
            val btnComplete = findViewById<TextView>(R.id.reader_complete)
            val mUserListAdd = findViewById<TextView>(R.id.reader_user_list_manager_button)
            val mAttachLayout = findViewById<AddAttachView>(R.id.reader_attach_layout)
            val mTagLayout = findViewById<ImageView>(R.id.reader_tag)
            // One shared click handler covers these six views and tells them apart by identity.
            val viewArray = arrayOf(btnMore, btnBack, btnComplete, mUserListAdd, mAttachLayout, mTagLayout)

            setOnClickListeners(it, { v ->
                if (v == btnMore) {
                    showMoreMenu(v)
                } else if (v == btnBack) {
                    callback?.onBackClicked()
                } else if (v == btnComplete) {
                    callback?.onCompleteClicked()
                } else if (v == mUserListAdd) {
                    signerAdapter?.run {
                        // Casts the context to Activity and then to SignReaderActivity, so the
                        // toolbar must be hosted directly in a SignReaderActivity. The adapter's
                        // current signers are passed on.
                        AddRecipientActivity.start(this@KtReaderToolBarView.getContext() as Activity, this.signers, (context as SignReaderActivity).templateType.name)
                    }
                } else if (v == mAttachLayout) {
                    // A completed task with attachments lists them in a menu whose item ids are
                    // list positions, so itemId indexes straight back into attachments. A task
                    // without attachments is reopened. With no task, the local file opens
                    // read-only, but only if it still exists.
                    if (isCompletedMode()) {
                        val signTaskBean = PDFOpenManager.currentSignTask
                        val attachments = signTaskBean?.attachments.orEmpty()
                        if (attachments.isNotEmpty()) {
                            // The task's attachments: the one picked is fetched and opened.
                            PopupMenu(context, v).apply {
                                attachments.forEachIndexed { i, attachment -> menu.add(0, i, i, attachment.file_name) }
                                setOnMenuItemClickListener { DownloadActivity.openAttachment(context, attachments[it.itemId]); true }
                            }.show()
                        } else if (signTaskBean != null) {
                            PDFOpenManager.openTask(context, signTaskBean, false)
                        } else {
                            val filePath = (context as SignReaderActivity).taskFilePath
                            if (filePath != null && FileUtils.isFileExist(filePath)) {
                                SignReaderActivity.start(context, filePath, SignHereMode.READ_ONLY)
                            }
                        }
                    } else if (isAddSignMode()) {
                        AddAttachActivity.startForRemoteSign(context)
                    } else {
                        // Outside guest signing this creates an attachment. A guest adds one for
                        // the current signer and passes an empty name if none is chosen.
                        if (mode != SignHereMode.GUEST_SIGN) {
                            CreateAttachActivity.start(context)
                        } else {
                            val signerName = this.getCurrentSigner()?.name ?: ""
                            AddAttachActivity.startForSigner(context, signerName)
                        }
                    }
                } else if (v == mTagLayout) {
                    callback?.onTagClicked()
                }
            }, *viewArray)
        }
        // Only create and update screens hide the title and show the tag button; every other type
        // gets the opposite.
        findViewById<RelativeLayout>(R.id.pdf_title_layout).visibility = when (isCreateOrUpdateMode() && !isSignTaskMode() && !isAddSignMode()) {
            true -> View.INVISIBLE
            else -> View.VISIBLE
        }
        findViewById<ImageView>(R.id.reader_tag).visibility = when (isCreateOrUpdateMode() && !isSignTaskMode() && !isAddSignMode()) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
        // Hidden with INVISIBLE rather than GONE, so the layout keeps its space.
        findViewById<AddAttachView>(R.id.reader_attach_layout).visibility = when (isCreateOrUpdateMode()
                || isGuestSignTaskWithoutAttachments()
                || isAddSignMode()
                || isCompletedMode()
                || hasDraftSigners()) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
        when (val signTaskBean = signTaskBean) {
            null -> {
                // do nothing
            }
            else -> {
                val accessInfo = signTaskBean.access_info
                // Missing access info counts as accessible; only a completed task with
                // download_attachment denied removes the panel from the layout.
                val isAccessible = accessInfo?.let { it.isAccessible(it.download_attachment) } ?: true
                if (signTaskBean.isCompleted && !isAccessible) {
                    findViewById<AddAttachView>(R.id.reader_attach_layout).visibility = View.GONE
                }
            }
        }
        when (mode) {
            SignHereMode.CREATE_FORM, SignHereMode.GUEST_SIGN -> {
                // The switch writes the shared sort flag, which later refreshSignerList calls read
                // back, and toggles row editing.
                findViewById<Switch>(R.id.reader_user_list_order_switch).setOnCheckedChangeListener { _, isChecked ->
                    PDFOpenManager.isSortAscending = isChecked
                    updateCurrentSignerView()
                    signerAdapter?.setEditable(isChecked)
                }
                findViewById<ConstraintLayout>(R.id.switch_const).apply {
                    this.visibility = if (mode == SignHereMode.GUEST_SIGN) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
                signerAdapter = SigningTaskSignerAdapter(12290, (this.context as SignReaderActivity).templateType).apply {
                    // After a removal the current signer is kept consistent. If it was the one
                    // removed, the adapter's first signer takes its place. If an earlier row went,
                    // its index drops by one: removing index 1 while index 3 is current leaves
                    // index 2, which shows "3".
                    setOnRemoveCallback { index, signer ->
                        this@KtReaderToolBarView.run {
                            currentSigner?.apply {
                                if (this.index == index) {
                                    signerAdapter?.let { setCurrentSigner(it.signers[0]) }
                                } else if (index < this.index) {
                                    this.index = this.index - 1
                                }
                            }
                            updateCurrentSignerView()
                            signer?.run {
                                this@KtReaderToolBarView.getSignerList().remove(this)
                                callback?.onSignerRemoved(this)
                            }
                        }
                    }
                }
                findViewById<RecyclerView>(R.id.user_list_recyclerview)?.run {
                    this.setHasFixedSize(true)
                    this.layoutManager = LinearLayoutManager(this.context)
                    this.adapter = signerAdapter

                    // Runs while dragging and only moves the rows on screen; the data is reordered
                    // once the drop is reported to onItemPositionChanged.
                    val onItemMove = { viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder ->
                        signerAdapter?.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                        true
                    }

                    // Moves the dragged signer in the data, renumbers every index from 0, then
                    // sorts by the bean's natural ordering. The redraw range spans both ends: from
                    // 4 to 1 refreshes 4 items starting at position 1. The current signer is found
                    // again by matching email and color, because its row position may have
                    // changed.
                    val onItemPositionChanged = { fromPosition: Int, targetPosition: Int ->
                        signerAdapter?.run {
                            signers[fromPosition].let {
                                signers.removeAt(fromPosition)
                                signers.add(targetPosition, it)
                                signers.forEachIndexed { index, signingTaskBean ->
                                    signingTaskBean.index = index
                                }
                            }
                            signers.sort()
                            notifyItemRangeChanged(Math.min(fromPosition, targetPosition), Math.abs(fromPosition - targetPosition) + 1)
                            signers.forEach {
                                currentSigner?.run {
                                    if (this.email == it.email && this.color == it.color) {
                                        setCurrentSigner(it)
                                    }
                                }
                            }
                            updateCurrentSignerView()
                        }
                        Unit
                    }

                    // The same helper starts drags from the long-press listener below.
                    val mItemTouchCallback = ItemTouchHelpCallback(moveItems = onItemMove, onItemMoved = onItemPositionChanged)
                    val itemTouchHelper = ItemTouchHelper(mItemTouchCallback)
                    itemTouchHelper.attachToRecyclerView(this)
                    itemTouchHelper.attachToRecyclerView(this)

                    val recyclerItemListener = OnRecyclerItemListener(this.context)
                    // Taps on draft signers and on the edit view are ignored. Any other row
                    // becomes the current signer; getOrNull skips a position that is no longer in
                    // the list. The badge and header are refreshed and the panel closes.
                    recyclerItemListener.singleTapListener = { vh, _ ->
                        if (vh is SigningTaskSignerAdapter.SigningTaskSignerHolderView) {

                            when {
                                vh.getSigner().isDraft -> {
                                }
                                recyclerItemListener.isTouchInside(vh.getEditView()) -> {
                                }
                                else -> {
                                    signerAdapter?.signers?.let {
                                        this@KtReaderToolBarView.run {
                                            it.getOrNull(vh.adapterPosition)?.let {
                                                setCurrentSigner(it)
                                                refreshAttachState()
                                            }
                                        }
                                    }
                                    updateCurrentSignerView()
                                    collapseUserList()
                                }
                            }
                        }
                    }
                    // The edit view works as the drag handle: a long press starts a drag only
                    // inside it and never for a draft signer.
                    recyclerItemListener.longPressListener = { vh, _ ->
                        when (vh) {
                            is SigningTaskSignerAdapter.SigningTaskSignerHolderView -> {
                                when {
                                    vh.getSigner().isDraft -> {
                                    }
                                    recyclerItemListener.isTouchInside(vh.getEditView()) -> {

                                        itemTouchHelper.startDrag(vh)
                                    }
                                }
                            }
                        }
                    }
                    this.addOnItemTouchListener(recyclerItemListener)
                }
                // Loads the adapter only after it exists, so the signers passed to setupToolbar
                // appear at attach time.
                refreshSignerList()
            }
            else -> {
            }
        }

    }

    /**
     * Adds the given signers to any already held, with no clearing; replaceSignerList is the
     * method that clears first. Must run before attachment for the mode branches in
     * onAttachedToWindow to apply.
     */
    fun setupToolbar(signHereMode: SignHereMode, title: String, signerList: List<SigningTaskBean>) {
        mode = signHereMode
        this.signerList.addAll(signerList)
        findViewById<TextView>(R.id.pdf_title).text = title
        when (signHereMode) {
            SignHereMode.CREATE_FORM, SignHereMode.GUEST_SIGN -> {
                findViewById<TextView>(R.id.reader_complete).setText(2131820603)
                findViewById<ConstraintLayout>(R.id.user_list_layout).visibility = View.VISIBLE
            }
            SignHereMode.READ_ONLY -> {
                when (val signTaskBean = signTaskBean) {
                    null -> {
                        findViewById<ImageButton>(R.id.reader_more).visibility = when (isAttachMode()) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                    }
                    else -> {
                        // With a task, read-only mode offers the more menu for completed tasks, or
                        // for tasks waiting for others that the user owns.
                        findViewById<ImageButton>(R.id.reader_more).visibility = when (signTaskBean.isCompleted || (signTaskBean.isWaitingForOthers && signTaskBean.own_by_me)) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                    }
                }
                findViewById<TextView>(R.id.reader_complete).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_reader_user_list_layout_more_layout).visibility = View.GONE
            }
            SignHereMode.SELF_SIGN, SignHereMode.FILL_FORM -> {
                findViewById<TextView>(R.id.reader_complete).setText(2131820866)
            }
            else -> {
            }
        }
    }

    fun setCurrentSigner(signerBean: SigningTaskBean?) {
        currentSigner = signerBean
    }

    fun setIReaderToolbarCallback(toolbarClickCallback: ReaderToolbarCallback?) {
        this.callback = toolbarClickCallback
    }

    fun setSignActivity(signActivity: SignReaderActivity?) {
        this.signActivity = signActivity
    }

    /**
     * Keeps the caller's list itself, so later edits through either reference are shared; the
     * adapter only sees them after refreshSignerList.
     */
    fun setSignerList(signerList: MutableList<SigningTaskBean>) {
        this.signerList = signerList
    }

    /**
     * Does nothing when already closed, so it is safe to call after any row tap.
     */
    fun collapseUserList() {
        if (expanded) {
            ViewAnimUtils.collapse(findViewById<ConstraintLayout>(R.id.reader_user_list_layout_more), animationStart, null)
            findViewById<ImageView>(R.id.reader_user_list_expand_iv).setImageResource(2131231189)
            expanded = !expanded
        }
    }

    fun expandUserList() {
        if (!expanded) {
            ViewAnimUtils.expand(findViewById<ConstraintLayout>(R.id.reader_user_list_layout_more), animationStart, animationEnd)
            findViewById<ImageView>(R.id.reader_user_list_expand_iv).setImageResource(2131231190)
            expanded = !expanded
        }
    }

    /**
     * Alternates each call: the first call slides the bottom view in and the toolbar out, the next
     * fades them back.
     */
    fun toggleBottomView(bottomView: View) {
        if (bottomViewShown) {
            ViewAnimUtils.fadeOut(bottomView)
            ViewAnimUtils.fadeIn(this)
        } else {
            ViewAnimUtils.slideIn(bottomView)
            ViewAnimUtils.slideOut(this)
        }
        bottomViewShown = !bottomViewShown
    }

    /**
     * Changes the list in place rather than swapping it, so a list passed to setSignerList is
     * cleared and refilled too.
     */
    fun replaceSignerList(signers: List<SigningTaskBean>) {
        signerList.run {
            clear()
            addAll(signers)
        }
        refreshSignerList()
    }

    // Consumes every touch so it does not reach the views underneath the toolbar
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    /**
     * Badge in the add style, where the flag marks whether there is a count to show.
     */
    fun updateAttachPanel(sign: Boolean, badge: Int) {
        findViewById<AddAttachView>(R.id.reader_attach_layout).setAddCount(sign, badge)
    }
}
