/*
 * Maps names to fixed int values and does nothing else: the class has no methods, and every field
 * is a public static final int. Most fields get their value in the declaration, which makes them
 * compile-time constants. The fields from a_global_msg_loading onward are declared blank and are
 * filled in by the static block at the end. Numerically the two groups interleave into shared runs
 * of values. Any code that names a field breaks if it is renamed, while changing a value reaches
 * readers differently for the two groups, as the comments below explain.
 */
package app.resources;

/**
 * Declared abstract with no constructor, so it cannot be created with new; the only constructor is
 * the implicit default one, which a subclass would call. All state is static and final and is set
 * once during class initialization, which the JVM runs at most once per class loader.
 */
public abstract class StringResources {
    /**
     * An initializer that is a constant expression makes the field a compile-time constant. javac
     * copies the number into each class that reads it, so a changed value here does not reach
     * those classes until they are recompiled. Reading such a field also does not trigger
     * initialization of this class. The values in this first run rise by one per field, from
     * 2131886098 to 2131886124.
     */
    public static final int abc_action_bar_home_description = 2131886098;
    public static final int abc_action_bar_up_description = 2131886099;
    public static final int abc_action_menu_overflow_description = 2131886100;
    public static final int abc_action_mode_done = 2131886101;
    public static final int abc_activity_chooser_view_see_all = 2131886102;
    public static final int abc_activitychooserview_choose_application = 2131886103;
    public static final int abc_capital_off = 2131886104;
    public static final int abc_capital_on = 2131886105;
    public static final int abc_menu_alt_shortcut_label = 2131886106;
    public static final int abc_menu_ctrl_shortcut_label = 2131886107;
    public static final int abc_menu_delete_shortcut_label = 2131886108;
    public static final int abc_menu_enter_shortcut_label = 2131886109;
    public static final int abc_menu_function_shortcut_label = 2131886110;
    public static final int abc_menu_meta_shortcut_label = 2131886111;
    public static final int abc_menu_shift_shortcut_label = 2131886112;
    public static final int abc_menu_space_shortcut_label = 2131886113;
    public static final int abc_menu_sym_shortcut_label = 2131886114;
    public static final int abc_prepend_shortcut_label = 2131886115;
    public static final int abc_search_hint = 2131886116;
    public static final int abc_searchview_description_clear = 2131886117;
    public static final int abc_searchview_description_query = 2131886118;
    public static final int abc_searchview_description_search = 2131886119;
    public static final int abc_searchview_description_submit = 2131886120;
    public static final int abc_searchview_description_voice = 2131886121;
    public static final int abc_shareactionprovider_share_with = 2131886122;
    public static final int abc_shareactionprovider_share_with_application = 2131886123;
    public static final int abc_toolbar_collapse_description = 2131886124;
    /**
     * The run breaks here: abc_toolbar_collapse_description ends at 2131886124 and action_settings
     * is 2131886127, so 2131886125 and 2131886126 belong to no field in this class.
     */
    public static final int action_settings = 2131886127;
    public static final int app_name = 2131886140;
    public static final int appbar_scrolling_view_behavior = 2131886141;
    public static final int bottom_sheet_behavior = 2131886145;
    public static final int bottomsheet_action_collapse = 2131886146;
    public static final int bottomsheet_action_expand = 2131886147;
    public static final int bottomsheet_action_expand_halfway = 2131886148;
    public static final int bottomsheet_drag_handle_clicked = 2131886149;
    public static final int bottomsheet_drag_handle_content_description = 2131886150;
    /**
     * The inline and static-block groups share one numbering.
     * bottomsheet_drag_handle_content_description is 2131886150, 2131886151 belongs to no field,
     * 2131886152 is btn_continue_loading from the static block, btn_report takes 2131886153, and
     * 2131886155 is btn_stop_loading.
     */
    public static final int btn_report = 2131886153;
    /**
     * A large jump precedes this line, from 2131886153 to 2131886588. Only btn_stop_loading,
     * c_image_save_to_local_failed, c_image_save_to_local_success and c_save_to_local (2131886155,
     * 2131886312, 2131886313 and 2131886431) fall in that gap.
     */
    public static final int call_notification_answer_action = 2131886588;
    public static final int call_notification_answer_video_action = 2131886589;
    public static final int call_notification_decline_action = 2131886590;
    public static final int call_notification_hang_up_action = 2131886591;
    public static final int call_notification_incoming_text = 2131886592;
    public static final int call_notification_ongoing_text = 2131886593;
    public static final int call_notification_screening_text = 2131886594;
    /**
     * The cc659_ fields take the six consecutive values 2131886633 through 2131886638, and the
     * four cc710_ fields continue from 2131886639 through 2131886642.
     */
    public static final int cc659_open_camera_permission_warning = 2131886633;
    public static final int cc659_open_contacts_permission_warning = 2131886634;
    public static final int cc659_open_location_permission_warning = 2131886635;
    public static final int cc659_open_microphone_permission_warning = 2131886636;
    public static final int cc659_open_phone_permission_warning = 2131886637;
    public static final int cc659_open_storage_permission_warning = 2131886638;
    public static final int cc710_dialog_permission_reject_btn_text_tips = 2131886639;
    public static final int cc710_dialog_permission_reject_message_tips = 2131886640;
    public static final int cc710_dialog_permission_reject_storage_message_tips = 2131886641;
    public static final int cc710_dialog_permission_reject_title_tips = 2131886642;
    /**
     * cc_670_web_a_label_menu_send_to_infoflow is 2131886657. Between here and
     * character_counter_content_description at 2131887151, the only other value in the class is
     * cc_base_6_1_save_to_gallery at 2131886671, from the static block.
     */
    public static final int cc_670_web_a_label_menu_send_to_infoflow = 2131886657;
    public static final int character_counter_content_description = 2131887151;
    public static final int character_counter_overflowed_content_description = 2131887152;
    public static final int character_counter_pattern = 2131887153;
    public static final int clear_text_end_icon_content_description = 2131887155;
    /**
     * These eighteen common_ fields run consecutively from 2131887181 to 2131887198, one value per
     * field in declaration order.
     */
    public static final int common_google_play_services_enable_button = 2131887181;
    public static final int common_google_play_services_enable_text = 2131887182;
    public static final int common_google_play_services_enable_title = 2131887183;
    public static final int common_google_play_services_install_button = 2131887184;
    public static final int common_google_play_services_install_text = 2131887185;
    public static final int common_google_play_services_install_title = 2131887186;
    public static final int common_google_play_services_notification_channel_name = 2131887187;
    public static final int common_google_play_services_notification_ticker = 2131887188;
    public static final int common_google_play_services_unknown_issue = 2131887189;
    public static final int common_google_play_services_unsupported_text = 2131887190;
    public static final int common_google_play_services_update_button = 2131887191;
    public static final int common_google_play_services_update_text = 2131887192;
    public static final int common_google_play_services_update_title = 2131887193;
    public static final int common_google_play_services_updating_text = 2131887194;
    public static final int common_google_play_services_wear_update_text = 2131887195;
    public static final int common_open_on_phone = 2131887196;
    public static final int common_signin_button_text = 2131887197;
    public static final int common_signin_button_text_long = 2131887198;
    /**
     * The six fields from error_a11y_label through facebook_app_id take 2131887224 to 2131887229
     * in order. After them the values jump to 2131887248 for hello_world.
     */
    public static final int error_a11y_label = 2131887224;
    public static final int error_icon_content_description = 2131887225;
    public static final int exposed_dropdown_menu_content_description = 2131887226;
    public static final int fab_transformation_scrim_behavior = 2131887227;
    public static final int fab_transformation_sheet_behavior = 2131887228;
    public static final int facebook_app_id = 2131887229;
    public static final int hello_world = 2131887248;
    public static final int hide_bottom_view_on_scroll_behavior = 2131887249;
    public static final int icon_content_description = 2131887258;
    public static final int item_view_role_description = 2131887266;
    public static final int letter_tile_letter_font_family = 2131887302;
    /**
     * The sixteen m3_ fields take 2131887311 to 2131887326. The material_ fields that follow
     * continue the same run without a break, from 2131887327 to 2131887348.
     */
    public static final int m3_exceed_max_badge_text_suffix = 2131887311;
    public static final int m3_ref_typeface_brand_medium = 2131887312;
    public static final int m3_ref_typeface_brand_regular = 2131887313;
    public static final int m3_ref_typeface_plain_medium = 2131887314;
    public static final int m3_ref_typeface_plain_regular = 2131887315;
    public static final int m3_sys_motion_easing_emphasized = 2131887316;
    public static final int m3_sys_motion_easing_emphasized_accelerate = 2131887317;
    public static final int m3_sys_motion_easing_emphasized_decelerate = 2131887318;
    public static final int m3_sys_motion_easing_emphasized_path_data = 2131887319;
    public static final int m3_sys_motion_easing_legacy = 2131887320;
    public static final int m3_sys_motion_easing_legacy_accelerate = 2131887321;
    public static final int m3_sys_motion_easing_legacy_decelerate = 2131887322;
    public static final int m3_sys_motion_easing_linear = 2131887323;
    public static final int m3_sys_motion_easing_standard = 2131887324;
    public static final int m3_sys_motion_easing_standard_accelerate = 2131887325;
    public static final int m3_sys_motion_easing_standard_decelerate = 2131887326;
    public static final int material_clock_display_divider = 2131887327;
    public static final int material_clock_toggle_content_description = 2131887328;
    public static final int material_hour_24h_suffix = 2131887329;
    public static final int material_hour_selection = 2131887330;
    public static final int material_hour_suffix = 2131887331;
    public static final int material_minute_selection = 2131887332;
    public static final int material_minute_suffix = 2131887333;
    public static final int material_motion_easing_accelerated = 2131887334;
    public static final int material_motion_easing_decelerated = 2131887335;
    public static final int material_motion_easing_emphasized = 2131887336;
    public static final int material_motion_easing_linear = 2131887337;
    public static final int material_motion_easing_standard = 2131887338;
    public static final int material_slider_range_end = 2131887339;
    public static final int material_slider_range_start = 2131887340;
    public static final int material_slider_value = 2131887341;
    public static final int material_timepicker_am = 2131887342;
    public static final int material_timepicker_clock_mode_description = 2131887343;
    public static final int material_timepicker_hour = 2131887344;
    public static final int material_timepicker_minute = 2131887345;
    public static final int material_timepicker_pm = 2131887346;
    public static final int material_timepicker_select_time = 2131887347;
    public static final int material_timepicker_text_input_mode_description = 2131887348;
    /**
     * These six mp_a_ values leave gaps that the static block fills. mp_a_btn_cancel_pay
     * 2131887354 and mp_a_btn_continue_pay 2131887355 precede mp_a_btn_go_to_pay 2131887356, and
     * the run goes on up to mp_a_title_notification 2131887369, just below mp_a_title_pay
     * 2131887370. Together the two groups cover 2131887354 to 2131887370 with no value missing.
     */
    public static final int mp_a_btn_go_to_pay = 2131887356;
    public static final int mp_a_label_select_payment_channel = 2131887360;
    public static final int mp_a_msg_pay_process_later = 2131887363;
    public static final int mp_a_msg_payment_valid_processing = 2131887365;
    public static final int mp_a_title_actionbar_done = 2131887368;
    public static final int mp_a_title_pay = 2131887370;
    /**
     * The mtrl_ fields run with no gap from 2131887377 to 2131887438, one per field in declaration
     * order. The value just below, 2131887376, is msg_ssl_security_error from the static block.
     */
    public static final int mtrl_badge_numberless_content_description = 2131887377;
    public static final int mtrl_checkbox_button_icon_path_checked = 2131887378;
    public static final int mtrl_checkbox_button_icon_path_group_name = 2131887379;
    public static final int mtrl_checkbox_button_icon_path_indeterminate = 2131887380;
    public static final int mtrl_checkbox_button_icon_path_name = 2131887381;
    public static final int mtrl_checkbox_button_path_checked = 2131887382;
    public static final int mtrl_checkbox_button_path_group_name = 2131887383;
    public static final int mtrl_checkbox_button_path_name = 2131887384;
    public static final int mtrl_checkbox_button_path_unchecked = 2131887385;
    public static final int mtrl_checkbox_state_description_checked = 2131887386;
    public static final int mtrl_checkbox_state_description_indeterminate = 2131887387;
    public static final int mtrl_checkbox_state_description_unchecked = 2131887388;
    public static final int mtrl_chip_close_icon_content_description = 2131887389;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131887390;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131887391;
    public static final int mtrl_picker_a11y_next_month = 2131887392;
    public static final int mtrl_picker_a11y_prev_month = 2131887393;
    public static final int mtrl_picker_announce_current_range_selection = 2131887394;
    public static final int mtrl_picker_announce_current_selection = 2131887395;
    public static final int mtrl_picker_announce_current_selection_none = 2131887396;
    public static final int mtrl_picker_cancel = 2131887397;
    public static final int mtrl_picker_confirm = 2131887398;
    public static final int mtrl_picker_date_header_selected = 2131887399;
    public static final int mtrl_picker_date_header_title = 2131887400;
    public static final int mtrl_picker_date_header_unselected = 2131887401;
    public static final int mtrl_picker_day_of_week_column_header = 2131887402;
    public static final int mtrl_picker_end_date_description = 2131887403;
    public static final int mtrl_picker_invalid_format = 2131887404;
    public static final int mtrl_picker_invalid_format_example = 2131887405;
    public static final int mtrl_picker_invalid_format_use = 2131887406;
    public static final int mtrl_picker_invalid_range = 2131887407;
    public static final int mtrl_picker_navigate_to_current_year_description = 2131887408;
    public static final int mtrl_picker_navigate_to_year_description = 2131887409;
    public static final int mtrl_picker_out_of_range = 2131887410;
    public static final int mtrl_picker_range_header_only_end_selected = 2131887411;
    public static final int mtrl_picker_range_header_only_start_selected = 2131887412;
    public static final int mtrl_picker_range_header_selected = 2131887413;
    public static final int mtrl_picker_range_header_title = 2131887414;
    public static final int mtrl_picker_range_header_unselected = 2131887415;
    public static final int mtrl_picker_save = 2131887416;
    public static final int mtrl_picker_start_date_description = 2131887417;
    public static final int mtrl_picker_text_input_date_hint = 2131887418;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131887419;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131887420;
    public static final int mtrl_picker_text_input_day_abbr = 2131887421;
    public static final int mtrl_picker_text_input_month_abbr = 2131887422;
    public static final int mtrl_picker_text_input_year_abbr = 2131887423;
    public static final int mtrl_picker_today_description = 2131887424;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131887425;
    public static final int mtrl_picker_toggle_to_day_selection = 2131887426;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131887427;
    public static final int mtrl_picker_toggle_to_year_selection = 2131887428;
    public static final int mtrl_switch_thumb_group_name = 2131887429;
    public static final int mtrl_switch_thumb_path_checked = 2131887430;
    public static final int mtrl_switch_thumb_path_morphing = 2131887431;
    public static final int mtrl_switch_thumb_path_name = 2131887432;
    public static final int mtrl_switch_thumb_path_pressed = 2131887433;
    public static final int mtrl_switch_thumb_path_unchecked = 2131887434;
    public static final int mtrl_switch_track_decoration_path = 2131887435;
    public static final int mtrl_switch_track_path = 2131887436;
    public static final int mtrl_timepicker_cancel = 2131887437;
    public static final int mtrl_timepicker_confirm = 2131887438;
    /**
     * The five password and path fields take 2131887459 to 2131887463. After them the values jump
     * to 2131887564 for search_menu_title.
     */
    public static final int password_toggle_content_description = 2131887459;
    public static final int path_password_eye = 2131887460;
    public static final int path_password_eye_mask_strike_through = 2131887461;
    public static final int path_password_eye_mask_visible = 2131887462;
    public static final int path_password_strike_through = 2131887463;
    public static final int search_menu_title = 2131887564;
    public static final int searchbar_scrolling_view_behavior = 2131887565;
    public static final int searchview_clear_text_content_description = 2131887566;
    public static final int searchview_navigation_content_description = 2131887567;
    public static final int side_sheet_accessibility_pane_title = 2131887592;
    public static final int side_sheet_behavior = 2131887593;
    /**
     * status_bar_notification_info_overflow at 2131887594 ends the run that began with
     * side_sheet_accessibility_pane_title at 2131887592.
     */
    public static final int status_bar_notification_info_overflow = 2131887594;
    /**
     * The four util_a_ fields take 2131887632 to 2131887635.
     */
    public static final int util_a_label_send_to_wechat_timeline = 2131887632;
    public static final int util_a_msg_copy_url_success = 2131887633;
    public static final int util_a_msg_no_third_share_app = 2131887634;
    public static final int util_a_title_dlg_share_to = 2131887635;
    /**
     * Only two web_a_ values are inline: 2131887642 here and 2131887645 on the next line. The
     * static block supplies the rest, so that 2131887640 to 2131887650 are all used across the two
     * groups.
     */
    public static final int web_a_label_menu_send_to_contract = 2131887642;
    public static final int web_a_label_network_error_to_refresh = 2131887645;
    /**
     * Has no initializer, so it is a blank final like the fields below, even though it sits above
     * the existing comment. The compiler accepts it only because the static block assigns it
     * exactly once. Its value, 2131886086, is the smallest in the class.
     */
    public static final int a_global_msg_loading;

