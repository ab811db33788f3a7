package com.milarel.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ghost_launcher_background = 0x7f030013;
    }

    public static final class drawable {
        private drawable() {}

        public static int ghost_floating_neon = 0x7f050013;
        public static int ghost_floating_off = 0x7f050014;
        public static int ghost_floating_on = 0x7f050015;
        public static int ghost_icon = 0x7f050016;
        public static int ghost_launch_mark = 0x7f050017;
        public static int ghost_monochrome = 0x7f050018;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ghost_launcher = 0x7f090000;
    }

    public static final class raw {
        private raw() {}

        public static int ghost_invitation_tone = 0x7f0a0001;
        public static int ghost_notification_tone = 0x7f0a0002;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f0b001f;
        public static int ghost_nfc_service = 0x7f0b0020;
        public static int google_api_key = 0x7f0b0021;
        public static int google_app_id = 0x7f0b0022;
        public static int google_crash_reporting_api_key = 0x7f0b0023;
        public static int google_storage_bucket = 0x7f0b0024;
        public static int project_id = 0x7f0b0025;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int ghost_contact_nfc = 0x7f0e0002;
        public static int ghost_update_paths = 0x7f0e0003;
        public static int network_security_config = 0x7f0e0005;
    }
}
