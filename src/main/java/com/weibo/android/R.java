package com.weibo.android;

public final class R {

    public static final class color {
        public static final int dialog_title_blue = 2130968578;
        public static final int text_num_gray;
        public static final int transparent = 2130968576;

        static {
            text_num_gray = 2130968577;
        }
    }

    public static final class dimen {
        public static final int dialog_bottom_margin;
        public static final int dialog_btn_close_right_margin;
        public static final int dialog_btn_close_top_margin;
        public static final int dialog_left_margin;
        public static final int dialog_right_margin;
        public static final int dialog_title_height = 2131034119;
        public static final int dialog_title_logo_left_margin = 2131034118;
        public static final int dialog_top_margin;

        static {
            dialog_bottom_margin = 2131034115;
            dialog_btn_close_right_margin = 2131034116;
            dialog_btn_close_top_margin = 2131034117;
            dialog_left_margin = 2131034112;
            dialog_right_margin = 2131034114;
            dialog_top_margin = 2131034113;
        }
    }

    public static final class drawable {
        public static final int bg_btn = 2130837509;
        public static final int bg_content = 2130837510;
        public static final int bg_delwords = 2130837511;
        public static final int bg_delwords_nor = 2130837512;
        public static final int bg_delwords_sel = 2130837513;
        public static final int bg_title = 2130837514;
        public static final int close_normal = 2130837543;
        public static final int close_press = 2130837544;
        public static final int close_selector;
        public static final int del_pic = 2130837549;
        public static final int dialog_bg;
        public static final int dota = 2130837552;
        public static final int icon = 2130837558;
        public static final int icon_delwords = 2130837560;
        public static final int image_background = 2130837563;
        public static final int title_logo = 2130837662;

        static {
            close_selector = 2130837545;
            dialog_bg = 2130837550;
        }
    }

    public static final class id {
        public static final int btnClose;
        public static final int btnSend;
        public static final int etEdit;
        public static final int flPic;
        public static final int ivDelPic;
        public static final int ivImage;
        public static final int llImage = 2131230850;
        public static final int ll_text_limit_unit;
        public static final int rlTitle = 2131230847;
        public static final int rlTotal = 2131230851;
        public static final int tv_text_limit;

        static {
            btnClose = 2131230848;
            btnSend = 2131230849;
            etEdit = 2131230857;
            flPic = 2131230854;
            ivDelPic = 2131230856;
            ivImage = 2131230855;
            ll_text_limit_unit = 2131230852;
            tv_text_limit = 2131230853;
        }
    }

    public static final class layout {
        public static final int share_mblog_view;

        static {
            share_mblog_view = 2130903069;
        }
    }

    public static final class string {
        public static final int app_name = 2131099653;
        public static final int attention;
        public static final int cancel;
        public static final int close = 2131099655;
        public static final int del_pic;
        public static final int delete_all;
        public static final int hello = 2131099652;
        public static final int ok;
        public static final int please_login;
        public static final int send = 2131099654;
        public static final int send_failed;
        public static final int send_sucess;
        public static final int share_dialog_title = 2131099656;

        static {
            attention = 2131099648;
            cancel = 2131099651;
            del_pic = 2131099660;
            delete_all = 2131099649;
            ok = 2131099650;
            please_login = 2131099657;
            send_failed = 2131099659;
            send_sucess = 2131099658;
        }
    }

    public static final class style {
        public static final int ContentOverlay;

        static {
            ContentOverlay = 2131165184;
        }
    }
}
