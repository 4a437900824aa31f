package com.alrero.kickthebuddy;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int unity_static_splash = 2131231613;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131886114;
    }
}
