/*
 * Holds the fixed strings and numbers sent with Google Analytics hits. They are grouped by the
 * role each plays in a hit: category, action, label, screen name, numeric event value, custom
 * dimension slot index, and the bucketed or coded values placed in those slots. Nothing here is
 * computed. There are no methods, and every member is static, so callers read them as
 * GA_Consts.GA_ACTION.X and never create an object. The String, long and final int fields are
 * compile-time constants that javac copies into each class that uses them. The ints in
 * GA_DIMENSION_INDEX are not final, which makes them the one piece of shared, changeable state
 * here.
 */
package com.pelrofen.util;

/**
 * 存放跟GoogleAnalytics 统计工具的常量
 *
 */
public class GA_Consts {
    /**
     * GoogleAnalytics 的类别
     *
     */
    public static class GA_CATEGORY {
        /**
         * Most category values repeat the name of a screen or helper class word for word, so a
         * report groups events by where they came from. Each of these is a String compile-time
         * constant, which javac inlines into every calling class. After a value is edited here,
         * every caller must be recompiled, or it keeps sending the old text.
         */
        public static final String SPLASH_ACTIVITY = "SplashActivity";
        public static final String MAINFRAME_ACTIVITY = "MainFrameActivity";
        public static final String SEARCH_LIST_FRAGMENT = "SearchListFragment";
        /**
         * The CATEGORY_ prefix appears on some field names and not on others. It belongs to the
         * Java name only and never to the sent text, which is the class-style name by itself.
         */
        public static final String CATEGORY_MYCARDFRAGMENT = "MyCardFragment";
        public static final String BCR_MAIN_ACTIVITY = "BcrMainActivity";
        public static final String MYCARD_WAITING_DPS_FRAGMENT = "MyCardWaitingDpsFragment";
        public static final String MAIN_MENU_FRAGMENT = "MainMenuFragment";
        public static final String MORE_OPTION_DIALOG_FRAGMENT = "MoreOptionDialogFragment";
        public static final String BCR_CAPTURE_ACTIVITY = "BcrCaptureActivity";
        public static final String MY_CARD_EXTRA_INFO_FRAGMENT = "MyCardExtraInfoFragment";
        public static final String MYCARD_TIPS_FRAGMENT = "MyCardTipsFragment";
        /**
         * Unlike its neighbours, this value is a lowercase word rather than a class name. Events
         * sent with it are therefore grouped under a subject, not under a screen.
         */
        public static final String CATEGORY_DEVICE = "device";
        public static final String CATEGORY_VERIFYNOTICEFAGMENT = "VerifyNoticeFagment";
        public static final String CATEGORY_MYCARDACTIVITY = "MyCardActivity";
        public static final String CATEGORY_VERIFYEMAILACTIVITY = "VerifyEmailActivity";
        public static final String CATEGORY_SELECTVERIFYEMAILACTIVITY = "SelectVerifyEmailActivity";
        public static final String CATEGORY_MYCARDVALIDATIONFAILEDDIALOGFRAGMENT = "MyCardValidationFailedDialogFragment";
        public static final String CATEGORY_CONGRATULATIONFORVERIFYDIALOGFRAGMENT = "CongratulationForVerifyDialogFragment";
        
        /**
         * In this run, each field name is CATEGORY_ followed by the class name in capitals with no
         * underscores inside it. A new category added here should follow the same pattern so the
         * constant can be found from the text it sends.
         */
        public static final String CATEGORY_ACTIVATIONMOBILEFRAGMENT = "ActivationMobileFragment";
        public static final String CATEGORY_ADDAVATARDIALOGFRAGMENT = "AddAvatarDialogFragment";
        public static final String CATEGORY_ARGUIDEVIDEOACTIVITY = "ARGuideVideoActivity";
        /**
         * The value names a helper rather than an activity or fragment, so a category here need
         * not be a screen.
         */
        public static final String CATEGORY_BINDUTIL = "BindUtil";
        public static final String CATEGORY_BOUNDEMAILLOGINDIALOG = "BoundEmailLoginDialog";
        public static final String CATEGORY_CAPTURECONFIRMFRAGMENT = "CaptureConfirmFragment";
        /**
         * Holds the same text as CARD_LIST_FRAGMENT further down and as
         * GA_VIEW.VIEW_CARDLISTFRAGMENT. Hits sent with either category constant fall into one
         * bucket, and changing only one of them would split that bucket in two.
         */
        public static final String CATEGORY_CARDLISTFRAGMENT = "CardListFragment";
        public static final String CATEGORY_CCADDIMAGENOTEACTIVITY = "CCAddImageNoteActivity";
        public static final String CATEGORY_CCADDTEXTNOTEACTIVITY = "CCAddTextNoteActivity";
        public static final String CATEGORY_CCNOTIFICATIONFRAGMENT = "CCNotificationFragment";
        /**
         * The value is spelled with a capital P in the middle (CCPeoPleFragment). Reports match it
         * exactly as written, so reuse this constant rather than retyping the class name.
         */
        public static final String CATEGORY_CCPEOPLEFRAGMENT = "CCPeoPleFragment";
        public static final String CATEGORY_CCRECOGFAILCARDACTIVITY = "CCRecogFailCardActivity";
        public static final String CATEGORY_CHOOSETEMPLATEACTIVITY = "ChooseTemplateActivity";
        public static final String CATEGORY_CLIENTINFOFRAGMENT = "ClientInfoFragment";
        public static final String CATEGORY_CLIENTPROGRESSINFOFRAGMENT = "ClientProgressInfoFragment";
        public static final String CATEGORY_COMPANYCLIENTLISTFRAGMENT = "CompanyClientListFragment";
        public static final String CATEGORY_CORPCARDSHARELISTACTIVITY = "CorpCardShareListActivity";
        /**
         * Holds the same text as EDIT_CONTACT_ACTIVITY below, including the trailing 2. The two
         * names are interchangeable when sending and must stay equal for their counts to stay
         * merged.
         */
        public static final String CATEGORY_EDITCONTACTACTIVITY2 = "EditContactActivity2";
        public static final String CATEGORY_GUIDE2ADDAVATARAND5DDAILOGFRAGMENT = "Guide2AddAvatarAnd5dDailogFragment";
        public static final String CATEGORY_GUIDE2REGISTERACTIVITY = "Guide2RegisterActivity";
        public static final String CATEGORY_HYPERCARDCONTENTEDITDIALOGFRAGMENT = "HyperCardContentEditDialogFragment";
        public static final String CATEGORY_HYPERCARDEDITFRAGMENT = "HyperCardEditFragment";
        public static final String CATEGORY_TOOLBOXSETTINGFRAGMENT = "ToolBoxSettingFragment";

        /**
         * The value is a plain two-word name rather than an activity or fragment class name.
         */
        public static final String CATEGORY_OPENAPI = "OpenApi";
        public static final String CATEGORY_SNSADDFRAGMENT = "SNSAddFragment";

