/*
 * Callback that receives the InputDialog in which input occurred.
 */
package nl.brivilio.autoapp;

public interface OnInputDialogEventListener {
	public void onInput(InputDialog inputDialog);
}
