package com.drataro.app;

/** Generated resource identifiers. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131230915;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
    }

    public static final class style {
        private style() {}
        public static int Theme_PMS = 2131820852;
    }
}
