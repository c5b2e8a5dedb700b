package it.seat.pusho;

public final class R {
	public static final class attr {
		public static final int imageAspectRatioAdjust = 0x7f0100e7;
		public static final int imageAspectRatio = 0x7f0100e8;
		public static final int circleCrop = 0x7f0100e9;
		public static final int buttonSize = 0x7f010118;
		public static final int colorScheme = 0x7f010119;
		public static final int scopeUris = 0x7f01011a;
	}
	public static final class color {
		public static final int common_google_signin_btn_text_dark = 0x7f0f00a4;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0f0031;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0f0032;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0f0033;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0f0034;
		public static final int common_google_signin_btn_text_light = 0x7f0f00a5;
		public static final int common_google_signin_btn_text_light_default = 0x7f0f0035;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0f0036;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0f0037;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0f0038;
		public static final int pusho_notification_color;

		static{
			pusho_notification_color = 0x7f0f0065;
		}
	}
	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f0200c6;
		public static final int common_google_signin_btn_icon_dark = 0x7f0200c7;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f0200c8;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f0200c9;
		public static final int common_google_signin_btn_icon_light = 0x7f0200cc;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f0200cd;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f0200ce;
		public static final int common_google_signin_btn_text_dark = 0x7f0200d0;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0200d1;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f0200d2;
		public static final int common_google_signin_btn_text_light = 0x7f0200d5;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0200d6;
		public static final int common_google_signin_btn_text_light_normal = 0x7f0200d7;
		public static final int pusho_notification_icon;

		static{
			pusho_notification_icon = 0x7f02022d;
		}
	}
	public static final class id {
		public static final int adjust_height = 0x7f10003b;
		public static final int adjust_width = 0x7f10003c;
		public static final int auto = 0x7f100026;
		public static final int dark = 0x7f100045;
		public static final int icon_only = 0x7f100042;
		public static final int light = 0x7f100046;
		public static final int none = 0x7f100015;
		public static final int standard = 0x7f100043;
		public static final int wide = 0x7f100044;
	}
	public static final class integer {
		public static final int google_play_services_version = 0x7f0c0007;
	}
	public static final class string {
		public static final int common_google_play_services_enable_button = 0x7f090025;
		public static final int common_google_play_services_enable_text = 0x7f090026;
		public static final int common_google_play_services_enable_title = 0x7f090027;
		public static final int common_google_play_services_install_button = 0x7f090028;
		public static final int common_google_play_services_install_text = 0x7f090029;
		public static final int common_google_play_services_install_title = 0x7f09002a;
		public static final int common_google_play_services_notification_ticker = 0x7f09002b;
		public static final int common_google_play_services_unknown_issue = 0x7f09002c;
		public static final int common_google_play_services_unsupported_text = 0x7f09002d;
		public static final int common_google_play_services_update_button = 0x7f09002e;
		public static final int common_google_play_services_update_text = 0x7f09002f;
		public static final int common_google_play_services_update_title = 0x7f090030;
		public static final int common_google_play_services_updating_text = 0x7f090031;
		public static final int common_google_play_services_wear_update_text = 0x7f090032;
		public static final int common_open_on_phone = 0x7f090033;
		public static final int common_signin_button_text = 0x7f090034;
		public static final int common_signin_button_text_long = 0x7f090035;
		public static final int app_name = 0x7f090075;
		public static final int pusho_server;

		static{
			pusho_server = 0x7f0900e8;
		}
	}
	public static final class styleable {
		public static final int[] LoadingImageView = {
			0x7f0100e7, 0x7f0100e8, 0x7f0100e9
		};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] SignInButton = {
			0x7f010118, 0x7f010119, 0x7f01011a
		};
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
}
