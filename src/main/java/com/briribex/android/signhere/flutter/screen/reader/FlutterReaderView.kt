/*
 * Hosts a PDF reader as a Flutter platform view and bridges it in both directions: calls from Dart
 * arrive through the host API registered on the engine's binary messenger, and events go back
 * through flutterApi. The sign mode held by the view model sets the annotation controller's
 * permissions at construction. Once the document reports a successful open, the same mode also
 * picks the mode proxy and the context menu listener. Reader callbacks about widget edits,
 * creation, deletion and review reach the proxy only when it implements the matching listener
 * interface, while add and delete notifications update the view model. Construction also publishes
 * this instance and placeholder strings into the shared WidgetHelper, and dispose resets it only
 * if this instance is still the one registered there.
 */
package com.briribex.android.signhere.flutter.screen.reader

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.api.ReaderViewFlutterApi
import com.briribex.android.signhere.flutter.api.ReaderViewHostApi
import com.briribex.android.signhere.flutter.model.ReaderViewBundle
import com.briribex.android.signhere.flutter.pigeon.HostFlutterPageAPI
import com.briribex.android.signhere.screen.signreader.listener.CreateWidgetListener
import com.briribex.android.signhere.screen.signreader.listener.DeleteWidgetListener
import com.briribex.android.signhere.screen.signreader.listener.OnGroupWidgetFieldUpdatedListener
import com.briribex.android.signhere.screen.signreader.listener.OnLoadAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnReviewChangedListener
import com.briribex.android.signhere.screen.signreader.listener.OnSignatureRemoveListener
import com.briribex.android.signhere.screen.signreader.listener.OnWidgetFieldUpdatedListener
import com.briribex.android.signhere.screen.signreader.listener.TextFabListener
import com.briribex.android.signhere.screen.signreader.proxy.AbstractSignModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.CreateFormModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.FillFormModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.ProxyListener
import com.briribex.android.signhere.screen.signreader.proxy.ReadOnlyModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.ReviewingModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.SelfSignModeProxy
import com.briribex.android.signhere.sdkwrapper.DSReaderView
import com.briribex.android.signhere.sdkwrapper.ReaderViewAnnotationController
import com.briribex.android.signhere.sdkwrapper.SignHereMode
import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.contextmenu.CreateFormContextMenuListener
import com.briribex.android.signhere.sdkwrapper.contextmenu.FillFormContextMenuListener
import com.briribex.android.signhere.sdkwrapper.contextmenu.ReadOnlyContextMenuListener
import com.briribex.android.signhere.sdkwrapper.contextmenu.ReviewingContextMenuListener
import com.briribex.android.signhere.sdkwrapper.contextmenu.SelfSignContextMenuListener
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.IReaderViewCallback
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * Serves as the platform view, the reader's callback target and the proxies' listener at once, so
 * events from the reader, from Dart and from the active proxy all pass through this one object.
 */
