/*
 * Callback that receives the text confirmed in a dialog.
 */
package nl.brivilio.autoapp;

public interface OnDialogOKListener {
	public void onDialogOK(String text);
}
