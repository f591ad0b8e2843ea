/*
 * A single mutable data class holds the settings of every kind of form field on this screen, and
 * it implements each per-type setting interface so that one object can stand in for a signature,
 * date, text, checkbox, radio, link or image setting. Companion factories build a starting
 * instance for one field type, filling only the properties that type uses and leaving the rest
 * null. The setFieldSetting overloads then copy the editable properties from another setting of
 * the same kind into this instance in place. The class is Serializable, so every property type
 * must also be serializable for Java serialization to succeed.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

import com.briribex.android.signhere.sdkwrapper.model.date.DateFormat
import com.briribex.android.signhere.sdkwrapper.model.date.DateSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldValueType
import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment
import com.briribex.android.signhere.sdkwrapper.model.text.TextValidation
import java.io.Serializable

/**
 * fieldName, pageIndex and fieldGroupObjectId are vals, so no setFieldSetting call can move a
 * field or change its group. Data class equality and hashCode use every constructor property,
 * mutable ones included. A changed setting therefore changes the hash, so an instance should not
 * be mutated while it is a key in a hash-based collection.
 */
data class BaseFieldSetting(
        val fieldType: FieldType,
        val defaultType: String? = null,
        override var fieldValueType: FieldValueType? = null,
        override val fieldName: String,
        override val pageIndex: Int,
        override var isRequired: Boolean,

        /**
         * Signature, Date, TextField, TextBox share
         */
        override var placeholder: String? = null,
        override var isMultiLine: Boolean? = null,
        override var defaultValue: String? = null,
        override var isReadOnly: Boolean? = null,
        override var dateSetting: DateSetting? = null,
        override var dateFormat: DateFormat? = null,
        override var zone: Float? = null,
        override var fontSize: Int? = null,
        override var isFixedFontSize: Boolean? = null,
        override var alignment: TextAlignment? = null,
        override var isFixedAlignment: Boolean? = null,
        override var length: Int? = null,
        override var validation: TextValidation? = null,
        override var validationRegex: String? = null,
        override val fieldGroupObjectId: String? = null,
        override var imageRaw: String? = null
) : SignatureSetting, DateFieldSetting, TextFieldSetting, CheckBoxSetting, RadioButtonSetting, LinkFieldSetting, ImageFieldSetting, Serializable {

    companion object {
        /**
         * A signature starts out required, with only its value type and raw image optional.
         * Placeholder and all text and date properties stay null.
         */
        fun createDefaultSignatureSetting(
                fieldName: String,
                pageIndex: Int,
                signatureType: FieldValueType? = null,
                imageRaw: String? = null
        ): SignatureSetting = BaseFieldSetting(
                fieldType = FieldType.SIGNATURE,
                fieldValueType = signatureType,
                fieldName = fieldName,
                pageIndex = pageIndex,
                isRequired = true,
                imageRaw = imageRaw
        )

        /**
         * A date field starts single-line, with an empty default value and a 14-point font that is
         * not fixed. Its date setting, format and alignment come from the DateFieldSetting
         * constants. Zone and placeholder stay null.
         */
        fun createDefaultDateFieldSetting(fieldName: String, pageIndex: Int): DateFieldSetting = BaseFieldSetting(
                fieldType = FieldType.DATE_FIELD,
                fieldName = fieldName,
                pageIndex = pageIndex,
                isRequired = true,
                isMultiLine = false,
                defaultValue = "",
                isReadOnly = false,
                dateSetting = DateFieldSetting.DEFAULT_DATE_SETTING,
                dateFormat = DateFieldSetting.DEFAULT_DATE_FORMAT,
                fontSize = 14,
                isFixedFontSize = false,
                alignment = DateFieldSetting.DEFAULT_ALIGNMENT,
                isFixedAlignment = false
        )

        /**
         * A text field starts multi-line with a length of 500. Validation and its regex stay null,
         * so no validation is set by default.
         */
        fun createDefaultTextFieldSetting(fieldName: String, pageIndex: Int): TextFieldSetting = BaseFieldSetting(
                fieldType = FieldType.TEXT_FIELD,
                fieldName = fieldName,
                pageIndex = pageIndex,
                isRequired = true,
                isMultiLine = true,
                defaultValue = "",
                isReadOnly = false,
                fontSize = 14,
                isFixedFontSize = false,
                alignment = TextFieldSetting.DEFAULT_ALIGNMENT,
                isFixedAlignment = false,
                length = 500
        )

        /**
         * The default value is the string "false", not a Boolean. The field is not required unless
         * the caller passes true, and fieldGroupObjectId is stored as given.
         */
        fun createDefaultCheckBoxSetting(
                fieldName: String,
                pageIndex: Int,
                isRequired: Boolean = false,
                fieldGroupObjectId: String? = null
        ): CheckBoxSetting = BaseFieldSetting(
                fieldType = FieldType.CHECKBOX,
                fieldName = fieldName,
                pageIndex = pageIndex,
                isRequired = isRequired,
                defaultValue = "false",
                isReadOnly = false,
                fieldGroupObjectId = fieldGroupObjectId
        )

        /**
         * This matches the checkbox factory in every property except fieldType, which is RADIO.
         */
        fun createDefaultRadioButtonSetting(
                fieldName: String,
                pageIndex: Int,
                isRequired: Boolean = false,
                fieldGroupObjectId: String? = null
        ): RadioButtonSetting = BaseFieldSetting(
                fieldType = FieldType.RADIO,
                fieldName = fieldName,
                pageIndex = pageIndex,
                isRequired = isRequired,
                defaultValue = "false",
                isReadOnly = false,
                fieldGroupObjectId = fieldGroupObjectId
        )
    }

    /**
     * The overload is picked at compile time from the argument's static type. Because this class
     * implements every setting interface, passing a BaseFieldSetting typed as itself is ambiguous
     * and must be typed as one interface. Here only isRequired and placeholder are copied, so
     * fieldValueType and imageRaw keep their values.
     */
    fun setFieldSetting(signatureSetting: SignatureSetting) {
        isRequired = signatureSetting.isRequired
        placeholder = signatureSetting.placeholder
    }

    /**
     * Each value is copied as is, so a null in the source clears the value here. isMultiLine,
     * length and validation are left untouched.
     */
    fun setFieldSetting(dateFieldSetting: DateFieldSetting) {
        isRequired = dateFieldSetting.isRequired
        placeholder = dateFieldSetting.placeholder
        defaultValue = dateFieldSetting.defaultValue
        isReadOnly = dateFieldSetting.isReadOnly
        dateSetting = dateFieldSetting.dateSetting
        dateFormat = dateFieldSetting.dateFormat
        zone = dateFieldSetting.zone
        fontSize = dateFieldSetting.fontSize
        isFixedFontSize = dateFieldSetting.isFixedFontSize
        alignment = dateFieldSetting.alignment
        isFixedAlignment = dateFieldSetting.isFixedAlignment
    }

    /**
     * The text copy includes validation and validationRegex, but not dateSetting, dateFormat or
     * zone.
     */
    fun setFieldSetting(textFieldSetting: TextFieldSetting) {
        isRequired = textFieldSetting.isRequired
        placeholder = textFieldSetting.placeholder
        isMultiLine = textFieldSetting.isMultiLine
        defaultValue = textFieldSetting.defaultValue
        isReadOnly = textFieldSetting.isReadOnly
        fontSize = textFieldSetting.fontSize
        isFixedFontSize = textFieldSetting.isFixedFontSize
        alignment = textFieldSetting.alignment
        isFixedAlignment = textFieldSetting.isFixedAlignment
        length = textFieldSetting.length
        validation = textFieldSetting.validation
        validationRegex = textFieldSetting.validationRegex
    }

    /**
     * Only three values are copied. The group id is a val and keeps its value.
     */
    fun setFieldSetting(checkBoxSetting: CheckBoxSetting) {
        isRequired = checkBoxSetting.isRequired
        defaultValue = checkBoxSetting.defaultValue
        isReadOnly = checkBoxSetting.isReadOnly
    }

    /**
     * This copies the same three values as the checkbox overload.
     */
    fun setFieldSetting(radioButtonSetting: RadioButtonSetting) {
        isRequired = radioButtonSetting.isRequired
        defaultValue = radioButtonSetting.defaultValue
        isReadOnly = radioButtonSetting.isReadOnly
    }
}
