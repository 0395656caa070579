package com.cyrorio.bletpms;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int activity_vertical_margin=0x7f030001;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int accel=0x7f020001;
        public static final int alrt=0x7f020002;
        public static final int battery=0x7f020003;
        public static final int belogo=0x7f020004;
        public static final int bletpms=0x7f020005;
        public static final int car=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int inew=0x7f020008;
        public static final int info=0x7f020009;
        public static final int log=0x7f02000a;
        public static final int pres=0x7f02000b;
        public static final int temp=0x7f02000c;
        public static final int tire_green=0x7f02000d;
        public static final int tire_red=0x7f02000e;
        public static final int tire_yellow=0x7f02000f;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_vers=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
