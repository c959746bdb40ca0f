package nz.torviro.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int icon_background = 2130837508;
        public static int torviro_red = 2130837511;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968585;
        public static int ic_notification = 2130968590;
        public static int torviro_logo = 2130968617;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class raw {
        private raw() {}
        public static int sar_info = 2131296256;
        public static int sar_log = 2131296257;
        public static int sar_msg = 2131296258;
        public static int sar_msgs = 2131296259;
        public static int sar_task = 2131296260;
        public static int sar_tasks = 2131296261;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131492864;
        public static int still_searching = 2131492865;
        public static int stop_sending = 2131492866;
        public static int stopped_body = 2131492867;
        public static int stopped_title = 2131492868;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
    }
}
