package ru.daldevik.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_back = 0x7f050000;
        public static int ic_close = 0x7f050009;
        public static int ic_compress = 0x7f05000a;
        public static int ic_folder = 0x7f05000b;
        public static int ic_globe = 0x7f05000c;
        public static int ic_grid = 0x7f05000d;
        public static int ic_more_vert = 0x7f05000e;
        public static int ic_properties = 0x7f05000f;
        public static int ic_rotate = 0x7f050010;
        public static int ic_share = 0x7f050011;
        public static int ic_sort = 0x7f050012;
        public static int ic_trash = 0x7f050013;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_end = 0x7f030004;
        public static int ic_launcher_start = 0x7f030005;

        private color() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Diskview = 0x7f0b000a;

        private style() {
        }
    }
}
