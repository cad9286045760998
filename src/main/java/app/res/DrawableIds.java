/*
 * Maps each drawable name to a fixed int id, held as public static final fields of an abstract
 * class, so it cannot be created directly with new and has no behaviour. Most fields get their
 * value in the declaration and are compile-time constants, which a compiler copies into the code
 * that reads them. Eight are blank finals that get their values only in the static initializer at
 * the end. Ids rise strictly in declaration order, counting those eight, so no two fields share a
 * value. Nothing here changes a field after class initialization.
 */
package app.res;

/**
 * Drawable resource ids.
 */
public abstract class DrawableIds {
    /**
     * The first and smallest id is 2131230760, and each later field is larger than the one before
     * it, so sorting the fields by value gives declaration order. This initializer is a constant
     * expression, so readers get the number copied in at compile time. Changing it here means
     * recompiling every class that reads it.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230760;
    public static final int abc_action_bar_item_background_material = 2131230761;
    public static final int abc_btn_borderless_material = 2131230762;
    public static final int abc_btn_check_material = 2131230763;
    public static final int abc_btn_check_material_anim = 2131230764;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230765;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230766;
    public static final int abc_btn_colored_material = 2131230767;
    public static final int abc_btn_default_mtrl_shape = 2131230768;
    public static final int abc_btn_radio_material = 2131230769;
    public static final int abc_btn_radio_material_anim = 2131230770;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230771;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230772;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230773;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230774;
    public static final int abc_cab_background_internal_bg = 2131230775;
    public static final int abc_cab_background_top_material = 2131230776;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230777;
    public static final int abc_control_background_material = 2131230778;
    public static final int abc_dialog_material_background = 2131230779;
    public static final int abc_edit_text_material = 2131230780;
    public static final int abc_ic_ab_back_material = 2131230781;
    /**
     * Ids are not consecutive: abc_ic_ab_back_material above is 2131230781 and this one is
     * 2131230783, so no field here holds 2131230782. Code must not find a neighbour's id by adding
     * or subtracting one.
     */
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230783;
    public static final int abc_ic_clear_material = 2131230784;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230785;
    public static final int abc_ic_go_search_api_material = 2131230786;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230787;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230788;
    public static final int abc_ic_menu_overflow_material = 2131230789;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230790;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230791;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230792;
    public static final int abc_ic_search_api_material = 2131230793;
    public static final int abc_ic_voice_search_api_material = 2131230794;
    public static final int abc_item_background_holo_dark = 2131230795;
    public static final int abc_item_background_holo_light = 2131230796;
    public static final int abc_list_divider_material = 2131230797;
    public static final int abc_list_divider_mtrl_alpha = 2131230798;
    public static final int abc_list_focused_holo = 2131230799;
    public static final int abc_list_longpressed_holo = 2131230800;
    public static final int abc_list_pressed_holo_dark = 2131230801;
    public static final int abc_list_pressed_holo_light = 2131230802;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230803;
    public static final int abc_list_selector_background_transition_holo_light = 2131230804;
    public static final int abc_list_selector_disabled_holo_dark = 2131230805;
    public static final int abc_list_selector_disabled_holo_light = 2131230806;
    public static final int abc_list_selector_holo_dark = 2131230807;
    /**
     * This blank final has no value in its declaration and is assigned 2131230808 in the static
     * block below. That places it between abc_list_selector_holo_dark at 2131230807 and
     * abc_menu_hardkey_panel_mtrl_mult at 2131230809. Unlike its neighbours it is not a constant
     * expression, so it cannot be a switch case label or an annotation element value. Reading it
     * from another class is a real field access, and that access first initialises this class.
     */
    public static final int abc_list_selector_holo_light;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230809;
    public static final int abc_popup_background_mtrl_mult = 2131230810;
    public static final int abc_ratingbar_indicator_material = 2131230811;
    public static final int abc_ratingbar_material = 2131230812;
    public static final int abc_ratingbar_small_material = 2131230813;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230814;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230815;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230816;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230817;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230818;
    public static final int abc_seekbar_thumb_material = 2131230819;
    public static final int abc_seekbar_tick_mark_material = 2131230820;
    public static final int abc_seekbar_track_material = 2131230821;
    public static final int abc_spinner_mtrl_am_alpha = 2131230822;
    public static final int abc_spinner_textfield_background_material = 2131230823;
    public static final int abc_star_black_48dp = 2131230824;
    public static final int abc_star_half_black_48dp = 2131230825;
    public static final int abc_switch_thumb_material = 2131230826;
    public static final int abc_switch_track_mtrl_alpha = 2131230827;
    public static final int abc_tab_indicator_material = 2131230828;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230829;
    public static final int abc_text_cursor_material = 2131230830;
    public static final int abc_text_select_handle_left_mtrl = 2131230831;
    public static final int abc_text_select_handle_middle_mtrl = 2131230832;
    public static final int abc_text_select_handle_right_mtrl = 2131230833;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230834;
    public static final int abc_textfield_default_mtrl_alpha = 2131230835;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230836;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230837;
    public static final int abc_textfield_search_material = 2131230838;
    public static final int abc_vector_test = 2131230839;
    /**
     * The abc_ run ends at 2131230839 with abc_vector_test, and the next value jumps by nineteen
     * to 2131230858 here.
     */
    public static final int avd_hide_password = 2131230858;
    public static final int avd_show_password = 2131230859;
    public static final int bg_dialog = 2131230871;
    public static final int btn_alert_dialog = 2131230885;
    /**
     * This second blank final is set to 2131230893 in the static block. That keeps it between
     * btn_alert_dialog at 2131230885 and btn_check_alert_dialog at 2131230899, so ascending order
     * still holds. Removing that assignment is a compile error, because a blank static final must
     * be definitely assigned exactly once during class initialization.
     */
    public static final int btn_bottom;
    public static final int btn_check_alert_dialog = 2131230899;
    public static final int btn_check_off = 2131230900;
    public static final int btn_check_on = 2131230903;
    public static final int btn_checkbox_checked_mtrl = 2131230906;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230907;
    public static final int btn_checkbox_unchecked_mtrl = 2131230908;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230909;
    public static final int btn_gray = 2131230919;
    public static final int btn_left_corner = 2131230920;
    public static final int btn_radio_alert_dialog = 2131230934;
    public static final int btn_radio_off = 2131230936;
    public static final int btn_radio_off_mtrl = 2131230937;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230938;
    public static final int btn_radio_on = 2131230939;
    public static final int btn_radio_on_mtrl = 2131230940;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230941;
    public static final int btn_right_corner = 2131230942;
    public static final int cm_list_selector_default = 2131230983;
    /**
     * The ids jump by 56 here, from cm_list_selector_default at 2131230983 to 2131231039.
     */
    public static final int d_list_default_selector = 2131231039;
    public static final int d_list_default_selector_hl = 2131231040;
    public static final int design_fab_background = 2131231044;
    public static final int design_ic_visibility = 2131231045;
    public static final int design_ic_visibility_off = 2131231046;
    public static final int design_password_eye = 2131231047;
    public static final int design_snackbar_background = 2131231048;
    public static final int ic_arrow_back_black_24 = 2131231132;
    public static final int ic_call_answer = 2131231149;
    public static final int ic_call_answer_low = 2131231150;
    public static final int ic_call_answer_video = 2131231151;
    public static final int ic_call_answer_video_low = 2131231152;
    public static final int ic_call_decline = 2131231153;
    public static final int ic_call_decline_low = 2131231154;
    public static final int ic_circle_progress = 2131231164;
    public static final int ic_clear_black_24 = 2131231166;
    public static final int ic_clock_black_24dp = 2131231167;
    public static final int ic_keyboard_black_24dp = 2131231249;
    public static final int ic_launcher = 2131231250;
    public static final int ic_m3_chip_check = 2131231253;
    public static final int ic_m3_chip_checked_circle = 2131231254;
    public static final int ic_m3_chip_close = 2131231255;
    public static final int ic_mtrl_checked_circle = 2131231281;
    public static final int ic_mtrl_chip_checked_black = 2131231282;
    public static final int ic_mtrl_chip_checked_circle = 2131231283;
    public static final int ic_mtrl_chip_close_circle = 2131231284;
    public static final int ic_search_black_24 = 2131231330;
    public static final int indeterminate_static = 2131231407;
    public static final int list_bottom_line_white_bg_gray_line = 2131231441;
    /**
     * This and the next field are blank finals set to 2131231444 and 2131231445 in the static
     * block. They sit one apart, between list_bottom_line_white_bg_gray_line at 2131231441 and
     * list_selector_gray at 2131231447.
     */
    public static final int list_divider_holo_dark;
    public static final int list_divider_holo_light;
    public static final int list_selector_gray = 2131231447;
    /**
     * The m3_ fields through m3_tabs_transparent_background take every value from 2131231454 to
     * 2131231464, eleven fields for eleven numbers.
     */
    public static final int m3_avd_hide_password = 2131231454;
    public static final int m3_avd_show_password = 2131231455;
    public static final int m3_bottom_sheet_drag_handle = 2131231456;
    public static final int m3_password_eye = 2131231457;
    public static final int m3_popupmenu_background_overlay = 2131231458;
    public static final int m3_radiobutton_ripple = 2131231459;
    public static final int m3_selection_control_ripple = 2131231460;
    public static final int m3_tabs_background = 2131231461;
    public static final int m3_tabs_line_indicator = 2131231462;
    public static final int m3_tabs_rounded_line_indicator = 2131231463;
    public static final int m3_tabs_transparent_background = 2131231464;
    public static final int material_cursor_drawable = 2131231466;
    public static final int material_ic_calendar_black_24dp = 2131231467;
    public static final int material_ic_clear_black_24dp = 2131231468;
    public static final int material_ic_edit_black_24dp = 2131231469;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231470;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231471;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231472;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231473;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231474;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231475;
    /**
     * This and the next field are another adjacent pair of blank finals, receiving 2131231476 and
     * 2131231477. They follow material_ic_menu_arrow_up_black_24dp at 2131231475 and come before
     * mtrl_bottomsheet_drag_handle at 2131231490.
     */
    public static final int menu_dropdown_panel_holo_dark;
    public static final int menu_dropdown_panel_holo_light;
    /**
     * The mtrl_ fields from here through mtrl_tabs_default_indicator run without gaps from
     * 2131231490 to 2131231526, 37 fields for 37 values.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131231490;
    public static final int mtrl_checkbox_button = 2131231491;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131231492;
    public static final int mtrl_checkbox_button_icon = 2131231493;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231494;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231495;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231496;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231497;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231498;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231499;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131231500;
    public static final int mtrl_dialog_background = 2131231501;
    public static final int mtrl_dropdown_arrow = 2131231502;
    public static final int mtrl_ic_arrow_drop_down = 2131231503;
    public static final int mtrl_ic_arrow_drop_up = 2131231504;
    public static final int mtrl_ic_cancel = 2131231505;
    public static final int mtrl_ic_check_mark = 2131231506;
    public static final int mtrl_ic_checkbox_checked = 2131231507;
    public static final int mtrl_ic_checkbox_unchecked = 2131231508;
    public static final int mtrl_ic_error = 2131231509;
    public static final int mtrl_ic_indeterminate = 2131231510;
    public static final int mtrl_navigation_bar_item_background = 2131231511;
    public static final int mtrl_popupmenu_background = 2131231512;
    public static final int mtrl_popupmenu_background_overlay = 2131231513;
    public static final int mtrl_switch_thumb = 2131231514;
    public static final int mtrl_switch_thumb_checked = 2131231515;
    public static final int mtrl_switch_thumb_checked_pressed = 2131231516;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131231517;
    public static final int mtrl_switch_thumb_pressed = 2131231518;
    public static final int mtrl_switch_thumb_pressed_checked = 2131231519;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131231520;
    public static final int mtrl_switch_thumb_unchecked = 2131231521;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131231522;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131231523;
    public static final int mtrl_switch_track = 2131231524;
    public static final int mtrl_switch_track_decoration = 2131231525;
    public static final int mtrl_tabs_default_indicator = 2131231526;
    public static final int navigation_empty_icon = 2131231530;
    public static final int notification_action_background = 2131231540;
    public static final int notification_bg = 2131231541;
    public static final int notification_bg_low = 2131231542;
    public static final int notification_bg_low_normal = 2131231543;
    public static final int notification_bg_low_pressed = 2131231544;
    public static final int notification_bg_normal = 2131231545;
    public static final int notification_bg_normal_pressed = 2131231546;
    public static final int notification_icon_background = 2131231547;
    public static final int notification_oversize_large_icon_bg = 2131231549;
    public static final int notification_template_icon_bg = 2131231550;
    public static final int notification_template_icon_low_bg = 2131231551;
    public static final int notification_tile_bg = 2131231552;
    public static final int notify_panel_notification_icon_bg = 2131231553;
    public static final int popmenu_frame = 2131231558;
    /**
     * This blank final is set to 2131231559, one above popmenu_frame at 2131231558.
     */
    public static final int popmenu_selector_bg;
    public static final int progress_horizonntal = 2131231568;
    /**
     * The last blank final is set to 2131231570. progress_horizonntal above holds 2131231568, so
     * the two are two apart rather than one.
     */
    public static final int progress_small;
    /**
     * The largest jump in the class: 2131231809 is 239 above progress_small's 2131231570.
     */
    public static final int test_level_drawable = 2131231809;
    public static final int tooltip_frame_dark = 2131231817;
    /**
     * The largest id is 2131231818, so every value in the class lies within 1058 of the first
     * field's 2131230760.
     */
    public static final int tooltip_frame_light = 2131231818;

    static {
        // The static block runs once, at class initialization. That is triggered by first access
        // to one of these eight fields or another active use, but not by reading one of the
        // compile-time constants from another class. Each statement must assign its field exactly
        // once, and both a second assignment and a missing one are compile errors.
        abc_list_selector_holo_light = 2131230808;
        btn_bottom = 2131230893;
        list_divider_holo_dark = 2131231444;
        list_divider_holo_light = 2131231445;
        // These assignments follow declaration order. Their order does not change any value, since
        // no statement reads another field.
        menu_dropdown_panel_holo_dark = 2131231476;
        menu_dropdown_panel_holo_light = 2131231477;
        popmenu_selector_bg = 2131231559;
        progress_small = 2131231570;
    }
}
