package com.solsaza;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int n78ops_logo = 0x7f0800ed;
    }
}
