package cn.com.garrolix.oneapps.push;

public final class R {
    private R() {}

    public static final class color {
        public static final int emui_color_gray_1 = 2131099758;
        public static final int emui_color_gray_10 = 2131099759;
        public static final int emui_color_gray_7 = 2131099760;

        private color() {
        }
    }

    public static final class drawable {
        public static final int jpush_ic_action_cancle = 2131230931;
        public static final int jpush_ic_action_close = 2131230932;
        public static final int jpush_ic_action_close2 = 2131230933;
        public static final int jpush_ic_richpush_actionbar_back = 2131230934;
        public static final int jpush_ic_richpush_actionbar_divider = 2131230935;
        public static final int jpush_richpush_btn_selector = 2131230936;
        public static final int jpush_richpush_progressbar = 2131230937;

        private drawable() {
        }
    }

    public static final class id {
        public static final int actionbarLayoutId = 2131361876;
        public static final int banner_body = 2131361908;
        public static final int banner_content_root = 2131361909;
        public static final int banner_image = 2131361910;
        public static final int banner_image_only = 2131361911;
        public static final int banner_root = 2131361912;
        public static final int banner_text_container = 2131361913;
        public static final int banner_title = 2131361914;
        public static final int enable_service_text = 2131362062;
        public static final int fullWebView = 2131362153;
        public static final int imgRichpushBtnBack = 2131362191;
        public static final int imgView = 2131362192;
        public static final int layout_version_2 = 2131362226;
        public static final int popLayoutId = 2131362375;
        public static final int pushPrograssBar = 2131362407;
        public static final int push_notification_banner_icon = 2131362408;
        public static final int push_notification_banner_img = 2131362409;
        public static final int push_notification_banner_layout = 2131362410;
        public static final int push_notification_big_icon = 2131362411;
        public static final int push_notification_content = 2131362412;
        public static final int push_notification_content_one_line = 2131362413;
        public static final int push_notification_date = 2131362414;
        public static final int push_notification_dot = 2131362415;
        public static final int push_notification_fb_content = 2131362416;
        public static final int push_notification_fb_content_no_like1 = 2131362417;
        public static final int push_notification_fb_content_no_like2 = 2131362418;
        public static final int push_notification_fb_content_no_like3 = 2131362419;
        public static final int push_notification_fb_content_no_like4 = 2131362420;
        public static final int push_notification_for_bottom_margin = 2131362421;
        public static final int push_notification_header_expand = 2131362422;
        public static final int push_notification_header_neg_fb = 2131362423;
        public static final int push_notification_layout_lefttop = 2131362424;
        public static final int push_notification_layout_time = 2131362425;
        public static final int push_notification_main_layout = 2131362426;
        public static final int push_notification_null = 2131362427;
        public static final int push_notification_small_icon = 2131362428;
        public static final int push_notification_style_1 = 2131362429;
        public static final int push_notification_style_1_banner_icon = 2131362430;
        public static final int push_notification_style_1_big_icon = 2131362431;
        public static final int push_notification_style_1_content = 2131362432;
        public static final int push_notification_style_1_date = 2131362433;
        public static final int push_notification_style_1_main_layout = 2131362434;
        public static final int push_notification_style_1_title = 2131362435;
        public static final int push_notification_style_default = 2131362436;
        public static final int push_notification_sub_title = 2131362437;
        public static final int push_notification_title = 2131362438;
        public static final int push_root_view = 2131362439;
        public static final int rlRichpushTitleBar = 2131362453;
        public static final int tvRichpushTitle = 2131362627;
        public static final int v = 2131362670;
        public static final int v21 = 2131362671;
        public static final int wvPopwin = 2131362710;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_endisable_service = 2131558447;
        public static final int hwpush_trans_activity = 2131558499;
        public static final int jpush_inapp_banner = 2131558502;
        public static final int jpush_popwin_layout = 2131558503;
        public static final int jpush_webview_layout = 2131558504;
        public static final int push_notification = 2131558606;
        public static final int push_notification_large = 2131558607;
        public static final int push_notification_middle = 2131558608;

        private layout() {
        }
    }

    public static final class string {
        public static final int hms_apk_not_installed_hints = 2131886275;
        public static final int hms_bindfaildlg_message = 2131886276;
        public static final int hms_bindfaildlg_title = 2131886277;
        public static final int hms_confirm = 2131886278;
        public static final int hms_is_spoof = 2131886279;
        public static final int hms_push_channel = 2131886280;
        public static final int hms_push_google = 2131886281;
        public static final int hms_push_vmall = 2131886282;
        public static final int hms_spoof_hints = 2131886283;
        public static final int jg_channel_name_p_default = 2131886289;
        public static final int jg_channel_name_p_high = 2131886290;
        public static final int jg_channel_name_p_low = 2131886291;
        public static final int jg_channel_name_p_min = 2131886292;
        public static final int push_cat_body = 2131886479;
        public static final int push_cat_head = 2131886480;
        public static final int system_default_channel = 2131886495;

        private string() {
        }
    }

    public static final class style {
        public static final int Base_Translucent = 2131951845;
        public static final int JPushTheme = 2131951885;
        public static final int MyDialogStyle = 2131951897;

        private style() {
        }
    }
}
