/*
 * Holds int constants that name the app's Android resources, with one nested holder class for each
 * resource type. Code passes a constant to the matching Resources, LayoutInflater or MenuInflater
 * call, which then resolves the packaged resource. The class has no methods and no instance state.
 * Every member except the three styleable arrays is a static final primitive, so javac inlines its
 * value into each caller; changing a number therefore takes effect only after all users are
 * recompiled.
 */
package it.claudio.chimera.volume;

// Android resource identifiers, grouped by resource type.
public final class ResourceIds {
    /**
     * Holds the ids of boolean resources, to be read with Resources.getBoolean. All entries are
     * defaults for preferences, which suggests they feed a preference's initial value before the
     * user has saved one. Every value here shares the hex prefix 0x7F05. For example, 2131034115
     * is 0x7F050003. Under the standard Android layout, 0x7F is the application package, 05 is the
     * type slot this build gave booleans, and the low 16 bits are the entry. A value taken from
     * another nested class fails or resolves to the wrong type if passed to getBoolean.
     */
    public static final class BooleanResources {
        /**
         * This entry and the next one run from 2131034115 to 2131034116, one apart. Within this
         * class the values step by one from 2131034115 up to 2131034155, which gives 41
         * consecutive entries in alphabetical name order.
         */
        public static final int p_anchor_side_x_default_value = 2131034115;
        public static final int p_anchor_side_y_default_value = 2131034116;
        public static final int p_app_list_is_white_default_value = 2131034117;
        /**
         * This default is separate from p_app_list_is_white_default_value just above. One is
         * listed only as a boolean default here, while the string table gives the whitelist both a
         * title and a summary.
         */
        public static final int p_app_whitelist_default_value = 2131034118;
        public static final int p_bg_only_default_value = 2131034119;
        public static final int p_bge_color_default_value = 2131034120;
        public static final int p_double_click_mute_default_value = 2131034121;
        public static final int p_double_size_default_value = 2131034122;
        public static final int p_e_events_logbook_default_value = 2131034123;
        public static final int p_e_events_logbook_dob_default_value = 2131034124;
        public static final int p_e_wear_default_value = 2131034125;
        public static final int p_floating_menu_default_value = 2131034126;
        public static final int p_lock_position_default_value = 2131034127;
        public static final int p_mute_button_default_value = 2131034128;
        /**
         * Sits next to p_vibrate_on_change_volume_default_value further down as a second flag with
         * a similar name. They are distinct resources with distinct ids, so reading the wrong one
         * quietly yields the other setting's default.
         */
        public static final int p_n_vibrate_on_change_volume_default_value = 2131034129;
        public static final int p_native_gui_default_value = 2131034130;
        public static final int p_ne_color_default_value = 2131034131;
        public static final int p_notification_min_priority_default_value = 2131034132;
        public static final int p_notify_all_window_change_default_value = 2131034133;
        public static final int p_sb_always_change_default_value = 2131034134;
        public static final int p_sbe_color_default_value = 2131034135;
        public static final int p_send_crash_immediately_default_value = 2131034136;
        public static final int p_show_all_windows_change_default_value = 2131034137;
        public static final int p_show_buttons_default_value = 2131034138;
        public static final int p_show_buttons_in_notification_default_value = 2131034139;
        public static final int p_show_gui_on_volume_changes_default_value = 2131034140;
        public static final int p_show_notification_default_value = 2131034141;
        public static final int p_show_notification_icons_default_value = 2131034142;
        public static final int p_show_notification_on_top_default_value = 2131034143;
        public static final int p_show_sidebar_default_value = 2131034144;
        public static final int p_show_volume_in_percentage_default_value = 2131034145;
        public static final int p_slim_buttons_default_value = 2131034146;
        public static final int p_two_buttons_default_value = 2131034147;
        /**
         * Like every entry here, this is only a resource id and not the boolean itself. Testing
         * the int as a flag is wrong: any nonzero id would read as true, so the value must go
         * through getBoolean first.
         */
        public static final int p_use_preference_listener_default_value = 2131034148;
        public static final int p_vibrate_on_change_volume_default_value = 2131034149;
        public static final int p_vibrate_on_start_moving_default_value = 2131034150;
        public static final int p_volume_gui_auto_hide_default_value = 2131034151;
        public static final int p_volume_icon_auto_show_default_value = 2131034152;
        public static final int p_volume_limiter_default_value = 2131034153;
        public static final int p_volume_limiter_show_message_on_limit_default_value = 2131034154;
        /**
         * Last boolean id, 2131034155, which is 0x7F05002B. The alphabetical order means a new
         * name inserted in the middle shifts every later number at the next resource build, so
         * these constants stay valid only if regenerated together with the resources.
         */
        public static final int p_volume_limiter_vibrate_on_limit_default_value = 2131034155;
    }

