package com.selvevik.android;

public final class R {
    private R() {

    }
    public static final class drawable {
        private drawable() {

        }
        public static int ic_launcher_background = 2131230816;
        public static int ic_launcher_foreground = 2131230817;
    }
    public static final class mipmap {
        private mipmap() {

        }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {

        }
        public static int app_name = 2131623964;
    }
    public static final class xml {
        private xml() {

        }
        public static int network_security_config = 2131820544;
    }
}
