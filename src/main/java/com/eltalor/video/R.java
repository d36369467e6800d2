package com.eltalor.video;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_player = 2131558428;
    }

    public static final class id {
        private id() {}
        public static int player_view = 2131361969;
        public static int player_title = 2131361968;
        public static int btn_back = 2131361859;
        public static int btn_episodes = 2131361860;
        public static int btn_speed = 2131361861;
        public static int top_bar = 2131362031;
    }

    public static final class style {
        private style() {}
        public static int Theme_Even = 2131820847;
        public static int Theme_Even_Player = 2131820848;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }
}
