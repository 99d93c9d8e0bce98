package com.google.android.gms.appindexing;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130903103;
        public static final int imageAspectRatio = 2130903153;
        public static final int imageAspectRatioAdjust = 2130903154;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131034151;
        public static final int common_signin_btn_dark_text_default = 2131034152;
        public static final int common_signin_btn_dark_text_disabled = 2131034153;
        public static final int common_signin_btn_dark_text_focused = 2131034154;
        public static final int common_signin_btn_dark_text_pressed = 2131034155;
        public static final int common_signin_btn_default_background = 2131034156;
        public static final int common_signin_btn_light_text_default = 2131034157;
        public static final int common_signin_btn_light_text_disabled = 2131034158;
        public static final int common_signin_btn_light_text_focused = 2131034159;
        public static final int common_signin_btn_light_text_pressed = 2131034160;
        public static final int common_signin_btn_text_dark = 2131034161;
        public static final int common_signin_btn_text_light = 2131034162;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165270;
        public static final int common_ic_googleplayservices = 2131165271;
    }
    public static final class id {
        public static final int adjust_height = 2131230744;
        public static final int adjust_width = 2131230745;
        public static final int none = 2131230814;
        public static final int normal = 2131230815;
        public static final int wrap_content = 2131230895;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131296260;
    }
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131427362;
        public static final int auth_google_play_services_client_google_display_name = 2131427363;
        public static final int common_android_wear_notification_needs_update_text = 2131427373;
        public static final int common_android_wear_update_text = 2131427374;
        public static final int common_android_wear_update_title = 2131427375;
        public static final int common_google_play_services_api_unavailable_text = 2131427376;
        public static final int common_google_play_services_enable_button = 2131427377;
        public static final int common_google_play_services_enable_text = 2131427378;
        public static final int common_google_play_services_enable_title = 2131427379;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131427380;
        public static final int common_google_play_services_install_button = 2131427381;
        public static final int common_google_play_services_install_text_phone = 2131427382;
        public static final int common_google_play_services_install_text_tablet = 2131427383;
        public static final int common_google_play_services_install_title = 2131427384;
        public static final int common_google_play_services_invalid_account_text = 2131427385;
        public static final int common_google_play_services_invalid_account_title = 2131427386;
        public static final int common_google_play_services_needs_enabling_title = 2131427387;
        public static final int common_google_play_services_network_error_text = 2131427388;
        public static final int common_google_play_services_network_error_title = 2131427389;
        public static final int common_google_play_services_notification_needs_update_title = 2131427390;
        public static final int common_google_play_services_notification_ticker = 2131427391;
        public static final int common_google_play_services_sign_in_failed_text = 2131427392;
        public static final int common_google_play_services_sign_in_failed_title = 2131427393;
        public static final int common_google_play_services_unknown_issue = 2131427394;
        public static final int common_google_play_services_unsupported_text = 2131427395;
        public static final int common_google_play_services_unsupported_title = 2131427396;
        public static final int common_google_play_services_update_button = 2131427397;
        public static final int common_google_play_services_update_text = 2131427398;
        public static final int common_google_play_services_update_title = 2131427399;
        public static final int common_google_play_services_updating_text = 2131427400;
        public static final int common_google_play_services_updating_title = 2131427401;
        public static final int common_open_on_phone = 2131427402;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}
