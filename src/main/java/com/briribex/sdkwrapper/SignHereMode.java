/*
 * Declares five constants that have no fields or methods.
 */
package com.briribex.sdkwrapper;

@SuppressWarnings("WeakerAccess")
public enum SignHereMode {
    SELF_SIGN,
    GUEST_SIGN,
    READ_ONLY,
    CREATE_FORM,
    FILL_FORM
    ;
}
