package it.tordaren.carconcierge;

public final class R {

    public static final class color {
        public static int bianco = 0x7f050021;
        public static int bordo = 0x7f050022;
        public static int colorAccent = 0x7f05002d;
        public static int colorPrimary = 0x7f05002e;
        public static int colorPrimaryDark = 0x7f05002f;
        public static int ic_launcher_background = 0x7f050045;
        public static int sfondo = 0x7f050062;
        public static int testo = 0x7f050069;

        private color() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int preavviso = 0x7f0d0000;
        public static int sirena = 0x7f0d0001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e0038;
        public static int title_activity_main = 0x7f0e003b;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;

        private xml() {
        }
    }

    private R() {
    }
}
