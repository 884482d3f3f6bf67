/*
 * Holds a flat table of named int constants that other code reads through the class name; it has
 * no methods and no instance state. Most fields are compile-time constants set where they are
 * declared, and ten are blank finals that the static block assigns once, when the class is
 * initialised. Declarations run in ASCII order of their names. Each value is larger than the one
 * declared before it, counting the block-assigned fields at their declared positions, so no two
 * names share a value.
 */
package com.aldatix.globals;

/**
 * Marked final so it cannot be subclassed; every member is static, so callers refer to
 * ViewIds.name directly and never need an instance.
 */
public final class ViewIds {
    /**
     * Lowest value in the table; every later declaration holds a higher number, which is what
     * keeps all the values distinct without a separate check.
     */
    public static final int accessibility_action_clickable_span = 2131361801;

    /**
     * The custom-action series runs from 0 to 31, thirty-two fields, numbered in the text order of
     * the names rather than numeric order: _1 is 2131361803, _10 through _19 take the next ten
     * values, and _2 comes only after them at 2131361814. Adding an index to _0 lands on the wrong
     * field, e.g. _0 plus 2 is 2131361804, which is _10, so each one has to be looked up by name.
     */
    public static final int accessibility_custom_action_0 = 2131361802;

    public static final int accessibility_custom_action_1 = 2131361803;

    public static final int accessibility_custom_action_10 = 2131361804;

    public static final int accessibility_custom_action_11 = 2131361805;

    public static final int accessibility_custom_action_12 = 2131361806;

    public static final int accessibility_custom_action_13 = 2131361807;

    public static final int accessibility_custom_action_14 = 2131361808;

    public static final int accessibility_custom_action_15 = 2131361809;

    public static final int accessibility_custom_action_16 = 2131361810;

    public static final int accessibility_custom_action_17 = 2131361811;

    public static final int accessibility_custom_action_18 = 2131361812;

    public static final int accessibility_custom_action_19 = 2131361813;

    public static final int accessibility_custom_action_2 = 2131361814;

    public static final int accessibility_custom_action_20 = 2131361815;

    public static final int accessibility_custom_action_21 = 2131361816;

    public static final int accessibility_custom_action_22 = 2131361817;

    public static final int accessibility_custom_action_23 = 2131361818;

    public static final int accessibility_custom_action_24 = 2131361819;

    public static final int accessibility_custom_action_25 = 2131361820;

    public static final int accessibility_custom_action_26 = 2131361821;

    public static final int accessibility_custom_action_27 = 2131361822;

    public static final int accessibility_custom_action_28 = 2131361823;

    public static final int accessibility_custom_action_29 = 2131361824;

    public static final int accessibility_custom_action_3 = 2131361825;

    public static final int accessibility_custom_action_30 = 2131361826;

    public static final int accessibility_custom_action_31 = 2131361827;

    public static final int accessibility_custom_action_4 = 2131361828;

    public static final int accessibility_custom_action_5 = 2131361829;

    public static final int accessibility_custom_action_6 = 2131361830;

    public static final int accessibility_custom_action_7 = 2131361831;

    public static final int accessibility_custom_action_8 = 2131361832;

    /**
     * _9 closes the series at 2131361833, the highest of the thirty-two custom-action values.
     */
    public static final int accessibility_custom_action_9 = 2131361833;

    /**
     * Values are not contiguous: after 2131361833 the next is 2131361836, and other gaps follow,
     * such as 2131361855 to 2131361857 and 2131362438 to 2131362565. Neighbouring names need not
     * differ by one, so no value can be derived from another by arithmetic.
     */
    public static final int action_bar = 2131361836;

    public static final int action_bar_activity_content = 2131361837;

    public static final int action_bar_container = 2131361838;

    public static final int action_bar_root = 2131361839;

    public static final int action_bar_spinner = 2131361840;

    public static final int action_bar_subtitle = 2131361841;

    public static final int action_bar_title = 2131361842;

    public static final int action_container = 2131361843;

    public static final int action_context_bar = 2131361844;

    public static final int action_divider = 2131361845;

    public static final int action_image = 2131361846;

    public static final int action_menu_divider = 2131361847;

    public static final int action_menu_presenter = 2131361848;

    public static final int action_mode_bar = 2131361849;

    public static final int action_mode_bar_stub = 2131361850;

    public static final int action_mode_close_button = 2131361851;

    public static final int action_text = 2131361852;

    public static final int actions = 2131361853;

    public static final int activity_chooser_view_content = 2131361854;

    public static final int add = 2131361855;

    public static final int adjust_height = 2131361857;

    public static final int adjust_width = 2131361858;

    public static final int alertTitle = 2131361859;

    public static final int async = 2131361871;

    public static final int auto = 2131361872;

    public static final int blocking = 2131361885;

    public static final int bottom = 2131361886;

    public static final int buttonPanel = 2131361933;

    public static final int checkbox = 2131361944;

    public static final int checked = 2131361945;

    public static final int chronometer = 2131361950;

    /**
     * Blank final with no initialiser here; the static block below gives it 2131361959, which
     * still places it between chronometer and content in the ascending order.
     */
    public static final int container;

    public static final int content = 2131361960;

    public static final int contentPanel = 2131361961;

    public static final int custom = 2131361966;

    public static final int customPanel = 2131361967;

    public static final int dark = 2131361973;

    public static final int decor_content_parent = 2131361976;

    public static final int default_activity_button = 2131361977;

    public static final int dialog_button = 2131361986;

    public static final int edit_query = 2131362003;

    public static final int end = 2131362026;

    public static final int expand_activities_button = 2131362031;

    public static final int expanded_menu = 2131362032;

