/*
 * Holds a flat table of named int identifiers, one public static final field per name, with no
 * methods or instance state. Most fields are compile-time constants whose values the compiler
 * copies into every class that reads them. Eight fields are blank finals filled in by the static
 * block at the end, so they are read at run time and only exist once the class has been
 * initialized. Read in declaration order, values rise with the alphabetical order of the names,
 * including the eight assigned later, but they are not contiguous. Callers must look ids up by
 * field name and never assume that neighbouring ids differ by one.
 */
package app.resources2;

/**
 * Declared abstract and given no members besides static fields, so it is only used through
 * qualified access such as DrawableResources.bg_dialog; instantiating it directly is a compile
 * error.
 */
public abstract class DrawableResources
{
  /**
   * Lowest id in the table; each following field holds a larger value. So a new entry keeps the
   * ordering only if its value falls strictly between its alphabetical neighbours.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230760;
  public static final int abc_action_bar_item_background_material = 2131230761;
  public static final int abc_btn_borderless_material = 2131230762;
  public static final int abc_btn_check_material = 2131230763;
  public static final int abc_btn_check_material_anim = 2131230764;
  /**
   * The _000 and _015 pairs are adjacent ids (2131230765 and 2131230766), so the suffix numbers
   * say nothing about the spacing of ids: a suffix gap of 15 becomes an id gap of 1.
   */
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
   * Ids jump here from 2131230781 to 2131230783, so 2131230782 belongs to no field in this table;
   * code that walks a range of ids by adding one would hit a value with no name.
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
  public static final int abc_list_selector_holo_light = 2131230808;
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
   * A larger gap precedes this field (2131230839 to 2131230858), and the two password entries that
   * follow are adjacent, 2131230858 and 2131230859.
   */
  public static final int avd_hide_password = 2131230858;
  public static final int avd_show_password = 2131230859;
  public static final int bg_dialog = 2131230871;
  public static final int btn_alert_dialog = 2131230885;
  public static final int btn_bottom = 2131230893;
  public static final int btn_check_alert_dialog = 2131230899;
  public static final int btn_check_off = 2131230900;
  public static final int btn_check_on = 2131230903;
  public static final int btn_checkbox_checked_mtrl = 2131230906;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230907;
  public static final int btn_checkbox_unchecked_mtrl = 2131230908;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230909;
  public static final int btn_disabled_corp = 2131230916;
  public static final int btn_gray = 2131230919;
  public static final int btn_left_corner = 2131230920;
  public static final int btn_normal_corp = 2131230924;
  public static final int btn_pressed_corp = 2131230927;
  public static final int btn_radio_alert_dialog = 2131230934;
  public static final int btn_radio_off = 2131230936;
  public static final int btn_radio_off_mtrl = 2131230937;
  public static final int btn_radio_off_to_on_mtrl_animation = 2131230938;
  public static final int btn_radio_on = 2131230939;
  public static final int btn_radio_on_mtrl = 2131230940;
  public static final int btn_radio_on_to_off_mtrl_animation = 2131230941;
  public static final int btn_right_corner = 2131230942;
  public static final int cc_button_normal_selector_corp = 2131230963;
  public static final int cc_button_normal_selector_corp_new = 2131230964;
  public static final int cm_list_selector_default = 2131230983;
  /**
   * The connected_ frames run 00024 to 00030 with the suffix and the id both rising by one per
   * step, so connected_00024 + 6 equals connected_00030 (2131231017 + 6 = 2131231023); that
   * arithmetic holds for this run only.
   */
  public static final int connected_00024 = 2131231017;
  public static final int connected_00025 = 2131231018;
  public static final int connected_00026 = 2131231019;
  public static final int connected_00027 = 2131231020;
  public static final int connected_00028 = 2131231021;
  public static final int connected_00029 = 2131231022;
  public static final int connected_00030 = 2131231023;
  /**
   * The left and right ids are adjacent (2131231024, 2131231025), and the next id in order,
   * 2131231026, is not written here but assigned to the following field in the static block.
   */
  public static final int connected_to_ready_left = 2131231024;
  public static final int connected_to_ready_right = 2131231025;
  /**
   * Blank final with no initializer, so it is not a constant variable. Its value is read from the
   * field at run time instead of being copied into callers. It cannot appear as a switch case
   * label or an annotation value. The static block must assign it exactly once or the class fails
   * to compile.
   */
  public static final int connected_to_ready_right_toshiba;
  /**
   * Another blank final; the static block gives it 2131231027, which sits between the preceding
   * 2131231026 and its suffixed twin at 2131231028, so alphabetical order still matches id order.
   */
  public static final int connecting_00000;
  /**
   * Assigned 2131231028 in the static block; with the previous two fields it fills the run from
   * 2131231026 up to 2131231029 on the next line with no gap.
   */
  public static final int connecting_00000_toshiba;
  /**
   * The connecting_ frames step by 2 in the suffix (00002, 00004, ... 00016) but by 1 in the id
   * (2131231029 through 2131231036), so the eight frames form a contiguous block of ids.
   */
  public static final int connecting_00002 = 2131231029;
  public static final int connecting_00004 = 2131231030;
  public static final int connecting_00006 = 2131231031;
  public static final int connecting_00008 = 2131231032;
  public static final int connecting_00010 = 2131231033;
  public static final int connecting_00012 = 2131231034;
  public static final int connecting_00014 = 2131231035;
  public static final int connecting_00016 = 2131231036;
  /**
   * A gap of two follows the last connecting_ frame (2131231036 to 2131231039), so this field does
   * not continue that block.
   */
  public static final int d_list_default_selector = 2131231039;
  public static final int d_list_default_selector_hl = 2131231040;
  public static final int design_fab_background = 2131231044;
  public static final int design_ic_visibility = 2131231045;
  public static final int design_ic_visibility_off = 2131231046;
  public static final int design_password_eye = 2131231047;
  public static final int design_snackbar_background = 2131231048;
  /**
   * Ids jump from 2131231048 to 2131231132 here; the gaps between groups vary widely and carry no
   * meaning a caller can rely on.
   */
  public static final int ic_arrow_back_black_24 = 2131231132;
  /**
   * The six call icons that start here hold consecutive ids 2131231149 to 2131231154, each plain
   * name followed directly by its _low variant.
   */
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
  /**
   * Blank final assigned 2131231301 in the static block, which keeps order between 2131231284
   * above and 2131231307 below; any code that reads it first triggers the class's static
   * initialization.
   */
  public static final int ic_noconnection;
  /**
   * The question-mark icon and its three suffixed variants are consecutive, 2131231307 to
   * 2131231310.
   */
  public static final int ic_questionmark = 2131231307;
  public static final int ic_questionmark_jp = 2131231308;
  public static final int ic_questionmark_ko = 2131231309;
  public static final int ic_questionmark_zh_rcn = 2131231310;
  public static final int ic_scanline = 2131231324;
  /**
   * Blank final; the static block sets it to 2131231326, between 2131231324 above and 2131231330
   * further down.
   */
  public static final int ic_scannerfault;
  /**
   * Set to 2131231327 in the static block, right after its unsuffixed twin, so the two fault icons
   * stay adjacent like the other name and variant pairs.
   */
  public static final int ic_scannerfault_toshiba;
  public static final int ic_search_black_24 = 2131231330;
  public static final int indeterminate_static = 2131231407;
  public static final int list_bottom_line_white_bg_gray_line = 2131231441;
  public static final int list_divider_holo_dark = 2131231444;
  public static final int list_divider_holo_light = 2131231445;
  public static final int list_selector_gray = 2131231447;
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
  public static final int menu_dropdown_panel_holo_dark = 2131231476;
  public static final int menu_dropdown_panel_holo_light = 2131231477;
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
  public static final int nocard_corp = 2131231535;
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
  public static final int permission_image_ic = 2131231556;
  public static final int phone_bk = 2131231557;
  public static final int popmenu_frame = 2131231558;
  public static final int popmenu_selector_bg = 2131231559;
  public static final int progress_horizonntal = 2131231568;
  public static final int progress_small = 2131231570;
  /**
   * Blank final set to 2131231576 by the static block; with its twin at 2131231577 it leads
   * straight into 2131231578 on readytoscan_00060, keeping the readytoscan_ block contiguous.
   */
  public static final int readytoscan_00000;
  public static final int readytoscan_00000_toshiba;
  /**
   * From here the readytoscan_ suffixes step by 2 while ids step by 1: readytoscan_00060 is
   * 2131231578 and readytoscan_00062 is 2131231579, so a frame id cannot be computed from its
   * suffix with one formula.
   */
  public static final int readytoscan_00060 = 2131231578;
  public static final int readytoscan_00062 = 2131231579;
  public static final int readytoscan_00064 = 2131231580;
  public static final int readytoscan_00066 = 2131231581;
  public static final int readytoscan_00068 = 2131231582;
  public static final int readytoscan_00070 = 2131231583;
  public static final int readytoscan_00072 = 2131231584;
  public static final int readytoscan_00074 = 2131231585;
  public static final int readytoscan_00076 = 2131231586;
  public static final int readytoscan_00078 = 2131231587;
  public static final int readytoscan_00080 = 2131231588;
  public static final int readytoscan_00082 = 2131231589;
  public static final int readytoscan_00084 = 2131231590;
  public static final int readytoscan_00086 = 2131231591;
  /**
   * From 00086 to 00096 each plain frame is followed directly by its suffixed variant. Each suffix
   * step of 2 covers two ids here, 2131231591 to 2131231602 for six pairs.
   */
  public static final int readytoscan_00086_toshiba = 2131231592;
  public static final int readytoscan_00088 = 2131231593;
  public static final int readytoscan_00088_toshiba = 2131231594;
  public static final int readytoscan_00090 = 2131231595;
  public static final int readytoscan_00090_toshiba = 2131231596;
  public static final int readytoscan_00092 = 2131231597;
  public static final int readytoscan_00092_toshiba = 2131231598;
  public static final int readytoscan_00094 = 2131231599;
  public static final int readytoscan_00094_toshiba = 2131231600;
  public static final int readytoscan_00096 = 2131231601;
  public static final int readytoscan_00096_toshiba = 2131231602;
  /**
   * From 00098 to 00108 only the suffixed variant exists, one id per frame (2131231603 to
   * 2131231608), so code that picks the variant by suffix must handle frames with no plain entry.
   */
  public static final int readytoscan_00098_toshiba = 2131231603;
  public static final int readytoscan_00100_toshiba = 2131231604;
  public static final int readytoscan_00102_toshiba = 2131231605;
  public static final int readytoscan_00104_toshiba = 2131231606;
  public static final int readytoscan_00106_toshiba = 2131231607;
  public static final int readytoscan_00108_toshiba = 2131231608;
  /**
   * Plain frames resume at 00110 after the suffixed-only run, with no suffixed twins for 00110 to
   * 00120 (2131231609 to 2131231614).
   */
  public static final int readytoscan_00110 = 2131231609;
  public static final int readytoscan_00112 = 2131231610;
  public static final int readytoscan_00114 = 2131231611;
  public static final int readytoscan_00116 = 2131231612;
  public static final int readytoscan_00118 = 2131231613;
  public static final int readytoscan_00120 = 2131231614;
  /**
   * A second suffixed-only run, 00122 to 00132, fills ids 2131231615 to 2131231620 before plain
   * frames return.
   */
  public static final int readytoscan_00122_toshiba = 2131231615;
  public static final int readytoscan_00124_toshiba = 2131231616;
  public static final int readytoscan_00126_toshiba = 2131231617;
  public static final int readytoscan_00128_toshiba = 2131231618;
  public static final int readytoscan_00130_toshiba = 2131231619;
  public static final int readytoscan_00132_toshiba = 2131231620;
  public static final int readytoscan_00134 = 2131231621;
  public static final int readytoscan_00136 = 2131231622;
  public static final int readytoscan_00138 = 2131231623;
  public static final int readytoscan_00140 = 2131231624;
  public static final int readytoscan_00142 = 2131231625;
  public static final int readytoscan_00144 = 2131231626;
  /**
   * The suffix jumps from 00144 to 00156, yet the id goes only from 2131231626 to 2131231627. No
   * frames exist for 00146 to 00154, and nothing in the id sequence marks the gap.
   */
  public static final int readytoscan_00156 = 2131231627;
  public static final int readytoscan_00158 = 2131231628;
  public static final int readytoscan_00160 = 2131231629;
  public static final int readytoscan_00162 = 2131231630;
  public static final int readytoscan_00164 = 2131231631;
  public static final int readytoscan_00166 = 2131231632;
  public static final int readytoscan_00168 = 2131231633;
  public static final int readytoscan_00170 = 2131231634;
  public static final int readytoscan_00172 = 2131231635;
  public static final int readytoscan_00174 = 2131231636;
  public static final int readytoscan_00176 = 2131231637;
  public static final int readytoscan_00178 = 2131231638;
  public static final int readytoscan_00180 = 2131231639;
  public static final int readytoscan_00182 = 2131231640;
  public static final int readytoscan_00184 = 2131231641;
  public static final int readytoscan_00186 = 2131231642;
  public static final int readytoscan_00188 = 2131231643;
  public static final int readytoscan_00190 = 2131231644;
  public static final int readytoscan_00192 = 2131231645;
  public static final int readytoscan_00194 = 2131231646;
  public static final int readytoscan_00196 = 2131231647;
  public static final int readytoscan_00198 = 2131231648;
  public static final int readytoscan_00200 = 2131231649;
  /**
   * Last readytoscan_ frame, at 2131231650; the block runs without a gap from 2131231576 up to
   * here, counting the two fields set in the static block.
   */
  public static final int readytoscan_00202 = 2131231650;
  /**
   * The scanning_ frames step by 2 in suffix and 1 in id, 00024 to 00048 mapping to 2131231662 to
   * 2131231674. That gives 13 frames, since (48 - 24) / 2 + 1 = 13 and 2131231674 - 2131231662 + 1
   * = 13.
   */
  public static final int scanning_00024 = 2131231662;
  public static final int scanning_00026 = 2131231663;
  public static final int scanning_00028 = 2131231664;
  public static final int scanning_00030 = 2131231665;
  public static final int scanning_00032 = 2131231666;
  public static final int scanning_00034 = 2131231667;
  public static final int scanning_00036 = 2131231668;
  public static final int scanning_00038 = 2131231669;
  public static final int scanning_00040 = 2131231670;
  public static final int scanning_00042 = 2131231671;
  public static final int scanning_00044 = 2131231672;
  public static final int scanning_00046 = 2131231673;
  public static final int scanning_00048 = 2131231674;
  /**
   * The left and right fields follow the last scanning frame with no gap (2131231675, 2131231676),
   * so a loop that adds one past the frames would run into them.
   */
  public static final int scanning_left = 2131231675;
  public static final int scanning_right = 2131231676;
  /**
   * The three shape entries sit two apart (2131231720, 2131231722, 2131231724), so even within a
   * small group the ids are not adjacent.
   */
  public static final int shape_btn_disable_corp = 2131231720;
  public static final int shape_btn_normal_corp = 2131231722;
  public static final int shape_btn_pressed_corp = 2131231724;
  public static final int test_level_drawable = 2131231809;
  public static final int tooltip_frame_dark = 2131231817;
  /**
   * Highest id in the table; anything added after it alphabetically needs a larger value to keep
   * the order.
   */
  public static final int tooltip_frame_light = 2131231818;
  
