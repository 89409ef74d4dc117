/*
 * Maps names to fixed int identifiers as public static final fields on a final class with no
 * methods or instance state. Most fields are initialized inline, so Java treats them as
 * compile-time constants that are copied into the code of any class that reads them. Five are
 * blank finals set in the static block at the end, so reads of those go through the field and
 * cause this class to be initialized first. In declaration order, with the static block's
 * assignments placed where their fields are declared, the values rise strictly, so no two names
 * share a value.
 */
package app.resources;

/**
 * Being final with no declared constructor, the class keeps Java's implicit public no-argument
 * constructor but cannot be subclassed; every value is reached through the static fields, which
 * carry no per-object data.
 */
public final class DrawableIds {

    /**
     * Inline-initialized constant: an int switch can use it as a case label, and a class that
     * reads it keeps its own copy of 2131165190, so changing the number here only reaches readers
     * that are recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

    public static final int abc_action_bar_item_background_material = 2131165191;

    public static final int abc_btn_borderless_material = 2131165192;

    public static final int abc_btn_check_material = 2131165193;

    public static final int abc_btn_check_material_anim = 2131165194;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;

    public static final int abc_btn_colored_material = 2131165197;

    public static final int abc_btn_default_mtrl_shape = 2131165198;

    public static final int abc_btn_radio_material = 2131165199;

    public static final int abc_btn_radio_material_anim = 2131165200;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

    public static final int abc_cab_background_internal_bg = 2131165205;

    public static final int abc_cab_background_top_material = 2131165206;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;

    public static final int abc_control_background_material = 2131165208;

    public static final int abc_dialog_material_background = 2131165209;

    public static final int abc_edit_text_material = 2131165210;

    public static final int abc_ic_ab_back_material = 2131165211;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;

    public static final int abc_ic_clear_material = 2131165213;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

    public static final int abc_ic_go_search_api_material = 2131165215;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;

    public static final int abc_ic_menu_overflow_material = 2131165218;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;

    public static final int abc_ic_search_api_material = 2131165222;

    public static final int abc_ic_star_black_16dp = 2131165223;

    public static final int abc_ic_star_black_36dp = 2131165224;

    public static final int abc_ic_star_black_48dp = 2131165225;

    public static final int abc_ic_star_half_black_16dp = 2131165226;

    public static final int abc_ic_star_half_black_36dp = 2131165227;

    public static final int abc_ic_star_half_black_48dp = 2131165228;

    public static final int abc_ic_voice_search_api_material = 2131165229;

    public static final int abc_item_background_holo_dark = 2131165230;

    public static final int abc_item_background_holo_light = 2131165231;

    public static final int abc_list_divider_material = 2131165232;

    public static final int abc_list_divider_mtrl_alpha = 2131165233;

    public static final int abc_list_focused_holo = 2131165234;

    public static final int abc_list_longpressed_holo = 2131165235;

    public static final int abc_list_pressed_holo_dark = 2131165236;

    public static final int abc_list_pressed_holo_light = 2131165237;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;

    public static final int abc_list_selector_background_transition_holo_light = 2131165239;

    public static final int abc_list_selector_disabled_holo_dark = 2131165240;

    public static final int abc_list_selector_disabled_holo_light = 2131165241;

    public static final int abc_list_selector_holo_dark = 2131165242;

    public static final int abc_list_selector_holo_light = 2131165243;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;

    public static final int abc_popup_background_mtrl_mult = 2131165245;

    public static final int abc_ratingbar_indicator_material = 2131165246;

    public static final int abc_ratingbar_material = 2131165247;

    public static final int abc_ratingbar_small_material = 2131165248;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;

    public static final int abc_seekbar_thumb_material = 2131165254;

    public static final int abc_seekbar_tick_mark_material = 2131165255;

    public static final int abc_seekbar_track_material = 2131165256;

    public static final int abc_spinner_mtrl_am_alpha = 2131165257;

    public static final int abc_spinner_textfield_background_material = 2131165258;

    public static final int abc_switch_thumb_material = 2131165259;

    public static final int abc_switch_track_mtrl_alpha = 2131165260;

    public static final int abc_tab_indicator_material = 2131165261;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;

    public static final int abc_text_cursor_material = 2131165263;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;

    public static final int abc_textfield_default_mtrl_alpha = 2131165271;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;

    public static final int abc_textfield_search_material = 2131165274;

    /**
     * Ends the first unbroken run: from abc_ab_share_pack_mtrl_alpha at 2131165190 to here the
     * values climb by exactly one per field, 86 fields in all.
     */
    public static final int abc_vector_test = 2131165275;

