/*
 * Builds analytics event descriptors as four-string arrays of action, category, label and name,
 * all with the action Click, through the single event helper. Most are @JvmField constants, which
 * Java reads as static fields sharing one array each. Others are functions that build a new array
 * on every call, plain properties that Java reaches through INSTANCE getters, or members of small
 * nested objects. Six functions return bare name strings instead of arrays.
 */
package com.briribex.android.signhere.utils.firebase

/**
 * Analytics events for [FirebaseEventUtils.logAnalyticsEvent]: each is {Action, Category, Label,
 * Event Name}; the few read as a plain name go to [FirebaseEventUtils.logEvent].
 */
object FirebaseEventNames {

    /**
     * Example: event("Attach", "camera", "attach_camera") gives ["Click", "Attach", "camera",
     * "attach_camera"]; the array type allows nulls, but every call here fills it with four
     * strings.
     */
    private fun event(category: String, label: String, name: String): Array<String?> =
        arrayOf("Click", category, label, name)

    /**
     * As with most entries, the category is the name's first word capitalised and the label its
     * remaining words with spaces: attach_camera gives Attach and camera.
     */
    @JvmField
    val ATTACH_CAMERA = event("Attach", "camera", "attach_camera")
    @JvmField
    val ATTACH_PHOTO = event("Attach", "photo", "attach_photo")
    /**
     * All three camera edit entries share the Camera category, so crop start, crop done and filter
     * done differ only in label and name.
     */
    @JvmField
    val CAMERA_EDIT_CROP_DONE = event("Camera", "edit crop done", "camera_edit_crop_done")
    @JvmField
    val CAMERA_EDIT_CROP_START = event("Camera", "edit crop start", "camera_edit_crop_start")
    @JvmField
    val CAMERA_EDIT_FILTER_DONE = event("Camera", "edit filter done", "camera_edit_filter_done")
    /**
     * Each Change entry has a Create entry with the same label, so a screen can log the same
     * action under either category.
     */
    @JvmField
    val CHANGE_EXPIRATION_DATE_CLICK = event("Change", "expiration date click", "change_expiration_date_click")
    /**
     * The ordinal options are declared alphabetically, first, fourth, second, third, not in option
     * order; the label names the option.
     */
    @JvmField
    val CHANGE_EXPIRATION_FIRST_OPTION = event("Change", "expiration first option", "change_expiration_first_option")
    @JvmField
    val CHANGE_EXPIRATION_FOURTH_OPTION = event("Change", "expiration fourth option", "change_expiration_fourth_option")
    @JvmField
    val CHANGE_EXPIRATION_SECOND_OPTION = event("Change", "expiration second option", "change_expiration_second_option")
    @JvmField
    val CHANGE_EXPIRATION_THIRD_OPTION = event("Change", "expiration third option", "change_expiration_third_option")
    @JvmField
    val CHANGE_FORGET_REMIND_SWITCH = event("Change", "forget remind switch", "change_forget_remind_switch")
    @JvmField
    val CHANGE_OTP_VERIFY_SWITCH = event("Change", "otp verify switch", "change_otp_verify_switch")
    @JvmField
    val CREATE_EXPIRATION_DATE_CLICK = event("Create", "expiration date click", "create_expiration_date_click")
    @JvmField
    val CREATE_EXPIRATION_FIRST_OPTION = event("Create", "expiration first option", "create_expiration_first_option")
    @JvmField
    val CREATE_EXPIRATION_FOURTH_OPTION = event("Create", "expiration fourth option", "create_expiration_fourth_option")
    @JvmField
    val CREATE_EXPIRATION_SECOND_OPTION = event("Create", "expiration second option", "create_expiration_second_option")
    @JvmField
    val CREATE_EXPIRATION_THIRD_OPTION = event("Create", "expiration third option", "create_expiration_third_option")
    @JvmField
    val CREATE_FORGET_REMIND_SWITCH = event("Create", "forget remind switch", "create_forget_remind_switch")
    /**
     * These three Create entries, form done, form sign and message edited, have no Change
     * counterpart.
     */
    @JvmField
    val CREATE_FORM_DONE = event("Create", "form done", "create_form_done")
    @JvmField
    val CREATE_FORM_SIGN = event("Create", "form sign", "create_form_sign")
    @JvmField
    val CREATE_MESSAGE_EDITED = event("Create", "message edited", "create_message_edited")
    @JvmField
    val CREATE_OTP_VERIFY_SWITCH = event("Create", "otp verify switch", "create_otp_verify_switch")
    /**
     * Category Edit with label profile click; PROFILE_EDIT_CLICK below is category Profile with
     * label edit click, a separate event.
     */
    @JvmField
    val EDIT_PROFILE_CLICK = event("Edit", "profile click", "edit_profile_click")
    /**
     * The four reminder options are numbered 1 to 4 in their labels, unlike the words first to
     * fourth in the expiration options.
     */
    @JvmField
    val EXPIRY_REMINDER_OPTION_1 = event("Expiry", "reminder option 1", "expiry_reminder_option_1")
    @JvmField
    val EXPIRY_REMINDER_OPTION_2 = event("Expiry", "reminder option 2", "expiry_reminder_option_2")
    @JvmField
    val EXPIRY_REMINDER_OPTION_3 = event("Expiry", "reminder option 3", "expiry_reminder_option_3")
    @JvmField
    val EXPIRY_REMINDER_OPTION_4 = event("Expiry", "reminder option 4", "expiry_reminder_option_4")
    /**
     * The Firebase category covers the album and camera buttons and the signature import outcomes,
     * done or interrupt, each split by album or camera.
     */
    @JvmField
    val FIREBASE_BTN_ALBUM = event("Firebase", "btn album", "firebase_btn_album")
    @JvmField
    val FIREBASE_BTN_CAMERA = event("Firebase", "btn camera", "firebase_btn_camera")
    @JvmField
    val FIREBASE_IMPORT_SIGNATURE_DONE_ALBUM = event("Firebase", "import signature done album", "firebase_import_signature_done_album")
    @JvmField
    val FIREBASE_IMPORT_SIGNATURE_DONE_CAMERA = event("Firebase", "import signature done camera", "firebase_import_signature_done_camera")
    @JvmField
    val FIREBASE_IMPORT_SIGNATURE_INTERRUPT_ALBUM = event("Firebase", "import signature interrupt album", "firebase_import_signature_interrupt_album")
    @JvmField
    val FIREBASE_IMPORT_SIGNATURE_INTERRUPT_CAMERA = event("Firebase", "import signature interrupt camera", "firebase_import_signature_interrupt_camera")
    /**
     * Category Forget with label remind enabled, apart from the two forget remind switch entries
     * under Change and Create.
     */
    @JvmField
    val FORGET_REMIND_ENABLED = event("Forget", "remind enabled", "forget_remind_enabled")
    /**
     * The Iap entries come in ten sets of five, enter, enter sniffer, exit, exit stay and open,
     * one set per screen.
     */
    @JvmField
    val IAP_ACCOUNT_ENTER = event("Iap", "account enter", "iap_account_enter")
    @JvmField
    val IAP_ACCOUNT_ENTER_SNIFFER = event("Iap", "account enter sniffer", "iap_account_enter_sniffer")
    @JvmField
    val IAP_ACCOUNT_EXIT = event("Iap", "account exit", "iap_account_exit")
    @JvmField
    val IAP_ACCOUNT_EXIT_STAY = event("Iap", "account exit stay", "iap_account_exit_stay")
    @JvmField
    val IAP_ACCOUNT_OPEN = event("Iap", "account open", "iap_account_open")
    /**
     * Example: IAP_OTP_SMS_OPEN gives ["Click", "Iap", "otp sms open", "iap_otp_sms_open"].
     */
    @JvmField
    val IAP_OTP_SMS_ENTER = event("Iap", "otp sms enter", "iap_otp_sms_enter")
    @JvmField
    val IAP_OTP_SMS_ENTER_SNIFFER = event("Iap", "otp sms enter sniffer", "iap_otp_sms_enter_sniffer")
    @JvmField
    val IAP_OTP_SMS_EXIT = event("Iap", "otp sms exit", "iap_otp_sms_exit")
    @JvmField
    val IAP_OTP_SMS_EXIT_STAY = event("Iap", "otp sms exit stay", "iap_otp_sms_exit_stay")
    @JvmField
    val IAP_OTP_SMS_OPEN = event("Iap", "otp sms open", "iap_otp_sms_open")
    @JvmField
    val IAP_PASS_CODE_ENTER = event("Iap", "pass code enter", "iap_pass_code_enter")
    @JvmField
    val IAP_PASS_CODE_ENTER_SNIFFER = event("Iap", "pass code enter sniffer", "iap_pass_code_enter_sniffer")
    @JvmField
    val IAP_PASS_CODE_EXIT = event("Iap", "pass code exit", "iap_pass_code_exit")
    @JvmField
    val IAP_PASS_CODE_EXIT_STAY = event("Iap", "pass code exit stay", "iap_pass_code_exit_stay")
    @JvmField
    val IAP_PASS_CODE_OPEN = event("Iap", "pass code open", "iap_pass_code_open")
    /**
     * The create form tools have a cb set and an rb set; the suffixes stay as written in both
     * label and name.
     */
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_CB_ENTER = event("Iap", "reader create form tools cb enter", "iap_reader_create_form_tools_cb_enter")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_CB_ENTER_SNIFFER = event("Iap", "reader create form tools cb enter sniffer", "iap_reader_create_form_tools_cb_enter_sniffer")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_CB_EXIT = event("Iap", "reader create form tools cb exit", "iap_reader_create_form_tools_cb_exit")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_CB_EXIT_STAY = event("Iap", "reader create form tools cb exit stay", "iap_reader_create_form_tools_cb_exit_stay")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_CB_OPEN = event("Iap", "reader create form tools cb open", "iap_reader_create_form_tools_cb_open")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_RB_ENTER = event("Iap", "reader create form tools rb enter", "iap_reader_create_form_tools_rb_enter")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_RB_ENTER_SNIFFER = event("Iap", "reader create form tools rb enter sniffer", "iap_reader_create_form_tools_rb_enter_sniffer")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_RB_EXIT = event("Iap", "reader create form tools rb exit", "iap_reader_create_form_tools_rb_exit")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_RB_EXIT_STAY = event("Iap", "reader create form tools rb exit stay", "iap_reader_create_form_tools_rb_exit_stay")
    @JvmField
    val IAP_READER_CREATE_FORM_TOOLS_RB_OPEN = event("Iap", "reader create form tools rb open", "iap_reader_create_form_tools_rb_open")
    /**
     * The self sign tools mirror the create form tools above, with their own cb and rb sets of
     * five.
     */
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_CB_ENTER = event("Iap", "reader self sign tools cb enter", "iap_reader_self_sign_tools_cb_enter")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_CB_ENTER_SNIFFER = event("Iap", "reader self sign tools cb enter sniffer", "iap_reader_self_sign_tools_cb_enter_sniffer")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_CB_EXIT = event("Iap", "reader self sign tools cb exit", "iap_reader_self_sign_tools_cb_exit")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_CB_EXIT_STAY = event("Iap", "reader self sign tools cb exit stay", "iap_reader_self_sign_tools_cb_exit_stay")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_CB_OPEN = event("Iap", "reader self sign tools cb open", "iap_reader_self_sign_tools_cb_open")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_RB_ENTER = event("Iap", "reader self sign tools rb enter", "iap_reader_self_sign_tools_rb_enter")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_RB_ENTER_SNIFFER = event("Iap", "reader self sign tools rb enter sniffer", "iap_reader_self_sign_tools_rb_enter_sniffer")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_RB_EXIT = event("Iap", "reader self sign tools rb exit", "iap_reader_self_sign_tools_rb_exit")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_RB_EXIT_STAY = event("Iap", "reader self sign tools rb exit stay", "iap_reader_self_sign_tools_rb_exit_stay")
    @JvmField
    val IAP_READER_SELF_SIGN_TOOLS_RB_OPEN = event("Iap", "reader self sign tools rb open", "iap_reader_self_sign_tools_rb_open")
    /**
     * The reader send set has the same five steps as the other Iap screens.
     */
    @JvmField
    val IAP_READER_SEND_ENTER = event("Iap", "reader send enter", "iap_reader_send_enter")
    @JvmField
    val IAP_READER_SEND_ENTER_SNIFFER = event("Iap", "reader send enter sniffer", "iap_reader_send_enter_sniffer")
    @JvmField
    val IAP_READER_SEND_EXIT = event("Iap", "reader send exit", "iap_reader_send_exit")
    @JvmField
    val IAP_READER_SEND_EXIT_STAY = event("Iap", "reader send exit stay", "iap_reader_send_exit_stay")
    @JvmField
    val IAP_READER_SEND_OPEN = event("Iap", "reader send open", "iap_reader_send_open")
    /**
     * The sign task screen has a me set and an other set, each with the same five steps.
     */
    @JvmField
    val IAP_SIGN_TASK_ME_ENTER = event("Iap", "sign task me enter", "iap_sign_task_me_enter")
    @JvmField
    val IAP_SIGN_TASK_ME_ENTER_SNIFFER = event("Iap", "sign task me enter sniffer", "iap_sign_task_me_enter_sniffer")
    @JvmField
    val IAP_SIGN_TASK_ME_EXIT = event("Iap", "sign task me exit", "iap_sign_task_me_exit")
    @JvmField
    val IAP_SIGN_TASK_ME_EXIT_STAY = event("Iap", "sign task me exit stay", "iap_sign_task_me_exit_stay")
    @JvmField
    val IAP_SIGN_TASK_ME_OPEN = event("Iap", "sign task me open", "iap_sign_task_me_open")
    @JvmField
    val IAP_SIGN_TASK_OTHER_ENTER = event("Iap", "sign task other enter", "iap_sign_task_other_enter")
    @JvmField
    val IAP_SIGN_TASK_OTHER_ENTER_SNIFFER = event("Iap", "sign task other enter sniffer", "iap_sign_task_other_enter_sniffer")
    @JvmField
    val IAP_SIGN_TASK_OTHER_EXIT = event("Iap", "sign task other exit", "iap_sign_task_other_exit")
    @JvmField
    val IAP_SIGN_TASK_OTHER_EXIT_STAY = event("Iap", "sign task other exit stay", "iap_sign_task_other_exit_stay")
    @JvmField
    val IAP_SIGN_TASK_OTHER_OPEN = event("Iap", "sign task other open", "iap_sign_task_other_open")
    /**
     * Category Include with label time switch; no other entry shares this category.
     */
    @JvmField
    val INCLUDE_TIME_SWITCH = event("Include", "time switch", "include_time_switch")
    /**
     * Six Overview entries: all pages or my pages, each for create form, fill form and self sign.
     */
    @JvmField
    val OVERVIEW_ALL_PAGES_CREATE_FORM = event("Overview", "all pages create form", "overview_all_pages_create_form")
    @JvmField
    val OVERVIEW_ALL_PAGES_FILL_FORM = event("Overview", "all pages fill form", "overview_all_pages_fill_form")
    @JvmField
    val OVERVIEW_ALL_PAGES_SELF_SIGN = event("Overview", "all pages self sign", "overview_all_pages_self_sign")
    @JvmField
    val OVERVIEW_MY_PAGES_CREATE_FORM = event("Overview", "my pages create form", "overview_my_pages_create_form")
    @JvmField
    val OVERVIEW_MY_PAGES_FILL_FORM = event("Overview", "my pages fill form", "overview_my_pages_fill_form")
    @JvmField
    val OVERVIEW_MY_PAGES_SELF_SIGN = event("Overview", "my pages self sign", "overview_my_pages_self_sign")
    /**
     * The Profile entries pair a click with a changed event for each of seven fields, address,
     * email, first name, full name, nationality, organization and telephone; PROFILE_EDIT_CLICK
     * has no pair.
     */
    @JvmField
    val PROFILE_ADDRESS_CHANGED = event("Profile", "address changed", "profile_address_changed")
    @JvmField
    val PROFILE_ADDRESS_CLICK = event("Profile", "address click", "profile_address_click")
    @JvmField
    val PROFILE_EDIT_CLICK = event("Profile", "edit click", "profile_edit_click")
    @JvmField
    val PROFILE_EMAIL_CHANGED = event("Profile", "email changed", "profile_email_changed")
    @JvmField
    val PROFILE_EMAIL_CLICK = event("Profile", "email click", "profile_email_click")
    @JvmField
    val PROFILE_FIRST_NAME_CHANGED = event("Profile", "first name changed", "profile_first_name_changed")
    @JvmField
    val PROFILE_FIRST_NAME_CLICK = event("Profile", "first name click", "profile_first_name_click")
    @JvmField
    val PROFILE_FULL_NAME_CHANGED = event("Profile", "full name changed", "profile_full_name_changed")
    @JvmField
    val PROFILE_FULL_NAME_CLICK = event("Profile", "full name click", "profile_full_name_click")
    @JvmField
    val PROFILE_NATIONALITY_CHANGED = event("Profile", "nationality changed", "profile_nationality_changed")
    @JvmField
    val PROFILE_NATIONALITY_CLICK = event("Profile", "nationality click", "profile_nationality_click")
    @JvmField
    val PROFILE_ORGANIZATION_CHANGED = event("Profile", "organization changed", "profile_organization_changed")
    @JvmField
    val PROFILE_ORGANIZATION_CLICK = event("Profile", "organization click", "profile_organization_click")
    @JvmField
    val PROFILE_TELEPHONE_CHANGED = event("Profile", "telephone changed", "profile_telephone_changed")
    @JvmField
    val PROFILE_TELEPHONE_CLICK = event("Profile", "telephone click", "profile_telephone_click")
    /**
     * The Save pair tells a profile saved from the account apart from one that was not.
     */
    @JvmField
    val SAVE_PROFILE_FROM_ACCOUNT = event("Save", "profile from account", "save_profile_from_account")
    @JvmField
    val SAVE_PROFILE_NOT_FROM_ACCOUNT = event("Save", "profile not from account", "save_profile_not_from_account")
    /**
     * The Self pair splits self-signing by whether a signature was placed.
     */
    @JvmField
    val SELF_SIGN_WITHOUT_SIGNATURE = event("Self", "sign without signature", "self_sign_without_signature")
    @JvmField
    val SELF_SIGN_WITH_SIGNATURE = event("Self", "sign with signature", "self_sign_with_signature")
    /**
     * The Sign list entries cover deleting and selecting the first or second item and choosing the
     * signature or stamp tab.
     */
    @JvmField
    val SIGN_LIST_DELETE_FIRST = event("Sign", "list delete first", "sign_list_delete_first")
    @JvmField
    val SIGN_LIST_DELETE_SECOND = event("Sign", "list delete second", "sign_list_delete_second")
    @JvmField
    val SIGN_LIST_SELECT_FIRST = event("Sign", "list select first", "sign_list_select_first")
    @JvmField
    val SIGN_LIST_SELECT_SECOND = event("Sign", "list select second", "sign_list_select_second")
    @JvmField
    val SIGN_LIST_TAB_SIGNATURE = event("Sign", "list tab signature", "sign_list_tab_signature")
    @JvmField
    val SIGN_LIST_TAB_STAMP = event("Sign", "list tab stamp", "sign_list_tab_stamp")
    /**
     * Stamp entries record whether a filter was used, true or false, for each source, camera or
     * gallery.
     */
    @JvmField
    val STAMP_CAMERA_FILTER_FALSE = event("Stamp", "camera filter false", "stamp_camera_filter_false")
    @JvmField
    val STAMP_CAMERA_FILTER_TRUE = event("Stamp", "camera filter true", "stamp_camera_filter_true")
    @JvmField
    val STAMP_GALLERY_FILTER_FALSE = event("Stamp", "gallery filter false", "stamp_gallery_filter_false")
    @JvmField
    val STAMP_GALLERY_FILTER_TRUE = event("Stamp", "gallery filter true", "stamp_gallery_filter_true")
    /**
     * The stamp list pair records which source was picked, camera or gallery.
     */
    @JvmField
    val STAMP_LIST_CAMERA = event("Stamp", "list camera", "stamp_list_camera")
    @JvmField
    val STAMP_LIST_GALLERY = event("Stamp", "list gallery", "stamp_list_gallery")
    /**
     * The field name does not follow the event name; it gives ["Click", "OTP", "resend code",
     * "otp_resend_code"].
     */
    @JvmField
    val V2 = event("OTP", "resend code", "otp_resend_code")

