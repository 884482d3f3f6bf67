/*
 * Holds named int constants, one per dimension entry, so other code can use a field name instead
 * of a raw number. Most fields get their value in the declaration, which makes them constant
 * variables that javac copies into every class that reads them. The rest are blank finals that the
 * static block at the end assigns once, when the class is initialized. Both kinds read alike, but
 * only the first kind can serve as a switch case label or annotation value.
 */
package app.res;

/**
 * Declared final, so no subclass can add or shadow fields. No constructor is declared, so the
 * compiler supplies a public no-argument one, and there is no instance state for it to set.
 */
public final class Dimens
{
    /**
     * Each inline initializer here is a constant expression, so any class that reads the field
     * gets the number copied into its own class file. After changing a value, recompile every
     * class that reads it, or that class keeps the old number.
     */
    public static final int abc_action_bar_default_height_material = 2131165852;
    public static final int abc_action_bar_default_padding_start_material = 2131165854;
    public static final int abc_action_bar_elevation_material = 2131165855;
    public static final int abc_action_bar_overflow_padding_start_material = 2131165858;
    /**
     * Numeric order follows the names alphabetically, not the order of declaration.
     * icon_vertical_padding is 2131165856, overflow_padding_end is 2131165857 and
     * overflow_padding_start is 2131165858, so end sits below start even though it is declared
     * after it.
     */
    public static final int abc_action_bar_overflow_padding_end_material = 2131165857;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131165856;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131165862;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131165861;
    /**
     * A blank final, so it is not a constant variable: callers read it from this class at run
     * time, after the static block has run, and it cannot be a switch case label. It must be
     * assigned exactly once in the static block, or the class does not compile.
     */
    public static final int abc_action_bar_stacked_max_height;
    public static final int abc_action_bar_stacked_tab_max_width;
    public static final int abc_action_bar_default_padding_end_material = 2131165853;
    public static final int abc_alert_dialog_button_bar_height = 2131165866;
    public static final int abc_control_corner_material = 2131165874;
    public static final int abc_control_inset_material = 2131165875;
    public static final int abc_control_padding_material = 2131165876;
    public static final int abc_dialog_corner_radius_material = 2131165877;
    public static final int abc_dialog_fixed_width_major = 2131165880;
    public static final int abc_dialog_fixed_width_minor = 2131165881;
    public static final int abc_dialog_fixed_height_major = 2131165878;
    public static final int abc_dialog_fixed_height_minor = 2131165879;
    public static final int abc_dialog_padding_material = 2131165886;
    public static final int abc_dialog_padding_top_material = 2131165887;
    public static final int abc_disabled_alpha_material_dark = 2131165889;
    public static final int abc_disabled_alpha_material_light = 2131165890;
    public static final int abc_edit_text_inset_bottom_material = 2131165894;
    public static final int abc_edit_text_inset_horizontal_material = 2131165895;
    public static final int abc_edit_text_inset_top_material = 2131165896;
    public static final int abc_floating_window_z = 2131165897;
    public static final int abc_list_item_height_large_material = 2131165898;
    public static final int abc_list_item_height_material = 2131165899;
    public static final int abc_list_item_padding_horizontal_material = 2131165901;
    public static final int abc_panel_menu_list_width = 2131165902;
    public static final int abc_progress_bar_height_material = 2131165903;
    /**
     * Width is declared before height, but the static block gives height 2131165904 and width
     * 2131165905, in the opposite order.
     */
    public static final int abc_search_view_preferred_width;
    public static final int abc_search_view_preferred_height;
    public static final int abc_seekbar_track_background_height_material = 2131165906;
    public static final int abc_seekbar_track_progress_height_material = 2131165907;
    public static final int abc_select_dialog_padding_start_material = 2131165908;
    public static final int abc_switch_padding = 2131165909;
    public static final int abc_text_size_body_1_material = 2131165910;
    public static final int abc_text_size_body_2_material = 2131165911;
    public static final int abc_text_size_button_material = 2131165912;
    public static final int abc_text_size_caption_material = 2131165913;
    public static final int abc_text_size_display_1_material = 2131165914;
    public static final int abc_text_size_display_2_material = 2131165915;
    public static final int abc_text_size_display_3_material = 2131165916;
    public static final int abc_text_size_display_4_material = 2131165917;
    public static final int abc_text_size_headline_material = 2131165918;
    public static final int abc_text_size_large_material = 2131165919;
    public static final int abc_text_size_medium_material = 2131165920;
    public static final int abc_text_size_menu_header_material = 2131165921;
    public static final int abc_text_size_menu_material = 2131165922;
    public static final int abc_text_size_small_material = 2131165923;
    public static final int abc_text_size_subhead_material = 2131165924;
    public static final int abc_text_size_subtitle_material_toolbar = 2131165925;
    /**
     * title_material_toolbar holds 2131165927, one above title_material's 2131165926 on the next
     * line, although it is declared first.
     */
    public static final int abc_text_size_title_material_toolbar = 2131165927;
    public static final int abc_text_size_title_material = 2131165926;
    public static final int abc_alert_dialog_button_dimen = 2131165867;
    public static final int abc_action_button_min_height_material = 2131165863;
    public static final int abc_action_button_min_width_material = 2131165864;
    public static final int abc_action_button_min_width_overflow_material = 2131165865;
    public static final int abc_action_bar_content_inset_with_nav = 2131165851;
    public static final int abc_action_bar_content_inset_material = 2131165850;
    public static final int abc_cascading_menus_min_smallest_width;

