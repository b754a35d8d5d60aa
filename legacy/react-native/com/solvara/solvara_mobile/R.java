package com.solvara.solvara_mobile;

/**
 * Wrapper class for the app resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f07008b;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f07008c;
        public static int rn_edit_text_material = 0x7f07009a;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f090033;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001d;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f000a;
    }
}
