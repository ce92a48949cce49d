package com.welbelix.solsaza;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f060022;
        public static int ic_launcher_background = 0x7f06006c;
        public static int purple_200 = 0x7f0603b0;
        public static int purple_700 = 0x7f0603b1;
        public static int teal_200 = 0x7f0603be;
        public static int white = 0x7f0603c3;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int n78ops_logo = 0x7f0800ed;
        public static int nivo78_launcher = 0x7f0800ef;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f11001e;
        public static int beta_feedback_mail_subject = 0x7f110020;
        public static int beta_feedback_recipient_email = 0x7f110021;
        public static int feedback_support_email = 0x7f110054;
        public static int settings_email_invalid = 0x7f1100c0;
        public static int settings_phone_nanp_hint = 0x7f1100c1;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_n78ops = 0x7f1202bc;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140002;
        public static int file_paths = 0x7f140003;
        public static int network_security_config = 0x7f140008;
    }
}
