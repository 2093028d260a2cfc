package com.crashlytics.android;

/**
 * Plain stand-in for Crashlytics' crash reporting kit, an outside service that is not rebuilt:
 * it reports nothing.
 */
public class Crashlytics {
}
