package com.mibevan.app;

/** Resource IDs referenced from Java. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_game_menu = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int menu_cancel = 0x7f090009;
        public static int menu_performance = 0x7f09000a;
        public static int menu_quit = 0x7f09000b;
        public static int menu_quit_confirm = 0x7f09000c;
        public static int menu_resume = 0x7f09000d;
        public static int menu_settings = 0x7f09000e;
        public static int menu_settings_confirm = 0x7f09000f;
        public static int open_game_menu = 0x7f090010;
        public static int performance_celsius = 0x7f090011;
        public static int performance_csv_share_failed = 0x7f090012;
        public static int performance_csv_unavailable = 0x7f090013;
        public static int performance_gib_pair = 0x7f090014;
        public static int performance_mhz = 0x7f090015;
        public static int performance_mhz_pair = 0x7f090016;
        public static int performance_mib = 0x7f090017;
        public static int performance_ms = 0x7f090018;
        public static int performance_no_sample = 0x7f090019;
        public static int performance_overlay = 0x7f09001a;
        public static int performance_overlay_full = 0x7f09001b;
        public static int performance_overlay_medium = 0x7f09001c;
        public static int performance_overlay_minimal = 0x7f09001d;
        public static int performance_overlay_off = 0x7f09001e;
        public static int performance_percent = 0x7f09001f;
        public static int performance_readout = 0x7f090020;
        public static int performance_readout_medium = 0x7f090021;
        public static int performance_readout_minimal = 0x7f090022;
        public static int performance_thermal_critical = 0x7f090023;
        public static int performance_thermal_emergency = 0x7f090024;
        public static int performance_thermal_light = 0x7f090025;
        public static int performance_thermal_moderate = 0x7f090026;
        public static int performance_thermal_none = 0x7f090027;
        public static int performance_thermal_severe = 0x7f090028;
        public static int performance_thermal_shutdown = 0x7f090029;
        public static int performance_unavailable = 0x7f09002a;
        public static int performance_unsupported = 0x7f09002b;
        public static int performance_waiting = 0x7f09002c;
        public static int recenter_gyro = 0x7f09002d;
        public static int share_log = 0x7f09002e;
        public static int share_performance_csv = 0x7f09002f;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int game_mode_config = 0x7f0c0001;

        private xml() {}
    }
}
