/*
 * Logs Firebase Analytics events for an in-app purchase screen, chosen by the mode that opened it.
 * The constructor reads the mode name from the intent extra "iapOpenMode", stores it, and logs the
 * matching open event at once. logEnterEvent and logExitEvent later reuse that stored mode, each
 * choosing between two event names by a boolean flag. A missing or empty extra, or the mode
 * OTHERS, produces no events from any method. The stored mode is the only state, so the two
 * logging methods can be called any number of times and in any order after construction.
 */
package com.briribex.android.signhere.utils.firebase;

import android.content.Intent;
import android.text.TextUtils;

public class IAPFirebaseManager {
    /**
     * Null when the intent carried no mode; both logging methods check it first.
     */
    private IapOpenMode iapOpenMode;

    /**
     * A non-empty extra must match an IapOpenMode constant name exactly, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    public IAPFirebaseManager(Intent intent) {
        String mode = intent.getStringExtra( "iapOpenMode" );
        // An absent or empty extra leaves iapOpenMode null, and no open event is logged.
        if (TextUtils.isEmpty( mode )) return;

        iapOpenMode = IapOpenMode.valueOf( mode );

        // OTHERS has no case here, so it is stored but logs no open event.
        switch (iapOpenMode) {
            // Each case sends exactly one fixed open event for its mode. The CB and RB variants
            // each map to their own event name.
            case SIGN_TASK_ME:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_SIGN_TASK_ME_OPEN );
                break;
            case SIGN_TASK_OTHER:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_SIGN_TASK_OTHER_OPEN );
                break;
            case ACCOUNT:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_ACCOUNT_OPEN );
                break;
            case PASS_CODE:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_PASS_CODE_OPEN );
                break;
            case READER_SEND:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_READER_SEND_OPEN );
                break;
            case READER_CREATE_FORM_TOOLS_CB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_CB_OPEN );
                break;
            case READER_CREATE_FORM_TOOLS_RB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_RB_OPEN );
                break;
            case READER_SELF_SIGN_TOOLS_CB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_CB_OPEN );
                break;
            case READER_SELF_SIGN_TOOLS_RB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_RB_OPEN );
                break;
            // As the last case, it needs no break, because control leaves the switch anyway.
            case OTP_SMS:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( FirebaseEventNames.IAP_OTP_SMS_OPEN );
        }
    }

    /**
     * isSnifferClick picks the _ENTER_SNIFFER event over the plain _ENTER event for the stored
     * mode. For example, ACCOUNT with true logs IAP_ACCOUNT_ENTER_SNIFFER, and with false logs
     * IAP_ACCOUNT_ENTER.
     */
    public void logEnterEvent(boolean isSnifferClick) {
        // Without a mode from the constructor there is no event family to choose from, so nothing
        // is logged.
        if (iapOpenMode == null) return;
        // OTHERS matches no case and logs nothing.
        switch (iapOpenMode) {
            case SIGN_TASK_ME:
                // The ternary is evaluated once per call, so each call logs exactly one event for
                // a handled mode.
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_SIGN_TASK_ME_ENTER_SNIFFER : FirebaseEventNames.IAP_SIGN_TASK_ME_ENTER );
                break;
            case SIGN_TASK_OTHER:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_SIGN_TASK_OTHER_ENTER_SNIFFER : FirebaseEventNames.IAP_SIGN_TASK_OTHER_ENTER );
                break;
            case ACCOUNT:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_ACCOUNT_ENTER_SNIFFER : FirebaseEventNames.IAP_ACCOUNT_ENTER );
                break;
            case PASS_CODE:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_PASS_CODE_ENTER_SNIFFER : FirebaseEventNames.IAP_PASS_CODE_ENTER );
                break;
            case READER_SEND:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_READER_SEND_ENTER_SNIFFER : FirebaseEventNames.IAP_READER_SEND_ENTER );
                break;
            case READER_CREATE_FORM_TOOLS_CB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_CB_ENTER_SNIFFER : FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_CB_ENTER );
                break;
            case READER_CREATE_FORM_TOOLS_RB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_RB_ENTER_SNIFFER : FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_RB_ENTER );
                break;
            case READER_SELF_SIGN_TOOLS_CB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_CB_ENTER_SNIFFER : FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_CB_ENTER );
                break;
            case READER_SELF_SIGN_TOOLS_RB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_RB_ENTER_SNIFFER : FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_RB_ENTER );
                break;
            case OTP_SMS:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isSnifferClick ? FirebaseEventNames.IAP_OTP_SMS_ENTER_SNIFFER : FirebaseEventNames.IAP_OTP_SMS_ENTER );
                break;
        }
    }

    /**
     * Follows the same mapping as logEnterEvent, with isStayClick choosing the _EXIT_STAY event
     * over _EXIT. For example, OTP_SMS with false logs IAP_OTP_SMS_EXIT, and with true logs
     * IAP_OTP_SMS_EXIT_STAY.
     */
    public void logExitEvent(boolean isStayClick) {
        // A null mode returns before the switch, so calling this without a valid extra is harmless
        // and silent.
        if (iapOpenMode == null) return;
        // OTHERS again matches no case, so no exit event is logged for it.
        switch (iapOpenMode) {
            case SIGN_TASK_ME:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_SIGN_TASK_ME_EXIT_STAY : FirebaseEventNames.IAP_SIGN_TASK_ME_EXIT );
                break;
            case SIGN_TASK_OTHER:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_SIGN_TASK_OTHER_EXIT_STAY : FirebaseEventNames.IAP_SIGN_TASK_OTHER_EXIT );
                break;
            case ACCOUNT:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_ACCOUNT_EXIT_STAY : FirebaseEventNames.IAP_ACCOUNT_EXIT );
                break;
            case PASS_CODE:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_PASS_CODE_EXIT_STAY : FirebaseEventNames.IAP_PASS_CODE_EXIT );
                break;
            case READER_SEND:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_READER_SEND_EXIT_STAY : FirebaseEventNames.IAP_READER_SEND_EXIT );
                break;
            case READER_CREATE_FORM_TOOLS_CB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_CB_EXIT_STAY : FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_CB_EXIT );
                break;
            case READER_CREATE_FORM_TOOLS_RB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_RB_EXIT_STAY : FirebaseEventNames.IAP_READER_CREATE_FORM_TOOLS_RB_EXIT );
                break;
            case READER_SELF_SIGN_TOOLS_CB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_CB_EXIT_STAY : FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_CB_EXIT );
                break;
            case READER_SELF_SIGN_TOOLS_RB:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_RB_EXIT_STAY : FirebaseEventNames.IAP_READER_SELF_SIGN_TOOLS_RB_EXIT );
                break;
            case OTP_SMS:
                FirebaseEventUtils.getInstance().logAnalyticsEvent( isStayClick ? FirebaseEventNames.IAP_OTP_SMS_EXIT_STAY : FirebaseEventNames.IAP_OTP_SMS_EXIT );
                break;
        }
    }

    /**
     * Constant names are the exact strings accepted in the iapOpenMode extra, so renaming one
     * changes what callers must pass.
     */
    public enum IapOpenMode {
        ACCOUNT,
        READER_SEND,
        READER_SELF_SIGN_TOOLS_CB,
        READER_SELF_SIGN_TOOLS_RB,
        READER_CREATE_FORM_TOOLS_CB,
        READER_CREATE_FORM_TOOLS_RB,
        SIGN_TASK_ME,
        SIGN_TASK_OTHER,
        PASS_CODE,
        OTP_SMS,
        /**
         * Accepted from the intent, but none of the three switches has a case for it.
         */
        OTHERS
    }
}
