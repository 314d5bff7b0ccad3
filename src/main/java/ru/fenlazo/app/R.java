package ru.fenlazo.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int amber = 2130903040;
        public static int cream = 2130903054;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_play = 2131034133;
        public static int ic_stat_push = 2131034134;
        public static int ld_captions = 2131034135;
        public static int ld_chip = 2131034136;
        public static int ld_download = 2131034137;
        public static int ld_face = 2131034138;
        public static int ld_mic = 2131034139;
        public static int ld_play = 2131034140;
        public static int ld_text = 2131034141;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_fg = 2131296257;
    }
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131427347;
        public static int google_api_key = 2131427348;
        public static int google_app_id = 2131427349;
        public static int google_crash_reporting_api_key = 2131427350;
        public static int google_storage_bucket = 2131427351;
        public static int project_id = 2131427352;
    }
    public static final class style {
        private style() {}
        public static int Theme_Homyak = 2131492869;
    }
    public static final class xml {
        private xml() {}
        public static int share_paths = 2131623936;
    }
}