    // Assigned in the static initializer, so these are not compile-time constants
    public static final int btn_continue_loading;
    /**
     * Because these fields are not constant variables, a reader gets the value from this class at
     * run time, which first triggers the static initializer. They also cannot serve as case labels
     * in a switch statement, since those need constant expressions.
     */
    public static final int btn_stop_loading;
    public static final int c_image_save_to_local_failed;
    public static final int c_image_save_to_local_success;
    public static final int c_save_to_local;
    public static final int cc_base_6_1_save_to_gallery;
    /**
     * Declaration order here does not match the static block. mp_a_btn_continue_pay is declared
     * before mp_a_btn_cancel_pay but assigned after it. The order has no effect on the values,
     * because each assignment is a plain literal.
     */
    public static final int mp_a_btn_continue_pay;
    public static final int mp_a_btn_ok;
    public static final int mp_a_label_alipay_subject;
    public static final int mp_a_label_order_id;
    public static final int mp_a_label_wechat_subject;
    public static final int mp_a_btn_cancel_pay;
    public static final int mp_a_msg_cancel_pay;
    public static final int mp_a_msg_payment_finish;
    public static final int mp_a_msg_prepay_failed;
    /**
     * msg_ssl_security_error is declared between two mp_a_ fields, but its value, 2131887376,
     * places it just below the mtrl_ run, not within the mp_a_ range.
     */
    public static final int msg_ssl_security_error;
    public static final int mp_a_msg_request_pay;
    public static final int mp_a_title_notification;
    public static final int web_a_label_menu_copy_link;
    public static final int web_a_label_menu_refresh;
    public static final int web_a_label_menu_share;
    public static final int web_a_label_menu_url_source;
    public static final int web_a_msg_copy_link_fail;
    public static final int web_a_msg_copy_link_success;
    public static final int web_a_msg_share_fail;
    public static final int web_a_msg_start_download;
    /**
     * Each blank final declared from a_global_msg_loading down to here, 28 in all, needs exactly
     * one assignment in the static block. Adding a declaration without one, or assigning one
     * twice, is a compile error.
     */
    public static final int whichApplication;

