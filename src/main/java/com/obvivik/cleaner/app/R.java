package com.obvivik.cleaner.app;

public final class R {
	private R() { }

	public static final class color {
		private color() {}

				public static int ic_launcher_background = 0X7F050038;
	}

	public static final class drawable {
		private drawable() {}

				public static int btn_primary_bg = 0X7F070054;
		public static int btn_secondary_bg = 0X7F070059;
		public static int edit_text_bg = 0X7F07005C;
		public static int ic_launcher_background = 0X7F070063;
		public static int ic_launcher_foreground = 0X7F070064;
		public static int pin_dot_empty = 0X7F070074;
		public static int pin_dot_filled = 0X7F070075;
		public static int pin_key_bg = 0X7F070076;
		public static int splash = 0X7F070077;
	}

	public static final class id {
		private id() {}

				public static int app_icon = 0X7F08003E;
		public static int app_title = 0X7F08003F;
		public static int btn_cancel = 0X7F080044;
		public static int btn_toggle_visibility = 0X7F080045;
		public static int btn_unlock = 0X7F080046;
		public static int password_input = 0X7F08007E;
		public static int status_text = 0X7F0800A1;
	}

	public static final class layout {
		private layout() {}

				public static int activity_app_lock = 0X7F0B001C;
		public static int activity_main = 0X7F0B001D;
	}

	public static final class mipmap {
		private mipmap() {}

				public static int ic_launcher = 0X7F0C0000;
		public static int ic_launcher_foreground = 0X7F0C0001;
		public static int ic_launcher_round = 0X7F0C0002;
	}

	public static final class string {
		private string() {}

				public static int accessibility_service_desc = 0X7F0D001B;
		public static int app_name = 0X7F0D001D;
		public static int custom_url_scheme = 0X7F0D0025;
		public static int package_name = 0X7F0D0027;
		public static int title_activity_main = 0X7F0D002A;
	}

	public static final class style {
		private style() {}

				public static int AppTheme = 0X7F0E0005;
		public static int AppTheme_NoActionBar = 0X7F0E0006;
		public static int AppTheme_NoActionBarLaunch = 0X7F0E0007;
	}

	public static final class xml {
		private xml() {}

				public static int accessibility_service_config = 0X7F100000;
		public static int config = 0X7F100001;
		public static int file_paths = 0X7F100002;
	}
}
