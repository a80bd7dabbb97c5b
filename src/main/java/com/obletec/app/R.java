package com.obletec.app;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968603;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837519;

        private color() {}
    }

    public static final class style {
        public static int Theme_ObleTec = 2131427338;

        private style() {}
    }
}
