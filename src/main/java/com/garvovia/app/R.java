package com.garvovia.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int w_root = 2131165285;
        public static int w_title = 2131165288;
        public static int w_text = 2131165287;
        public static int w_sub = 2131165286;
        public static int w_moon = 2131165284;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131034120;
        public static int ic_launcher_foreground = 2131034121;
        public static int ic_notification = 2131034122;
        public static int moon = 2131034199;
        public static int tarot_back = 2131034213;
        public static int widget_bg = 2131034214;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class layout {
        private layout() {}
        public static int widget_moon = 2131296285;
        public static int widget_affirmation = 2131296284;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
        public static int widget_affirmation = 2131427452;
        public static int widget_moon = 2131427453;
    }

    public static final class font {
        private font() {}
        public static int cormorant = 2131099648;
        public static int cormorant_italic = 2131099649;
        public static int golos = 2131099650;
        public static int unbounded_medium = 2131099651;
        public static int unbounded_semibold = 2131099652;
    }

    public static final class style {
        private style() {}
        public static int Theme_Garvovia = 2131492879;
    }

    public static final class color {
        private color() {}
        public static int void_bg = 2130903055;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131623937;
        public static int data_extraction_rules = 2131623936;
        public static int widget_affirmation_info = 2131623939;
        public static int widget_moon_info = 2131623940;
    }
}
