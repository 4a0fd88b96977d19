package com.tortemex.fairguardsdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int lebian_main_background = 0x7f0600a1;
    }
}
