/*
 * Converts a field setting received from Flutter into the native BaseFieldSetting model. It fills
 * each field type's missing options with that type's own defaults. The function yields null when
 * no page index can be resolved or the type string does not parse. The widget conversions in this
 * package call it with a page index they have already resolved.
 */
package com.briribex.android.signhere.flutter.ext

import com.briribex.android.signhere.flutter.pigeon.FieldSetting_Pigeon
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.DateFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.TextFieldSetting
import com.briribex.android.signhere.sdkwrapper.model.date.DateFormat
import com.briribex.android.signhere.sdkwrapper.model.date.DateSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldValueType
import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment
import com.briribex.android.signhere.sdkwrapper.model.text.TextValidation

/**
 * The page index defaults to the setting's own page converted to Int, so a page of 3 gives index
 * 3. Callers that already know the page, such as toWidgetField, pass it in explicitly.
 */
internal fun FieldSetting_Pigeon.toBaseFieldSetting(pageIndex: Int? = page?.toInt()): BaseFieldSetting? {
    // A field cannot be placed without a page, so a missing page drops the whole setting instead
    // of guessing one.
    if (pageIndex == null) return null
    // An unrecognised type string makes parse return null, and the field is skipped. The value
    // type may stay null because only the SIGNATURE and IMAGE branches read it.
    val type = FieldType.parse(type) ?: return null
    val valueType = FieldValueType.parse(valueType)
    val options = options
    // The when is used as the result expression, so every FieldType value needs a branch here for
    // the code to compile.
    return when (type) {
        // Checkboxes default to optional and editable. The default value is stored as text and
        // becomes "false" when absent, so an unset checkbox starts unchecked.
        FieldType.CHECKBOX -> {
            BaseFieldSetting(
                fieldType = type,
                defaultType = options.defaultType,
                fieldName = objectId,
                pageIndex = pageIndex,
                isRequired = options.force ?: false,
                isReadOnly = options.isReadOnly ?: false,
                defaultValue = options.defaultValue?.toString() ?: "false",
                fieldGroupObjectId = groupObjectId
            )
        }
        // Radio buttons use exactly the same defaults as checkboxes, including the "false" default
        // value.
        FieldType.RADIO -> {
            BaseFieldSetting(
                fieldType = type,
                defaultType = options.defaultType,
                fieldName = objectId,
                pageIndex = pageIndex,
                isRequired = options.force ?: false,
                isReadOnly = options.isReadOnly ?: false,
                defaultValue = options.defaultValue?.toString() ?: "false",
                fieldGroupObjectId = groupObjectId
            )
        }
        // Unlike checkboxes, text fields default to required and multi-line. Font size defaults to
        // 14 and length to 500. A fontSize of 12.0 truncates to 12, and an unknown alignment
        // string falls back to TextFieldSetting.DEFAULT_ALIGNMENT.
        FieldType.TEXT_FIELD -> {
            BaseFieldSetting(
                fieldType = type,
                defaultType = options.defaultType,
                fieldName = objectId,
                pageIndex = pageIndex,
                isRequired = options.force ?: true,
                placeholder = options.placeholder,
                isMultiLine = options.isMultiLine ?: true,
                defaultValue = options.defaultValue?.toString() ?: "",
                isReadOnly = options.isReadOnly ?: false,
                fontSize = options.fontSize?.toInt() ?: 14,
                isFixedFontSize = options.isFontSizeFixed ?: false,
                alignment = TextAlignment.parse(options.alignment) ?: TextFieldSetting.DEFAULT_ALIGNMENT,
                isFixedAlignment = options.isAlignmentFixed ?: false,
                length = options.length?.toInt() ?: 500,
                validation = TextValidation.parse(options.validation),
                validationRegex = options.validationRegex
            )
        }
        FieldType.SIGNATURE -> {
            // The value type decides how the signature field is built. Guest signatures and seals
            // are always required, whatever the force option says, and they carry no placeholder.
            when (valueType) {
                FieldValueType.GUEST_SIGNATURE -> {
                    BaseFieldSetting(
                        fieldType = type,
                        defaultType = options.defaultType,
                        fieldValueType = FieldValueType.GUEST_SIGNATURE,
                        fieldName = objectId,
                        pageIndex = pageIndex,
                        isRequired = true,
                        imageRaw = imageRaw
                    )
                }

                FieldValueType.SEAL -> {
                    BaseFieldSetting(
                        fieldType = type,
                        defaultType = options.defaultType,
                        fieldValueType = FieldValueType.SEAL,
                        fieldName = objectId,
                        pageIndex = pageIndex,
                        isRequired = true,
                        imageRaw = imageRaw
                    )
                }

                // Plain signatures honour the force option, defaulting to required, and they keep
                // the placeholder.
                FieldValueType.SIGNATURE -> {
                    BaseFieldSetting(
                        fieldType = type,
                        defaultType = options.defaultType,
                        fieldValueType = FieldValueType.SIGNATURE,
                        fieldName = objectId,
                        pageIndex = pageIndex,
                        isRequired = options.force ?: true,
                        placeholder = options.placeholder,
                        imageRaw = imageRaw
                    )
                }

                else -> {
                    // An unparsed or unlisted value type still yields a signature field with the
                    // same defaults as a plain signature. Its value type is left null.
                    BaseFieldSetting(
                        fieldType = type,
                        defaultType = options.defaultType,
                        fieldValueType = null,
                        fieldName = objectId,
                        pageIndex = pageIndex,
                        isRequired = options.force ?: true,
                        placeholder = options.placeholder,
                        imageRaw = imageRaw
                    )
                }
            }
        }
        // Date setting, format and alignment each fall back to the DateFieldSetting defaults when
        // their string does not parse. The zone stays null when absent, so a dateZone of 8 becomes
        // 8.0f.
        FieldType.DATE_FIELD -> {
            BaseFieldSetting(
                fieldType = type,
                defaultType = options.defaultType,
                fieldName = objectId,
                pageIndex = pageIndex,
                isRequired = options.force ?: true,
                placeholder = options.placeholder,
                defaultValue = options.defaultValue?.toString() ?: "",
                isReadOnly = options.isReadOnly ?: false,
                dateSetting = DateSetting.parse(options.dateSetting)
                    ?: DateFieldSetting.DEFAULT_DATE_SETTING,
                dateFormat = DateFormat.parse(options.dateFormat)
                    ?: DateFieldSetting.DEFAULT_DATE_FORMAT,
                zone = options.dateZone?.toFloat(),
                fontSize = options.fontSize?.toInt() ?: 14,
                isFixedFontSize = options.isFontSizeFixed ?: false,
                alignment = TextAlignment.parse(options.alignment)
                    ?: DateFieldSetting.DEFAULT_ALIGNMENT,
                isFixedAlignment = options.isAlignmentFixed ?: false,
            )
        }
        // Links reuse the text-field options but force single-line and fixed alignment. They never
        // fix the font size and set no length limit, ignoring the matching options.
        FieldType.LINK -> {
            BaseFieldSetting(
                fieldType = type,
                defaultType = options.defaultType,
                fieldName = objectId,
                pageIndex = pageIndex,
                isRequired = options.force ?: true,
                placeholder = options.placeholder,
                isMultiLine = false,
                defaultValue = options.defaultValue?.toString() ?: "",
                isReadOnly = options.isReadOnly ?: false,
                fontSize = options.fontSize?.toInt() ?: 14,
                isFixedFontSize = false,
                alignment = TextAlignment.parse(options.alignment) ?: TextFieldSetting.DEFAULT_ALIGNMENT,
                isFixedAlignment = true,
                length = null,
                validation = TextValidation.parse(options.validation),
                validationRegex = options.validationRegex
            )
        }
        // Images pass the parsed value type through, which may be null, and default to required.
        FieldType.IMAGE -> {
            BaseFieldSetting(
                fieldType = type,
                fieldValueType = valueType,
                defaultType = options.defaultType,
                fieldName = objectId,
                pageIndex = pageIndex,
                isRequired = options.force ?: true,
                placeholder = options.placeholder,
                imageRaw = imageRaw
            )
        }
    }
}