        /**
         * From here, field names mostly split words with underscores (CARD_LIST_FRAGMENT) instead
         * of the fused CATEGORY_ style above. Either way, only the quoted text reaches the report.
         */
        public static final String NEARBY_EXHANGE_FRAGMENT = "NearbyExhangeFragment";
        public static final String NOTIFICATION_FRAGMENT = "NotificationFragment";
        public static final String PEOPLE_FRAGMENT = "PeopleFragment";
        public static final String LEFT_MENU_FRAGMENT = "LeftMenuFragment";
        public static final String EXCHANGERESULTACTIVITY = "ExchangeResultActivity";
        public static final String QREXCHANGEACTIVITY = "QRExchangeActivity";
        /**
         * The constant's name and the text it sends differ. To find its hits, search reports for
         * the quoted value, not for the Java name.
         */
        public static final String CAEDEXCHANGEUTIL = "CytaTiaUtil";
        public static final String LOGIN_ACCOUNT_FRAGMENT = "LoginAccountFragment";
        public static final String MAIN_ACTIVITY = "MainActivity";
        /**
         * Same text as CATEGORY_CARDLISTFRAGMENT above, so the two feed a single category. Any
         * change has to be applied to both.
         */
        public static final String CARD_LIST_FRAGMENT = "CardListFragment";
        public static final String QUICK_CONTACT_UTIL = "QuickContactUtil";
        /**
         * Same text as CATEGORY_EDITCONTACTACTIVITY2 above, so the two feed a single category. Any
         * change has to be applied to both.
         */
        public static final String EDIT_CONTACT_ACTIVITY = "EditContactActivity2";
        public static final String CARD_DETAIL_FRAGMENT = "CardDetailFragment";
        public static final String CARD_INFO_IMAGE_FRAGMENT = "CardInfoImageFragment";
        public static final String CARD_INFO_FRAGMENT = "CardInfoFragment";
        /**
         * The sent text drops the Card prefix that the field name carries, so reports list these
         * hits under NoteFragment.
         */
        public static final String CARD_NOTE_FRAGMENT = "NoteFragment";
        /**
         * The trailing 3 is part of the sent text. It matches GA_VIEW.VIEW_VIEWCARDINFO3, so the
         * category report and the screen report use one string.
         */
        public static final String VIEW_CARD_INFO = "ViewCardInfo3";
        public static final String CREATE_CARD_DIALOG_FRAGMENT = "CreateCardDialogFragment";
        public static final String EXPORT_LIST_DIALOG_FRAGMENT = "ExportListDialogFragment";
        public static final String DELETE_CONFIRM_DIALOG_FRAGMENT = "DeleteConfirmDialogFragment";
        /**
         * As with CAEDEXCHANGEUTIL, the name and the text differ. The value ends in Activitys, and
         * any report filter has to match that exact spelling.
         */
        public static final String CARD_EXCHANGE_ACTIVITY = "CytaTiaActivitys";
        /**
         * Written in lowercase with underscores, the style of the action strings, while the rest
         * of this class uses class-style names. A filter on capitalised category names will not
         * catch it.
         */
        public static final String BATCH_PICK_POST_IMAGE = "batch_pick_post_image";
        public static final String ADD_TEXT_NOTE_ACTIVITY = "AddTextNoteActivity";
        public static final String SHARE_DIALOG = "ShareDiglog";
        public static final String GUIDE_CREATE_MYCARD_FRAGMENT = "GuideCreateMyCardFragment";
        public static final String REGISTER_ACCOUNT_ACTIVITY = "RegisterAccountActivity";
        public static final String FIRST_LAUNCH_GUIDE = "BcrFirstLaunchGuide";
        public static final String SHARE_CARDS_TASK = "ShareCardsTask";
        public static final String CARD_CATEGORY_MANAGE = "CardCategoryManage";
        public static final String CARD_SLIDE_SHOW_ACTIVITY = "CardSlideShowActivity";
        /**
         * The same text appears as GA_VIEW.VIEW_LIMITINFODELEGATE, so the category and the screen
         * name line up in reports.
         */
        public static final String LIMITINFODELEGATE = "LimitInfoDelegate";
    }

    /**
     * GoogleAnalytics 的Action
     *
     */
    public static class GA_ACTION {
        /**
         * Action strings say what the user did or what the app observed, written in lowercase
         * words joined by underscores. Reports count two hits as one action only when their text
         * matches character for character. New code should therefore reuse an existing constant
         * instead of typing a fresh literal.
         */
        public static final String RESEND_SMS = "resend_sms";
        public static final String SEND_VERIFICATION_CODE = "send_verification_code";
        public static final String SMS_REGISTER_COMMIT = "sms_register_commit";
        public static final String CAPTURE_MY_CARD = "capture_my_card ";
        public static final String ROTATE_CARD_IMAGE = "rotate_card_image";
        public static final String FORGOT_PASSWORD = "forgot_password";
        public static final String CLICK_CHECK_VCODE = "click_check_vcode";
        public static final String CLICK_REGISTER = "click_register";
        public static final String CLICK_CREATE_ARCARD = "click_create_arcard";
        public static final String CLICK_LOGIN_TO_UNLOCK = "click_login_to_unlock";
        public static final String CLICK_SHARE_LINK = "click_share_link";
        public static final String CLICK_COPY_LINK = "click_copy_link";
        public static final String SEND_ACTIVATION_EMAIL = "send_activation_email";
        public static final String CHOOSE_ALL = "choose_all";
        public static final String UNCHOOSE_ALL = "un_choose_all";
        public static final String CLICK_INVITE_FIRENDS = "click_invite_firends";
        public static final String SWITCH_TO_SINGLE = "switch_to_single";
        public static final String SWITCH_TO_BATCH = "switch_to_batch";
        /**
         * The batch capture actions share the batch_ prefix, so one starts-with filter returns the
         * commit, success and failure keys together.
         */
        public static final String ACTION_BATCH_CAPTURE_CLOUD_FAILED = "batch_capture_cloud_failed";
        public static final String ACTION_BATCH_CAPTURE_CLOUD_SUCCESS = "batch_capture_cloud_success";
        public static final String ACTION_BATCH_CAPTURE_COMMIT_CLOUD = "batch_capture_commit_cloud";
        public static final String ACTION_BATCH_PICK_FEATURE = "batch_pick_feature";
        /**
         * This value drops the batch_ prefix that the preceding values carry. A prefix filter on
         * batch_ does not return this action.
         */
        public static final String ACTION_BATCH_PICK_JUST_POST_IMAGE = "pick_just_post_image";
        /**
         * The left menu actions share one long prefix. A single starts-with filter on
         * click_left_menu_fragment_item_ collects every one of them, so a new menu item should
         * keep that prefix.
         */
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_NOTIFICATION = "click_left_menu_fragment_item_notification";
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_SEARCH = "click_left_menu_fragment_item_search";
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_PERSONAL_CENTER = "click_left_menu_fragment_item_personal_center";
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_COMPANY_CARDS = "click_left_menu_fragment_item_company_cards";
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_PRIVATE_CARDS = "click_left_menu_fragment_item_private_cards";
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_RECENT_CARDS = "click_left_menu_fragment_item_recent_cards";
        public static final String CLICK_LEFT_MENU_FRAGMENT_ITEM_TOOLBOX = "click_left_menu_fragment_item_toolbox";
        public static final String CARD_FULL_SCREEN_SWITCH = "card_full_screen_switch";
        /**
         * The card_tab_ and details_tab_ sets name the same kinds of contact action (phone, sms,
         * email, web, locate). Only the prefix keeps the counts for the two places apart.
         */
        public static final String CARD_TAB_PHONE = "card_tab_phone";
        public static final String CARD_TAB_SMS = "card_tab_sms";
        public static final String CARD_TAB_EMAIL = "card_tab_email";
        public static final String CARD_TAB_WEB = "card_tab_web";
        public static final String CARD_TAB_LOCATE = "card_tab_locate";
        public static final String CARD_TAB_LINKEDIN = "card_tab_linkedin";
        public static final String DETAILS_TAB_PHONE = "details_tab_phone";
        public static final String DETAILS_TAB_SMS = "details_tab_sms";
        public static final String DETAILS_TAB_EMAIL = "details_tab_email";
        public static final String DETAILS_TAB_WEB = "details_tab_web";
        public static final String DETAILS_TAB_LOCATE = "details_tab_locate";
        /**
         * The field name and its value are spelled differently; the value writes company in full.
         */
        public static final String DETAILS_TAB_CMPANY_NEWS = "details_tab_company_news";
        public static final String DETAILS_TAB_GROUP_MANAGE = "details_tab_group_manage";
        public static final String DETAILS_TAB_SNS = "details_tab_sns";
        public static final String TAB_SWITCH_TO_CARD = "tab_switch_to_card";
        public static final String TAB_SWITCH_TO_DETAIL = "tab_switch_to_detail";
        public static final String TAB_SWITCH_TO_NOTE = "tab_switch_to_note";
        public static final String NOTE_TAB_EDIT = "note_tab_edit";
        public static final String CLICK_FEATURES = "click_features";
        public static final String ACTION_CLICK_ON_IMPROVE_CAPTURE = "click_on_improve_capture";
        public static final String ACTION_CLICK_ON_IMPROVE_INPUT = "click_on_improve_input";
        public static final String ACTION_CLICK_ON_IMPROVE_OK = "click_on_improve_ok";
        public static final String ACTION_CLICK_ON_IMPROVE_CANCEL = "click_on_improve_cancel";
        public static final String SAVE_CARD = "save_card";
        public static final String LOG_IN = "log_in";
        public static final String SIGN_UP = "sign_up";
        public static final String SAVE_TO_LOCAL_CONTACT = "save_to_local_contact";
        public static final String GOTO_CARDHOLDER = "goto_cardholder";
        public static final String GOTO_SETTING = "goto_setting";
        public static final String ADD_NEW_NOTE = "add_new_note";
        public static final String ADD_NEW_IMAGE_NOTE = "add_new_image_note";
        public static final String CHOOSE_A_PICTURE = "choose_a_picture";
        public static final String VIEW_VIDEO = "view_video";
        