    /**
     * Assigned 2131362042 in the static block, one below forever at 2131362043.
     */
    public static final int flashToggleView;

    public static final int forever = 2131362043;

    /**
     * Another block-assigned field: frame gets 2131362045, between forever and gone.
     */
    public static final int frame;

    public static final int gone = 2131362052;

    /**
     * Block-assigned 2131362053, one above gone.
     */
    public static final int graphicOverlay;

    public static final int group_divider = 2131362056;

    public static final int home = 2131362061;

    public static final int icon = 2131362065;

    public static final int icon_group = 2131362067;

    public static final int icon_only = 2131362068;

    public static final int image = 2131362071;

    public static final int info = 2131362089;

    public static final int invisible = 2131362093;

    public static final int italic = 2131362097;

    public static final int left = 2131362143;

    public static final int light = 2131362149;

    public static final int line1 = 2131362150;

    public static final int line3 = 2131362151;

    public static final int listMode = 2131362157;

    public static final int list_item = 2131362159;

    public static final int message = 2131362167;

    public static final int multiply = 2131362229;

    public static final int none = 2131362235;

    public static final int normal = 2131362237;

    public static final int notification_background = 2131362241;

    public static final int notification_main_column = 2131362242;

    public static final int notification_main_column_container = 2131362243;

    public static final int off = 2131362246;

    public static final int on = 2131362247;

    /**
     * The five overlay fields are all blank finals that the static block fills with the
     * consecutive values 2131362255 to 2131362259, in the same order as they are declared here.
     */
    public static final int overlayBottom;

    public static final int overlayEnd;

    public static final int overlayStart;

    public static final int overlayTintView;

    public static final int overlayTop;

    public static final int packed = 2131362262;

    public static final int parent = 2131362276;

    public static final int parentPanel = 2131362278;

    public static final int percent = 2131362287;

    /**
     * Last blank final; the static block gives it 2131362292, between percent and
     * progress_circular.
     */
    public static final int preview;

    public static final int progress_circular = 2131362298;

    public static final int progress_horizontal = 2131362299;

    public static final int radio = 2131362304;

    public static final int right = 2131362311;

    public static final int right_icon = 2131362317;

    public static final int right_side = 2131362318;

    public static final int screen = 2131362339;

    public static final int scrollIndicatorDown = 2131362341;

    public static final int scrollIndicatorUp = 2131362342;

    public static final int scrollView = 2131362343;

    public static final int search_badge = 2131362350;

    public static final int search_bar = 2131362351;

    public static final int search_button = 2131362352;

    public static final int search_close_btn = 2131362353;

    public static final int search_edit_frame = 2131362354;

    public static final int search_go_btn = 2131362355;

    public static final int search_mag_icon = 2131362356;

    public static final int search_plate = 2131362357;

    public static final int search_src_text = 2131362358;

    public static final int search_voice_btn = 2131362359;

    public static final int select_dialog_listview = 2131362360;

    public static final int shortcut = 2131362370;

    public static final int spacer = 2131362383;

    public static final int split_action_bar = 2131362384;

    public static final int spread = 2131362385;

    public static final int spread_inside = 2131362386;

    public static final int src_atop = 2131362387;

    public static final int src_in = 2131362388;

    public static final int src_over = 2131362389;

    public static final int standard = 2131362390;

    public static final int start = 2131362391;

    public static final int submenuarrow = 2131362396;

    public static final int submit_area = 2131362397;

    public static final int tabMode = 2131362405;

    /**
     * The eight tag_ fields form one unbroken run, 2131362408 through 2131362415.
     */
    public static final int tag_accessibility_actions = 2131362408;

    public static final int tag_accessibility_clickable_spans = 2131362409;

    public static final int tag_accessibility_heading = 2131362410;

    public static final int tag_accessibility_pane_title = 2131362411;

    public static final int tag_screen_reader_focusable = 2131362412;

    public static final int tag_transition_group = 2131362413;

    public static final int tag_unhandled_key_event_manager = 2131362414;

    public static final int tag_unhandled_key_listeners = 2131362415;

    public static final int text = 2131362417;

    public static final int text2 = 2131362418;

    public static final int textSpacerNoButtons = 2131362419;

    public static final int textSpacerNoTitle = 2131362420;

    public static final int time = 2131362426;

    public static final int title = 2131362427;

    public static final int titleDividerNoCustom = 2131362430;

    public static final int title_template = 2131362433;

    public static final int top = 2131362436;

    public static final int topPanel = 2131362438;

    /**
     * The largest jump in the table is here: topPanel is 2131362438 and unchecked is 2131362565.
     */
    public static final int unchecked = 2131362565;

    public static final int uniform = 2131362566;

    public static final int up = 2131362569;

    public static final int wide = 2131362591;

    public static final int wrap = 2131362593;

    /**
     * Highest value in the table, 2131362594, closing the ascending run that starts at
     * accessibility_action_clickable_span.
     */
    public static final int wrap_content = 2131362594;

    static {
        // Runs once, when the class is first initialised, and sets the ten blank finals declared
        // above. Because these fields are not initialised where they are declared, they are not
        // constant variables in the Java sense. Other classes read them at run time instead of
        // having the numbers copied in at compile time, and unlike the other fields they cannot be
        // used as case labels in a switch.
        container = 2131361959;
        flashToggleView = 2131362042;
        frame = 2131362045;
        graphicOverlay = 2131362053;
        overlayBottom = 2131362255;
        overlayEnd = 2131362256;
        overlayStart = 2131362257;
        overlayTintView = 2131362258;
        overlayTop = 2131362259;
        // Last assignment in the block. Each blank final must be assigned exactly once here, or
        // the class does not compile.
        preview = 2131362292;
    }
}
