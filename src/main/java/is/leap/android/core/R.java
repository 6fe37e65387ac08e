package is.leap.android.core;

public final class R {

	private R() {
	}

	public static final class id {
		private id() {
		}

		public static final int decor_leap_dialog_root;

		public static final int leap_dialog_root = 2131296637;

		static {
			decor_leap_dialog_root = 2131296471;
		}
	}
}