        public static final String CLICK_ON_CYTATIA="click_on_cytatia";
        /**
         * In this run the field names are spelled CLCIK, while every value is spelled click_.
         * Search code by the Java name and search reports by the value.
         */
        public static final String ACTION_CLCIK_REQUEST_SAVE="click_request_save";
        public static final String ACTION_CLCIK_COVER_DIALOG_COVER="click_cover_dialgo_cover";
        public static final String ACTION_CLCIK_SAVE="click_save";
        public static final String ACTION_CLCIK_COVER_DIALOG_CANCEL="click_cover_dialgo_cancel";
        public static final String ACTION_CLCIK_EXCHANGE_DIALOG_CANCEL="click_exchange_dialgo_cancel";
        public static final String ACTION_CLCIK_EXCHANGE_DIALOG_SAVE="click_exchange_dialgo_save";
        
        public static final String ACTION_CLICK_ON_HYPER = "click_on_hyper";
        public static final String ACTION_CLICK_ON_ADD_HYPER = "click_on_add_hyper";
        public static final String ACTION_CLICK_ON_NEARBY_TO_LOGIN = "click_on_nearby_to_login";
        public static final String ACTION_CLICK_ON_QR_TO_LOGIN = "click_on_qr_to_login";
        
        public static final String ACTION_CLICK_TO_NEARBY = "click_to_nearby";
        public static final String ACTION_CLICK_TO_QR = "click_to_qr";
        public static final String ACTION_CLICK_TO_VERIFY = "click_to_verify";
        public static final String ACTION_CLICK_TO_VIEW_MYCARD_DETAILS = "click_to_view_mycard_details";
        public static final String ACTION_NEARBY_LOCATION="nearby_location";
        public static final String ACTION_NEARBY_NETWORK="nearby_network";
        
        /**
         * The capture_ values each name what was captured. They are separate keys, so a card, a QR
         * code and the user's own card are counted apart.
         */
        public static final String CAPTURE_CARD = "capture_card";
        public static final String CAPTURE_QRCODE = "capture_qrcode";
        public static final String CAPTURE_MY_CARD_VIA_ARCODE = "capture_my_card_via_arcode";
        public static final String BACK_PRESS_TO_CARDHODLER = "back_press_to_cardhodler";
        public static final String BACK_PRESS = "back_press";
        public static final String VIEW_CARD_FRONT_IMAGE = "view_card_front_image";
        public static final String VIEW_CARD_BACK_IMAGE = "view_card_back_image";

        /**
         * The content_ and multiple_ prefixes give single-card and many-card forms of the same
         * operation separate keys. For example, content_export and multiple_export are counted
         * apart, as are content_delete_card and multiple_delete_cards.
         */
        public static final String CONTENT_SELECT_GROUP="content_select_group";
        public static final String CONTENT_EDIT="content_edit";
        public static final String CONTENT_EXPORT="content_export";
        public static final String CONTENT_SHARE="content_share";
        public static final String CONTENT_REMOVE_FROM_CURRENT_GROUP = "content_remove_from_current_group";
        public static final String CONTENT_DELETE_CARD = "content_delete_card";
        public static final String MULTIPLE_EMAIL_SEND="multiple_email_send";
        public static final String MULTIPLE_SMS_SEND="multiple_sms_send";
        public static final String MULTIPLE_DELETE_CARDS="multiple_delete_cards";
        public static final String MULTIPLE_EXPORT="multiple_export";
        public static final String MULTIPLE_SHARE_CARDS="multiple_share_cards";
        public static final String MULTIPLE_CHOOSE_GROUP="multiple_choose_group";
        public static final String VIEW_CARD_IMAGE="view_card_image";

        /**
         * The two refresh actions differ only in pull_down_ versus pull_up_. A filter on the
         * shared ending _to_refresh_all_notes returns both.
         */
        public static final String PULL_DOWN_TO_REFRESH_ALL_NOTES = "pull_down_to_refresh_all_notes";
        public static final String PULL_UP_TO_REFRESH_ALL_NOTES = "pull_up_to_refresh_all_notes";
        public static final String LONG_CLICK_TO_DELETE_NOTE = "long_click_to_delete_note";
        public static final String VIEW_NOTE = "view_note";
        public static final String CLICK_TO_VIEW_ALL_NOTES = "click_to_view_all_notes";
        public static final String CLICK_ON_ARCARD = "click_on_arcard";
        public static final String CLICK_TO_VIEW_NOTE_TEXT = "click_to_view_note_text";
        public static final String CLICK_TO_VIEW_NOTE_IMAGE = "click_to_view_note_image";
        public static final String DELETE_NOTE = "delete_note";
        public static final String ADD_BACK_SIDE_IMAGE = "add_back_side_image";

        public static final String SHOW_BCR_FIRST_LAUNCH_GUIDE = "show_bcr_first_launch_guide";
        public static final String CLICK_BCR_FIRST_LAUNCH_GUIDE_LOGIN_BTN = "click_bcr_first_launch_guide_login_btn";
        public static final String SHOW_SPLASH_ACTIVITY = "show_splash_activity";
        public static final String CLICK_ACTION_FILTER = "click_action_filter";
        public static final String NOTIFICATION_CLICK = "notification_click";
        public static final String SHOW_NOTIFICATION = "show_notification";
        public static final String SORT_GROUP = "sort_group";
        public static final String DELETE_GROUP = "delete_group";
        public static final String RENAME_GROUP = "rename_group";
        public static final String QUIT_MULTIPLE_CHOICE = "quit_multiple_choice";
        public static final String MANUAL_SYNC = "manual_sync";
        public static final String ADD_GROUP = "add_group";
        public static final String VIEW_AR_SAMPLE = "view_ar_sample";
        public static final String CLICK_MULTIPLE_CHOICE = "click_multiple_choice";
        /**
         * The company filter actions all begin click_company_filter_type_ and end in the filter
         * chosen, so a single prefix filter shows how often each filter type is picked.
         */
        public static final String CLICK_COMPANY_FILTER_TYPE_MINE = "click_company_filter_type_mine";
        public static final String CLICK_COMPANY_FILTER_TYPE_SHARED = "click_company_filter_type_shared";
        public static final String CLICK_COMPANY_FILTER_TYPE_SUBORIDINATE = "click_company_filter_type_subordinate";
        public static final String CLICK_COMPANY_FILTER_TYPE_TAG = "click_company_filter_type_tag";
        public static final String CLICK_COMPANY_FILTER_TYPE_ALL = "click_company_filter_type_all";
        public static final String MENU_SHARE_CARD = "menu_share_card";
        public static final String MENU_SHARE_TO_COLLEAGUES = "menu_share_to_colleagues";
        public static final String MENU_SHARE_TO_COMPANY = "menu_share_to_company";
        public static final String MENU_DELETE = "menu_delete";
        public static final String SWITCH_CARD = "switch_card";
        public static final String CLICK_CARD_IMAGE = "click_card_image";
        public static final String MENU_EDIT = "menu_edit";
        public static final String MENU_ROTATE = "menu_rotate";
        public static final String MENU_SAVE_IMAGE_NOTES = "menu_save_image_notes";
        public static final String MENU_SAVE_TEXT_NOTES = "menu_save_text_notes";
        
