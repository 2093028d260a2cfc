package nl.brivilio.autoapp;

import android.util.Log;

/**
 * Logging helpers under the tag "BriviLio". f goes through Log.wtf.
 */
public class L {
	protected static void e(String log) {
		Log.e("BriviLio", log);
	}
	protected static void e(String index, Object value) {
		Log.e("BriviLio", index + ": " + value);
	}
	protected static void f(String log) {
		Log.wtf("BriviLio", log);
	}
	protected static void d(String log) {
		Log.d("BriviLio", log);
	}
}
