/*
 * Single-method click callback that receives the clicked View.
 */
package nl.brivilio.autoapp;

import android.view.View;

public interface OnButtonDialogBtnListener {
	public void onClick(View view);
}