        public static final String CLICK_ON_MULTI_SELECT = "click_on_multiselect";
        
        public static final String CLICK_PRIVATE_SORT_DATE = "click_private_sort_date";
        public static final String CLICK_PRIVATE_SORT_NAME = "click_private_sort_name";
        public static final String CLICK_ON_FOCUS = "click_on_focus";
        public static final String CLICK_ON_LIGHT = "click_on_light";
        /**
         * From here through CLICK_TO_CAPTURE_CARD, the values start with a capital C. Text is
         * compared as written, so Click_on_capture and a lowercase click_on_capture would appear
         * as two different actions.
         */
        public static final String CLICK_ON_CAPTURE = "Click_on_capture";
        public static final String CLICK_ON_CARD_IMAGE = "Click_on_card_image";
        public static final String CLICK_ON_LIKE = "Click_on_like";
        public static final String CLICK_ON_BUY = "Click_on_buy";
        public static final String CLICK_ON_SIGN_UP = "Click_on_sign_up";
        public static final String CLICK_TO_CAPTURE_CARD = "Click_to_capture_card";
        
        public static final String CLICK_ON_USE_SYSTEM_CAMERA = "click_on_use_system_camera";
        
        public static final String CLICK_ON_AGREE="click_on_agree";
        public static final String CLICK_TO_VIEW_CORP_CARD_SHARE_LIST_ACTIVITY="click_to_view_corp_card_share_list_activity";
        public static final String CLICK_TO_VIEW_MYCARD_INFO="click_to_view_nycard_info";
        public static final String CLICK_TO_MARK_ALL_AS_READ="click_to_mark_all_as_read";
        public static final String CLICK_TO_VIEW_CARD_IMAGE="click_to_view_card_image";
        public static final String CLICK_TO_SELECT_TAG="click_to_select_tag";
        public static final String CLICK_TO_ADD_NOTE="click_to_add_note";
        public static final String CLICK_TO_SHARE_TO_COMPANY="click_to_share_to_company";
        public static final String CLICK_ON_HELP="click_on_help";
        public static final String CLICK_ON_FEEDBACK="click_on_feedback";
        public static final String CLICK_ON_CONTACT_SUPPORT="click_on_contact_support";
        public static final String CLICK_ON_LOGOUT="click_on_logout";
        public static final String CLICK_ON_AVATAR="click_on_avatar";
        public static final String CLICK_ON_AVATAR_GUIDE="click_on_avatar_guide";
        public static final String CLICK_ON_CHOOSE_ACCOUNTS="click_on_choose_accounts";
        public static final String CLICK_ON_MY_SUBORDINATE="click_on_my_subordinate";
        public static final String CLICK_ON_MY_SUPERIOR="click_on_my_superior";
        public static final String CLICK_ON_GROUP="click_on_group";
        public static final String CLICK_ON_GROUP_TWICE="click_on_group_twice";
        public static final String CLICK_ON_CHOOSE_GROUPS="click_on_choose_groups";
        public static final String CLICK_TO_COMPLETE_CAPTURE_CARD="click_to_complete_capture_card";
        public static final String CLICK_ON_SAVE_CARD="click_on_save_card";
        public static final String CLICK_ON_CAPTURE_TIPS="click_on_capture_tips";
        public static final String CLICK_ON_ADD_OTHER_ITEM="click_on_add_other_item";
        public static final String CLICK_ON_CHOOSE_COUNTRY="click_on_choose_country";
        public static final String CLICK_ON_MYCARD_COMPLETE="click_on_mycard_complete";
        public static final String CLICK_ON_CREATE_CARD="click_on_create_card";
        public static final String CLICK_ON_RECAPTURE_MYCARD="click_on_recapture_mycard";
        public static final String CLICK_ON_RECREATE_MYCARD="click_on_recreate_mycard";
        public static final String CLICK_ON_CAPTURE_MYCARD="click_on_capture_mycard";
        public static final String CLICK_TO_NO_CARD_CAPTURE_MYCARD="click_to_no_card_capture_mycard";
        public static final String CLICK_ON_INPUT_MYCARD_MANUALLY="click_on_input_mycard_manually";
        
        public static final String CLICK_ON_MYCARD_EXCHANGE = "click_on_mycard_exchange";
        public static final String CLICK_ON_MYCARD_VERIFY = "click_on_mycard_verify";
        public static final String CLICK_ON_MYCARD_SHARE = "click_on_mycard_share";
        public static final String CLICK_ON_MYCARD_QRCODE = "click_on_mycard_qrcode";
        public static final String CLICK_ON_MYCARD_RECAPTYRE = "click_on_mycard_recapture";
        /**
         * The value mixes case (myCard), while its click_on_mycard_ siblings above are all
         * lowercase. Reuse the constant rather than retyping the text.
         */
        public static final String CLICK_ON_MYCARD = "click_on_myCard";
        public static final String CLICK_ON_QRCODE = "click_on_qrcode";
		public static final String CLICK_ON_MYCARD_UPDATE_SETTING= "click_on_mycard_update_setting";
		public static final String CLICK_ON_DELETE_CARD = "click_on_delete_card";
		public static final String CLICK_ON_SEARCH = "click_on_search";
        
        /**
         * The three share actions differ only in the service name at the end, so the prefix
         * click_share_to_ gathers them.
         */
        public static final String CLICK_SHARE_TO_FACEBOOK = "click_share_to_facebook";
        public static final String CLICK_SHARE_TO_TWITTER = "click_share_to_twitter";
        public static final String CLICK_SHARE_TO_SINA = "click_share_to_sina";
        
        public static final String CLICK_ON_NOTIFICATION_CENTER = "click_on_notification_center";
        public static final String CLICK_ON_CARD_TO_DETAIL = "click_on_card_to_detail";
        public static final String CLICK_ON_MODIFY_OR_ADD_BACK_SIDE_IMAGE = "click_on_modify_or_add_back_side_image";
        public static final String CLICK_ON_DELETE_BACK_SIDE_IMAGE = "click_on_delete_back_side_image";
        public static final String CLICK_ON_PROCESSIING_CARDS = "click_on_processing_cards";
        public static final String CLICK_ON_FAILED_CARDS = "click_on_failed_cards";
        public static final String CLICK_ON_CLOUD_CHECK = "click_on_cloud_check";
        
