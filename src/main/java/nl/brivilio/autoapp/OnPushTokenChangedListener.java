/*
 * Callback fired when the push token changes, with a flag asking whether to reload.
 */
package nl.brivilio.autoapp;

public interface OnPushTokenChangedListener {
	public void onPushTokenChanged(boolean reload);
}
