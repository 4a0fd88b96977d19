package com.tortemex.googlecore;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f0d001b;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_PlayCore_Transparent = 0x7f0e0122;

        private style() {
        }
    }
}
