/*
 * Callback that receives a View together with text the user entered.
 */
package nl.brivilio.autoapp;

import android.view.View;

public interface OnButtonDialogInputListener {
	public void onInput(View view, String text);
}