        /**
         * These keys name the search list tab or step in their suffix after the common
         * click_search_list_fragment_ prefix.
         */
        public static final String CLICK_SEARCH_LIST_FRAGMENT_COMPANY_TAB = "click_search_list_fragment_company_tab";
        public static final String CLICK_SEARCH_LIST_FRAGMENT_PRIVATE_TAB = "click_search_list_fragment_private_tab";
        public static final String CLICK_SEARCH_LIST_FRAGMENT_SEARCH_SUBMIT = "click_search_list_fragment_search_submit";
        public static final String CLICK_SEARCH_LIST_FRAGMENT_VIEW_CARD_DETAIL = "click_search_list_fragment_view_card_detail";
        public static final String CLICK_TO_SELECT_PRIVATE_TAGS = "click_to_select_private_tags";
        public static final String CLICK_TO_SELECT_COMPANY_TAGS = "click_to_select_company_tags";
        public static final String CLICK_REVIEW = "click_review";
        public static final String ACTION_CLICK_ON_AGREE_EXCHANGE="click_on_agree_exchange";
        public static final String ACTION_CLICK_ON_REQUEST_EXCHANGE="click_on_request_exchange";
        public static final String CLICK_TO_MANUALLY_INPUT_CLOUD_FAILED_CARDS = "click_to_manually_input_cloud_failed_cards";
        public static final String CLICK_TO_RECAPTURE_CARD = "click_to_recapture_card";
        public static final String CLICK_TO_CAPTURE_NEXT_CARD = "click_to_capture_next_card";
        public static final String CLICK_TO_DELETE_CLOUD_FAILED_CARDS = "click_to_delete_cloud_failed_cards";
        
        /**
         * These three values are short bare words with no click_ or other prefix. Each is distinct
         * from every other action value in this class, so they stay separate from click actions in
         * reports.
         */
        public static final String ACTION_OPENAPI_VENDER = "vender";
        public static final String ACTION_OPENAPI_ACTION = "action";
        public static final String ACTION_OPENAPI_CALLER = "caller";

        public static final String CLICK_TO_EXPORT_TO_CRM = "click_to_export_to_crm";
        public static final String CLICK_TO_GROUP_SEND_EMAIL = "click_to_group_send_email";
        public static final String CLICK_TO_GROUP_SEND_SMS = "click_to_group_send_sms";
        public static final String CLICK_TO_SETTING_RECOGNIZE_LANGUAGE = "click_to_setting_reconginze_language";
        public static final String CLICK_TO_VIEW_CLOUD_FAILED_CARDS = "click_to_view_cloud_failed_cards";
        public static final String CLICK_TO_VIEW_COLLEAGUE_HAVE_PERMISSION = "click_to_view_colleague_have_permission";
        /**
         * Unlike every other ACTION_ constant here, this value keeps action_ in its text. Filters
         * written against other ACTION_ values without that prefix will not match it.
         */
        public static final String ACTION_SHOW_CLOUD_CHECK_TIPS = "action_show_cloud_check_tips";
        /**
         * Capitalised like the Click_on_ group above; see CLICK_ON_CAPTURE for why the case
         * matters.
         */
        public static final String CLICK_ON_SORT = "Click_on_sort";
        public static final String CLICK_ON_ACCOUNT = "Click_on_account";
        public static final String ACTION_EXIST_USER = "exist_user";
        public static final String ACTION_QUERY_SERVER_ISHAVEMYCARD = "query_server_ishavemycard";
        public static final String ACTION_MYCARD_NOT_UPLOAD = "mycard_not_upload";
        public static final String ACTION_CLOUD_BEFER_RETURN_MANUAL_CHECK = "cloud_befer_return_manual_check";
        public static final String ACTION_DOWNLOAD_FAILED_VCF = "download_failed_vcf";
        public static final String ACTION_DOWNLOAD_FAILED_ALL = "download_failed_all";
        public static final String ACTION_EXCHANGE_MYCARD_DPS_RETURN = "exchange_mycard_dps_return";
        public static final String ACTION_EDITACTIVITY2_FROM_EXCHANGE = "editactivity2_from_exchange";
        

        /**
         * The find button keys share the find_btn_touch_ prefix. There is one touch-down key and
         * three touch-up keys, each touch-up key ending in the quantity it names, so those
         * quantities are reported as separate actions.
         */
        public static final String ACTION_FIND_BTN_TOUCH_DOWN = "find_btn_touch_down";
        public static final String ACTION_FIND_BTN_TOUCH_UP_TIME = "find_btn_touch_up_time";
        public static final String ACTION_FIND_BTN_TOUCH_UP_FIND_COUNT = "find_btn_touch_up_find_count";
        public static final String ACTION_FIND_BTN_TOUCH_UP_ALL_COUNT = "find_btn_touch_up_all_count";
        public static final String ACTION_FIND_TIMEOUT = "find_timeout";
        
        public static final String ACTION_FAST_BIND_SUCCESS = "fast_bind_success";

        public static final String ACTION_MENU_SHARE_MYCARD = "menu_share_mycard";
        
        /**
         * Each event here has a nearby form and a qr form that differ only in their last word, so
         * a filter on the part before it returns both.
         */
        public static final String ACTION_NOTIFICATION_EXCHANGE_MESSAGE_NEARBY = "notification_exchange_message_nearby";
        public static final String ACTION_NOTIFICATION_EXCHANGE_MESSAGE_QR = "notification_exchange_message_qr";
        public static final String ACTION_NOTIFICATION_CYTATIA_SAVE_NEARBY = "notification_cytatia_save_nearby";
        public static final String ACTION_NOTIFICATION_CYTATIA_SAVE_QR = "notification_cytatia_save_qr";
        
        public static final String ACTION_EXCHANGE_SUCCESS_RECEIVE="exchange_success_receive";
        public static final String ACTION_EXCHANGE_SUCCESS_REQUEST="exchange_success_request";

        public static final String ACTION_NEARBY_QUIT_HAS_REQUEST_EXCHANGE = "nearby_quit_has_request_exchange";
        
        /**
         * The prefixes cc_, oc_ and dp_ group the following keys into families. Keep the same
         * prefix on any sibling added later so existing prefix filters still match it.
         */
        public static final String ACTION_CC_SNS_GOOGLEPLUS = "cc_sns_googleplus";
        public static final String ACTION_CC_SNS_LINKEDIN = "cc_sns_linkedin";
        public static final String ACTION_CC_SNS_PAGE_FACEBOOK = "cc_sns_page_facebook";
        public static final String ACTION_CC_SNS_PAGE_TWITTER = "cc_sns_page_twitter";
        public static final String ACTION_CC_SNS_PAGE_WEIBO = "cc_sns_page_weibo";
        
        public static final String ACTION_CC_SNS_ADD_BY_HAND = "cc_sns_add_by_hand";
        
        /**
         * The _binded keys each end with the same suffix after a service name, so a filter on that
         * ending collects all bindings at once.
         */
        public static final String ACTION_OC_SNS_FACEBOOK_BINDED = "oc_sns_facebook_binded";
        public static final String ACTION_OC_SNS_TWITTER_BINDED = "oc_sns_twitter_binded";
        
        public static final String ACTION_OC_SNS_WEIBO_BINDED = "oc_sns_weibo_binded";
        public static final String ACTION_OC_SNS_GOOGLEPLUS_BINDED = "oc_sns_googleplus_binded";
        public static final String ACTION_OC_SNS_LINKEDIN_BINDED = "oc_sns_linkedin_binded";
        public static final String ACTION_OC_SNS_SET_HEAD = "oc_sns_set_head";
        
        public static final String ACTION_OC_5D_HEAD_ADDED = "oc_5d_head_added";
        public static final String ACTION_OC_5D_IMPORT_INFO_FROM_LINKEDIN_SET_HEAD = "oc_5d_import_info_from_linkedin_set_head";
        
        public static final String ACTION_CC_5D_EDIT_SAVE_SET_SNS = "cc_5d_edit_save_set_sns";
        public static final String ACTION_CC_5D_EDIT_SAVE_SET_HEAD = "cc_5d_edit_save_set_head";
        public static final String ACTION_CC_5D_EDIT_SAVE = "cc_5d_edit_save";
        public static final String ACTION_CC_5D_IMPORT_INFO_FROM_LINKEDIN = "cc_5d_import_info_from_linkedin";
        public static final String ACTION_CC_5D_HEAD_SKIP = "cc_5d_head_skip";
        public static final String ACTION_CC_5D_HEAD_OR_MORE_BUTTON = "cc_5d_head_or_more_button";
        /**
         * A one-word action; it shares no prefix with the family keys around it.
         */
        public static final String ACTION_CPU = "cpu";
        