    /**
     * Holds the ids of color resources, all with the prefix 0x7F06, which are read with
     * Resources.getColor or ContextCompat.getColor to obtain an ARGB int. The values here are not
     * contiguous: accent is 2131099648 while notification_background is 2131099698, so code must
     * never derive one color id from another by arithmetic.
     */
    public static final class ColorResources {
        /**
         * accent, primary and primary_dark are theme colors, whereas the p_*_default_value entries
         * below are preference defaults stored as colors instead of as integers.
         */
        public static final int accent = 2131099648;
        public static final int notification_background = 2131099698;
        public static final int notification_foreground = 2131099699;
        /**
         * Three color defaults for preferences live here rather than among the integer defaults,
         * so reading them with getInteger is wrong; they need a color lookup.
         */
        public static final int p_bg_color_default_value = 2131099703;
        public static final int p_bg_n_color_default_value = 2131099704;
        public static final int p_color_default_value = 2131099705;
        public static final int primary = 2131099706;
        public static final int primary_dark = 2131099707;
    }

    /**
     * Holds the ids of drawable resources, with the prefix 0x7F08, for use with getDrawable,
     * setImageResource or RemoteViews.setImageViewResource. The first entry, 2131230724, is
     * 0x7F080004.
     */
    public static final class DrawableResources {
        public static final int appwidget_preview = 2131230724;
        public static final int blank = 2131230725;
        /**
         * The three btn_*_full1 drawables come in the order minus, off, plus, which is
         * alphabetical and implies nothing about how they are used.
         */
        public static final int btn_minus_full1 = 2131230726;
        public static final int btn_off_full1 = 2131230727;
        public static final int btn_plus_full1 = 2131230728;
        public static final int bubble_bg = 2131230729;
        /**
         * A drawable named ic_launcher exists alongside MipmapResources.ic_launcher with a
         * different number (2131230768 versus 2131689473). The nested class decides which one a
         * call gets, so the two are not interchangeable.
         */
        public static final int ic_launcher = 2131230768;
        /**
         * The ic_volume_* icons come in two sets, plain and *_white variants. Each has its own id,
         * and the white set adds up and down arrows that the plain set lacks.
         */
        public static final int ic_volume_down_white = 2131230771;
        public static final int ic_volume_hi = 2131230772;
        public static final int ic_volume_low = 2131230773;
        public static final int ic_volume_med = 2131230774;
        public static final int ic_volume_mute_white = 2131230775;
        public static final int ic_volume_off = 2131230776;
        public static final int ic_volume_off_white = 2131230777;
        public static final int ic_volume_up_white = 2131230778;
    }

