/*
 * A plain enum of eight modes, with no fields or methods.
 */
package com.briribex.android.signhere.sdkwrapper

enum class SignHereMode {
    SELF_SIGN, GUEST_SIGN, READ_ONLY, CREATE_FORM, FILL_FORM,
    REVIEWING, MODIFYING, REVIEWED
}
