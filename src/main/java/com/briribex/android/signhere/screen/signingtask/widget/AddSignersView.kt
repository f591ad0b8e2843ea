/*
 * Shows and edits the list of signers for a signing task: a top bar of buttons above a
 * RecyclerView of SigningTaskBean rows. The adapter, drag-to-reorder and tap and long-press
 * handling are built in onAttachedToWindow, so calls that go through signerAdapter do nothing
 * until the view is first attached. Top-bar presses arrive through ButtonClickCallBack once
 * TopViewLayoutListener has registered this view, and each add path runs a usage-limit check
 * first. Name and email dialogs feed applySignerResult, which either appends a colored signer or
 * updates the row last tapped, held in selectedIndex. initSigners holds back the signers and order
 * state until the top bar has been measured.
 */
package com.briribex.android.signhere.screen.signingtask.widget

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupMenu
import androidx.annotation.RequiresApi
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.signingtask.adapter.SigningTaskSignerAdapter
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.drag.ItemTouchHelpCallback
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.IapLimitMode
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.Utils
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.EnterTextDialog
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener

@SuppressLint("ViewConstructor")
class AddSignersView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CoordinatorLayout(context, attrs, defStyleAttr),
    SigningTaskTopView.ButtonClickCallBack {

    /**
     * Null until onAttachedToWindow creates it, so before the first attach the methods that reach
     * the list do nothing or return an empty list.
     */
    private var signerAdapter: SigningTaskSignerAdapter? = null

    /**
     * Palette size used to wrap color indexes in addSigner.
     */
    private val colorCount = Utils.SignerColors.size

    /**
     * Construction throws ClassCastException unless the context is a BaseActivity, whose fragment
     * manager, permission request and activity-result launch are used below.
     */
    private var mBaseActivity = context as BaseActivity

    /**
     * Both values are read in onAttachedToWindow, and templateType also in TopViewLayoutListener,
     * so set them before the view is attached; later changes do not reach an adapter already
     * built.
     */
    var templateType = SignReaderActivity.TemplateType.NONE
    var viewType = ViewType.SIGNINGTASK

    /**
     * Filled lazily by getCachedView; only views that were found are stored.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Row last tapped for editing; -1 means none, and getOrNull then yields null, so an edit is
     * dropped.
     */
    private var selectedIndex = -1

    /**
     * Chooses the adapter mode code in onAttachedToWindow and the flag passed to reindexFrom after
     * a drag.
     */
    enum class ViewType {
        SIGNINGTASK,
        ADDRECIPIENT
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_add_signers, this, true)
    }

    /**
     * Copies each bean's role into its name, changing the caller's beans, before handing the list
     * to the adapter; initSigners skips this copy because it calls the adapter directly.
     */
    fun setSigners(list: List<SigningTaskBean>) {
        list.forEach {
            it.signers?.name = it.signers?.role
        }
        signerAdapter?.setSigners(list)
    }

    fun getSigners(): List<SigningTaskBean> = signerAdapter?.signers ?: listOf()

    fun isOpenOrder(): Boolean = openOrder

    fun setOpenOrder(isOpen: Boolean) {
        openOrder = isOpen
    }

    fun setItemRemoved(removedListener: ((removeIndex: Int, bean: SigningTaskBean) -> Unit)?) {
        signerAdapter?.setOnRemoveCallback(removedListener)
    }

    /**
     * A null bean still forces a full refresh; index must lie in 0..size or the list add throws
     * IndexOutOfBoundsException.
     */
    fun insertSigner(index: Int, bean: SigningTaskBean?) {
        signerAdapter?.let {
            bean?.let { item ->
                it.signers.add(index, item)
            }
            it.notifyDataSetChanged()
        }
    }

    private fun addSigner(email: String?, name: String?) {
        val signerList = getSigners()
        signerAdapter?.let { adapter ->
            val itemSize = signerList.size
            var colorIndex = itemSize % colorCount
            var color = Utils.SignerColors[colorIndex]
            // Keeps the new signer's color from matching the last one; e.g. with four colors and
            // three signers, index 3 is tried, and if the last signer already has that color, (3 +
            // 1) % 4 = 0 is used instead.
            if (signerList.isNotEmpty() && color == signerList.last().color) {
                colorIndex = (itemSize + 1) % colorCount
                color = Utils.SignerColors[colorIndex]
            }
            // The new bean's index is the current count, so it goes last.
            adapter.addSigner(SigningTaskBean(itemSize, email, name, color))
        }
    }

    /**
     * Starts false and returns whatever the limit callback has set by the time
     * checkUserLimitWithOpenMode returns; add_me only picks the open mode passed along.
     */
    private fun canAddSigners(add_me: Boolean): Boolean {
        val currentSize = signerAdapter?.itemCount ?: 0
        var result = false
        val userLimitInfoUtil = UserLimitInfoUtil.instance
        userLimitInfoUtil.checkUserLimitWithOpenMode(
            context as BaseActivity,
            IapLimitMode.ADD_SIGNERS,
            if (add_me) IAPFirebaseManager.IapOpenMode.SIGN_TASK_ME else IAPFirebaseManager.IapOpenMode.SIGN_TASK_OTHER
        ) { limitBean ->
            result = limitBean != null && limitBean.limitation != null && (limitBean.limitation?.sign_stage == -1
                || currentSize < limitBean.limitation?.sign_stage ?: 0)
            result

        }
        return result
    }

    /**
     * Name-only dialog: adding starts blank, editing prefills the current name.
     */
    private fun showEnterTextDialog(is_add_new_recipient: Boolean, name: String?) {
        EnterTextDialog(
            context.getString(R.string.add_name), context.getString(R.string.name),
            if (is_add_new_recipient) "" else name,
            0x4323,
            true,
            context.getString(R.string.ok)
        ).apply {
            setListener(object : EnterTextDialog.EnterTextListener {
                override fun onConfirm(name: String) {
                    // Adding sends an empty email; editing reuses the email of the signer at
                    // selectedIndex, so only the name changes.
                    applySignerResult(
                        if (is_add_new_recipient) 0x4001 else 0x4002,
                        if (is_add_new_recipient) "" else getSigners().getOrNull(selectedIndex)?.email,
                        name
                    )
                }

                override fun onNegative() {

                }

                override fun onCancel() {
                }

            })
        }.show(mBaseActivity.supportFragmentManager, "EnterTextDialog")
    }

    /**
     * Name-and-email dialog; its callback supplies the result type itself, and that type decides
     * add versus edit.
     */
    private fun showSignerEditDialog(is_add_new_recipient: Boolean, email: String?, name: String?) {
        SignerEditDialog(
            if (is_add_new_recipient) "" else email,
            if (is_add_new_recipient) "" else name
        ) { type, email, name ->
            applySignerResult(type, email, name)
        }.showDialog(mBaseActivity.supportFragmentManager)
    }

    // type 0x4001 adds a new signer, any other type edits the selected one
    private fun applySignerResult(type: Int, email: String?, name: String?) {
        if (type == 0x4001) {
            addSigner(email, name)
        } else {
            // An out-of-range selectedIndex, such as -1, drops the edit without notice.
            getSigners().getOrNull(selectedIndex)?.let { signer ->
                signer.email = email
                signer.name = name
                signerAdapter?.notifyItemChanged(selectedIndex)
            }
        }
    }

    override fun onAddMeClicked() {
        if (canAddSigners(true)) {
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.W2.addMe())
            // Adds the logged-in member's email under the fixed name Me; a null memberInfo gives a
            // null email.
            val info = SpUtils.instance.memberInfo
            addSigner(info?.email, "Me")
        }
    }

    private var openOrder = false

    /**
     * Stores the order choice in the shared PDFOpenManager, toggles row editing in the adapter,
     * and keeps the local copy that isOpenOrder returns.
     */
    override fun onOrderChanged(isChecked: Boolean) {
        PDFOpenManager.getInstance().setOpenOrder(isChecked)
        signerAdapter?.setEditable(isChecked)

        openOrder = isChecked
    }

    override fun onAddOtherClicked(view: View) {
        if (canAddSigners(false)) {
            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.W2.addOther())
            var popupMenu = PopupMenu(context, view, GravityCompat.END).apply {
                val topView = getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView
                // Remote signing outside template creation picks one of two menu resources; the
                // same test below picks the dialog.
                val menuRes =
                    if (topView.isRemoteSigning() && !topView.isCreatingTemplate())
                        R.menu.add_name_menu_no_cancel
                    else
                        R.menu.add_name_menu
                this.menuInflater.inflate(menuRes, this.menu)
                setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.menu_add_name -> {
                            val topView = getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView
                            // The email-and-name editor is used for remote signing outside
                            // template creation, the name-only dialog otherwise.
                            if (topView.isRemoteSigning() && !topView.isCreatingTemplate())
                                showSignerEditDialog(true, "", "")
                            else
                                showEnterTextDialog(true, "")
                        }
                        R.id.menu_add_from_contacts -> {
                            // Asks for READ_CONTACTS first; when granted, the email picker opens
                            // and its result goes to the hosting activity under request code 1003,
                            // not to this view.
                            mBaseActivity.requestPermissionsIfNeeded({ isGranted: Boolean ->
                                if (isGranted) {
                                    mBaseActivity.startActivityForResult(
                                        Intent(
                                            Intent.ACTION_PICK,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI
                                        ), 1003
                                    )
                                }
                            }, R.string.sign_task_contacts_permission_msg, Manifest.permission.READ_CONTACTS)
                        }
                    }
                    // Returning false reports the click as not consumed.
                    false
                }
            }

            popupMenu.show()

        }
    }

    /**
     * Adds one signer per returned row whose MIME type is an email entry, with the address as
     * email and the display name as name; a null cursor adds nothing, and use closes the cursor
     * when done.
     */
    fun addSignersFromContacts(contentResolver: ContentResolver, uri: Uri) {
        var cursor = contentResolver.query(uri, null, null, null, null)

        cursor?.use {
            while (it.moveToNext()) {
                val contactsId = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID))

                val contactsName = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME))

                val mimetype = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Email.MIMETYPE))

                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE == mimetype) {
                    val data1 = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1))

                    addSigner(data1, contactsName)
                }
            }
        }
    }

    /**
     * Hides the order toggle for guests and redraws every row.
     */
    fun setGuestMode(isGuest: Boolean) {
        val topView = getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView
        topView.setOrderHidden(isGuest)
        signerAdapter?.notifyDataSetChanged()
    }

    /**
     * Finds a child once and reuses it; a missing id gives null, which is not stored, so it is
     * looked up again on the next call.
     */
    fun getCachedView(id: Int): View? {
        return run {
            val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
            cache[id] ?: findViewById<View>(id)?.also { cache[id] = it }
        }
    }

    /**
     * Runs on every attach, each time adding a one-shot top-bar listener and building a new
     * adapter, touch helper and tap listener that replace signerAdapter.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView).let {
            it.viewTreeObserver.addOnGlobalLayoutListener(
                TopViewLayoutListener(
                    it,
                    this
                )
            )
        }

        (getCachedView(R.id.id_add_signers_list) as RecyclerView).let { recyclerView ->
            val adapter = SigningTaskSignerAdapter(
                if (viewType == ViewType.SIGNINGTASK) 0x3001 else 0x3002,
                templateType
            )
            recyclerView.adapter = adapter
            signerAdapter = adapter

            // moveItems only animates the row during a drag; onItemMoved applies the move to the
            // list, renumbers each bean by position, sorts, calls reindexFrom and redraws the span
            // between the two positions, e.g. a move from 1 to 4 refreshes 4 rows starting at 1.
            val callback = ItemTouchHelpCallback(
                moveItems = { src: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder ->
                    adapter.notifyItemMoved(src.adapterPosition, target.adapterPosition)
                    true
                },
                onItemMoved = { from, to ->
                    val signer = adapter.signers[from]
                    adapter.signers.removeAt(from)
                    adapter.signers.add(to, signer)
                    adapter.signers.forEachIndexed { index, signersBean -> signersBean.index = index }
                    adapter.signers.sort()
                    adapter.reindexFrom(0, viewType == ViewType.SIGNINGTASK)
                    adapter.notifyItemRangeChanged(
                        Math.min(from, to),
                        Math.abs(from - to) + 1
                    )

                })
            val touchHelper = ItemTouchHelper(callback)
            touchHelper.attachToRecyclerView(recyclerView)

            val context = recyclerView.context
            val listener = OnRecyclerItemListener(context).apply {
                singleTapListener = tap@{ holder, _ ->
                    if (holder is SigningTaskSignerAdapter.SigningTaskSignerHolderView) {
                        // Rows whose signer is sent or done open no dialog here and start no drag
                        // in the long-press handler.
                        if (getSigners().getOrNull(holder.adapterPosition)?.signers?.isSendOrDone == true)
                            return@tap
                        // Taps on the drag handle are left to the long-press path, so they open no
                        // dialog.
                        if (this.isTouchInside(holder.dragView))
                            return@tap

                        // Records the row so applySignerResult knows which signer to update, then
                        // opens the dialog that matches the signing mode.
                        getSigners().getOrNull(holder.adapterPosition)?.let { signer ->
                            selectedIndex = holder.adapterPosition
                            (getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView?)?.let {
                                if (it.isRemoteSigning() && !it.isCreatingTemplate())
                                    showSignerEditDialog(false, signer.email, signer.name)
                                else
                                    showEnterTextDialog(false, signer.name)
                            }
                        }
                    }
                }
                longPressListener = press@{ holder, _ ->
                    if (holder is SigningTaskSignerAdapter.SigningTaskSignerHolderView) {
                        if (getSigners().getOrNull(holder.adapterPosition)?.signers?.isSendOrDone == true)
                            return@press
                        // Only a long press that lands on the drag handle starts a drag.
                        if (!this.isTouchInside(holder.dragView))
                            return@press
                        touchHelper.startDrag(holder)
                    }
                }
            }
            recyclerView.addOnItemTouchListener(listener)
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    /**
     * Remote signing outside template creation requires every signer to have an email; in all
     * other cases names must be unique. The name check compares every ordered pair, and two null
     * names also count as a clash.
     */
    fun validateSigners(): Boolean {
        // 模板模式下个字段必须有邮件地址
        if ((getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView).let { it.isRemoteSigning() && !it.isCreatingTemplate() }) {
            signerAdapter?.signers?.apply {
                if (any { signer -> signer.email.isNullOrEmpty() }) {
                    ToastUtil.showToast(context.getString(R.string.template_signers_email_empty))
                    return false
                }
            }
        }
        // 非模板模式下签署者名字不能重复
        (getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView).let {
            if (!it.isRemoteSigning() || it.isCreatingTemplate()) {
                signerAdapter?.signers?.apply {
                    forEachIndexed { leftIndex, signer ->
                        forEachIndexed { rightIndex, other ->
                            if (leftIndex != rightIndex && signer.name == other.name)
                                // Returns from validateSigners itself, since forEachIndexed is
                                // inline.
                                return false
                        }
                    }
                }
            }
        }
        return true
    }

    fun clearIndicateState() {
        (getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView).setIndicateState(false)
    }

    /**
     * Applies nothing at once: the values wait in a SignersLayoutListener until the top bar has a
     * nonzero size.
     */
    fun initSigners(
        list: List<SigningTaskBean>?,
        order: Boolean,
        indicateState: Boolean,
        removedListener: ((Int, SigningTaskBean) -> Unit)?
    ) {
        val topView = getCachedView(R.id.id_add_signers_topview) as SigningTaskTopView
        topView.viewTreeObserver.addOnGlobalLayoutListener(
            SignersLayoutListener(topView, this, indicateState, order, list, removedListener)
        )
    }

    /**
     * Carries the initSigners arguments until the first measured layout pass.
     */
    private class SignersLayoutListener(
        val view: View,
        val owner: AddSignersView,
        val indicateState: Boolean,
        val order: Boolean,
        val list: List<SigningTaskBean>?,
        val callback: ((Int, SigningTaskBean) -> Unit)?,
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * removeOnGlobalLayoutListener needs API 16.
         */
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
        override fun onGlobalLayout() {
            // Passes with a zero size are skipped; the listener removes itself on the first
            // measured pass, so its values are applied once.
            if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                view.findViewById<SigningTaskTopView>(R.id.id_add_signers_topview)
                    .apply {
                        setIndicateState(indicateState)
                        setOrder(order)
                    }
                owner.signerAdapter?.apply {
                    // A null list keeps the adapter's current signers.
                    list?.let { signers -> setSigners(signers) }
                    setEditable(order)
                    setOnRemoveCallback(callback)
                }
                // Guest mode comes from the shared signing type held by SigningTaskTopMenuView.
                owner.setGuestMode(SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.GUEST_SIGNING)
            }
        }
    }

    /**
     * One-shot top-bar setup: passes templateType, switches the bar to the signers task mode and
     * registers this view for its button clicks, so onAddMeClicked and onAddOtherClicked fire only
     * after it has run.
     */
    private class TopViewLayoutListener(val view: View, val owner: AddSignersView) :
        ViewTreeObserver.OnGlobalLayoutListener {

        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
        override fun onGlobalLayout() {
            if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this@TopViewLayoutListener)
                // findViewById called on the top bar returns the bar itself when its own id
                // matches.
                view.findViewById<SigningTaskTopView>(R.id.id_add_signers_topview).run {
                    top_templateType = owner.templateType
                    setTaskMode(SigningTaskTopView.TaskMode.TASK_SIGNERS)
                    buttonClickCallBack = owner
                }
            }
        }
    }
}
