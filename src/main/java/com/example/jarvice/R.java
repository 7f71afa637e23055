package com.example.jarvice;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int tv_banner = 0x7f070085;
    }

    public static final class style {
        private style() {}
        public static int Theme_Jarvice = 0x7f0e010e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
        public static int application_name_meta = 0x7f0d0020;
        public static int launch_name_meta = 0x7f0d0042;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
    }
}
