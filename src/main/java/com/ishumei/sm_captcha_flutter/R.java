package com.ishumei.sm_captcha_flutter;

public final class R {
    private R() {
    }

    public static final class id {
        public static int captcha = 2131361912;

        private id() {
        }
    }

    public static final class layout {
        public static int layout = 2131558473;

        private layout() {
        }
    }
}
