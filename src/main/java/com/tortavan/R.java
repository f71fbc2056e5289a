package com.tortavan;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name                  = 2131492865;
        public static int google_api_key            = 2131492893;
        public static int project_id                = 2131492904;
        public static int google_app_id             = 2131492894;
        public static int gcm_defaultSenderId       = 2131492892;
        public static int google_storage_bucket     = 2131492896;
        public static int google_crash_reporting_api_key = 2131492895;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background    = 2130968591;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_cursor_circle          = 2131099676;
        public static int ic_cursor_arrow           = 2131099675;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher               = 2131361792;
        public static int ic_launcher_foreground     = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int AppTheme                   = 2131558400;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths                 = 2131689472;
        public static int network_security_config    = 2131689473;
    }
}
