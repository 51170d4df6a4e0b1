package top.priveria.study;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131034112;
        public static int loading = 2131034113;
        public static int net_error = 2131034114;
        public static int press_again_exit = 2131034116;
        public static int reload = 2131034117;
        public static int please_retry = 2131034115;

        public static int tts_missing = 2131034120;
        public static int tts_fail_title = 2131034119;
        public static int tts_fail_body = 2131034118;

        public static int update_downloading = 2131034122;
        public static int update_failed = 2131034123;
        public static int update_need_permission = 2131034124;

        public static int tts_missing_en = 2131034121;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_foreground = 2130968577;
        public static int ic_launcher_round = 2130968578;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;
        private color() {}
    }

    public static final class id {
        public static int webview = 2130837505;
        public static int progress = 2130837504;
        private id() {}
    }

    public static final class style {
        public static int AppTheme = 2131099648;
        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2130903040;
        private layout() {}
    }
}
