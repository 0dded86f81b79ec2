package com.zallezo.meams.field;

public final class R {
    private R() {}

    public static final class string {
        public static int title_activity_main = 2131820759;
        public static int package_name = 2131820740;
        public static int custom_url_scheme = 2131820613;
        public static int app_name = 2131820572;
        public static int capacitor_background_geolocation_notification_channel_name = 2131820587;
        public static int capacitor_background_geolocation_notification_icon = 2131820589;
        public static int capacitor_background_geolocation_notification_color = 2131820588;
        public static int shortcut_voice_short = 2131820754;
        public static int shortcut_jobs_short = 2131820752;
        public static int shortcut_voice_long = 2131820753;

        private string() {}
    }
    public static final class style {
        public static int AppTheme_NoActionBar = 2131886091;
        public static int AppTheme_NoActionBarLaunch = 2131886092;
        public static int AppTheme = 2131886089;

        private style() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131099758;
        public static int meams_navy = 2131100327;

        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_shortcut_mic = 2131230897;
        public static int ic_stat_mic = 2131230899;
        public static int ic_stat_meams = 2131230898;
        public static int splash_logo = 2131230976;
        public static int splash_brand = 2131230975;
        public static int splash = 2131230974;

        private drawable() {}
    }
    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {}
    }
    public static final class id {
        public static int SecondFragment = 2131296269;
        public static int FirstFragment = 2131296261;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int nav_graph = 2131296573;

        private id() {}
    }
    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {}
    }
    public static final class xml {
        public static int shortcuts = 2132017156;
        public static int network_security_config = 2132017155;
        public static int config = 2132017152;
        public static int file_paths = 2132017153;

        private xml() {}
    }
}
