package org.alsavo.studio;

public final class R {
    private R() {
    }

    @SuppressWarnings("all")
    public static final class color {
        private color() {
        }

        public static int brand = 0x7f010000;
        public static int icon = 0x7f010001;
        public static int page = 0x7f010002;
    }

    @SuppressWarnings("all")
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_mono = 0x7f020002;
    }

    @SuppressWarnings("all")
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
        public static int cannot_read = 0x7f030001;
        public static int not_a_song = 0x7f030002;
        public static int old_webview = 0x7f030003;
        public static int too_large = 0x7f030004;
    }

    @SuppressWarnings("all")
    public static final class style {
        private style() {
        }

        public static int App = 0x7f040000;
    }

    @SuppressWarnings("all")
    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f050000;
    }
}
