package com.welnora.minecloud.coturn;

public final class R {
    public static final class string {
        public static final int parse_fail = 2131362546;
        public static final int request_fail_unknow = 2131362654;
        public static final int request_fail_with_code = 2131362656;
        public static final int request_fail_with_message = 2131362657;
    }

}
