/*
 * Holds named int identifiers that other code passes to dialog builders, as ScannerUtil does with
 * c_please_scan_qrcode_on_scanner and mycard_first_time_iknow. Most fields are initialized where
 * declared, so they are compile-time constants that javac copies into every class that reads them.
 * The rest are blank finals that get their values once, in the static block at the end, when the
 * class is first initialized. Reading one of those blank finals triggers that initialization,
 * while reading a constant field does not load this class at all.
 */
package app.resources2;

/**
 * Declared abstract and given no instance members, so it cannot be created with new and serves
 * only as a holder for static fields.
 */
public abstract class StringIds
{
	/**
	 * Each inline-initialized field is a constant expression, so changing its value means
	 * recompiling every class that reads it; otherwise those classes keep the old number embedded
	 * in their bytecode.
	 */
	public static final int abc_action_bar_home_description                           = 2131886098;
	public static final int abc_action_bar_up_description                             = 2131886099;
	public static final int abc_action_menu_overflow_description                      = 2131886100;
	public static final int abc_action_mode_done                                      = 2131886101;
	public static final int abc_activity_chooser_view_see_all                         = 2131886102;
	public static final int abc_activitychooserview_choose_application                = 2131886103;
	public static final int abc_capital_off                                           = 2131886104;
	public static final int abc_capital_on                                            = 2131886105;
	public static final int abc_menu_alt_shortcut_label                               = 2131886106;
	public static final int abc_menu_ctrl_shortcut_label                              = 2131886107;
	public static final int abc_menu_delete_shortcut_label                            = 2131886108;
	public static final int abc_menu_enter_shortcut_label                             = 2131886109;
	public static final int abc_menu_function_shortcut_label                          = 2131886110;
	public static final int abc_menu_meta_shortcut_label                              = 2131886111;
	public static final int abc_menu_shift_shortcut_label                             = 2131886112;
	public static final int abc_menu_space_shortcut_label                             = 2131886113;
	public static final int abc_menu_sym_shortcut_label                               = 2131886114;
	public static final int abc_prepend_shortcut_label                                = 2131886115;
	public static final int abc_search_hint                                           = 2131886116;
	public static final int abc_searchview_description_clear                          = 2131886117;
	public static final int abc_searchview_description_query                          = 2131886118;
	public static final int abc_searchview_description_search                         = 2131886119;
	public static final int abc_searchview_description_submit                         = 2131886120;
	public static final int abc_searchview_description_voice                          = 2131886121;
	public static final int abc_shareactionprovider_share_with                        = 2131886122;
	public static final int abc_shareactionprovider_share_with_application            = 2131886123;
	public static final int abc_toolbar_collapse_description                          = 2131886124;
	/**
	 * Values need not be consecutive: 2131886124 on the line above is followed by 2131886127 here,
	 * and nothing in this class depends on the spacing.
	 */
	public static final int action_settings                                           = 2131886127;
	public static final int app_name                                                  = 2131886140;
	public static final int appbar_scrolling_view_behavior                            = 2131886141;
	public static final int bottom_sheet_behavior                                     = 2131886145;
	public static final int bottomsheet_action_collapse                               = 2131886146;
	public static final int bottomsheet_action_expand                                 = 2131886147;
	public static final int bottomsheet_action_expand_halfway                         = 2131886148;
	public static final int bottomsheet_drag_handle_clicked                           = 2131886149;
	public static final int bottomsheet_drag_handle_content_description               = 2131886150;
	/**
	 * First of the blank finals. With no initializer it is not a constant expression, so it cannot
	 * be used as a switch case label or an annotation element value; its value comes from the
	 * static block.
	 */
	public static final int c_cannot_scan_more_cards;
	public static final int c_cards_uploaded;
	/**
	 * Java requires every blank final to be definitely assigned exactly once by the end of the
	 * static block, so deleting or duplicating its assignment there stops the class from
	 * compiling.
	 */
	public static final int c_confirm_back_to_cardholder;
	