        public static final String ACTION_DP_GUIDE_PAGE_TO_UNREGISTERED = "dp_guide_page_to_unregistered";
        public static final String ACTION_CC_GUIDE_PAGE_TO_UNREGISTERED_CREATE_ACCOUNT_BUTTON = "cc_guide_page_to_unregistered_create_account_button";
        
        /**
         * The numbered and lettered parts of these keys, such as 4_2_1b, are literal text. Copy
         * them exactly, because a key that differs by one character is reported as a new action.
         */
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_1B = "dp_5d_auth_card_4_2_1b";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1B_CONTACT_US = "cc_5d_auth_card_4_2_1b_contact_us";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1B_RECAPTURE = "cc_5d_auth_card_4_2_1b_recapture";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1B_LOGIN = "cc_5d_auth_card_4_2_1b_login";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_1C = "dp_5d_auth_card_4_2_1c";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1C_RECAPTURE = "cc_5d_auth_card_4_2_1c_recapture";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1C_CONTACT_US = "cc_5d_auth_card_4_2_1c_contact_us";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_1D = "dp_5d_auth_card_4_2_1d";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1D_RECAPTURE = "cc_5d_auth_card_4_2_1d_recapture";
        
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_1_START_AUTH = "cc_5d_auth_card_4_2_1_start_auth";
        /**
         * A2 has both a _true and a _false key, while A1 has only _true. These are three
         * independent strings rather than one key carrying a flag.
         */
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_1_A1_TRUE = "oc_5d_auth_card_4_2_1_a1_true";
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_1_A2_TRUE = "oc_5d_auth_card_4_2_1_a2_true";
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_1_A2_FALSE = "oc_5d_auth_card_4_2_1_a2_false";
        
        /**
         * The bare _condition key and its _1 and _2 forms are three distinct values. A starts-with
         * filter on the bare key also returns the numbered ones.
         */
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_1_CONDITION = "oc_5d_auth_card_4_2_1_condition";
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_1_CONDITION_1 = "oc_5d_auth_card_4_2_1_condition_1";
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_1_CONDITION_2 = "oc_5d_auth_card_4_2_1_condition_2";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_2 = "dp_5d_auth_card_4_2_2";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2_ACTIVATE_PHONE = "cc_5d_auth_card_4_2_2_activate_phone";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2_ACTIVATE_EMAIL = "cc_5d_auth_card_4_2_2_activate_email";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2_RECAPTURE = "cc_5d_auth_card_4_2_2_recapture";

        public static final String ACTION_DP_5D_AUTH_CARD_4_2_2F = "dp_5d_auth_card_4_2_2f";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2F_CONTACT_US = "cc_5d_auth_card_4_2_2f_contact_us";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2F_RECAPTURE = "cc_5d_auth_card_4_2_2f_recapture";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2F_LOGIN = "cc_5d_auth_card_4_2_2f_login";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_2G = "dp_5d_auth_card_4_2_2g";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2G_CONTACT_US = "cc_5d_auth_card_4_2_2g_contact_us";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_2G_RECAPTURE = "cc_5d_auth_card_4_2_2g_recapture";
        
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_3G_NEXT = "cc_5d_auth_card_4_2_3g_next";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_3G_RESEND_EMAIL = "cc_5d_auth_card_4_2_3g_resend_email";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_3G_RECHOOSE_EMAIL = "cc_5d_auth_card_4_2_3g_rechoose_email";
        
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_4A_NEXT = "cc_5d_auth_card_4_2_4a_next";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_4A_REGAIN = "cc_5d_auth_card_4_2_4a_regain";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_4A_MODIFY_PHONE_NUMBER = "cc_5d_auth_card_4_2_4a_modify_phone_number";
        
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_4D_CREATE_ACCOUNT = "cc_5d_auth_card_4_2_4d_create_account";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_4D_LOGIN = "cc_5d_auth_card_4_2_4d_login";
        
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_5A_CAPTURE = "cc_5d_auth_card_4_2_5a_capture";
        
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6A_CAPTURE = "cc_5d_auth_card_4_2_6a_capture";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6A_LATER = "cc_5d_auth_card_4_2_6a_later";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_6C_TIP = "dp_5d_auth_card_4_2_6c_tip";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6C_RECAPTURE = "cc_5d_auth_card_4_2_6c_recapture";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6C_REVERIFY = "cc_5d_auth_card_4_2_6c_reverify";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_6D_TIP = "dp_5d_auth_card_4_2_6d_tip";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6D_RECAPTURE = "cc_5d_auth_card_4_2_6d_recapture";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_6F_TIP = "dp_5d_auth_card_4_2_6f_tip";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6F_RECAPTURE = "cc_5d_auth_card_4_2_6f_recapture";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_6I_TIP = "dp_5d_auth_card_4_2_6i_tip";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6I_RECAPTURE = "cc_5d_auth_card_4_2_6i_recapture";
        
        public static final String ACTION_DP_5D_AUTH_CARD_4_2_6J_TIP = "dp_5d_auth_card_4_2_6j_tip";
        public static final String ACTION_CC_5D_AUTH_CARD_4_2_6J_RECAPTURE = "cc_5d_auth_card_4_2_6j_recapture";
        
        public static final String ACTION_OC_5D_AUTH_CARD_4_2_2B_MODIFY_COUNTRY_CODE = "oc_5d_auth_card_4_2_2b_modify_country_code";
        
        public static final String ACTION_DP_SNS_PAGE = "dp_sns_page";
        
        /**
         * The video-area keys extend one base key with a suffix, so a filter on
         * cc_5d_video_area_pop_menu returns the base menu action and both choices.
         */
        public static final String ACTION_CC_5D_VIDEO_AREA_POP_MENU = "cc_5d_video_area_pop_menu";
        public static final String ACTION_CC_5D_VIDEO_AREA_POP_MENU_CHOOSE_VIDEO = "cc_5d_video_area_pop_menu_choose_video";
        public static final String ACTION_CC_5D_VIDEO_AREA_POP_MENU_RECORD_VIDEO = "cc_5d_video_area_pop_menu_record_video";
        
        public static final String ACTION_CC_5D_PREVIEW_SAVE_TEMPLATE_GRAPHIC = "cc_5d_preview_save_template_graphic";
        public static final String ACTION_CC_5D_PREVIEW_SAVE_TEMPLATE_LINKEDIN = "cc_5d_preview_save_template_linkedin";
        public static final String ACTION_CC_5D_PREVIEW_SAVE_TEMPLATE_VIDEO = "cc_5d_preview_save_template_video";
        
        /**
         * The choose_template and preview_save_template families use the same three endings
         * (graphic, linkedin, video), so the two stages can be compared ending by ending.
         */
        public static final String ACTION_CC_5D_CHOOSE_TEMPLATE_GRAPHIC = "cc_5d_choose_template_graphic";
        public static final String ACTION_CC_5D_CHOOSE_TEMPLATE_LINKEDIN = "cc_5d_choose_template_linkedin";
        public static final String ACTION_CC_5D_CHOOSE_TEMPLATE_VIDEO = "cc_5d_choose_template_video";
        
        public static final String ACTION_CC_5D_VERIFY = "cc_5d_verify";
        
        //guide video
        public static final String ACTION_DP_5D_GUIDE_VIDEO_START_PLAY = "dp_5d_guide_video_start_play";
        /**
         * Pairs with the start-play key above. The two share every word but the last, so a prefix
         * filter on dp_5d_guide_video_ returns both.
         */
        public static final String ACTION_DP_5D_GUIDE_VIDEO_ABORT_PLAY = "dp_5d_guide_video_abort_play";

    }