    static {
        // Each of the 28 statements stores an int literal, so no assignment here can fail, and
        // none depends on another. Reordering them changes nothing.
        a_global_msg_loading = 2131886086;
        btn_continue_loading = 2131886152;
        btn_stop_loading = 2131886155;
        c_image_save_to_local_failed = 2131886312;
        c_image_save_to_local_success = 2131886313;
        c_save_to_local = 2131886431;
        cc_base_6_1_save_to_gallery = 2131886671;
        // These eleven mp_a_ assignments fill the gaps between the inline mp_a_ fields. For
        // example, mp_a_btn_ok at 2131887357 sits just after mp_a_btn_go_to_pay at 2131887356, and
        // mp_a_msg_payment_finish at 2131887364 sits between mp_a_msg_pay_process_later at
        // 2131887363 and mp_a_msg_payment_valid_processing at 2131887365.
        mp_a_btn_cancel_pay = 2131887354;
        mp_a_btn_continue_pay = 2131887355;
        mp_a_btn_ok = 2131887357;
        mp_a_label_alipay_subject = 2131887358;
        mp_a_label_order_id = 2131887359;
        mp_a_label_wechat_subject = 2131887361;
        mp_a_msg_cancel_pay = 2131887362;
        mp_a_msg_payment_finish = 2131887364;
        mp_a_msg_prepay_failed = 2131887366;
        mp_a_msg_request_pay = 2131887367;
        mp_a_title_notification = 2131887369;
        msg_ssl_security_error = 2131887376;
        // The web_a_ assignments fill around the two inline web_a_ fields: 2131887640 and
        // 2131887641 come before 2131887642, 2131887643 and 2131887644 come before 2131887645, and
        // 2131887646 onward follow it.
        web_a_label_menu_copy_link = 2131887640;
        web_a_label_menu_refresh = 2131887641;
        web_a_label_menu_share = 2131887643;
        web_a_label_menu_url_source = 2131887644;
        web_a_msg_copy_link_fail = 2131887646;
        web_a_msg_copy_link_success = 2131887647;
        web_a_msg_share_fail = 2131887648;
        web_a_msg_start_download = 2131887649;
        // whichApplication takes 2131887650, one past web_a_msg_start_download and the largest
        // value in the class.
        whichApplication = 2131887650;
    }
}
