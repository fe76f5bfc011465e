package com.elmerio.apk_download;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0700d6;
    }
    public static final class layout {
        public static final int activity_main=0x7f0a002d;
    }
    public static final class string {
        public static final int action_settings=0x7f0e001d;
        public static final int app_name=0x7f0e001f;
        public static final int hello_world=0x7f0e003d;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f06004b;
        public static final int activity_vertical_margin=0x7f060050;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0f0006;
        public static final int AppTheme=0x7f0f0008;
    }
    public static final class id {
        public static final int action_settings=0x7f08001b;
    }
    public static final class menu {
        public static final int main=0x7f0b0003;
    }
}