    /**
     * GoogleAnalytics 的Lable
     *
     */
    public static class GA_LABEL {
        //Add
        public static final String ADD_NICK = "add_nick";
        /**
         * Labels are a third string sent beside category and action. In this group each one is
         * add_ followed by the kind of field or note.
         */
        public static final String ADD_MOBILE = "add_mobile";
        public static final String ADD_PHONE = "add_phone";
        public static final String ADD_FAX = "add_fax";
        public static final String ADD_EMAIL = "add_email";
        public static final String ADD_WEB = "add_web";
        public static final String ADD_IM = "add_im";
        public static final String ADD_COMPANY = "add_company";
        public static final String ADD_EVENT = "add_event";
        public static final String ADD_BIRTHDAY = "add_birthday";
        public static final String ADD_ANNIVERSARY = "add_anniversary";
        public static final String ADD_ADDRESS = "add_address";
        public static final String ADD_SNS = "add_sns";
        public static final String ADD_TEXT_NOTE="add_text_note";
        public static final String ADD_IMAGE_NOTE="add_image_note";
        public static final String ADD_VOICE_NOTE="add_voice_note";
        /**
         * The _via_ suffix names where the image came from. Both values differ from
         * ADD_IMAGE_NOTE, so hits sent with the general label do not show up under these, nor the
         * reverse.
         */
        public static final String ADD_IMAGE_NOTE_VIA_CAPTURE = "add_image_note_via_capture";
        public static final String ADD_IMAGE_NOTE_VIA_GALLERY = "add_image_note_via_gallery";
        
        //Send
        public static final String LABELSEND_BY_EMAIL = "send_by_email";
        /**
         * The value keeps the mixed-case weChat spelling. SHARE_BY_WECHAT further down also writes
         * weChat, though after share_by_ instead of send_.
         */
        public static final String LABELSEND_WECHAT = "send_weChat";
        
        //Delete
        public static final String DELETE_YES = "delete_yes";
        public static final String DELETE_ONE_NOTE = "delete_one_note";
        
        //ShareCard
        public static final String LABELSHARE_BY_QR_CODE = "share_by_QR_code";
        /**
         * LABELSHARE_BY_QR_CODE, LABELSHARE_BY_NFC, LABELSHARE_BY_SMS and LABELSHARE_VIA_OTHER
         * hold exactly the text of SHARE_BY_QR_CODE, SHARE_BY_NFC, SHARE_BY_SMS and
         * SHARE_VIA_OTHER below. A hit sent with either name counts as the same label, so a change
         * to one must be copied to its twin.
         */
        public static final String LABELSHARE_BY_NFC = "share_by_nfc";
        public static final String LABELSHARE_BY_SMS = "share_by_sms";
        public static final String LABELSHARE_VIA_OTHER = "share_via_other";
        /**
         * This label has no LABELSHARE_ twin. Its text share_by_email is distinct from
         * send_by_email in the send group, so the two are counted apart.
         */
        public static final String SHARE_BY_EMAIL = "share_by_email";
        public static final String SHARE_BY_NFC = "share_by_nfc";
        public static final String SHARE_BY_QR_CODE = "share_by_QR_code";
        public static final String SHARE_BY_SMS = "share_by_sms";
        public static final String SHARE_BY_WECHAT = "share_by_weChat";
        public static final String SHARE_VIA_OTHER = "share_via_other";
        
        //capture
        public static final String CAPTURE = "capture";
        public static final String CREATE_CARD = "create_card";
        public static final String CREATE_CARD_MANUALLY = "create_card_manually";
        public static final String IMPORT_PHONE_CONTACTS = "import_phone_contacts";
        public static final String CAPTURE_MYCARD = "capture_mycard";
        public static final String CAPTURE_CARD_IMAGE = "capture_card_image";
        public static final String CUT_FROM_CARD = "cut_from_card";

        //Call,
        public static final String USE_PHONE_NUMBER = "use_phone_number";
        public static final String USE_EMAIL = "use_email";
        /**
         * The value is written in mixed case (QR_Code), and reports compare it as written.
         */
        public static final String GENERATE_QR_CODE = "generate_QR_Code";
        public static final String RECOGNIZE_EMAIL_SIGNATURE = "recognize_email_signature";
        
        //Other
        public static final String DELETE_CARD_IMAGE = "delete_card_image";
        public static final String EDIT_CONTACT = "edit_contact";
        public static final String CHOOSE_GROUP = "choose_group";
        public static final String MANAGE_GROUPS = "manage_groups";
        public static final String NONE = "";
        /**
         * These bare words carry no verb prefix, unlike SEND_SMS and SEND_EMAIL below. As a
         * result, sms and send_sms are counted as two different labels.
         */
        public static final String CALL = "call";
        public static final String SMS = "sms";
        public static final String EMAIL = "email";
        public static final String WEB = "web";
        public static final String LOCATE = "locate";
        public static final String SEND_SMS = "send_sms";
        public static final String SEND_EMAIL = "send_email";
        /**
         * The three export labels share the export_ prefix and differ in the target named after
         * it.
         */
        public static final String EXPORT_TO_PHONE_CONTACTS = "export_to_phone_contacts";
        public static final String EXPORT_AS_EXCEL = "export_as_excel";
        public static final String EXPORT_AS_VCARD = "export_as_vCard";
        public static final String SEARCH = "search";
        public static final String VIEW_TEXT_NOTE = "view_text_note";
        public static final String VIEW_IMAGE_NOTE = "view_image_note";
        public static final String PLAY_VOICE_NOTE = "play_voice_note";
        public static final String STOP_VOICE_NOTE = "stop_voice_note";
        public static final String INVITE = "invite";
        public static final String INPUT_MANUALLY = "input_manually";
        public static final String LOAD_CARD_IMAGE = "load_card_image";
        public static final String CHOOSE_AVATAR_FROM_GALLERY = "choose_avatar_from_gallery";
        public static final String DELETE_AVATAR = "delete_avatar";
        public static final String LABELTO_FULL_SREEN = "to_full_sreen";
        public static final String LABELTO_EDIT_HYPER = "to_edit_hyper";
        
        public static final String GET_CLOUD_CHECK_PERCENT_TIME = "get_cloud_check_percent_time";
        
        public static final String LANGUAGE_INFO = "language_info";
        
        
        // Device CPU
        public static final String DEVICE_CPU_ARM = "arm";
        public static final String DEVICE_CPU_ARMV7 = "armv7";
        public static final String DEVICE_CPU_X86 = "x86";
        
        /**
         * The three cloud states share the cloud_state_ prefix, so one filter gathers success,
         * checking and failed together.
         */
        public static final String CLOUD_STATE_SUCCESS = "cloud_state_success";
        public static final String CLOUD_STATE_CHECKING = "cloud_state_checking";
        public static final String CLOUD_STATE_FAILED = "cloud_state_failed";

        /**
         * The sort labels share the sort_by_ prefix and end in the field sorted on.
         */
        public static final String SORT_BY_COMPANY = "sort_by_company";
        public static final String SORT_BY_NAME = "sort_by_name";
        public static final String SORT_BY_DATE = "sort_by_date";
    }