	/**
	 * Where a field is declared has no effect on when it is set; all blank finals receive their
	 * values in the order their assignments appear in the static block.
	 */
	public static final int c_confirm_back_to_cardholder_dlg_msg;
	public static final int c_confirm_back_to_cardholder_dlg_title;
	public static final int c_confirm_disconnect_title;
	public static final int c_complete_and_disconnect_with_scanner;
	public static final int c_confirm_upload_background_msg_no_card;
	public static final int c_confirm_upload_background_title;
	/**
	 * Initialized inline, unlike its neighbours, so callers inline this value, while
	 * c_corp_account_has_not_open_scanner below is read from the class at run time.
	 */
	public static final int c_connect_to_scanner             = 2131886256;
	public static final int c_corp_account_has_not_open_scanner;
	public static final int c_disconnect                     = 2131886280;
	public static final int c_has_connect_to_scanner;
	public static final int c_has_already_upload_all;
	public static final int c_has_disconnect_with_scanner_msg;
	public static final int c_has_disconnect_with_scanner_msg_2;
	public static final int c_no_this_device;
	public static final int c_pc_net_disconnect;
	public static final int c_protocol_error_this_connect_is_send_before;
	public static final int c_please_contact_admin_to_renewals;
	/**
	 * ScannerUtil.checkScanner uses this field as its dialog message. Because it is a blank final,
	 * that call reads the field at run time, after the static block has set it to 2131886392.
	 */
	public static final int c_please_scan_qrcode_on_scanner;
	/**
	 * A constant field between blank finals; reading only this one does not run the static block.
	 */
	public static final int c_ready_to_upload_please_wait    = 2131886405;
	public static final int c_scanner_connected_timed_out;
	public static final int c_scanner_error_title;
	public static final int c_put_card_into_scanner_again;
	public static final int c_put_error_message;
	public static final int c_put_error_tips;
	public static final int c_scanner_connected_timed_out_dlg_msg;
	/**
	 * Its inline value 2131886434 falls between c_scanner_connected_timed_out_dlg_msg (2131886433)
	 * and c_scanner_error_title (2131886435), both assigned in the static block, so inline and
	 * block-assigned values interleave within one range.
	 */
	public static final int c_scanner_connecting             = 2131886434;
	