    /**
     * Holds view and menu-item ids with the prefix 0x7F0A. They are matched against findViewById,
     * View.getId or MenuItem.getItemId. Each id must appear in the inflated layout or menu,
     * otherwise findViewById returns null. The first value, 2131361793, is 0x7F0A0001.
     */
    public static final class IdResources {
        /**
         * The action_* ids identify menu items. They are compared with MenuItem.getItemId in an
         * options-item handler and are separate from the StringResources entries with similar
         * names that supply those items' labels.
         */
        public static final int action_app_whitelist = 2131361793;
        public static final int action_clear = 2131361794;
        public static final int action_debug_info = 2131361796;
        public static final int action_filter_apps = 2131361798;
        public static final int action_license = 2131361800;
        public static final int action_more_apps = 2131361801;
        public static final int action_rate_app = 2131361802;
        public static final int action_remove_advertisement = 2131361803;
        public static final int action_reset_to_default = 2131361804;
        public static final int action_reset_to_default_position = 2131361805;
        public static final int action_send_me_a_crash = 2131361806;
        public static final int action_send_me_an_email = 2131361807;
        /**
         * The block switches from action_* to view ids here. Gaps such as 2131361807 to 2131361818
         * mean the ordering cannot be used to count or iterate items.
         */
        public static final int bOK = 2131361818;
        public static final int bg = 2131361819;
        public static final int cbSelected = 2131361825;
        public static final int downButton = 2131361837;
        /**
         * The iv*, ll*, lv* and tv* prefixes follow the view type used in the layouts (ImageView,
         * LinearLayout, ListView, TextView). The prefix is a naming habit only; the id carries no
         * type, so the cast after findViewById is what fixes the type.
         */
        public static final int ivEnableLimiter = 2131361854;
        public static final int ivIcon = 2131361855;
        public static final int ivPause = 2131361856;
        public static final int ivSettings = 2131361857;
        public static final int ivSideBar = 2131361858;
        public static final int ivVolume = 2131361859;
        public static final int ivVolumeDown = 2131361860;
        public static final int ivVolumeMute = 2131361861;
        public static final int llAdSpace = 2131361866;
        public static final int llBar = 2131361867;
        public static final int llButtons = 2131361868;
        public static final int lvApps = 2131361869;
        public static final int lvEvents = 2131361870;
        public static final int muteButton = 2131361873;
        public static final int pbLoading = 2131361881;
        public static final int percent = 2131361882;
        public static final int pp = 2131361883;
        /**
         * seekbar, percent and volume are view ids. Because volume also exists as
         * StringResources.volume with another number (2131820819), a lookup must use the matching
         * nested class.
         */
        public static final int seekbar = 2131361888;
        public static final int tvName = 2131361903;
        public static final int tvPackage = 2131361904;
        public static final int tvWishList = 2131361905;
        public static final int upButton = 2131361906;
        public static final int volume = 2131361908;
        /**
         * The last view id is widget_frame, 2131361932. Like all ids here, it is an int constant
         * compared by value, so two different views must never share one.
         */
        public static final int widget_frame = 2131361932;
    }

    /**
     * Holds integer resource ids, with the prefix 0x7F0B, to be read with Resources.getInteger.
     * The entry itself is an id and not the integer value: 2131427336 is 0x7F0B0008, not a delay
     * or a size.
     */
    public static final class IntegerResources {
        /**
         * max_sdk and min_sdk are integer resources that can be compared at runtime with
         * Build.VERSION.SDK_INT. Their numeric values live in the resource files and not in this
         * constant.
         */
        public static final int max_sdk = 2131427336;
        public static final int min_sdk = 2131427337;
        /**
         * The *_delay_* and *_rate_* defaults that follow are plain integers. Their unit is not
         * recorded here and comes from whatever code reads them.
         */
        public static final int p_auto_show_volume_delay_default_value = 2131427338;
        public static final int p_auto_show_volume_type_default_value = 2131427339;
        public static final int p_delay_starting_movement_default_value = 2131427340;
        public static final int p_hide_button_duration_default_value = 2131427341;
        public static final int p_mobile_volume_update_delay_default_value = 2131427342;
        public static final int p_n_level_pos_default_value = 2131427343;
        public static final int p_sb_margin_default_value = 2131427344;
        public static final int p_sb_position_default_value = 2131427345;
        public static final int p_sb_position_h_default_value = 2131427346;
        public static final int p_sb_size_h_default_value = 2131427347;
        public static final int p_sb_size_w_default_value = 2131427348;
        public static final int p_size_default_value = 2131427349;
        public static final int p_speed_double_click_default_value = 2131427350;
        public static final int p_transparency_default_value = 2131427351;
        public static final int p_two_buttons_repeat_rate_default_value = 2131427352;
        /**
         * p_volume_gui_auto_hide_delay_default_value pairs with
         * BooleanResources.p_volume_gui_auto_hide_default_value. One supplies the on/off default
         * and the other the default amount, and both are read separately.
         */
        public static final int p_volume_gui_auto_hide_delay_default_value = 2131427353;
        public static final int p_volume_icon_auto_show_delay_default_value = 2131427354;
        public static final int p_volume_limit_default_value = 2131427355;
        public static final int p_volume_limiter_checking_rate_default_value = 2131427356;
    }

