package com.lorreno.prototype;

/** Application-wide resource map. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_activity = 0x7f040001;
        public static int ic_arrow_up_down = 0x7f040003;
        public static int ic_arrow_left = 0x7f040002;
        public static int ic_blend = 0x7f040004;
        public static int ic_blocks = 0x7f040005;
        public static int ic_custom_spectrum = 0x7f040011;
        public static int ic_custom_stripes = 0x7f040012;
        public static int ic_custom_tone = 0x7f040013;
        public static int ic_check = 0x7f04000c;
        public static int ic_pause = 0x7f04001f;
        public static int ic_play = 0x7f040020;
        public static int ic_custom_bend = 0x7f04000d;
        public static int ic_custom_compress = 0x7f04000e;
        public static int ic_custom_drop = 0x7f04000f;
        public static int ic_custom_palette = 0x7f040010;
        public static int ic_download = 0x7f040014;
        public static int ic_eye = 0x7f040015;
        public static int ic_grid_2x2 = 0x7f040016;
        public static int ic_heart = 0x7f040017;
        public static int ic_image = 0x7f040018;
        public static int ic_info = 0x7f040019;
        public static int ic_layers = 0x7f04001a;
        public static int ic_list = 0x7f04001b;
        public static int ic_lock_open = 0x7f04001d;
        public static int ic_lock = 0x7f04001c;
        public static int ic_moon = 0x7f04001e;
        public static int ic_plus = 0x7f040021;
        public static int ic_rainbow = 0x7f040022;
        public static int ic_rotate_cw = 0x7f040023;
        public static int ic_shuffle = 0x7f040024;
        public static int ic_sliders_horizontal = 0x7f040025;
        public static int ic_sun = 0x7f040026;
        public static int ic_switch_camera = 0x7f040027;
        public static int ic_trash = 0x7f040028;
        public static int ic_tv = 0x7f040029;
        public static int ic_type = 0x7f04002a;
        public static int ic_videotape = 0x7f04002b;
        public static int ic_x = 0x7f04002c;
        public static int ic_zap = 0x7f04002d;
        public static int ic_zap_off = 0x7f04002e;
        public static int lorreno_icon = 0x7f040000;
        public static int launcher_foreground = 0x7f04002f;
    }

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
    }
}