    /**
     * Blank final with no initializer: Java requires the static block to assign it exactly once,
     * and it holds 0 until that block runs. Because it is not a constant expression, a case label
     * of DrawableIds.app_sharing does not compile, while one of DrawableIds.abc_vector_test does.
     */
    public static final int app_sharing;

    /**
     * Assigned 2131165278 in the static block, one above app_sharing's 2131165277; no field here
     * takes 2131165276, the value between abc_vector_test and app_sharing.
     */
    public static final int app_sharing_grey;

    /**
     * The inline run resumes at 2131165279, one above app_sharing_grey, so the static block's two
     * values fill the slots between the abc_ entries and this one.
     */
    public static final int apptheme_scrubber_control_disabled_holo = 2131165279;

    public static final int apptheme_scrubber_control_focused_holo = 2131165280;

    public static final int apptheme_scrubber_control_normal_holo = 2131165281;

    public static final int apptheme_scrubber_control_pressed_holo = 2131165282;

    public static final int apptheme_scrubber_control_selector_holo_light = 2131165283;

    public static final int apptheme_scrubber_primary_holo = 2131165284;

    public static final int apptheme_scrubber_progress_horizontal_holo_light = 2131165285;

    public static final int apptheme_scrubber_secondary_holo = 2131165286;

    public static final int apptheme_scrubber_track_holo_light = 2131165287;

    public static final int avd_hide_password = 2131165288;

    public static final int avd_show_password = 2131165289;

    public static final int btn_checkbox_checked_mtrl = 2131165290;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165291;

    public static final int btn_checkbox_unchecked_mtrl = 2131165292;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165293;

    public static final int btn_radio_off_mtrl = 2131165294;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131165295;

    public static final int btn_radio_on_mtrl = 2131165296;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131165297;

    /**
     * The value 2131165298 is skipped: btn_radio_on_to_off_mtrl_animation ends at 2131165297 and
     * this field starts a new run at 2131165299.
     */
    public static final int design_bottom_navigation_item_background = 2131165299;

    public static final int design_fab_background = 2131165300;

    public static final int design_ic_visibility = 2131165301;

    public static final int design_ic_visibility_off = 2131165302;

    public static final int design_password_eye = 2131165303;

    public static final int design_snackbar_background = 2131165304;

    /**
     * From here the values rise in larger steps, 2131165304 to 2131165311 and then on to
     * 2131165338, so adjacent fields are no longer one apart and a value plus one need not name
     * the next field.
     */
    public static final int ic_action_font_bigger_black = 2131165311;

    /**
     * Set to 2131165336 in the static block, which places it below ic_arrow_drop_down_black_24dp's
     * 2131165338 and keeps the ascending order.
     */
    public static final int ic_arrow_back_black_24dp;

    public static final int ic_arrow_drop_down_black_24dp = 2131165338;

    /**
     * Set to 2131165339 in the static block, between ic_arrow_drop_down_black_24dp at 2131165338
     * and ic_back_arrow at 2131165340; a class that reads this field triggers initialization of
     * this class, unlike a reader of its inline neighbours.
     */
    public static final int ic_arrow_forward_black_24dp;

    public static final int ic_back_arrow = 2131165340;

    public static final int ic_backspace_black_24dp = 2131165341;

    public static final int ic_backspace_white_24dp = 2131165342;

    public static final int ic_check_black_24 = 2131165348;

    public static final int ic_clear_black_24dp = 2131165349;

    public static final int ic_clear_white_24dp = 2131165350;

    public static final int ic_cloud_download_black_24 = 2131165351;