    /**
     * Holds layout ids with the prefix 0x7F0D, for setContentView, LayoutInflater.inflate or new
     * RemoteViews(packageName, id). A layout id passed where a view id is expected compiles fine,
     * since both are int, but matches nothing at runtime.
     */
    public static final class LayoutResources {
        public static final int activity_app_whitelist = 2131558404;
        public static final int activity_settings = 2131558405;
        public static final int activity_show_logbook = 2131558406;
        public static final int app_list_item = 2131558408;
        public static final int app_widget = 2131558409;
        public static final int float_menu = 2131558413;
        public static final int fragment_preference = 2131558414;
        public static final int no_adv = 2131558417;
        /**
         * Four notification layouts (notification, notification_l, notification_r,
         * notification_simple) have separate ids. Choosing between them is a runtime decision made
         * by the caller; nothing here links them.
         */
        public static final int notification = 2131558418;
        public static final int notification_l = 2131558421;
        public static final int notification_r = 2131558424;
        public static final int notification_simple = 2131558425;
        /**
         * preference_widget_seekbar has a layout id next to the SeekBarPreference entry in
         * StyleableResources. The layout supplies the widget's views, while the styleable supplies
         * its XML attributes.
         */
        public static final int preference_widget_seekbar = 2131558439;
        public static final int sidebar = 2131558440;
        public static final int virtual_volume_buttons = 2131558449;
        public static final int volume_bubble = 2131558450;
    }

    /**
     * Holds menu ids, with the prefix 0x7F0E, to be inflated with MenuInflater.inflate. The items
     * inside these menus are identified by the IdResources.action_* constants, not by these
     * values.
     */
    public static final class MenuResources {
        public static final int menu_app_list = 2131623936;
        public static final int menu_logbook = 2131623937;
        public static final int menu_settings = 2131623938;
    }

    /**
     * Holds mipmap ids with the prefix 0x7F0F. Mipmaps are read with the same getDrawable calls as
     * drawables but form a separate resource type, so their numbers live in a separate range.
     */
    public static final class MipmapResources {
        public static final int ic_enable_limiter = 2131689472;
        /**
         * MipmapResources.ic_launcher (2131689473) is distinct from DrawableResources.ic_launcher
         * (2131230768). Referring to the icon by name alone is ambiguous until the nested class is
         * chosen.
         */
        public static final int ic_launcher = 2131689473;
        public static final int ic_pause = 2131689474;
        public static final int ic_settings = 2131689475;
    }

