package com.qualarel.unity;

public final class R {
    private R() {}

    public static final class layout {
        public static final int native_share_custom_dialog_holder = 2131296291;
        public static final int native_share_grid_element = 2131296292;
        public static final int native_share_grid_view = 2131296293;

        private layout() {}
    }

    public static final class style {
        public static final int Theme_NativeShareTransparent = 2131558676;

        private style() {}
    }

    public static final class id {
        public static final int native_share_app_icon = 2131165333;
        public static final int native_share_app_name = 2131165334;
        public static final int native_share_grid_view_holder = 2131165335;

        private id() {}
    }
}
