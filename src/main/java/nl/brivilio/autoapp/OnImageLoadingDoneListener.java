/*
 * Callback pair that signals whether image loading succeeded or failed.
 */
package nl.brivilio.autoapp;

public interface OnImageLoadingDoneListener {
	public void onImageLoadingDone();
	public void onImageLoadingFailed();
}
