package com.zennelin.yuanqibao;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int dcloud_circle_white_progress = 2131099785;
        public static int icon = 2131099838;
        public static int push = 2131099860;
        public static int splash = 2131099876;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131558427;

        private string() {
        }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131624100;

        private style() {
        }
    }
}
