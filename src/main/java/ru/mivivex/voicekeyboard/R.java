package ru.mivivex.voicekeyboard;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int k_clear = 0x7f070063;
        public static int k_close = 0x7f070064;
        public static int k_down = 0x7f070065;
        public static int k_draft = 0x7f070066;
        public static int k_mic = 0x7f070067;
        public static int k_paste = 0x7f070068;
        public static int k_settings = 0x7f070069;
        public static int k_stop = 0x7f07006a;
        public static int k_up = 0x7f07006b;
        public static int splash = 0x7f070079;
        public static int voice_mark = 0x7f07007d;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int title_activity_main = 0x7f0d0029;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int input_method = 0x7f100002;
        private xml() {}
    }
}