    /**
     * Holds string resource ids with the prefix 0x7F11, to be resolved with Context.getString or
     * getText. The first entry, 2131820544, is 0x7F110000. Each value is an id, so concatenating
     * it into text yields the number instead of the localized string.
     */
    public static final class StringResources {
        public static final int accept = 2131820544;
        public static final int accessibility_service_description = 2131820545;
        public static final int accessibility_service_name = 2131820546;
        public static final int action_clear_logbook = 2131820547;
        public static final int action_debug_info = 2131820548;
        public static final int action_filter_apps = 2131820549;
        public static final int action_license = 2131820550;
        public static final int action_more_apps = 2131820551;
        public static final int action_rate_the_app = 2131820552;
        public static final int action_remove_advertisement = 2131820553;
        public static final int action_reset_to_default = 2131820554;
        public static final int action_reset_to_default_position = 2131820555;
        public static final int action_send_me_a_crash = 2131820556;
        public static final int action_send_me_an_email = 2131820557;
        /**
         * The six ad_unit_id_* entries are strings, so the ad unit values are read at runtime
         * through getString and are not compiled into this class.
         */
        public static final int ad_unit_id_al_a = 2131820558;
        public static final int ad_unit_id_al_i = 2131820559;
        public static final int ad_unit_id_di_a = 2131820560;
        public static final int ad_unit_id_di_i = 2131820561;
        public static final int ad_unit_id_s_a = 2131820562;
        public static final int ad_unit_id_s_i = 2131820563;
        public static final int add_widget = 2131820564;
        public static final int app_blacklist = 2131820565;
        public static final int app_name = 2131820566;
        public static final int app_on_all_wear_devices = 2131820567;
        public static final int app_whitelist = 2131820568;
        public static final int ask_do_not_disturb_permission = 2131820569;
        public static final int ask_overlay_permission = 2131820570;
        /**
         * cancel is 2131820599, well past ask_overlay_permission at 2131820570. Numbering gaps
         * like this are normal in this table, and ids cannot be computed from neighbours.
         */
        public static final int cancel = 2131820599;
        public static final int change_permission_volume_icon_will_appear_soon = 2131820600;
        public static final int close = 2131820601;
        public static final int cookies_policy_info = 2131820623;
        public static final int cookies_policy_title = 2131820624;
        public static final int crash_toast_text = 2131820625;
        public static final int decline = 2131820632;
        public static final int disabled = 2131820633;
        public static final int do_not_disturb_state = 2131820635;
        public static final int do_you_want_to_enable_now_ = 2131820636;
        public static final int down = 2131820637;
        public static final int email_body = 2131820638;
        public static final int enable_accessibility_service = 2131820639;
        public static final int enable_the_feature_first = 2131820640;
        public static final int enabled = 2131820641;
        public static final int error_opening_overlay_permission_gui = 2131820642;
        public static final int error_saving_app_list = 2131820643;
        public static final int fvbs_service_name = 2131820644;
        public static final int logbook = 2131820647;
        public static final int mute = 2131820648;
        public static final int no = 2131820650;
        public static final int no_ad_available = 2131820651;
        public static final int no_wear_devices = 2131820652;
        public static final int not_working_on_lollipop = 2131820653;
        public static final int ok = 2131820654;
        /**
         * The p_* strings supply preference titles and summaries. Each pairs by name with a
         * default in BooleanResources, IntegerResources or ColorResources, but the pairing rests
         * only on naming; nothing here enforces it.
         */
        public static final int p_accessibility_service_summary = 2131820655;
        public static final int p_accessibility_service_title = 2131820656;
        public static final int p_anchor_side_x_summary = 2131820657;
        public static final int p_anchor_side_x_title = 2131820658;
        public static final int p_anchor_side_y_summary = 2131820659;
        public static final int p_anchor_side_y_title = 2131820660;
        /**
         * Preferences with *_summary_off and *_summary_on strings show a different summary for
         * each state, as a two-state preference does with summaryOff and summaryOn; each state
         * needs its own id.
         */
        public static final int p_app_list_is_white_summary_off = 2131820661;
        public static final int p_app_list_is_white_summary_on = 2131820662;
        public static final int p_app_list_is_white_title = 2131820663;
        public static final int p_app_whitelist_summary = 2131820664;
        public static final int p_app_whitelist_title = 2131820665;
        public static final int p_auto_show_summary = 2131820666;
        public static final int p_auto_show_title = 2131820667;
        public static final int p_auto_show_volume_type_title = 2131820668;
        public static final int p_bg_color_summary = 2131820669;
        public static final int p_bg_color_title = 2131820670;
        public static final int p_bg_only_summary = 2131820671;
        public static final int p_bg_only_title = 2131820672;
        public static final int p_change_app_delay_summary = 2131820673;
        public static final int p_change_app_delay_title = 2131820674;
        public static final int p_color_summary = 2131820675;
        public static final int p_color_title = 2131820676;
        public static final int p_delay_starting_movement_title = 2131820677;
        public static final int p_double_click_mute_summary = 2131820678;
        public static final int p_double_click_mute_title = 2131820679;
        public static final int p_double_size_summary = 2131820680;
        public static final int p_double_size_title = 2131820681;
        public static final int p_e_wear_summary = 2131820682;
        public static final int p_e_wear_title = 2131820683;
        public static final int p_event_logbook_dob_summary = 2131820684;
        public static final int p_event_logbook_dob_title = 2131820685;
        public static final int p_event_logbook_summary = 2131820686;
        public static final int p_event_logbook_title = 2131820687;
        public static final int p_floating_menu_summary = 2131820688;
        public static final int p_floating_menu_title = 2131820689;
        public static final int p_hide_button_duration_title = 2131820690;
        public static final int p_lock_position_summary = 2131820691;
        public static final int p_lock_position_title = 2131820692;
        public static final int p_log_tag_summary = 2131820693;
        public static final int p_log_tag_title = 2131820694;
        public static final int p_logbook_title = 2131820695;
        public static final int p_mobile_volume_update_delay_summary = 2131820696;
        public static final int p_mobile_volume_update_delay_title = 2131820697;
        public static final int p_mute_buttons_summary = 2131820698;
        public static final int p_mute_buttons_title = 2131820699;
        public static final int p_n_color_summary = 2131820700;
        public static final int p_n_color_title = 2131820701;
        public static final int p_n_level_pos_title = 2131820702;
        public static final int p_native_gui_summary = 2131820703;
        public static final int p_native_gui_title = 2131820704;
        public static final int p_ne_color_summary_off = 2131820705;
        public static final int p_ne_color_summary_on = 2131820706;
        public static final int p_ne_color_title = 2131820707;
        public static final int p_notification_min_priority_summary = 2131820708;
        public static final int p_notification_min_priority_title = 2131820709;
        public static final int p_notify_all_window_change_summary = 2131820710;
        public static final int p_notify_all_window_change_title = 2131820711;
        public static final int p_open_playstore_on_wear_summary = 2131820712;
        public static final int p_open_playstore_on_wear_title = 2131820713;
        public static final int p_sb_always_change_summary_off = 2131820714;
        public static final int p_sb_always_change_summary_on = 2131820715;
        public static final int p_sb_always_change_title = 2131820716;
        public static final int p_sb_color_summary = 2131820717;
        public static final int p_sb_color_title = 2131820718;
        public static final int p_sb_margin_summary = 2131820719;
        public static final int p_sb_margin_title = 2131820720;
        public static final int p_sb_position_h_summary = 2131820721;
        public static final int p_sb_position_h_title = 2131820722;
        public static final int p_sb_position_title = 2131820723;
        public static final int p_sb_size_h_summary = 2131820724;
        public static final int p_sb_size_h_title = 2131820725;
        public static final int p_sb_size_w_summary = 2131820726;
        public static final int p_sb_size_w_title = 2131820727;
        public static final int p_sb_transparency_summary = 2131820728;
        public static final int p_sb_transparency_title = 2131820729;
        public static final int p_sbe_color_summary_off = 2131820730;
        public static final int p_sbe_color_summary_on = 2131820731;
        public static final int p_sbe_color_title = 2131820732;
        public static final int p_send_crash_immediately_summary = 2131820733;
        public static final int p_send_crash_immediately_title = 2131820734;
        public static final int p_show_all_window_change_summary = 2131820735;
        public static final int p_show_all_window_change_title = 2131820736;
        public static final int p_show_buttons_in_notification_summary = 2131820737;
        public static final int p_show_buttons_in_notification_title = 2131820738;
        public static final int p_show_buttons_summary_off = 2131820739;
        public static final int p_show_buttons_summary_on = 2131820740;
        public static final int p_show_buttons_title = 2131820741;
        public static final int p_show_gui_on_volume_changes_summary = 2131820742;
        public static final int p_show_gui_on_volume_changes_title = 2131820743;
        public static final int p_show_logbook_summary = 2131820744;
        public static final int p_show_logbook_title = 2131820745;
        public static final int p_show_notification_icons_summary = 2131820746;
        public static final int p_show_notification_icons_title = 2131820747;
        public static final int p_show_notification_on_top_summary = 2131820748;
        public static final int p_show_notification_on_top_title = 2131820749;
        public static final int p_show_notification_summary = 2131820750;
        public static final int p_show_notification_title = 2131820751;
        public static final int p_show_sidebar_summary = 2131820752;
        public static final int p_show_sidebar_title = 2131820753;
        public static final int p_show_volume_in_percentage_summary_off = 2131820754;
        public static final int p_show_volume_in_percentage_summary_on = 2131820755;
        public static final int p_show_volume_in_percentage_title = 2131820756;
        public static final int p_size_summary = 2131820757;
        public static final int p_size_title = 2131820758;
        public static final int p_slim_buttons_summary = 2131820759;
        public static final int p_slim_buttons_title = 2131820760;
        public static final int p_speed_double_click_title = 2131820761;
        public static final int p_transparency_summary = 2131820762;
        public static final int p_transparency_title = 2131820763;
        public static final int p_two_buttons_repeat_rate_summary = 2131820764;
        public static final int p_two_buttons_repeat_rate_title = 2131820765;
        public static final int p_two_buttons_summary = 2131820766;
        public static final int p_two_buttons_title = 2131820767;
        public static final int p_use_preference_listener_summary = 2131820768;
        public static final int p_use_preference_listener_title = 2131820769;
        public static final int p_vibrate_on_change_volume_summary = 2131820770;
        public static final int p_vibrate_on_change_volume_title = 2131820771;
        public static final int p_vibrate_on_start_moving_summary = 2131820772;
        public static final int p_vibrate_on_start_moving_title = 2131820773;
        public static final int p_volume_gui_auto_hide_delay_title = 2131820774;
        public static final int p_volume_gui_auto_hide_summary = 2131820775;
        public static final int p_volume_gui_auto_hide_title = 2131820776;
        /**
         * p_volume_icon_auto_show_apps_default_value is a default stored as a string, unlike most
         * defaults here, so it must be read with getString and not getBoolean or getInteger.
         */
        public static final int p_volume_icon_auto_show_apps_default_value = 2131820777;
        public static final int p_volume_limit_title = 2131820778;
        public static final int p_volume_limiter_checking_rate_title = 2131820779;
        public static final int p_volume_limiter_smol_summary = 2131820780;
        public static final int p_volume_limiter_smol_title = 2131820781;
        public static final int p_volume_limiter_summary = 2131820782;
        public static final int p_volume_limiter_title = 2131820783;
        public static final int p_volume_limiter_vol_summary = 2131820784;
        public static final int p_volume_limiter_vol_title = 2131820785;
        /**
         * The pref_header_* strings title preference sections. The sections' contents come from
         * the XmlResources.pref_* files, so the two are linked by name only.
         */
        public static final int pref_header_appearance = 2131820786;
        public static final int pref_header_behaviour = 2131820787;
        public static final int pref_header_debug = 2131820788;
        public static final int pref_header_floating_menu = 2131820789;
        public static final int pref_header_internal = 2131820790;
        public static final int pref_header_logbook = 2131820791;
        public static final int pref_header_notification = 2131820792;
        public static final int pref_header_position = 2131820793;
        public static final int pref_header_sidebar = 2131820794;
        public static final int pref_header_volume = 2131820795;
        public static final int pref_header_volume_limit = 2131820796;
        public static final int pref_header_wearable = 2131820797;
        public static final int question_uninstall_free_if_payed_installed = 2131820798;
        public static final int searching_wear_devices = 2131820799;
        public static final int select_filter = 2131820800;
        public static final int send_email = 2131820801;
        public static final int sent = 2131820802;
        public static final int show_also_system_apps = 2131820803;
        public static final int show_only_selected_apps = 2131820804;
        public static final int show_volume_gui = 2131820805;
        public static final int still_loading_try_again_later = 2131820807;
        public static final int store_opened_on_wear_devices = 2131820808;
        public static final int title_activity_debug_info = 2131820814;
        public static final int title_uninstall_free_if_payed_installed = 2131820815;
        public static final int uninstall = 2131820816;
        public static final int up = 2131820817;
        public static final int version_not_suitable = 2131820818;
        public static final int volume = 2131820819;
        /**
         * volume, volume_, volume__, volume__n and volume_n are five different strings with five
         * ids. The underscore suffixes are the only difference between their names, so choosing
         * the wrong one is easy and the compiler cannot catch it.
         */
        public static final int volume_ = 2131820820;
        public static final int volume__ = 2131820821;
        public static final int volume__n = 2131820822;
        public static final int volume_down = 2131820823;
        public static final int volume_limited = 2131820824;
        public static final int volume_mute = 2131820825;
        public static final int volume_n = 2131820826;
        public static final int volume_up = 2131820827;
        public static final int wear_connection_failed = 2131820828;
        public static final int wear_play_store_error = 2131820829;
        public static final int wear_play_store_ok = 2131820830;
        /**
         * yes is the last string id, 2131820831. Like the rest, it is a compile-time constant that
         * callers inline, so it must match the packaged string table that ships with them.
         */
        public static final int yes = 2131820831;
    }

