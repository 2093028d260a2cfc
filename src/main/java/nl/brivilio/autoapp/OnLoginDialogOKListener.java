/*
 * Callback that receives the username and password confirmed in a login dialog.
 */
package nl.brivilio.autoapp;

public interface OnLoginDialogOKListener {
	public void onDialogOK(String username, String password);
}
