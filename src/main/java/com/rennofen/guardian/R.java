package com.rennofen.guardian;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int alarm_red = 0x7f05001b;
        public static final int amber = 0x7f05001c;
        public static final int bg = 0x7f050023;
        public static final int brand = 0x7f050024;
        public static final int ink = 0x7f050061;
        public static final int muted = 0x7f05026a;
        public static final int ok_green = 0x7f05026d;
        public static final int thumb_bg = 0x7f050282;

        private color() {
        }
    }

    public static final class drawable {
        public static final int chip_bg = 0x7f070081;
        public static final int ic_launcher = 0x7f07008b;
        public static final int ic_shield = 0x7f070094;
        public static final int role_icon_bg = 0x7f0700dc;

        private drawable() {
        }
    }

    public static final class id {
        public static final int alarmMessage = 0x7f080044;
        public static final int alarmPhoto = 0x7f080045;
        public static final int alarmTitle = 0x7f080046;
        public static final int emptyText = 0x7f080099;
        public static final int enableButton = 0x7f08009a;
        public static final int feedList = 0x7f0800a3;
        public static final int headerTitle = 0x7f0800ba;
        public static final int roleIcon = 0x7f08013f;
        public static final int rowMessage = 0x7f080141;
        public static final int rowPhoto = 0x7f080142;
        public static final int rowTime = 0x7f080143;
        public static final int rowTitle = 0x7f080144;
        public static final int statusText = 0x7f080187;
        public static final int stopButton = 0x7f080189;
        public static final int testButton = 0x7f08019b;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_alarm = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int row_alert = 0x7f0b0067;

        private layout() {
        }
    }

    public static final class string {
        public static final int alarm_default_title = 0x7f0e001b;
        public static final int alarm_photo_desc = 0x7f0e001c;
        public static final int app_name = 0x7f0e001e;
        public static final int btn_enable = 0x7f0e0026;
        public static final int btn_im_ok = 0x7f0e0027;
        public static final int btn_test = 0x7f0e0028;
        public static final int feed_empty = 0x7f0e0032;
        public static final int feed_header = 0x7f0e0033;
        public static final int home_hint = 0x7f0e0035;
        public static final int role_chip = 0x7f0e009c;
        public static final int role_chip_setup = 0x7f0e009d;
        public static final int role_family = 0x7f0e009e;
        public static final int role_message = 0x7f0e009f;
        public static final int role_mom = 0x7f0e00a0;
        public static final int role_set = 0x7f0e00a1;
        public static final int role_short_family = 0x7f0e00a2;
        public static final int role_short_mom = 0x7f0e00a3;
        public static final int role_switch_desc = 0x7f0e00a4;
        public static final int role_title = 0x7f0e00a5;
        public static final int service_text = 0x7f0e00aa;
        public static final int service_title = 0x7f0e00ab;
        public static final int status_needs_setup = 0x7f0e00af;
        public static final int status_protected = 0x7f0e00b0;
        public static final int test_message = 0x7f0e00b1;
        public static final int test_title = 0x7f0e00b2;
        public static final int update_later = 0x7f0e00b3;
        public static final int update_message = 0x7f0e00b4;
        public static final int update_now = 0x7f0e00b5;
        public static final int update_title = 0x7f0e00b6;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Guardian = 0x7f0f0218;
        public static final int Theme_Guardian_Alarm = 0x7f0f0219;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_paths = 0x7f110000;

        private xml() {
        }
    }
}