    /**
     * Holds attribute arrays and the indexes into them, for custom views or preferences that read
     * XML attributes. Pass the int[] to obtainStyledAttributes, then read the returned TypedArray
     * at the matching index constant.
     */
    public static final class StyleableResources {
        /**
         * ColorPickerPreference lists two attribute ids (2130968580 and 2130968642, with the
         * prefix 0x7F04). The array must stay in ascending order, because obtainStyledAttributes
         * returns values in array order and the index constants below assume that order.
         */
        public static final int[] ColorPickerPreference = {2130968580, 2130968642};
        /**
         * ColorPickerPreference_alphaSlider = 0 picks the first array slot (2130968580) and
         * ColorPickerPreference_hexValue = 1 the second. Reordering the array without updating
         * these indexes would swap the two attributes.
         */
        public static final int ColorPickerPreference_alphaSlider = 0;
        public static final int ColorPickerPreference_hexValue = 1;
        /**
         * ColorPreference has its own two-entry array, with colorpicker_showAlpha at index 0 and
         * colorpicker_showHex at index 1. Its ids (2130968607, 2130968608) differ from
         * ColorPickerPreference's, so indexes from one array must not be used with the other.
         */
        public static final int[] ColorPreference = {2130968607, 2130968608};
        public static final int ColorPreference_colorpicker_showAlpha = 0;
        public static final int ColorPreference_colorpicker_showHex = 1;
        /**
         * SeekBarPreference has a single attribute, so SeekBarPreference_max is index 0, and a
         * TypedArray built from it has length 1. Unlike the int constants above, these arrays are
         * objects that are not inlined into callers.
         */
        public static final int[] SeekBarPreference = {2130968671};
        public static final int SeekBarPreference_max = 0;
    }