    public static final int abc_button_inset_horizontal_material = 2131165868;
    public static final int abc_button_padding_horizontal_material = 2131165870;

    public static final int abc_button_inset_vertical_material = 2131165869;
    public static final int abc_button_padding_vertical_material = 2131165871;

    public static final int abc_dialog_list_padding_top_no_title = 2131165883;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131165882;
    public static final int abc_dialog_title_divider_material = 2131165888;

    public static final int abc_dialog_min_width_major = 2131165884;
    public static final int abc_dialog_min_width_minor = 2131165885;

    public static final int abc_list_item_height_small_material = 2131165900;

    public static final int abc_config_prefDialogWidth;

    /**
     * Of the three dropdown item fields, icon_width and text_padding_left are blank finals filled
     * in the static block, while text_padding_right holds 2131165893 inline. Only the right
     * padding can be used where Java requires a constant expression.
     */
    public static final int abc_dropdownitem_icon_width;
    public static final int abc_dropdownitem_text_padding_left;
    public static final int abc_dropdownitem_text_padding_right = 2131165893;

    /**
     * Distinct from abc_disabled_alpha_material_dark above: that field holds 2131165889 and this
     * one holds 2131165989, so the prefixed and unprefixed names are not interchangeable.
     */
    public static final int disabled_alpha_material_dark = 2131165989;

    public static final int disabled_alpha_material_light = 2131165990;

    public static final int compat_button_inset_horizontal_material = 2131165938;
    public static final int compat_button_padding_horizontal_material = 2131165940;

    public static final int compat_button_inset_vertical_material = 2131165939;
    public static final int compat_button_padding_vertical_material = 2131165941;

    public static final int compat_control_corner_material = 2131165942;

    public static final int tooltip_corner_radius = 2131166097;
    public static final int tooltip_horizontal_padding = 2131166098;
    public static final int tooltip_vertical_padding = 2131166102;
    public static final int tooltip_margin = 2131166099;

    /**
     * All four tooltip offset fields are blank finals. The static block gives extra_offset
     * 2131166100, threshold 2131166101, non_touch 2131166103 and touch 2131166104, so they sit
     * around tooltip_margin (2131166099) and tooltip_vertical_padding (2131166102).
     */
    public static final int tooltip_precise_anchor_threshold;
    public static final int tooltip_precise_anchor_extra_offset;
    public static final int tooltip_y_offset_touch;
    public static final int tooltip_y_offset_non_touch;

    public static final int compat_notification_large_icon_max_height = 2131165943;
    public static final int compat_notification_large_icon_max_width = 2131165944;

    public static final int highlight_alpha_material_colored = 2131165994;
    public static final int highlight_alpha_material_dark = 2131165995;
    public static final int highlight_alpha_material_light = 2131165996;

    public static final int hint_pressed_alpha_material_dark = 2131165999;
    public static final int hint_pressed_alpha_material_light = 2131166000;

    public static final int hint_alpha_material_dark = 2131165997;
    public static final int hint_alpha_material_light = 2131165998;

    /**
     * The fifteen notification fields hold every value from 2131166071 to 2131166085, one each, in
     * declaration order.
     */
    public static final int notification_action_icon_size = 2131166071;
    public static final int notification_action_text_size = 2131166072;
    public static final int notification_big_circle_margin = 2131166073;
    public static final int notification_content_margin_start = 2131166074;
    public static final int notification_large_icon_height = 2131166075;
    public static final int notification_large_icon_width = 2131166076;
    public static final int notification_main_column_padding_top = 2131166077;
    public static final int notification_media_narrow_margin = 2131166078;
    public static final int notification_right_icon_size = 2131166079;
    public static final int notification_right_side_padding_top = 2131166080;
    public static final int notification_small_icon_background_padding = 2131166081;
    public static final int notification_small_icon_size_as_large = 2131166082;
    public static final int notification_subtext_size = 2131166083;
    public static final int notification_top_pad = 2131166084;
    public static final int notification_top_pad_large_text = 2131166085;

    /**
     * Runs once, during class initialization, and assigns the twelve blank finals declared above,
     * each exactly once. The compiler rejects the class if one is missed or set twice.
     */
    static
    {
        abc_action_bar_stacked_max_height = 2131165859;
        abc_action_bar_stacked_tab_max_width = 2131165860;
        abc_cascading_menus_min_smallest_width = 2131165872;
        abc_config_prefDialogWidth = 2131165873;
        abc_dropdownitem_icon_width = 2131165891;
        abc_dropdownitem_text_padding_left = 2131165892;
        abc_search_view_preferred_height = 2131165904;
        abc_search_view_preferred_width = 2131165905;
        tooltip_precise_anchor_extra_offset = 2131166100;
        tooltip_precise_anchor_threshold = 2131166101;
        tooltip_y_offset_non_touch = 2131166103;
        tooltip_y_offset_touch = 2131166104;
    }
}
