package com.solvara.solvara_mobile;

public final class R {

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class xml {
        public static int config = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;

        private xml() {}
    }

    public static final class drawable {
        public static int solvara = 0x7f070059;
        public static int ic_arrow_left = 0x7f07005a;
        public static int ic_arrow_right = 0x7f07005b;
        public static int ic_camera = 0x7f070062;
        public static int ic_rotate_cw = 0x7f070063;
        public static int ic_square = 0x7f070064;
        public static int ic_x = 0x7f070065;

        private drawable() {}
    }

    public static final class color {
        public static int canvas_dark = 0x7f05002b;
        public static int canvas_light = 0x7f05002c;
        public static int start_window_background = 0x7f050056;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int package_name = 0x7f0c0027;
        public static int custom_url_scheme = 0x7f0c0024;
        public static int title_activity_main = 0x7f0c002a;
        public static int solvara_update_url = 0x7f0c0025;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;
        public static int AppTheme_NoActionBar = 0x7f0d0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0d0007;

        private style() {}
    }

    private R() {}
}
