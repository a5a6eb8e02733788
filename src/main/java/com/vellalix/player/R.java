package com.vellalix.player;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner      = 0x7f050001;
        public static int splash_logo = 0x7f050066;
    }

    public static final class style {
        private style() {}
        public static int Theme_VellaLix = 0x7f0d002a;
    }
}
