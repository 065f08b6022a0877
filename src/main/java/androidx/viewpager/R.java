package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130837504;
        public static int font = 2130837506;
        public static int fontProviderAuthority = 2130837507;
        public static int fontProviderCerts = 2130837508;
        public static int fontProviderFetchStrategy = 2130837509;
        public static int fontProviderFetchTimeout = 2130837510;
        public static int fontProviderPackage = 2130837511;
        public static int fontProviderQuery = 2130837512;
        public static int fontStyle = 2130837513;
        public static int fontVariationSettings = 2130837514;
        public static int fontWeight = 2130837515;
        public static int ttcIndex = 2130837524;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2130903045;
        public static int notification_icon_bg_color = 2130903046;
        public static int ripple_material_light = 2130903049;
        public static int secondary_text_default_material_light = 2130903051;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2130968582;
        public static int compat_button_inset_vertical_material = 2130968583;
        public static int compat_button_padding_horizontal_material = 2130968584;
        public static int compat_button_padding_vertical_material = 2130968585;
        public static int compat_control_corner_material = 2130968586;
        public static int compat_notification_large_icon_max_height = 2130968587;
        public static int compat_notification_large_icon_max_width = 2130968588;
        public static int notification_action_icon_size = 2130968590;
        public static int notification_action_text_size = 2130968591;
        public static int notification_big_circle_margin = 2130968592;
        public static int notification_content_margin_start = 2130968593;
        public static int notification_large_icon_height = 2130968594;
        public static int notification_large_icon_width = 2130968595;
        public static int notification_main_column_padding_top = 2130968596;
        public static int notification_media_narrow_margin = 2130968597;
        public static int notification_right_icon_size = 2130968598;
        public static int notification_right_side_padding_top = 2130968599;
        public static int notification_small_icon_background_padding = 2130968600;
        public static int notification_small_icon_size_as_large = 2130968601;
        public static int notification_subtext_size = 2130968602;
        public static int notification_top_pad = 2130968603;
        public static int notification_top_pad_large_text = 2130968604;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2131034126;
        public static int notification_bg = 2131034127;
        public static int notification_bg_low = 2131034128;
        public static int notification_bg_low_normal = 2131034129;
        public static int notification_bg_low_pressed = 2131034130;
        public static int notification_bg_normal = 2131034131;
        public static int notification_bg_normal_pressed = 2131034132;
        public static int notification_icon_background = 2131034133;
        public static int notification_template_icon_bg = 2131034134;
        public static int notification_template_icon_low_bg = 2131034135;
        public static int notification_tile_bg = 2131034136;
        public static int notify_panel_notification_icon_bg = 2131034137;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 2131099655;
        public static int action_divider = 2131099656;
        public static int action_image = 2131099657;
        public static int action_text = 2131099658;
        public static int actions = 2131099659;
        public static int async = 2131099686;
        public static int blocking = 2131099701;
        public static int chronometer = 2131099775;
        public static int forever = 2131099901;
        public static int icon = 2131099919;
        public static int icon_group = 2131099920;
        public static int info = 2131099928;
        public static int italic = 2131099930;
        public static int line1 = 2131099938;
        public static int line3 = 2131099939;
        public static int normal = 2131099946;
        public static int notification_background = 2131099947;
        public static int notification_main_column = 2131099948;
        public static int notification_main_column_container = 2131099949;
        public static int right_icon = 2131099958;
        public static int right_side = 2131099959;
        public static int tag_transition_group = 2131099984;
        public static int tag_unhandled_key_event_manager = 2131099985;
        public static int tag_unhandled_key_listeners = 2131099986;
        public static int text = 2131099987;
        public static int text2 = 2131099988;
        public static int time = 2131100001;
        public static int title = 2131100004;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131165185;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_action = 2131230744;
        public static int notification_action_tombstone = 2131230745;
        public static int notification_template_custom_big = 2131230752;
        public static int notification_template_icon_group = 2131230753;
        public static int notification_template_part_chronometer = 2131230757;
        public static int notification_template_part_time = 2131230758;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131362187;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131427331;
        public static int TextAppearance_Compat_Notification_Info = 2131427332;
        public static int TextAppearance_Compat_Notification_Line2 = 2131427334;
        public static int TextAppearance_Compat_Notification_Time = 2131427337;
        public static int TextAppearance_Compat_Notification_Title = 2131427339;
        public static int Widget_Compat_NotificationActionContainer = 2131427341;
        public static int Widget_Compat_NotificationActionText = 2131427342;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 2130837504};
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_alpha = 2;

        public static int[] FontFamily = new int[]{
                2130837507, 2130837508, 2130837509, 2130837510, 2130837511, 2130837512
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;

        public static int[] FontFamilyFont = new int[]{
                16844082, 16844083, 16844095, 16844143, 16844144, 2130837506,
                2130837513, 2130837514, 2130837515, 2130837524
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = new int[]{
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;

        public static int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
