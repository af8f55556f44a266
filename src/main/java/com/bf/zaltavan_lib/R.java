package com.bf.zaltavan_lib;

public final class R {

    public static final class drawable {
        public static final int ic_launcher=0x7f020060;
    }

    public static final class layout {
        public static final int main=0x7f030004;
    }

    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