	/**
	 * The blank finals from here to c_web_page_eror follow the same rule: their numbers appear
	 * only in the static block, so a search of the declarations alone will not find them.
	 */
	public static final int c_scanner_has_self_error;
	public static final int c_scanner_is_using_by_who;
	public static final int c_scanner_is_using_right_now;
	public static final int c_scanner_scanning;
	public static final int c_text_login_benefit_scanner     = 2131886519;
	public static final int c_user_cid_is_not_equal_to_admin_cid;
	public static final int c_web_page_eror;
	/**
	 * Every field from here through mtrl_timepicker_confirm is initialized inline, so none of them
	 * depends on the static block having run.
	 */
	public static final int call_notification_answer_action                                  = 2131886588;
	public static final int call_notification_answer_video_action                            = 2131886589;
	public static final int call_notification_decline_action                                 = 2131886590;
	public static final int call_notification_hang_up_action                                 = 2131886591;
	public static final int call_notification_incoming_text                                  = 2131886592;
	public static final int call_notification_ongoing_text                                   = 2131886593;
	public static final int call_notification_screening_text                                 = 2131886594;
	/**
	 * Values jump from 2131886594 to 2131886675 here, so look up a number by its exact literal
	 * rather than assuming it is a neighbour's value plus one.
	 */
	public static final int cc_base_no_permission_to_read_images_hint                        = 2131886675;
	public static final int cc_base_part_permission_to_read_images_hint                      = 2131886676;
	public static final int character_counter_content_description                            = 2131887151;
	public static final int character_counter_overflowed_content_description                  = 2131887152;
	public static final int character_counter_pattern                                        = 2131887153;
	public static final int clear_text_end_icon_content_description                          = 2131887155;
	public static final int error_a11y_label                                                 = 2131887224;
	public static final int error_icon_content_description                                   = 2131887225;
	public static final int exposed_dropdown_menu_content_description                        = 2131887226;
	public static final int fab_transformation_scrim_behavior                                = 2131887227;
	public static final int fab_transformation_sheet_behavior                                = 2131887228;
	public static final int go_to_set                                                        = 2131887235;
	public static final int hello_world                                                      = 2131887248;
	public static final int hide_bottom_view_on_scroll_behavior                              = 2131887249;
	public static final int icon_content_description                                          = 2131887258;
	public static final int item_view_role_description                                       = 2131887266;
	/**
	 * From here to mtrl_timepicker_confirm the names are in alphabetical order and the values also
	 * increase, from 2131887311 to 2131887438, with one gap after
	 * material_timepicker_text_input_mode_description.
	 */
	public static final int m3_exceed_max_badge_text_suffix                                  = 2131887311;
	public static final int m3_ref_typeface_brand_medium                                     = 2131887312;
	public static final int m3_ref_typeface_brand_regular                                    = 2131887313;
	public static final int m3_ref_typeface_plain_medium                                     = 2131887314;
	public static final int m3_ref_typeface_plain_regular                                    = 2131887315;
	public static final int m3_sys_motion_easing_emphasized                                  = 2131887316;
	public static final int m3_sys_motion_easing_emphasized_accelerate                       = 2131887317;
	public static final int m3_sys_motion_easing_emphasized_decelerate                       = 2131887318;
	public static final int m3_sys_motion_easing_emphasized_path_data                        = 2131887319;
	public static final int m3_sys_motion_easing_legacy                                      = 2131887320;
	public static final int m3_sys_motion_easing_legacy_accelerate                           = 2131887321;
	public static final int m3_sys_motion_easing_legacy_decelerate                           = 2131887322;
	public static final int m3_sys_motion_easing_linear                                      = 2131887323;
	public static final int m3_sys_motion_easing_standard                                    = 2131887324;
	public static final int m3_sys_motion_easing_standard_accelerate                         = 2131887325;
	public static final int m3_sys_motion_easing_standard_decelerate                         = 2131887326;
	public static final int material_clock_display_divider                                   = 2131887327;
	public static final int material_clock_toggle_content_description                        = 2131887328;
	public static final int material_hour_24h_suffix                                         = 2131887329;
	public static final int material_hour_selection                                          = 2131887330;
	public static final int material_hour_suffix                                             = 2131887331;
	public static final int material_minute_selection                                        = 2131887332;
	public static final int material_minute_suffix                                           = 2131887333;
	public static final int material_motion_easing_accelerated                               = 2131887334;
	public static final int material_motion_easing_decelerated                               = 2131887335;
	public static final int material_motion_easing_emphasized                                = 2131887336;
	public static final int material_motion_easing_linear                                    = 2131887337;
	public static final int material_motion_easing_standard                                  = 2131887338;
	public static final int material_slider_range_end                                        = 2131887339;
	public static final int material_slider_range_start                                      = 2131887340;
	public static final int material_slider_value                                            = 2131887341;
	public static final int material_timepicker_am                                           = 2131887342;
	public static final int material_timepicker_clock_mode_description                       = 2131887343;
	public static final int material_timepicker_hour                                         = 2131887344;
	public static final int material_timepicker_minute                                       = 2131887345;
	public static final int material_timepicker_pm                                           = 2131887346;
	public static final int material_timepicker_select_time                                  = 2131887347;
	public static final int material_timepicker_text_input_mode_description                  = 2131887348;
	/**
	 * Here the gap occurs: 2131887348 on the line above is followed by 2131887377, and the values
	 * then rise by one per line to 2131887438.
	 */
	public static final int mtrl_badge_numberless_content_description                        = 2131887377;
	public static final int mtrl_checkbox_button_icon_path_checked                           = 2131887378;
	public static final int mtrl_checkbox_button_icon_path_group_name                        = 2131887379;
	public static final int mtrl_checkbox_button_icon_path_indeterminate                     = 2131887380;
	public static final int mtrl_checkbox_button_icon_path_name                              = 2131887381;
	public static final int mtrl_checkbox_button_path_checked                                = 2131887382;
	public static final int mtrl_checkbox_button_path_group_name                             = 2131887383;
	public static final int mtrl_checkbox_button_path_name                                   = 2131887384;
	public static final int mtrl_checkbox_button_path_unchecked                              = 2131887385;
	public static final int mtrl_checkbox_state_description_checked                          = 2131887386;
	public static final int mtrl_checkbox_state_description_indeterminate                    = 2131887387;
	public static final int mtrl_checkbox_state_description_unchecked                        = 2131887388;
	public static final int mtrl_chip_close_icon_content_description                         = 2131887389;
	public static final int mtrl_exceed_max_badge_number_content_description                 = 2131887390;
	public static final int mtrl_exceed_max_badge_number_suffix                              = 2131887391;
	public static final int mtrl_picker_a11y_next_month                                      = 2131887392;
	public static final int mtrl_picker_a11y_prev_month                                      = 2131887393;
	public static final int mtrl_picker_announce_current_range_selection                     = 2131887394;
	public static final int mtrl_picker_announce_current_selection                           = 2131887395;
	public static final int mtrl_picker_announce_current_selection_none                      = 2131887396;
	public static final int mtrl_picker_cancel                                               = 2131887397;
	public static final int mtrl_picker_confirm                                              = 2131887398;
	public static final int mtrl_picker_date_header_selected                                 = 2131887399;
	public static final int mtrl_picker_date_header_title                                    = 2131887400;
	public static final int mtrl_picker_date_header_unselected                               = 2131887401;
	public static final int mtrl_picker_day_of_week_column_header                            = 2131887402;
	public static final int mtrl_picker_end_date_description                                 = 2131887403;
	public static final int mtrl_picker_invalid_format                                       = 2131887404;
	public static final int mtrl_picker_invalid_format_example                               = 2131887405;
	public static final int mtrl_picker_invalid_format_use                                   = 2131887406;
	public static final int mtrl_picker_invalid_range                                        = 2131887407;
	public static final int mtrl_picker_navigate_to_current_year_description                 = 2131887408;
	public static final int mtrl_picker_navigate_to_year_description                         = 2131887409;
	public static final int mtrl_picker_out_of_range                                         = 2131887410;
	public static final int mtrl_picker_range_header_only_end_selected                       = 2131887411;
	public static final int mtrl_picker_range_header_only_start_selected                     = 2131887412;
	public static final int mtrl_picker_range_header_selected                                = 2131887413;
	public static final int mtrl_picker_range_header_title                                   = 2131887414;
	public static final int mtrl_picker_range_header_unselected                              = 2131887415;
	public static final int mtrl_picker_save                                                 = 2131887416;
	public static final int mtrl_picker_start_date_description                               = 2131887417;
	public static final int mtrl_picker_text_input_date_hint                                 = 2131887418;
	public static final int mtrl_picker_text_input_date_range_end_hint                       = 2131887419;
	public static final int mtrl_picker_text_input_date_range_start_hint                     = 2131887420;
	public static final int mtrl_picker_text_input_day_abbr                                  = 2131887421;
	public static final int mtrl_picker_text_input_month_abbr                                = 2131887422;
	public static final int mtrl_picker_text_input_year_abbr                                 = 2131887423;
	public static final int mtrl_picker_today_description                                    = 2131887424;
	public static final int mtrl_picker_toggle_to_calendar_input_mode                        = 2131887425;
	public static final int mtrl_picker_toggle_to_day_selection                              = 2131887426;
	public static final int mtrl_picker_toggle_to_text_input_mode                            = 2131887427;
	public static final int mtrl_picker_toggle_to_year_selection                             = 2131887428;
	public static final int mtrl_switch_thumb_group_name                                     = 2131887429;
	public static final int mtrl_switch_thumb_path_checked                                   = 2131887430;
	public static final int mtrl_switch_thumb_path_morphing                                  = 2131887431;
	public static final int mtrl_switch_thumb_path_name                                      = 2131887432;
	public static final int mtrl_switch_thumb_path_pressed                                   = 2131887433;
	public static final int mtrl_switch_thumb_path_unchecked                                 = 2131887434;
	public static final int mtrl_switch_track_decoration_path                                = 2131887435;
	public static final int mtrl_switch_track_path                                           = 2131887436;
	public static final int mtrl_timepicker_cancel                                           = 2131887437;
	public static final int mtrl_timepicker_confirm                                          = 2131887438;
	/**
	 * A blank final that ScannerUtil uses as the label of its dialog's positive button. The static
	 * block assigns it 2131887447, which lies between mtrl_timepicker_confirm (2131887438) and
	 * password_toggle_content_description (2131887459).
	 */
	public static final int mycard_first_time_iknow;
	public static final int password_toggle_content_description                              = 2131887459;
	public static final int path_password_eye                                                = 2131887460;
	public static final int path_password_eye_mask_strike_through                            = 2131887461;
	public static final int path_password_eye_mask_visible                                   = 2131887462;
	public static final int path_password_strike_through                                     = 2131887463;
	/**
	 * This field and scanner_cancle_button are blank finals like the c_ group; their values,
	 * 2131887559 and 2131887560, come from the static block.
	 */
	public static final int scanner_button_ok;
	public static final int scanner_cancle_button;
	/**
	 * Inline constants resume here and continue to the end of the declarations.
	 */
	public static final int search_menu_title                                                = 2131887564;
	public static final int searchbar_scrolling_view_behavior                                = 2131887565;
	public static final int searchview_clear_text_content_description                        = 2131887566;
	public static final int searchview_navigation_content_description                        = 2131887567;
	public static final int side_sheet_accessibility_pane_title                              = 2131887592;
	public static final int side_sheet_behavior                                              = 2131887593;
	/**
	 * The largest value in the class, 2131887594, is still below Integer.MAX_VALUE (2147483647),
	 * so every literal here fits in an int without an L suffix; a literal past that limit would
	 * not compile.
	 */
	public static final int status_bar_notification_info_overflow                            = 2131887594;
	
