package com.welnora.stat;

public final class R {

    public static final class string{
        public final static int request_fail_unknow_message = 2131362655;
        public final static int request_fail_with_code = 2131362656;
        public final static int request_fail_with_message = 2131362657;
    }

}
