package app.velo.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int tv_dialog_text = 0x7f03000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int icon = 0x7f050052;
        public static int tv_dialog_button = 0x7f05005f;
        public static int tv_dialog_focus = 0x7f050060;
        public static int tv_dialog_list = 0x7f050061;
        public static int tv_dialog_panel = 0x7f050062;

        private drawable() {
        }
    }

    public static final class layout {
        public static int velo_vod_controls = 0x7f09001a;
        public static int velo_vod_video = 0x7f09001b;

        private layout() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        public static int TvAppTheme = 0x7f0c002b;
        public static int TvDialogButton = 0x7f0c002c;
        public static int TvDialogTheme = 0x7f0c002d;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;
        public static int update_paths = 0x7f0e0001;

        private xml() {
        }
    }
}
