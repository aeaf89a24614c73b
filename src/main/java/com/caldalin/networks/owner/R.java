package com.caldalin.networks.owner;

/** Android resource identifiers for the Owner App. */
public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_logo_mark = 2130968584;

        private drawable() {
        }
    }

    public static final class string {

        public static int app_name = 2131427329;

        public static int gcm_defaultSenderId = 2131427343;

        public static int google_api_key = 2131427344;

        public static int google_app_id = 2131427345;

        public static int google_crash_reporting_api_key = 2131427346;

        public static int google_storage_bucket = 2131427347;

        public static int project_id = 2131427409;

        private string() {
        }
    }

    public static final class color {

        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_foreground = 2131296257;

        public static int ic_launcher_round = 2131296258;

        private mipmap() {
        }
    }

    public static final class xml {

        public static int file_paths = 2131623936;

        public static int network_security_config = 2131623937;

        private xml() {
        }
    }
}