@SuppressLint("ViewConstructor")
@Suppress("TooManyFunctions", "LargeClass")
class FlutterReaderView(
    private val context: Context,
    private val flutterEngine: FlutterEngine,
    bundle: ReaderViewBundle,
) : PlatformView, FlutterReaderViewCallback, IReaderViewCallback, ProxyListener {
    /**
     * Runs on the main thread and is cancelled in dispose, so work launched in it stops when
     * Flutter disposes the view.
     */
    val lifecycleScope = CoroutineScope(Dispatchers.Main)
    /**
     * Built from the bundle with this view passed in; the sign mode, the widget lists, the
     * document and the original file path used below all come from it.
     */
    val viewModel = FlutterReaderViewModel(bundle, this)

    /**
     * Inflated without a parent; the reader view is added to its container only after
     * onDocumentOpened reports success and initReaderView runs.
     */
    internal val root = LayoutInflater.from(context).inflate(R.layout.view_sign_reader, null)
    val readerView = DSReaderView(context).apply {
        // Context menu events are forwarded to the current proxy; while the proxy is still null
        // they are dropped.
        onContextMenuStatusChangedListener = object : WidgetContextMenuListener.OnContextMenuStatusChangedListener {
            override fun onContextMenuShow(kmpdfWidget: KMPDFAnnotation) {
                signModeProxy?.onContextMenuShow(kmpdfWidget)
            }

            override fun onContextMenuHide() {
                signModeProxy?.onContextMenuHide()
            }
        }
    }
    /**
     * Serves calls from Dart; registered on the messenger in init and unregistered in dispose.
     */
    private val hostApi = ReaderViewHostApi(context, this)
    val flutterApi = ReaderViewFlutterApi(flutterEngine.dartExecutor.binaryMessenger)
    /**
     * Created on first use; it only repositions the text settings button, is attached in
     * initReaderView and is detached in dispose.
     */
    private val globalLayoutListener by lazy { GlobalLayoutListener(this) }
    internal val textSettingFloatingBtn: FloatingActionButton by lazy {
        root.findViewById(R.id.fab_signReader_textSetting)
    }
    /**
     * Null until a successful document open creates it, and null again after dispose; every
     * listener getter below then yields null, so the forwarding overrides do nothing.
     */
    var signModeProxy: AbstractSignModeProxy? = null
        private set
    var widgetContextMenuListener: WidgetContextMenuListener? = null
        private set

    /**
     * The host API is registered before onReaderViewInitialized is sent, so Dart calls made in
     * response can already be served. WidgetHelper is shared, so the most recently constructed
     * view becomes the one it refers to.
     */
    init {
        HostFlutterPageAPI.setUp(flutterEngine.dartExecutor.binaryMessenger, hostApi)
        flutterApi.onReaderViewInitialized()
        WidgetHelper.flutterReaderView = this
        WidgetHelper.defaultSignaturePlaceholder = context.getString(R.string.default_placeholder_signature)
        WidgetHelper.defaultDateFieldPlaceholder = context.getString(R.string.default_placeholder_datefield)
        WidgetHelper.defaultTextFieldPlaceholder = context.getString(R.string.default_placeholder_textfield)
        WidgetHelper.defaultLinkFieldPlaceholder = context.getString(R.string.default_placeholder_linkfield)
        WidgetHelper.defaultImageFieldPlaceholder = context.getString(R.string.default_placeholder_imagefield)
        initReaderViewController()
    }

    /**
     * Each getter re-reads signModeProxy and casts it to one listener interface, so a missing
     * proxy or one that lacks the interface makes the caller skip the event.
     */
    private inline val onWidgetFieldUpdatedListener: OnWidgetFieldUpdatedListener?
        get() = signModeProxy as? OnWidgetFieldUpdatedListener
    private inline val onGroupWidgetFieldUpdatedListener: OnGroupWidgetFieldUpdatedListener?
        get() = signModeProxy as? OnGroupWidgetFieldUpdatedListener
    private inline val createWidgetListener: CreateWidgetListener?
        get() = signModeProxy as? CreateWidgetListener
    private inline val deleteWidgetListener: DeleteWidgetListener?
        get() = signModeProxy as? DeleteWidgetListener
    private inline val onLoadAnnotationListener: OnLoadAnnotationListener?
        get() = signModeProxy as? OnLoadAnnotationListener
    private inline val onReviewChangedListener: OnReviewChangedListener?
        get() = signModeProxy as? OnReviewChangedListener
    private inline val onSignatureRemoveListener: OnSignatureRemoveListener?
        get() = signModeProxy as? OnSignatureRemoveListener
    private inline val textFabListener: TextFabListener?
        get() = signModeProxy as? TextFabListener

    /**
     * Maps the mode to three controller switches, at most one of which is true. For example,
     * REVIEWING enables only widget clicks, while READ_ONLY and REVIEWED disable all three.
     */
    private fun initReaderViewController() {
        ReaderViewAnnotationController.setReaderViewAnnotImplRegistry(readerView)
        when (viewModel.signHereMode) {
            SignHereMode.READ_ONLY, SignHereMode.REVIEWED -> {
                ReaderViewAnnotationController.isCreateAndModifyWidgetEnabled = false
                ReaderViewAnnotationController.isFillWidgetEnabled = false
                ReaderViewAnnotationController.isClickWidgetEnabled = false
            }
            SignHereMode.FILL_FORM, SignHereMode.MODIFYING -> {
                ReaderViewAnnotationController.isCreateAndModifyWidgetEnabled = false
                ReaderViewAnnotationController.isFillWidgetEnabled = true
                ReaderViewAnnotationController.isClickWidgetEnabled = false
            }
            SignHereMode.REVIEWING -> {
                ReaderViewAnnotationController.isCreateAndModifyWidgetEnabled = false
                ReaderViewAnnotationController.isFillWidgetEnabled = false
                ReaderViewAnnotationController.isClickWidgetEnabled = true
            }
            SignHereMode.SELF_SIGN, SignHereMode.GUEST_SIGN, SignHereMode.CREATE_FORM -> {
                ReaderViewAnnotationController.isCreateAndModifyWidgetEnabled = true
                ReaderViewAnnotationController.isFillWidgetEnabled = false
                ReaderViewAnnotationController.isClickWidgetEnabled = false
            }
        }
    }

    /**
     * Creates the proxy for the mode, seeds it with the view model's single and group widgets,
     * then builds the reader; the proxy's listener is set last, after initReaderView returns.
     */
    private fun initSignModeProxy() {
        signModeProxy = when (viewModel.signHereMode) {
            SignHereMode.READ_ONLY, SignHereMode.REVIEWED, SignHereMode.GUEST_SIGN -> ReadOnlyModeProxy(this)
            SignHereMode.FILL_FORM, SignHereMode.MODIFYING -> FillFormModeProxy(this)
            SignHereMode.REVIEWING -> ReviewingModeProxy(this)
            SignHereMode.SELF_SIGN -> SelfSignModeProxy(this)
            SignHereMode.CREATE_FORM -> CreateFormModeProxy(this)
        }.also {
            it.init(viewModel.singleWidgets, viewModel.groupWidgets)

            // Runs once after the first page load: recolours the widgets and lets the proxy set up
            // its context menu handling.
            initReaderView {
                WidgetHelper.changeWidgetsColor()
                it.initContextMenuListener()
            }
            it.proxyListener = this
        }
    }

    private fun initReaderView(onLoadPageComplete: () -> Unit): Boolean {
        root.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        val container = root.findViewById<RelativeLayout>(R.id.viewGroup_signReader_container)
        // The task unregisters itself after running, so onLoadPageComplete fires only for the
        // first completed page load.
        readerView.setOnLoadPageCompleteTask {
            onLoadPageComplete()
            readerView.setOnLoadPageCompleteTask(null)
        }
        // Fires on each annotation load; the value it supplies is passed unchanged to
        // WidgetHelper, to the proxy's completion hook and to Dart as the changed page.
        readerView.setOnAnnotationsLoadCompleteListener {
            WidgetHelper.updateFieldSettings(it)
            onLoadAnnotationListener?.onLoadAnnotationsComplete()
            flutterApi.pageChanged(it)
        }
        // The text settings button shows only when the keyboard opens and the proxy asks for it,
        // and the Flutter toolbar is then hidden; every other case, including no proxy, hides the
        // button.
        readerView.setOnSoftKeyboardStatusChangedListener {
            val listener = textFabListener
            if (it && listener?.shouldShowTextFab() == true) {
                textSettingFloatingBtn.visibility = View.VISIBLE
                flutterApi.hideToolBar()
            } else {
                textSettingFloatingBtn.visibility = View.GONE
            }
        }
        readerView.setKMPDFDocument(viewModel.kmpdfDocument)
        // Sets single-page, vertical, non-continuous mode before the reader is added to the
        // container.
        readerView.isDoublePageMode = false
        readerView.isVerticalMode = true
        readerView.isContinueMode = false
        container.addView(readerView)

        // The same listener instance goes to the reader and to widgetContextMenuListener, so both
        // refer to one object.
        readerView.readerViewCallback = this
        createWidgetContextMenuListener().let {
            readerView.contextMenuShowListener = it
            widgetContextMenuListener = it
        }
        textSettingFloatingBtn.setOnClickListener {
            textFabListener?.onTextFabClick()
        }

        return true
    }

    @Suppress("TooGenericExceptionCaught")
    private fun onRefreshPageNumberIndicator(isNativeRefresh: Boolean = false) {
        try {
            if (isNativeRefresh) {
                viewModel.kmpdfDocument?.reload()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Uses the same mode grouping as initSignModeProxy; only the fill form listener also receives
     * the view model's isFronted flag.
     */
    private fun createWidgetContextMenuListener(): WidgetContextMenuListener =
        when (viewModel.signHereMode) {
            SignHereMode.READ_ONLY, SignHereMode.REVIEWED, SignHereMode.GUEST_SIGN -> ReadOnlyContextMenuListener(
                readerView
            )
            SignHereMode.FILL_FORM, SignHereMode.MODIFYING -> FillFormContextMenuListener(readerView, viewModel.isFronted)
            SignHereMode.REVIEWING -> ReviewingContextMenuListener(readerView)
            SignHereMode.SELF_SIGN -> SelfSignContextMenuListener(readerView)
            SignHereMode.CREATE_FORM -> CreateFormContextMenuListener(readerView)
        }

    fun getString(@StringRes resId: Int): String = context.getString(resId)
    fun getString(@StringRes resId: Int, args: Int): String = context.getString(resId, args)
    fun showToast(@StringRes resId: Int) = ToastUtil.showToast(resId)

    override fun getView() = root

    /**
     * Cancels coroutines and drops references first. Shared registrations are cleared only if
     * WidgetHelper still points here, so disposing an older view after a newer one was built
     * leaves the newer view's host API and WidgetHelper state in place.
     */
    override fun dispose() {
        lifecycleScope.cancel()
        widgetContextMenuListener = null
        signModeProxy = null
        viewModel.dispose()
        root.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        if (WidgetHelper.flutterReaderView == this) {
            HostFlutterPageAPI.setUp(flutterEngine.dartExecutor.binaryMessenger, null)
            WidgetHelper.reset()
        }
    }

    /**
     * A tap on the document area toggles the Flutter toolbar.
     */
    override fun onTapMainDocArea() {
        flutterApi.toggleToolBar()
    }

    override fun onMoveToChild(pageIndex: Int) {
        // Any open widget context menu is closed when the reader moves to another page.
        readerView.contextMenuShowListener?.dismissContextMenu()
        onRefreshPageNumberIndicator()
    }

    override fun onEndScroll() {
        onRefreshPageNumberIndicator()
    }

    override fun onScrolling() {
        onRefreshPageNumberIndicator()
    }

    override fun showProgress() {
        flutterApi.showProgress()
    }

    override fun hideProgress() {
        flutterApi.hideProgress()
    }

    override fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(readerView)
    }

    /**
     * Success builds the proxy and the reader; any other result, including null, shows an error
     * toast and deletes the file at the original path.
     */
    override fun onDocumentOpened(result: KMPDFDocument.PSOPDFDocumentError?) {
        when (result) {
            KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess -> initSignModeProxy()
            else -> {
                ToastUtil.showToast(R.string.error_tip)
                File(viewModel.originalFilePath).delete()
            }
        }
    }

    /**
     * Picks the listener method by field type; types without a branch are ignored, and nothing
     * happens when the proxy lacks the listener.
     */
    override fun onWidgetFieldUpdated(widgetField: WidgetField) {
        val listener = onWidgetFieldUpdatedListener ?: return
        when (widgetField.fieldType) {
            FieldType.SIGNATURE -> listener.onSignatureFieldUpdated(widgetField)
            FieldType.TEXT_FIELD -> listener.onTextFieldUpdated(widgetField)
            FieldType.DATE_FIELD -> listener.onDateFieldUpdated(widgetField)
            FieldType.CHECKBOX -> listener.onCheckBoxFieldUpdated(widgetField)
            FieldType.RADIO -> listener.onRadioButtonFieldUpdated(widgetField)
            FieldType.LINK -> listener.onLinkFieldUpdated(widgetField)
            FieldType.IMAGE -> listener.onImageFieldUpdated(widgetField)
            else -> {}
        }
    }

    /**
     * Only checkbox and radio groups are forwarded; other group types fall through.
     */
    override fun onGroupWidgetFiledUpdated(groupWidgetField: GroupWidgetField) {
        val listener = onGroupWidgetFieldUpdatedListener ?: return
        when (groupWidgetField.filedGroupType) {
            FieldGroupType.CHECKBOX -> listener.onCheckBoxGroupUpdated(groupWidgetField)
            FieldGroupType.RADIO -> listener.onRadioButtonGroupUpdated(groupWidgetField)
            else -> {}
        }
    }

    /**
     * Creates single widgets only; checkbox and radio fields have no branch here and are created
     * as groups through addGroup.
     */
    override fun addWidget(widgetField: WidgetField) {
        val listener = createWidgetListener ?: return
        when (widgetField.fieldType) {
            FieldType.SIGNATURE -> listener.createSignatureWidget(widgetField)
            FieldType.TEXT_FIELD -> listener.createTextWidget(widgetField)
            FieldType.DATE_FIELD -> listener.createDateWidget(widgetField)
            FieldType.LINK -> listener.createLinkWidget(widgetField)
            FieldType.IMAGE -> listener.createImageWidget(widgetField)
            else -> {}
        }
    }

    override fun addGroup(groupWidgetField: GroupWidgetField) {
        val listener = createWidgetListener ?: return
        when (groupWidgetField.filedGroupType) {
            FieldGroupType.CHECKBOX -> listener.createCheckBoxGroup(groupWidgetField)
            FieldGroupType.RADIO -> listener.createRadioButtonGroup(groupWidgetField)
            else -> {}
        }
    }

    /**
     * Forwarded to any proxy, since every proxy is an AbstractSignModeProxy; does nothing before
     * the proxy exists.
     */
    override fun updateFieldSettings(pageIndex: Int) {
        signModeProxy?.updateFieldSettings(pageIndex)
    }

    override fun updateFieldsColor(widgetFields: List<WidgetField>, groupWidgetFields: List<GroupWidgetField>) {
        signModeProxy?.updateFieldsColor(widgetFields, groupWidgetFields)
    }

    override fun onWidgetFieldReviewed(widgetField: WidgetField, goToPage: Boolean) {
        onReviewChangedListener?.onReviewChanged(widgetField, goToPage)
    }

    override fun onSignatureDeleted(signatureId: Long) {
        onSignatureRemoveListener?.onSignatureRemove(signatureId)
    }

    override fun removeAllFocus() {
        WidgetHelper.removeAllAnnotFocus()
    }

    override fun showReadOnlyCanceledMessage() {
        flutterApi.showReadOnlyCanceledMessage()
    }

    /**
     * Stores the new field in the view model.
     */
    override fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField) {
        viewModel.addWidgetField(widgetField)
    }

    override fun onAddGroup(kmpdfAnnotation: KMPDFAnnotation, groupWidgetField: GroupWidgetField) {
        viewModel.addGroupWidgetField(groupWidgetField)
    }

    /**
     * Passes the annotation's id, read through the id extension, to the view model.
     */
    override fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        viewModel.onWidgetFieldDeleted(kmpdfAnnotation.id)
    }

    /**
     * Group deletion is keyed by field name; a null widget or a null field name is ignored.
     */
    override fun onDeleteGroup(customWidget: CustomWidget?) {
        customWidget?.fieldName?.let {
            viewModel.onGroupWidgetFieldDeleted(it)
        }
    }

    /**
     * Annotation updates are reported to Dart as the updated widget field.
     */
    override fun onAnnotationUpdated(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField) {
        flutterApi.handleWidgetUpdate(widgetField)
    }

    override fun onRecordLastJumpPageNum(lastPageIndex: Int) {
        // Unused
    }

    override fun deleteWidget(widgetField: WidgetField) {
        deleteWidgetListener?.deleteWidget(widgetField)
    }

    override fun deleteGroupWidget(groupWidgetField: GroupWidgetField) {
        deleteWidgetListener?.deleteGroupWidget(groupWidgetField)
    }

    /**
     * Works only while the proxy's class is exactly FillFormModeProxy, not a subclass. Signature
     * and image fields are looked up as signature widgets, and text, date and link fields as text
     * widgets. A lookup that finds nothing or a widget of another type does nothing. Scaling is
     * turned off before the widget is focused on its page.
     */
    fun openWidgetEditor(widgetField: WidgetField) {
        val proxy = signModeProxy ?: return
        if (proxy::class != FillFormModeProxy::class) return
        when (widgetField.fieldType) {
            FieldType.SIGNATURE -> {
                val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
                (widgetImpl as? KMPDFSignatureWidgetImpl)?.let {
                    it.setScaleEnabled(false)
                    WidgetHelper.focusWidget(it, widgetField.page)
                }
            }
            FieldType.TEXT_FIELD -> {
                val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
                (widgetImpl as? KMPDFTextWidgetImpl)?.let {
                    it.setScaleEnabled(false)
                    WidgetHelper.focusWidget(it, widgetField.page)
                }
            }
            FieldType.DATE_FIELD -> {
                val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
                (widgetImpl as? KMPDFTextWidgetImpl)?.let {
                    it.setScaleEnabled(false)
                    WidgetHelper.focusWidget(it, widgetField.page)
                }
            }
            FieldType.LINK -> {
                val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
                (widgetImpl as? KMPDFTextWidgetImpl)?.let {
                    it.setScaleEnabled(false)
                    WidgetHelper.focusWidget(it, widgetField.page)
                }
            }
            FieldType.IMAGE -> {
                val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
                (widgetImpl as? KMPDFSignatureWidgetImpl)?.let {
                    it.setScaleEnabled(false)
                    WidgetHelper.focusWidget(it, widgetField.page)
                }
            }
            else -> {}
        }
    }

    /**
     * Uses the same exact-class check as openWidgetEditor; once a group widget is found, the
     * group's page must be non-null, since the !! throws otherwise.
     */
    fun focusGroupWidget(groupWidgetField: GroupWidgetField) {
        val proxy = signModeProxy ?: return
        if (proxy::class != FillFormModeProxy::class) return
        WidgetHelper.getWidgetGroup(groupWidgetField)?.let {
            it.setScaleEnabled(false)
            WidgetHelper.focusWidget(it, groupWidgetField.page!!)
        }
    }
}
