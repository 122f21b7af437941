package com.webank.mbank.web;

public final class R {
    public static final class string {
        public static final int weweb_back = 0x7f0d00cb;
        public static final int weweb_cancel = 0x7f0d00cc;
        public static final int weweb_select = 0x7f0d00cd;
        public static final int weweb_select_from_album = 0x7f0d00ce;
        public static final int weweb_select_from_camera = 0x7f0d00cf;
        public static final int weweb_select_video = 0x7f0d00d0;
        public static final int weweb_select_video_from_album = 0x7f0d00d1;
        public static final int weweb_select_video_from_camera = 0x7f0d00d2;
    }
    public static final class layout {
        public static final int webank_activity_web_app = 0x7f0a0083;
        public static final int webank_layout_debug = 0x7f0a0084;
        public static final int webank_layout_pic = 0x7f0a0085;
        public static final int webank_layout_select = 0x7f0a0086;
        public static final int webank_tool_bar = 0x7f0a008a;
    }
    public static final class drawable {
        public static final int weweb_back_bg = 0x7f070155;
        public static final int weweb_back_bg_normal = 0x7f070156;
        public static final int weweb_back_bg_pressed = 0x7f070157;
        public static final int weweb_color_progressbar = 0x7f070158;
        public static final int weweb_icon_back_blue = 0x7f070159;
        public static final int weweb_icon_close = 0x7f07015a;
        public static final int weweb_icon_close_blue = 0x7f07015b;
        public static final int weweb_icon_more = 0x7f07015c;
        public static final int weweb_skin_icon_back = 0x7f07015d;
        public static final int weweb_titlebar_bg = 0x7f07015e;
        public static final int weweb_width_btn = 0x7f07015f;
        public static final int weweb_width_btn_normal = 0x7f070160;
        public static final int weweb_width_btn_pressed = 0x7f070161;
    }
    public static final class id {
        public static final int bg_full = 0x7f080040;
        public static final int btn_change_cache_mode = 0x7f08005c;
        public static final int btn_clear_cache = 0x7f08005d;
        public static final int btn_fore_sys = 0x7f08005e;
        public static final int btn_more = 0x7f080060;
        public static final int btn_no_x5 = 0x7f080063;
        public static final int cancel = 0x7f080069;
        public static final int debug_view = 0x7f08007d;
        public static final int h5_app_root = 0x7f0800c6;
        public static final int h5_webview_container = 0x7f0800c7;
        public static final int info = 0x7f0800d1;
        public static final int label_info = 0x7f0800e0;
        public static final int label_webview_open_inspect = 0x7f0800e1;
        public static final int ll_btnMore = 0x7f080101;
        public static final int pageTitleTv = 0x7f08012f;
        public static final int progressBar1 = 0x7f080167;
        public static final int returnRl = 0x7f080175;
        public static final int select_photo_from_album = 0x7f080194;
        public static final int select_photo_from_camera = 0x7f080195;
        public static final int select_video_from_album = 0x7f080196;
        public static final int select_video_from_camera = 0x7f080197;
        public static final int status_bar_holder = 0x7f0801bf;
        public static final int titleTv = 0x7f0801d5;
        public static final int titlebar = 0x7f0801d7;
        public static final int upIb = 0x7f0801f6;
        public static final int webview_open_inspect = 0x7f080210;
    }
    public static final class dimen {
        public static final int we_web_title_bar_height = 0x7f060117;
    }
    public static final class style {
        public static final int WeWebSDKTheme = 0x7f0e013b;
        public static final int WeWebSDKThemeBase = 0x7f0e013c;
        public static final int WeWebWidthBtn = 0x7f0e013d;
        public static final int WeWebWidthBtnCancel = 0x7f0e013e;
    }
    public static final class color {
        public static final int weweb_primary_color = 0x7f0500eb;
        public static final int weweb_primary_text_color = 0x7f0500ec;
    }
    public static final class bool {
        public static final int weweb_hardware_open = 0x7f040006;
    }
}
