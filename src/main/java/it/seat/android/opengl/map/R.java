package it.seat.android.opengl.map;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor = 2130772139;
        public static final int cardCornerRadius = 2130772140;
        public static final int cardElevation = 2130772141;
        public static final int cardMaxElevation = 2130772142;
        public static final int cardPreventCornerOverlap = 2130772144;
        public static final int cardUseCompatPadding = 2130772143;
        public static final int contentPadding = 2130772145;
        public static final int contentPaddingBottom = 2130772149;
        public static final int contentPaddingLeft = 2130772146;
        public static final int contentPaddingRight = 2130772147;
        public static final int contentPaddingTop = 2130772148;
    }

    public static final class array {
        public static final int sm_remotecfg_files = 2131623939;
    }

    public static final class color {
        public static final int cardview_dark_background = 2131689497;
        public static final int cardview_light_background = 2131689498;
        public static final int cardview_shadow_end_color = 2131689499;
        public static final int cardview_shadow_start_color = 2131689500;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131361887;
        public static final int cardview_default_elevation = 2131361888;
        public static final int cardview_default_radius = 2131361889;
        public static final int sm_card_elevation = 2131361974;
        public static final int sm_card_radius = 2131361975;
        public static final int sm_hide_info_view_distance = 2131361976;
        public static final int sm_infowindow_tip_size = 2131361977;
    }

    public static final class drawable {
        public static final int sm_baloon_tip = 2130837881;
        public static final int sm_baloon_tip_dx = 2130837882;
        public static final int sm_baloon_tip_sx = 2130837883;
        public static final int sm_baloon_tip_up = 2130837884;
        public static final int sm_card = 2130837885;
        public static final int sm_card_selector = 2130837886;
        public static final int sm_marker = 2130837887;
        public static final int sm_marker_a = 2130837888;
        public static final int sm_marker_azure = 2130837889;
        public static final int sm_marker_b = 2130837890;
        public static final int sm_marker_blue = 2130837891;
        public static final int sm_marker_brown = 2130837892;
        public static final int sm_marker_c = 2130837893;
        public static final int sm_marker_d = 2130837894;
        public static final int sm_marker_e = 2130837895;
        public static final int sm_marker_green = 2130837896;
        public static final int sm_marker_magenta = 2130837897;
        public static final int sm_marker_pink = 2130837898;
        public static final int sm_marker_red = 2130837899;
        public static final int sm_marker_violet = 2130837900;
        public static final int sm_marker_yellow = 2130837901;
    }

    public static final class id {
        public static final int sm_baloon_tip_bottom = 2131755438;
        public static final int sm_baloon_tip_left = 2131755436;
        public static final int sm_baloon_tip_right = 2131755437;
        public static final int sm_baloon_tip_top = 2131755435;
        public static final int sm_info_window_card = 2131755439;
        public static final int sm_mapview = 2131755434;
    }

    public static final class layout {
        public static final int sm_fragment_map = 2130968716;
        public static final int sm_info_view_wrapper = 2130968717;
        public static final int sm_info_window = 2130968718;
    }

    public static final class string {
        public static final int app_name = 2131296373;
        public static final int sm_remotecfg_base_url = 2131296552;
    }

    public static final class style {
        public static final int Base_CardView = 2131427520;
        public static final int CardView = 2131427496;
        public static final int CardView_Dark = 2131427563;
        public static final int CardView_Light = 2131427564;
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardUseCompatPadding, R.attr.cardPreventCornerOverlap, R.attr.contentPadding, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop, R.attr.contentPaddingBottom};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 7;
        public static final int CardView_cardUseCompatPadding = 6;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 12;
        public static final int CardView_contentPaddingLeft = 9;
        public static final int CardView_contentPaddingRight = 10;
        public static final int CardView_contentPaddingTop = 11;
    }
}
