/*
 * Keeps the reader screen's in-memory index of form widgets by field name and passes each change
 * on to a callback. The maps stay empty until openSignTask runs. On the IO dispatcher,
 * openSignTask rebuilds the ungrouped-widget map, the group-member map, the group map and the list
 * of enabled field names, then gets a file from PDFOpenManager and opens it as a KMPDFDocument.
 * Later update, add and delete calls change those structures, most inside sync blocks on this
 * object or on the enabled list, and then notify the callback. dispose clears everything, cancels
 * the coroutine scope and closes the document.
 */
package com.briribex.android.signhere.flutter.screen.reader

import android.content.Context
import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.model.ReaderViewBundle
import com.briribex.android.signhere.flutter.pigeon.SignTaskType
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.sdkwrapper.open
import com.briribex.android.signhere.sdkwrapper.util.sync
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.Utils
import com.briribex.kmpdfkit.document.KMPDFDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlutterReaderViewModel(bundle: ReaderViewBundle, private val callback: FlutterReaderViewCallback) {
    val originalFilePath = bundle.filePath
    val signHereMode = bundle.signHereMode
    val isTemplate = bundle.taskType == SignTaskType.TEMPLATE
    val isFronted = bundle.taskType == SignTaskType.KIOSK

    /**
     * Assigned only in openDocument. It is null before the first open, after a failed open and
     * after dispose.
     */
    var kmpdfDocument: KMPDFDocument? = null
        private set

    /**
     * Launched work starts on the main thread and returns there after each withContext block. The
     * scope is cancelled in dispose and never recreated, so openSignTask launches nothing after
     * dispose.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * Holds widgets with no group, keyed by fieldName.
     */
    private val singleWidgetsMap = mutableMapOf<String, WidgetField>()
    /**
     * Maps a group's fieldName to its members by member fieldName. The same member objects also
     * sit in that group's widgetFields list, and setWidgetField, onGroupWidgetFieldUpdated,
     * onWidgetFieldDeleted and addWidgetField keep the two in step.
     */
    private val groupWidgetsMap = mutableMapOf<String, MutableMap<String, WidgetField>>()
    private val groupsMap = mutableMapOf<String, GroupWidgetField>()
    private val enabledFieldNamesImp = mutableListOf<String>()
    /**
     * Refers to the same list as enabledFieldNamesImp, not a copy, so readers see later additions
     * and removals.
     */
    val enabledFieldNames: List<String> = enabledFieldNamesImp
    private val currentFieldSettingImp = MutableStateFlow<BaseFieldSetting?>(null)
    val currentFieldSetting = currentFieldSettingImp.asStateFlow()
    val singleWidgets get() = singleWidgetsMap.values.toList()
    val groupWidgets get() = groupsMap.values.toList()
    /**
     * Builds a new list on every read: ungrouped widgets first, then the members of each group in
     * group order.
     */
    private val allWidgets: List<WidgetField> get() = singleWidgets + groupWidgets.map { it.widgetFields }.flatten()

    private fun initFields(
        singleWidgets: List<WidgetField>,
        groupWidgets: List<GroupWidgetField>,
    ) {
        // Clearing first makes a second open replace the earlier fields instead of merging with
        // them. If two widgets share a fieldName, the later one wins in the maps, but both names
        // are added to the enabled list.
        enabledFieldNamesImp.clear()

        singleWidgetsMap.clear()
        groupWidgetsMap.clear()
        groupsMap.clear()
        singleWidgets.forEach {
            singleWidgetsMap[it.fieldName] = it
        }
        groupWidgets.forEach { group ->
            group.widgetFields.forEach {
                groupWidgetsMap.getOrPut(group.fieldName) { mutableMapOf() }[it.fieldName] = it
            }
            groupsMap[group.fieldName] = group
        }

        // A field counts as enabled when it is fillable or reviewable. Ungrouped names come before
        // group members.
        singleWidgets.filter { it.fillable || it.reviewable }.apply {
            enabledFieldNamesImp.addAll(map { it.fieldName })
        }
        groupWidgets.map { it.widgetFields }.flatten().filter { it.fillable || it.reviewable }.apply {
            enabledFieldNamesImp.addAll(map { it.fieldName })
        }
    }

    /**
     * Looks in the ungrouped map first, then scans the groups in insertion order, and the first
     * group that holds the name wins. A null or unknown name gives null.
     */
    fun getWidgetFieldByName(fieldName: String?): WidgetField? {
        if (fieldName == null) return null
        return singleWidgetsMap[fieldName] ?: groupWidgetsMap.values.firstOrNull { widgets ->
            widgets.containsKey(fieldName)
        }?.get(fieldName)
    }

    fun getGroupWidgetFieldByName(fieldName: String?): GroupWidgetField? {
        if (fieldName == null) return null
        return groupsMap[fieldName]
    }

    /**
     * Replaces the stored copy under a lock on this object. A grouped widget updates only a group
     * that is already registered. An ungrouped widget is inserted if its name is new.
     */
    private fun setWidgetField(widgetField: WidgetField) = sync(this) {
        widgetField.groupFieldName?.let { groupName ->
            groupWidgetsMap[groupName]?.put(widgetField.fieldName, widgetField)
            groupsMap[groupName]?.widgetFields?.apply {
                val index = indexOfFirst { it.fieldName == widgetField.fieldName }
                set(index, widgetField)
            }
        } ?: run {
            singleWidgetsMap[widgetField.fieldName] = widgetField
        }
    }

    fun onWidgetFieldUpdated(widgetField: WidgetField) {
        setWidgetField(widgetField)

        // This block locks the list itself, not this object. An enabled name keeps its position,
        // or is appended if it is new. A disabled name loses its first occurrence.
        enabledFieldNamesImp.apply {
            sync(this) {
                if (widgetField.fillable || widgetField.reviewable) {
                    indexOfFirst { it == widgetField.fieldName }.let { index ->
                        if (index >= 0) set(index, widgetField.fieldName) else add(widgetField.fieldName)
                    }
                } else {
                    remove(widgetField.fieldName)
                }
            }
        }

        callback.onWidgetFieldUpdated(widgetField)
    }

    fun onWidgetFieldReviewed(widgetField: WidgetField, goToPage: Boolean) {
        setWidgetField(widgetField)
        callback.onWidgetFieldReviewed(widgetField, goToPage)
    }

    /**
     * Clearing before refilling drops members that are no longer in the new group. The enabled
     * list is not changed here.
     */
    fun onGroupWidgetFieldUpdated(groupWidgetField: GroupWidgetField) {
        sync(this) {
            groupWidgetsMap[groupWidgetField.fieldName]?.clear()
            groupWidgetField.widgetFields.forEach {
                groupWidgetsMap.getOrPut(groupWidgetField.fieldName) { mutableMapOf() }[it.fieldName] = it
            }
            groupsMap[groupWidgetField.fieldName] = groupWidgetField
        }
        callback.onGroupWidgetFiledUpdated(groupWidgetField)
    }

    /**
     * A grouped field is removed from both the group-member map and the group's list. If no
     * remaining member has defaultValue "true" and the group's force option is set, every
     * remaining member is made editable and the callback refreshes settings for the deleted
     * field's page. For example, deleting the only checked option of a forced three-option group
     * unlocks the other two.
     */
    fun onWidgetFieldDeleted(fieldName: String) {
        getWidgetFieldByName(fieldName)?.let { field ->
            if (field.groupFieldName != null) {
                sync(this@FlutterReaderViewModel) {
                    getGroupWidgetFieldByName(field.groupFieldName)?.also { group ->
                        groupWidgetsMap[group.fieldName]?.remove(fieldName)
                        group.widgetFields.removeAll { it.fieldName == fieldName }
                        // check activate other item
                        val activeNum = group.widgetFields.count { it.fieldSetting.defaultValue == "true" }
                        if (activeNum < 1 && group.fieldSetting.options.force) {
                            group.widgetFields.forEach { widgetField ->
                                widgetField.fieldSetting.isReadOnly = false
                            }
                            callback.updateFieldSettings(field.page)
                        }
                    }
                }
            } else {
                sync(this) { singleWidgetsMap.remove(fieldName) }
            }
            enabledFieldNamesImp.apply {
                sync(this) { remove(fieldName) }
            }
        }
    }

    /**
     * Only the two group maps change. Member names stay in enabledFieldNames, and the callback is
     * not told.
     */
    fun onGroupWidgetFieldDeleted(groupFieldName: String) {
        sync(this) {
            groupWidgetsMap.remove(groupFieldName)
            groupsMap.remove(groupFieldName)
        }
    }

    /**
     * A grouped widget is stored only if its group is already registered and the name is new. An
     * ungrouped widget never replaces an existing entry. The enabled-name append still happens
     * when the map insert is skipped.
     */
    fun addWidgetField(widgetField: WidgetField) {
        if (widgetField.groupFieldName != null) {
            getGroupWidgetFieldByName(widgetField.groupFieldName)?.also { group ->
                groupWidgetsMap[group.fieldName]?.also {
                    if (!it.containsKey(widgetField.fieldName)) {
                        it[widgetField.fieldName] = widgetField
                        group.widgetFields.add(widgetField)
                    }
                }
            }
        } else {
            if (!singleWidgetsMap.containsKey(widgetField.fieldName)) {
                singleWidgetsMap[widgetField.fieldName] = widgetField
            }
        }

        if (widgetField.fillable || widgetField.reviewable) {
            if (!enabledFieldNames.contains(widgetField.fieldName)) {
                enabledFieldNamesImp.apply {
                    sync(this) { add(widgetField.fieldName) }
                }
            }
        }
    }

    /**
     * A group whose name is already registered is ignored entirely.
     */
    fun addGroupWidgetField(groupWidgetField: GroupWidgetField) {
        if (!groupsMap.containsKey(groupWidgetField.fieldName)) {
            groupsMap[groupWidgetField.fieldName] = groupWidgetField
            groupWidgetField.widgetFields.forEach {
                groupWidgetsMap.getOrPut(groupWidgetField.fieldName) { mutableMapOf() }[it.fieldName] = it
            }
        }
    }

    fun addWidget(widgetField: WidgetField) {
        // Only these five field types reach the callback. Any other type is ignored.
        when (widgetField.fieldType) {
            FieldType.SIGNATURE,
            FieldType.TEXT_FIELD,
            FieldType.DATE_FIELD,
            FieldType.LINK,
            FieldType.IMAGE,
            -> {
                callback.addWidget(widgetField)
            }
            else -> return
        }
    }

    fun addGroupWidget(groupWidgetField: GroupWidgetField) {
        callback.addGroup(groupWidgetField)
    }

    /**
     * An unknown name leaves the current setting unchanged.
     */
    fun setCurrentFieldName(fieldName: String) {
        getWidgetFieldByName(fieldName)?.let { currentFieldSettingImp.value = it.fieldSetting }
    }

    /**
     * A widget or group whose id is not among the signer ids is sent to the callback for deletion,
     * but it stays in the maps here.
     */
    fun onSignersUpdated(signerId: List<String>) {
        groupsMap.filter { !signerId.contains(it.value.id) }.forEach {
            callback.deleteGroupWidget(it.value)
        }
        singleWidgetsMap.filter { !signerId.contains(it.value.id) }.forEach {
            callback.deleteWidget(it.value)
        }
        // Colors are assigned by position in signerId. Signers beyond the palette size get no
        // entry, so their widgets keep their current color. For example, with three signers and
        // two palette colors, the third signer's widgets keep their color.
        val signerToColor = linkedMapOf<String, Int>().apply {
            signerId.forEachIndexed { index, id ->
                if (index < Utils.SignerColors.size) {
                    put(id, Utils.SignerColors[index])
                }
            }
        }
        // Only widgets whose signer has a palette color different from their current one are
        // recolored in place and reported.
        val updateSingleWidgetFields = singleWidgetsMap.filter { signerToColor[it.value.id] != null && signerToColor[it.value.id] != it.value.color }.values.map {
            it.apply {
                color = signerToColor[it.id] ?: color
            }
        }
        val updateGroupWidgetFields = groupsMap.filter { signerToColor[it.value.id] != null && signerToColor[it.value.id] != it.value.color }.values.map {
            it.apply {
                color = signerToColor[it.id] ?: color
                // Group members take the group's new color.
                it.widgetFields.forEach { field ->
                    field.color = color
                }
            }
        }
        callback.updateFieldsColor(updateSingleWidgetFields, updateGroupWidgetFields)
    }

    fun onSignatureDeleted(signatureId: Long) {
        callback.onSignatureDeleted(signatureId)
    }

    fun removeAllFocus() {
        callback.removeAllFocus()
    }

    fun openSignTask(context: Context, widgetFields: List<WidgetField>, groupWidgetFields: List<GroupWidgetField>) {
        viewModelScope.launch {
            try {
                callback.showProgress()
                // initFields runs on an IO thread, so the maps are filled off the main thread.
                val file = withContext(Dispatchers.IO) {
                    initFields(widgetFields, groupWidgetFields)
                    PDFOpenManager.openSignTask(context, originalFilePath, allWidgets)
                }
                openDocument(context, file.canonicalPath)
            } catch (e: Throwable) {
                ToastUtil.showToast(R.string.error_tip)
            } finally {
                callback.hideProgress()
            }
        }
    }

    private fun openDocument(context: Context, filePath: String, password: String? = null) {
        // The previous document is closed before a new one replaces it.
        kmpdfDocument?.close()
        kmpdfDocument = null
        kmpdfDocument = KMPDFDocument(context)
        val error = kmpdfDocument!!.open(filePath, null, password)
        // On any result other than success, the new document is closed and the field is left null.
        // The callback receives the error code either way.
        if (error != KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess) {
            kmpdfDocument?.close()
            kmpdfDocument = null
        }
        callback.onDocumentOpened(error)
    }

    /**
     * After this call, openSignTask can no longer launch work because the scope stays cancelled.
     */
    fun dispose() {
        // clear
        singleWidgetsMap.clear()
        groupWidgetsMap.clear()
        groupsMap.clear()
        enabledFieldNamesImp.clear()

        viewModelScope.cancel()
        kmpdfDocument?.close()
        kmpdfDocument = null
    }
}