    /**
     * Screen names, each written as a class-style name. Many repeat a GA_CATEGORY value word for
     * word, such as BcrMainActivity, so the same text can appear in both a screen report and a
     * category report. LikeActivity, AppStarActivity and UserInfo have no twin among the
     * categories.
     */
    public static class GA_VIEW {
        public static final String VIEW_CARDLISTFRAGMENT = "CardListFragment";
        public static final String VIEW_QREXCHANGEACTIVITY = "QRExchangeActivity";
        public static final String VIEW_EXCHANGERESULTACTIVITY = "ExchangeResultActivity";
        public static final String VIEW_VIEWCARDINFO3 = "ViewCardInfo3";
        public static final String VIEW_CARDCATEGORYMANAGE = "CardCategoryManage";
        public static final String VIEW_LIKEACTIVITY = "LikeActivity";
    	public static final String VIEW_EDITCONTACTACTIVITY2 = "EditContactActivity2";
        public static final String VIEW_VERIFYEMAILACTIVITY = "VerifyEmailActivity";
        public static final String VIEW_MYCARDACTIVITY = "MyCardActivity";
        public static final String VIEW_SELECTVERIFYEMAILACTIVITY = "SelectVerifyEmailActivity";
        public static final String VIEW_MYCARDVALIDATIONFAILEDDIALOGFRAGMENT = "MyCardValidationFailedDialogFragment";
        public static final String VIEW_CONGRATULATIONFORVERIFYDIALOGFRAGMENT = "CongratulationForVerifyDialogFragment";
        public static final String VIEW_CHOOSETEMPLATEACTIVITY = "ChooseTemplateActivity";
        public static final String VIEW_ADDAVATARDIALOGFRAGMENT = "AddAvatarDialogFragment";
        public static final String VIEW_REGISTERACCOUNTACTIVITY = "RegisterAccountActivity";
        public static final String VIEW_ACTIVATIONMOBILEFRAGMENT = "ActivationMobileFragment";
        public static final String VIEW_LOGINACCOUNTFRAGMENT = "LoginAccountFragment";
        public static final String VIEW_APPSTARACTIVITY="AppStarActivity";
        public static final String VIEW_BOUNDEMAILLOGINDIALOG="BoundEmailLoginDialog";
        public static final String VIEW_BCRMAINACTIVITY = "BcrMainActivity";
        public static final String VIEW_GUIDE2REGISTERACTIVITY = "Guide2RegisterActivity";
        public static final String VIEW_SNSADDFRAGMENT = "SNSAddFragment";
        public static final String VIEW_USERINFO = "UserInfo";
        public static final String VIEW_BCRCAPTUREACTIVITY = "BcrCaptureActivity";
        public static final String VIEW_GUIDE2ADDAVATARAND5DDAILOGFRAGMENT = "Guide2AddAvatarAnd5dDailogFragment";
        public static final String VIEW_HYPERCARDEDITFRAGMENT = "HyperCardEditFragment";
        public static final String VIEW_HYPERCARDCONTENTEDITDIALOGFRAGMENT = "HyperCardContentEditDialogFragment";
        public static final String VIEW_ARGUIDEVIDEOACTIVITY = "ARGuideVideoActivity";
        public static final String VIEW_VERIFYNOTICEFAGMENT = "VerifyNoticeFagment";
        public static final String VIEW_LIMITINFODELEGATE = "LimitInfoDelegate";
    }
    
    /**
     * Numeric event values are declared long, so they can be passed where a long is expected
     * without a cast. CAPTURE_IMAGE_NOTE and TRUE are both 1, and GALLERY_IMAGE_NOTE and FALSE are
     * both 2. A value alone therefore cannot tell which pair it came from; the action or label
     * sent with it decides.
     */
    public static class GA_VALUE {
        public static final long NONE = 0;
        public static final long CAPTURE_IMAGE_NOTE = 1 ;
        public static final long GALLERY_IMAGE_NOTE = 2 ;
        
        /**
         * FALSE is 2, not 0, so it never equals NONE. A false result stays distinct from an event
         * sent with no value.
         */
        public static final long TRUE = 1;
        public static final long FALSE = 2;
    }
    
    /**
     * Slot numbers for custom dimensions, running 1 to 9 with each one distinct. Google Analytics
     * numbers custom dimension slots from 1. Unlike every other field in this file, these ints are
     * not final. They are therefore shared, changeable state: an assignment anywhere changes the
     * slot that every later reader uses, and javac reads them at run time instead of inlining
     * them.
     */
    public static class GA_DIMENSION_INDEX {
        public static int LOGGINED_IN =1;
        public static int ACCOUNT_TYPE =2;
        public static int SYSTEM_ACCOUNT_CONTACTS_COUNT =3;
        public static int HYPER_CARD_STATUS =4;
        public static int CARDS =5;
        public static int GROUPS =6;
        public static int CPU_ARCH =7;  
        public static int VEND_ID =8;
        /**
         * The highest slot in use. A new dimension added here would need a number not already
         * taken in this class.
         */
        public static int LIMITE_CARD_NUM = 9;
    }
    
    /**
     * Values to put into dimension slots. The int codes form two separate sets that overlap in
     * their numbers: location codes run 1 to 4 and network codes run 0 to 3. The numbers 1, 2 and
     * 3 therefore mean a location code or a network code depending on which dimension receives
     * them.
     */
    public static class GA_DIMENSION {
        public static final int LOCATION_NO_NET_AND_GPS = 4;
        /**
         * 3 equals LOCATION_NET plus LOCATION_GPS (1 + 2), matching its name. 4 is a code of its
         * own and not a sum of the others.
         */
        public static final int LOCATION_NET_AND_GPS = 3;
        public static final int LOCATION_GPS = 2;
        public static final int LOCATION_NET = 1;
        /**
         * The network codes rise in the order no network, 2G, 3G, Wi-Fi, from 0 to 3.
         */
        public static final int NEARBY_NO_NETWORK = 0;
        public static final int NEARBY_NETWORK_2G = 1;
        public static final int NEARBY_NETWORK_3G = 2;
        public static final int NEARBY_NETWORK_WIFI = 3;
        
        /**
         * Group counts are Strings, not ints, so a range such as 6-10 travels as plain text. They
         * are exact from 0 to 5 and ranged above that. A count of 7 groups fits the range written
         * in GROUPS_6_10, and 42 fits the one in GROUPS_21_50.
         */
        public static final String GROUPS_0 = "0";
        public static final String GROUPS_1 = "1";
        public static final String GROUPS_2 = "2";
        public static final String GROUPS_3 = "3";
        public static final String GROUPS_4 = "4";
        public static final String GROUPS_5 = "5";
        public static final String GROUPS_6_10 = "6-10";
        public static final String GROUPS_11_20 = "11-20";
        public static final String GROUPS_21_50 = "21-50";
        public static final String GROUPS_51_100 = "51-100";
        /**
         * The top group bucket; any count past the 51-100 range belongs here by its text.
         */
        public static final String GROUPS_100_PLUS = "100+";

        /**
         * Card counts use finer steps than groups: exact 0 and 1, then 2-5, then steps of ten up
         * to 50, then widening ranges. For example, 37 cards fits 31-40, 150 fits 101-200, and
         * 3000 fits 2001-5000.
         */
        public static final String CARDS_0 = "0";
        public static final String CARDS_1 = "1";
        public static final String CARDS_2_5 = "2-5";
        public static final String CARDS_6_10 = "6-10";
        public static final String CARDS_11_20 = "11-20";
        public static final String CARDS_21_30 = "21-30";
        public static final String CARDS_31_40 = "31-40";
        public static final String CARDS_41_50 = "41-50";
        public static final String CARDS_51_75 = "51-75";
        public static final String CARDS_76_100 = "76-100";
        /**
         * From here the ranges widen quickly (100, then 300, 500, 1000, 3000, 5000 wide), so
         * nearby large counts can share one bucket. For example, 120 and 199 both read 101-200.
         */
        public static final String CARDS_101_200 = "101-200";
        public static final String CARDS_201_500 = "201-500";
        public static final String CARDS_501_1000 = "501-1000";
        public static final String CARDS_1001_2000 = "1001-2000";
        public static final String CARDS_2001_5000 = "2001-5000";
        public static final String CARDS_5001_10000 = "5001-10000";
        /**
         * The top card bucket; counts beyond the 5001-10000 range belong here by its text.
         */
        public static final String CARDS_10000_PLUS = "10000+";
    }
}