    public static final int ic_delete_black_24dp = 2131165355;

    public static final int ic_done_black_24dp = 2131165357;

    /**
     * Set to 2131165366 in the static block, sitting between ic_done_black_24dp at 2131165357 and
     * ic_group_black_24dp at 2131165368.
     */
    public static final int ic_fullscreen_black_24;

    public static final int ic_group_black_24dp = 2131165368;

    public static final int ic_history_black_24dp = 2131165369;

    public static final int ic_home_white_24dp = 2131165370;

    public static final int ic_info_black_24dp = 2131165373;

    public static final int ic_more_vert_black_24dp = 2131165382;

    public static final int ic_more_vert_white_24dp = 2131165383;

    public static final int ic_movie_black_24 = 2131165384;

    public static final int ic_mtrl_checked_circle = 2131165385;

    public static final int ic_mtrl_chip_checked_black = 2131165386;

    public static final int ic_mtrl_chip_checked_circle = 2131165387;

    public static final int ic_mtrl_chip_close_circle = 2131165388;

    public static final int ic_person_add_black_24dp = 2131165392;

    public static final int ic_search_black_24dp = 2131165396;

    public static final int ic_settings_black_24dp = 2131165398;

    public static final int ic_share_black_24dp = 2131165399;

    public static final int ic_sort_black_24dp = 2131165400;

    public static final int material_ic_calendar_black_24dp = 2131165407;

    public static final int material_ic_clear_black_24dp = 2131165408;

    public static final int material_ic_edit_black_24dp = 2131165409;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165410;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165411;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131165412;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131165413;

    /**
     * The material_ic entries above and the mtrl entries from here on form one unbroken run from
     * 2131165407 to 2131165422, sixteen consecutive values.
     */
    public static final int mtrl_dialog_background = 2131165414;

    public static final int mtrl_dropdown_arrow = 2131165415;

    public static final int mtrl_ic_arrow_drop_down = 2131165416;

    public static final int mtrl_ic_arrow_drop_up = 2131165417;

    public static final int mtrl_ic_cancel = 2131165418;

    public static final int mtrl_ic_error = 2131165419;

    public static final int mtrl_popupmenu_background = 2131165420;

    public static final int mtrl_popupmenu_background_dark = 2131165421;

    public static final int mtrl_tabs_default_indicator = 2131165422;

    /**
     * From this field at 2131165424 the values run without a gap through
     * notify_panel_notification_icon_bg at 2131165436, thirteen fields in a row.
     */
    public static final int navigation_empty_icon = 2131165424;

    public static final int notification_action_background = 2131165425;

    public static final int notification_bg = 2131165426;

    public static final int notification_bg_low = 2131165427;

    public static final int notification_bg_low_normal = 2131165428;

    public static final int notification_bg_low_pressed = 2131165429;

    public static final int notification_bg_normal = 2131165430;

    public static final int notification_bg_normal_pressed = 2131165431;

    public static final int notification_icon_background = 2131165432;

    public static final int notification_template_icon_bg = 2131165433;

    public static final int notification_template_icon_low_bg = 2131165434;

    public static final int notification_tile_bg = 2131165435;

    public static final int notify_panel_notification_icon_bg = 2131165436;

    public static final int test_custom_background = 2131165440;

    public static final int tooltip_frame_dark = 2131165442;

    /**
     * Holds the largest value in the class, 2131165443, closing the strictly rising sequence.
     */
    public static final int tooltip_frame_light = 2131165443;

    static {
        // Runs once, on the first access that needs this class initialized, such as reading one of
        // the five blank finals; reading an inline constant does not count. Each line here is the
        // only assignment its field may get, so dropping or repeating one is a compile error.
        app_sharing = 2131165277;
        app_sharing_grey = 2131165278;
        // These three values, 2131165336, 2131165339 and 2131165366, are not adjacent to each
        // other; each falls between the values of the inline fields declared around its field.
        ic_arrow_back_black_24dp = 2131165336;
        ic_arrow_forward_black_24dp = 2131165339;
        ic_fullscreen_black_24 = 2131165366;
    }

}
