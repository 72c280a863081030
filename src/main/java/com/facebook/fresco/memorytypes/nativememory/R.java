package com.facebook.fresco.memorytypes.nativememory;

public final class R {
    private R() {
    }

    public static final class color {
        public static int notification_icon_bg_color = 2130968662;
        public static int ripple_material_light = 2130968672;
        public static int secondary_text_default_material_light = 2130968674;
        public static int notification_action_color_filter = 2130968661;

        private color() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131099846;
        public static int notification_bg = 2131099847;
        public static int notification_bg_low = 2131099848;
        public static int notification_bg_low_normal = 2131099849;
        public static int notification_bg_low_pressed = 2131099850;
        public static int notification_bg_normal = 2131099851;
        public static int notification_bg_normal_pressed = 2131099852;
        public static int notification_icon_background = 2131099853;
        public static int notification_template_icon_bg = 2131099854;
        public static int notification_template_icon_low_bg = 2131099855;
        public static int notification_tile_bg = 2131099856;
        public static int notify_panel_notification_icon_bg = 2131099857;

        private drawable() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131624189;
        public static int TextAppearance_Compat_Notification_Info = 2131624190;
        public static int TextAppearance_Compat_Notification_Line2 = 2131624191;
        public static int TextAppearance_Compat_Notification_Time = 2131624192;
        public static int TextAppearance_Compat_Notification_Title = 2131624193;
        public static int Widget_Compat_NotificationActionContainer = 2131624302;
        public static int Widget_Compat_NotificationActionText = 2131624303;

        private style() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131558738;

        private string() {
        }
    }

    public static final class dimen {
        public static int notification_action_icon_size = 2131034218;
        public static int notification_action_text_size = 2131034219;
        public static int notification_big_circle_margin = 2131034220;
        public static int notification_content_margin_start = 2131034221;
        public static int notification_large_icon_height = 2131034222;
        public static int notification_large_icon_width = 2131034223;
        public static int notification_main_column_padding_top = 2131034224;
        public static int notification_media_narrow_margin = 2131034225;
        public static int notification_right_icon_size = 2131034226;
        public static int notification_right_side_padding_top = 2131034227;
        public static int notification_small_icon_background_padding = 2131034228;
        public static int notification_small_icon_size_as_large = 2131034229;
        public static int notification_subtext_size = 2131034230;
        public static int notification_top_pad = 2131034231;
        public static int notification_top_pad_large_text = 2131034232;
        public static int compat_notification_large_icon_max_height = 2131034195;
        public static int compat_notification_large_icon_max_width = 2131034196;
        public static int compat_button_inset_horizontal_material = 2131034190;
        public static int compat_button_inset_vertical_material = 2131034191;
        public static int compat_button_padding_horizontal_material = 2131034192;
        public static int compat_button_padding_vertical_material = 2131034193;
        public static int compat_control_corner_material = 2131034194;

        private dimen() {
        }
    }

    public static final class id {
        public static int forever = 2131165359;
        public static int info = 2131165380;
        public static int text2 = 2131165499;
        public static int time = 2131165506;
        public static int title = 2131165507;
        public static int blocking = 2131165261;
        public static int async = 2131165255;
        public static int normal = 2131165409;
        public static int chronometer = 2131165289;
        public static int italic = 2131165381;
        public static int action_container = 2131165230;
        public static int action_divider = 2131165232;
        public static int action_image = 2131165233;
        public static int action_text = 2131165239;
        public static int actions = 2131165240;
        public static int icon = 2131165370;
        public static int notification_background = 2131165410;
        public static int notification_main_column = 2131165411;
        public static int notification_main_column_container = 2131165412;
        public static int right_icon = 2131165434;
        public static int right_side = 2131165435;
        public static int icon_group = 2131165371;
        public static int tag_transition_group = 2131165495;
        public static int tag_unhandled_key_event_manager = 2131165496;
        public static int tag_unhandled_key_listeners = 2131165497;
        public static int text = 2131165498;
        public static int line1 = 2131165388;
        public static int line3 = 2131165389;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131230724;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131361871;
        public static int notification_action_tombstone = 2131361872;
        public static int notification_template_custom_big = 2131361873;
        public static int notification_template_icon_group = 2131361874;
        public static int notification_template_part_chronometer = 2131361875;
        public static int notification_template_part_time = 2131361876;

        private layout() {
        }
    }

    public static final class attr {
        public static int alpha = 2130837550;
        public static int font = 2130837648;
        public static int fontProviderAuthority = 2130837650;
        public static int fontProviderCerts = 2130837651;
        public static int fontProviderFetchStrategy = 2130837652;
        public static int fontProviderFetchTimeout = 2130837653;
        public static int fontProviderPackage = 2130837654;
        public static int fontProviderQuery = 2130837655;
        public static int fontStyle = 2130837656;
        public static int fontVariationSettings = 2130837657;
        public static int fontWeight = 2130837658;
        public static int ttcIndex = 2130837854;

        private attr() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_alpha;
        public static int[] FontFamily;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int[] FontFamilyFont;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int[] GradientColor;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_type;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int[] GradientColorItem;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;

        private styleable() {
        }

        static {
            ColorStateListItem = new int[]{16843173, 16843551, R.attr.alpha};
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_alpha = 2;
            FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColorItem = new int[]{16843173, 16844052};
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }
}
