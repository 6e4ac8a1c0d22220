/*
 * Maps layout names to fixed int identifiers, kept as compile-time constants that callers read
 * directly. Every value shares the upper half 0x7F0B, which differs from the 0x7F07 used by the
 * drawable constants, so a layout value never equals a drawable value. The lower half rises
 * strictly down the list, so the values within this class are unique.
 */
package app.res;

/**
 * Every field is a constant variable, so any of them can serve as a case label in a switch, and
 * two labels taken from this class can never clash.
 */
public final class Layout {
    /**
     * The run starts at 0x7F0B0000, decimal 2131427328, and increases by one per line through
     * 0x7F0B001B.
     */
    public static final int abc_action_bar_title_item               = 0x7F0B0000;
    public static final int abc_action_bar_up_container             = 0x7F0B0001;
    public static final int abc_action_menu_item_layout             = 0x7F0B0002;
    public static final int abc_action_menu_layout                  = 0x7F0B0003;
    public static final int abc_action_mode_bar                     = 0x7F0B0004;
    public static final int abc_action_mode_close_item_material     = 0x7F0B0005;
    public static final int abc_activity_chooser_view               = 0x7F0B0006;
    public static final int abc_activity_chooser_view_list_item     = 0x7F0B0007;
    public static final int abc_alert_dialog_button_bar_material    = 0x7F0B0008;
    public static final int abc_alert_dialog_material               = 0x7F0B0009;
    public static final int abc_alert_dialog_title_material         = 0x7F0B000A;
    public static final int abc_cascading_menu_item_layout          = 0x7F0B000B;
    public static final int abc_dialog_title_material               = 0x7F0B000C;
    public static final int abc_expanded_menu_layout                = 0x7F0B000D;
    public static final int abc_list_menu_item_checkbox             = 0x7F0B000E;
    public static final int abc_list_menu_item_icon                 = 0x7F0B000F;
    public static final int abc_list_menu_item_layout               = 0x7F0B0010;
    public static final int abc_list_menu_item_radio                = 0x7F0B0011;
    public static final int abc_popup_menu_header_item_layout       = 0x7F0B0012;
    public static final int abc_popup_menu_item_layout              = 0x7F0B0013;
    public static final int abc_screen_content_include              = 0x7F0B0014;
    public static final int abc_screen_simple                       = 0x7F0B0015;
    public static final int abc_screen_simple_overlay_action_mode   = 0x7F0B0016;
    public static final int abc_screen_toolbar                      = 0x7F0B0017;
    public static final int abc_search_dropdown_item_icons_2line    = 0x7F0B0018;
    public static final int abc_search_view                         = 0x7F0B0019;
    public static final int abc_select_dialog_material              = 0x7F0B001A;
    public static final int abc_tooltip                             = 0x7F0B001B;
    /**
     * 0x001C is skipped before this constant, and 0x001E through 0x0056 after it, so the next line
     * jumps to 0x0057.
     */
    public static final int custom_dialog                           = 0x7F0B001D;
    public static final int notification_action                     = 0x7F0B0057;
    public static final int notification_action_tombstone           = 0x7F0B0058;
    public static final int notification_template_custom_big        = 0x7F0B0059;
    public static final int notification_template_icon_group        = 0x7F0B005A;
    public static final int notification_template_part_chronometer = 0x7F0B005B;
    public static final int notification_template_part_time         = 0x7F0B005C;
    public static final int select_dialog_item_material             = 0x7F0B005D;
    public static final int select_dialog_multichoice_material      = 0x7F0B005E;
    public static final int select_dialog_singlechoice_material     = 0x7F0B005F;
    /**
     * 0x0060 has no constant here. This last value, 0x7F0B0061, masked with 0xFFFF gives 0x61,
     * which is 97.
     */
    public static final int support_simple_spinner_dropdown_item     = 0x7F0B0061;
}
