/*
 * Maps string names to fixed int keys that other code passes when it needs a piece of text, so the
 * text itself lives outside this class and is looked up at run time. Every member is a public
 * static final int, and the values rise in the same order as the declarations, with gaps between
 * some runs. Most fields get their value where they are declared. Ten are declared blank and get
 * theirs in the static block at the end, which runs once before any of those ten can be read from
 * outside. There are no methods, so callers only read fields.
 */
package app.resource;

/**
 * The class is abstract and has only static constants, so no instance is needed and fields are
 * read through the class name. A field with an initializer on its declaration is a compile-time
 * constant, so the Java compiler copies its number into each class that reads it. A blank field
 * assigned in the static block is instead read from this class at run time.
 */
public abstract class StringResources {
    /**
     * This is a blank final whose value, 2131886086, is set in the static block. It is therefore
     * not a constant expression and cannot serve as a switch case label or annotation value,
     * unlike the fields that carry an initializer.
     */
    public static final int a_global_msg_loading;
    /**
     * Because this value is written at the declaration, a class compiled against it holds the
     * literal 2131886098 itself. Changing the number here has no effect on such a class until that
     * class is compiled again.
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
     * The value jumps from 2131886124 to 2131886127 here, and later runs skip much further. No key
     * can be worked out by adding an offset to a neighbour, so each must be read from its own
     * field.
     */
    public static final int action_settings = 2131886127;
    /**
     * As an inline constant, 2131886140 can be used as a label such as case
     * StringResources.app_name. A label naming a_global_msg_loading would be rejected because that
     * field is only assigned in the static block.
     */
    public static final int app_name = 2131886140;
    public static final int appbar_scrolling_view_behavior = 2131886141;
    public static final int bottom_sheet_behavior = 2131886145;
    public static final int bottomsheet_action_collapse = 2131886146;
    public static final int bottomsheet_action_expand = 2131886147;
    public static final int bottomsheet_action_expand_halfway = 2131886148;
    public static final int bottomsheet_drag_handle_clicked = 2131886149;
    public static final int bottomsheet_drag_handle_content_description = 2131886150;
    /**
     * The previous field holds 2131886150, and this run starts at 2131886588, then counts up by
     * one to 2131886594.
     */
    public static final int call_notification_answer_action = 2131886588;
    public static final int call_notification_answer_video_action = 2131886589;
    public static final int call_notification_decline_action = 2131886590;
    public static final int call_notification_hang_up_action = 2131886591;
    public static final int call_notification_incoming_text = 2131886592;
    public static final int call_notification_ongoing_text = 2131886593;
    public static final int call_notification_screening_text = 2131886594;
    /**
     * This run of six warnings counts from 2131886633 to 2131886638 without a break, even though
     * the last one is assigned in the static block rather than here. The sequence then carries on
     * through the four fields after it.
     */
    public static final int cc659_open_camera_permission_warning = 2131886633;
    public static final int cc659_open_contacts_permission_warning = 2131886634;
    public static final int cc659_open_location_permission_warning = 2131886635;
    public static final int cc659_open_microphone_permission_warning = 2131886636;
    public static final int cc659_open_phone_permission_warning = 2131886637;
    /**
     * This is a blank final set to 2131886638 in the static block. Reading it from another class
     * first runs the class initializer if it has not yet run, and that initializer assigns the
     * value.
     */
    public static final int cc659_open_storage_permission_warning;
    /**
     * The four fields from here are all blank finals. Their values, 2131886639 to 2131886642, are
     * assigned in the static block in the same order as they are declared.
     */
    public static final int cc710_dialog_permission_reject_btn_text_tips;
    public static final int cc710_dialog_permission_reject_message_tips;
    public static final int cc710_dialog_permission_reject_storage_message_tips;
    public static final int cc710_dialog_permission_reject_title_tips;
    /**
     * The key after 2131886642 is 2131887151, so a field's position says nothing about how far
     * apart two keys are.
     */
    public static final int character_counter_content_description = 2131887151;
    public static final int character_counter_overflowed_content_description = 2131887152;
    public static final int character_counter_pattern = 2131887153;
    public static final int clear_text_end_icon_content_description = 2131887155;
    /**
     * An unbroken run of eighteen keys, from 2131887181 to 2131887198, covers this field and the
     * seventeen after it.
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
    public static final int error_a11y_label = 2131887224;
    public static final int error_icon_content_description = 2131887225;
    public static final int exposed_dropdown_menu_content_description = 2131887226;
    public static final int fab_transformation_scrim_behavior = 2131887227;
    public static final int fab_transformation_sheet_behavior = 2131887228;
    /**
     * Like every field here, this holds a key for a text entry rather than the text itself. Code
     * that needs the text must look it up with this number.
     */
    public static final int facebook_app_id = 2131887229;
    public static final int hello_world = 2131887248;
    public static final int hide_bottom_view_on_scroll_behavior = 2131887249;
    public static final int icon_content_description = 2131887258;
    public static final int item_view_role_description = 2131887266;
    /**
     * This is a blank final set to 2131887302 in the static block. The number still falls between
     * its neighbours, 2131887266 and 2131887311, so the ascending order holds for blank fields
     * too.
     */
    public static final int letter_tile_letter_font_family;
    /**
     * From here to 2131887348 the keys count up by one with no gap, across two name prefixes.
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
     * Another unbroken run, from 2131887377 to 2131887438, covers all sixty-two mtrl_ fields.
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
     * The password fields hold 2131887459 to 2131887463. The search and sheet fields after them
     * skip ahead to 2131887564 and 2131887592.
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
    /**
     * The side sheet pair and the field after it continue by one, ending at 2131887594 before the
     * final run starts at 2131887632.
     */
    public static final int side_sheet_accessibility_pane_title = 2131887592;
    public static final int side_sheet_behavior = 2131887593;
    public static final int status_bar_notification_info_overflow = 2131887594;
    /**
     * This is a blank final set to 2131887632 in the static block. The field after it, 2131887633,
     * is initialized inline, so the two forms alternate here while the numbers stay consecutive.
     */
    public static final int util_a_label_send_to_wechat_timeline;
    public static final int util_a_msg_copy_url_success = 2131887633;
    /**
     * The last two fields are blank finals set to 2131887634 and 2131887635 in the static block,
     * which makes 2131887635 the largest key in the class.
     */
    public static final int util_a_msg_no_third_share_app;
    public static final int util_a_title_dlg_share_to;

    static {
        // This block runs once, when the class is first initialized, for example on the first read
        // of a blank field from another class. Each of the ten blank finals must be assigned
        // exactly once here or the class will not compile. None of these assignments reads another
        // field, so their order does not change any result.
        a_global_msg_loading = 2131886086;
        cc659_open_storage_permission_warning = 2131886638;
        cc710_dialog_permission_reject_btn_text_tips = 2131886639;
        cc710_dialog_permission_reject_message_tips = 2131886640;
        cc710_dialog_permission_reject_storage_message_tips = 2131886641;
        cc710_dialog_permission_reject_title_tips = 2131886642;
        letter_tile_letter_font_family = 2131887302;
        util_a_label_send_to_wechat_timeline = 2131887632;
        util_a_msg_no_third_share_app = 2131887634;
        util_a_title_dlg_share_to = 2131887635;
    }
}