	/**
	 * Runs once, during class initialization, after the constant fields already hold their values.
	 * Apart from circular class initialization, the JVM finishes this block before any other code
	 * can read these fields, so normal reads never see the default 0.
	 */
	static
	{
		// Assignments are listed alphabetically and their values increase down the block, which
		// differs in places from the declaration order: c_complete_and_disconnect_with_scanner is
		// declared after c_confirm_disconnect_title but assigned before
		// c_confirm_back_to_cardholder. Order here does not matter, because no assignment reads
		// another field.
		c_cannot_scan_more_cards                      = 2131886208;
		c_cards_uploaded                              = 2131886225;
		c_complete_and_disconnect_with_scanner        = 2131886246;
		c_confirm_back_to_cardholder                  = 2131886250;
		c_confirm_back_to_cardholder_dlg_msg          = 2131886251;
		c_confirm_back_to_cardholder_dlg_title        = 2131886252;
		c_confirm_disconnect_title                    = 2131886253;
		c_confirm_upload_background_msg_no_card       = 2131886254;
		c_confirm_upload_background_title             = 2131886255;
		c_corp_account_has_not_open_scanner           = 2131886260;
		c_has_already_upload_all                      = 2131886307;
		c_has_connect_to_scanner                      = 2131886308;
		c_has_disconnect_with_scanner_msg             = 2131886309;
		c_has_disconnect_with_scanner_msg_2           = 2131886310;
		c_no_this_device                              = 2131886377;
		c_pc_net_disconnect                           = 2131886388;
		c_please_contact_admin_to_renewals            = 2131886391;
		// The dialog message read by ScannerUtil. A change here reaches that caller without
		// recompiling it, unlike a change to an inline constant.
		c_please_scan_qrcode_on_scanner               = 2131886392;
		c_protocol_error_this_connect_is_send_before  = 2131886395;
		c_put_card_into_scanner_again                 = 2131886398;
		c_put_error_message                           = 2131886399;
		c_put_error_tips                              = 2131886400;
		c_scanner_connected_timed_out                 = 2131886432;
		c_scanner_connected_timed_out_dlg_msg         = 2131886433;
		c_scanner_error_title                         = 2131886435;
		c_scanner_has_self_error                      = 2131886436;
		c_scanner_is_using_by_who                     = 2131886437;
		c_scanner_is_using_right_now                  = 2131886438;
		c_scanner_scanning                            = 2131886439;
		c_user_cid_is_not_equal_to_admin_cid          = 2131886571;
		c_web_page_eror                               = 2131886573;
		// Values jump from 2131886573 on the line above to 2131887447, so the block spans two
		// separate ranges: one for the c_ names and one for the mycard_ and scanner_ names.
		mycard_first_time_iknow                       = 2131887447;
		// Together with the lines above, these last two assignments give all 34 blank finals
		// declared in the class exactly one value each, as the compiler requires.
		scanner_button_ok                             = 2131887559;
		scanner_cancle_button                         = 2131887560;
	}
}
