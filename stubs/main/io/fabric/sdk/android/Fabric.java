package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Plain stand-in for Fabric, which starts the crash reporting kit; an outside service that is not
 * rebuilt: it starts nothing.
 */
public class Fabric {

	/**
	 * Starts nothing here; the real Fabric.with initializes the given kits.
	 */
	public static void with(Context context, Crashlytics kit) {
	}
}
