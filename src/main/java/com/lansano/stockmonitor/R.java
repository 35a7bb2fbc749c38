package com.lansano.stockmonitor;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_bell = 2130968576;
        public static int ic_history = 2130968583;
        public static int ic_notify = 2130968584;
        public static int ic_refresh = 2130968585;
        public static int ic_tab_home = 2130968586;
        public static int ic_tab_logistics = 2130968587;
        public static int ic_tab_me = 2130968588;
        public static int ic_tab_shop = 2130968589;
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class xml {
        public static int file_paths = 2131492864;
        private xml() {}
    }
    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }
    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }
}
