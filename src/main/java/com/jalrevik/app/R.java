package com.jalrevik.app;

public final class R {

    public static final class drawable {
        public static final int appicon = 0x7f010000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int bundle_manifest_url = 0x7f020001;
    }
}