  /**
   * Runs once, when the class is first initialized, which happens on the first read of any of the
   * eight blank finals. Reading a field with an initializer does not trigger it, since that value
   * is already copied into the caller. The eight assignments do not depend on each other, so their
   * order inside the block does not change any result.
   */
  static
  {
    // Same id the declaration order implies for ic_scannerfault: after ic_scanline at 2131231324
    // and before ic_search_black_24 at 2131231330.
    ic_scannerfault = 2131231326;
    ic_scannerfault_toshiba = 2131231327;
    // Fills the slot between ic_mtrl_chip_close_circle (2131231284) and ic_questionmark
    // (2131231307); the assigned value keeps the name order and id order in step.
    ic_noconnection = 2131231301;
    // These two connecting_ values close the run: connected_to_ready_right is 2131231025 and
    // connecting_00002 is 2131231029, and with the next line they fill 2131231026 to 2131231028.
    connecting_00000 = 2131231027;
    connecting_00000_toshiba = 2131231028;
    // Gets 2131231026, one past connected_to_ready_right; this field is declared above the
    // connecting_ frames but assigned after them here, which is harmless because no assignment
    // reads another field.
    connected_to_ready_right_toshiba = 2131231026;
    // These two values lead directly into readytoscan_00060 at 2131231578, so readytoscan_00000
    // through readytoscan_00202 form one contiguous id range, ordered by name.
    readytoscan_00000 = 2131231576;
    readytoscan_00000_toshiba = 2131231577;
  }
}
