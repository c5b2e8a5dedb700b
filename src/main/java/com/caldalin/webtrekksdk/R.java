package com.caldalin.webtrekksdk;

public final class R {

    public static final class attr {
        public static final int adSize = 2130772003;
        public static final int adSizes = 2130772004;
        public static final int adUnitId = 2130772005;
        public static final int buttonSize = 2130772248;
        public static final int circleCrop = 2130772201;
        public static final int colorScheme = 2130772249;
        public static final int imageAspectRatio = 2130772200;
        public static final int imageAspectRatioAdjust = 2130772199;
        public static final int scopeUris = 2130772250;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131689636;
        public static final int common_google_signin_btn_text_dark_default = 2131689521;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689522;
        public static final int common_google_signin_btn_text_dark_focused = 2131689523;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689524;
        public static final int common_google_signin_btn_text_light = 2131689637;
        public static final int common_google_signin_btn_text_light_default = 2131689525;
        public static final int common_google_signin_btn_text_light_disabled = 2131689526;
        public static final int common_google_signin_btn_text_light_focused = 2131689527;
        public static final int common_google_signin_btn_text_light_pressed = 2131689528;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837702;
        public static final int common_google_signin_btn_icon_dark = 2130837703;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837704;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837705;
        public static final int common_google_signin_btn_icon_light = 2130837708;
        public static final int common_google_signin_btn_icon_light_focused = 2130837709;
        public static final int common_google_signin_btn_icon_light_normal = 2130837710;
        public static final int common_google_signin_btn_text_dark = 2130837712;
        public static final int common_google_signin_btn_text_dark_focused = 2130837713;
        public static final int common_google_signin_btn_text_dark_normal = 2130837714;
        public static final int common_google_signin_btn_text_light = 2130837717;
        public static final int common_google_signin_btn_text_light_focused = 2130837718;
        public static final int common_google_signin_btn_text_light_normal = 2130837719;
    }

    public static final class id {
        public static final int adjust_height = 2131755067;
        public static final int adjust_width = 2131755068;
        public static final int auto = 2131755046;
        public static final int custom_notification = 2131755192;
        public static final int dark = 2131755077;
        public static final int icon_only = 2131755074;
        public static final int light = 2131755078;
        public static final int none = 2131755029;
        public static final int notifiation_image = 2131755193;
        public static final int notification_text = 2131755195;
        public static final int notification_title = 2131755194;
        public static final int standard = 2131755075;
        public static final int wide = 2131755076;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492871;
    }

    public static final class layout {
        public static final int custom_notification = 2130968624;
    }

    public static final class raw {
        public static final int caldalin_config = 2131230720;
    }

    public static final class string {
        public static final int accept = 2131296275;
        public static final int common_google_play_services_enable_button = 2131296293;
        public static final int common_google_play_services_enable_text = 2131296294;
        public static final int common_google_play_services_enable_title = 2131296295;
        public static final int common_google_play_services_install_button = 2131296296;
        public static final int common_google_play_services_install_text = 2131296297;
        public static final int common_google_play_services_install_title = 2131296298;
        public static final int common_google_play_services_notification_ticker = 2131296299;
        public static final int common_google_play_services_unknown_issue = 2131296300;
        public static final int common_google_play_services_unsupported_text = 2131296301;
        public static final int common_google_play_services_update_button = 2131296302;
        public static final int common_google_play_services_update_text = 2131296303;
        public static final int common_google_play_services_update_title = 2131296304;
        public static final int common_google_play_services_updating_text = 2131296305;
        public static final int common_google_play_services_wear_update_text = 2131296306;
        public static final int common_open_on_phone = 2131296307;
        public static final int common_signin_button_text = 2131296308;
        public static final int common_signin_button_text_long = 2131296309;
        public static final int create_calendar_message = 2131296310;
        public static final int create_calendar_title = 2131296311;
        public static final int debug_menu_ad_information = 2131296312;
        public static final int debug_menu_creative_preview = 2131296313;
        public static final int debug_menu_title = 2131296314;
        public static final int debug_menu_troubleshooting = 2131296315;
        public static final int decline = 2131296316;
        public static final int store_picture_message = 2131296320;
        public static final int store_picture_title = 2131296321;
        public static final int version_name = 2131296598;
    }

    public static final class style {
        public static final int NotificationText = 2131427582;
        public static final int NotificationTitle = 2131427583;
        public static final int Theme_IAPTheme = 2131427673;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
