package com.tortemex.googlesdk;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int pay_fail_error = 2131558479;
        public static final int pay_fail_item_unavailable = 2131558480;
        public static final int pay_fail_not_supported = 2131558481;
        public static final int pay_fail_paying = 2131558482;
        public static final int pay_fail_server_timeout = 2131558483;

        private string() {
        }
    }
}
