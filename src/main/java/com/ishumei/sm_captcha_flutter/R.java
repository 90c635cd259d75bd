package com.ishumei.sm_captcha_flutter;

public final class R {
    private R() {
    }

    public static final class id_2 {
        public static int captcha = 2131361912;

        private id_2() {
        }
    }

    public static final class layout {
        public static int layout = 2131558473;

        private layout() {
        }
    }
}