    fun browseEvent() = event("Add", "browse", "add_browse")
    fun cameraEvent() = event("Add", "camera", "add_camera")
    fun photoEvent() = event("Add", "photo", "add_photo")
    /**
     * The Send entries mirror the Add entries above: browse, camera and photo under the Send
     * category.
     */
    fun sendModeBrowseEvent() = event("Send", "browse", "send_browse")
    fun sendModeCameraEvent() = event("Send", "camera", "send_camera")
    fun sendModePhotoEvent() = event("Send", "photo", "send_photo")
    /**
     * The label and name here do not repeat the function name: hide deleted tasks and
     * timeline_hide_deleted.
     */
    fun hideDeleteTaskEvents() = event("Timeline", "hide deleted tasks", "timeline_hide_deleted")
    fun moreClickEvents() = event("Timeline", "more", "timeline_more")
    fun lessClickEvents() = event("Timeline", "less", "timeline_less")

    val listItemEvent = event("Inbox", "list item", "inbox_list_item")
    val listMoreEvent = event("Inbox", "list more", "inbox_list_more")
    val thumbItemEvent = event("Inbox", "thumb item", "inbox_thumb_item")
    val thumbMoreEvent = event("Inbox", "thumb more", "inbox_thumb_more")
    /**
     * These two share the OTP category with V2 and tell email from phone by label.
     */
    val otpViaEmailEnabled = event("OTP", "via email", "otp_via_email")
    val otpViaPhoneEnabled = event("OTP", "via phone", "otp_via_phone")

    /**
     * Each of these returns a bare name string, e.g. "more_open", and builds no array.
     */
    fun moreOpen() = "more_open"
    fun moreShare() = "more_share"
    fun moreEmail() = "more_email"
    fun moreDelete() = "more_delete"
    fun signerStatusTab() = "signer_status_tab"
    fun auditTrailTab() = "audit_trail_tab"

    /**
     * From Java these vals are getters on taskEvents.INSTANCE, each holding one shared array.
     */
    object taskEvents {
        val CROP_STARTED = event("Task", "crop started", "task_crop_started")
        val FILTER_ENDED = event("Task", "filter ended", "task_filter_ended")
        val IMAGE_EDITED = event("Task", "image edited", "task_image_edited")
    }

    /**
     * Both functions build a new Help array on each call, for contact and for knowledge.
     */
    object accountHelp {
        fun contactEvent() = event("Help", "contact", "help_contact")
        fun knowledgeEvent() = event("Help", "knowledge", "help_knowledge")
    }

    /**
     * Both functions build a new Signers array on each call, with the labels add me and add other.
     */
    object W2 {
        fun addMe() = event("Signers", "add me", "signers_add_me")
        fun addOther() = event("Signers", "add other", "signers_add_other")
    }
}