    /**
     * Holds XML resource ids with the prefix 0x7F14, for preference screens and other XML
     * configuration. The first entry, 2132017152, is 0x7F140000.
     */
    public static final class XmlResources {
        /**
         * accessibilityservice and app_widget_info are XML files of the kind the Android manifest
         * references through meta-data for an accessibility service and an app widget provider.
         */
        public static final int accessibilityservice = 2132017152;
        public static final int app_widget_info = 2132017155;
        /**
         * Each pref_* file here is a preference screen section. pref_headers at 2132017159 sits
         * among them and is ordered only by name, not by its role in the screen hierarchy.
         */
        public static final int pref_appearance = 2132017156;
        public static final int pref_behaviour = 2132017157;
        public static final int pref_floating_menu = 2132017158;
        public static final int pref_headers = 2132017159;
        public static final int pref_internal = 2132017160;
        public static final int pref_logbook = 2132017161;
        public static final int pref_notification = 2132017162;
        public static final int pref_position = 2132017163;
        public static final int pref_sidebar = 2132017164;
        public static final int pref_volume = 2132017165;
        public static final int pref_volume_limiter = 2132017166;
        /**
         * pref_wear is the last XML id, 2132017167. The pref_* entries occupy 2132017156 to
         * 2132017167 with no gaps, but that contiguity comes from alphabetical naming and nothing
         * in the code relies on it.
         */
        public static final int pref_wear = 2132017167;
    }
}
