/*
 * Builds a login dialog from code: two rows, each holding a label and a text field, are stacked
 * vertically and set as the dialog's view. onLoginDialogOKListener must be set before
 * createAndShow is called, because both the positive button and the Enter key in the password
 * field pass the typed username and password to it and then dismiss the dialog. A positive button
 * must also be set on the builder beforehand, since its click handler is looked up and replaced
 * after show().
 */
package nl.brivilio.autoapp;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginDialogBuilder extends AlertDialog.Builder {

	/**
	 * Created by createAndShow and read when the dialog is confirmed.
	 */
	protected EditText usernameEditText, passwordEditText;
	protected OnLoginDialogOKListener onLoginDialogOKListener;

	private Context context;

	public LoginDialogBuilder(Context context) {
		super(context);
		this.context = context;
	}

	protected AlertDialog createAndShow() {
		TextView usernameTextView = new TextView(context);
		usernameTextView.setText("Gebruikersnaam:");
		usernameTextView.setTextColor(Color.WHITE);
		// Width 0 with weight 5, out of the row's weight sum of 10, gives the label and the field
		// half the row each.
		LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		newParams.weight = 5;
		usernameTextView.setLayoutParams(newParams);

		usernameEditText = new EditText(context);
		usernameEditText.setSingleLine(true);
		newParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		newParams.weight = 5;
		usernameEditText.setLayoutParams(newParams);

		LinearLayout usernameLayout = new LinearLayout(context);
		usernameLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams newParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		usernameLayout.setLayoutParams(newParams2);
		usernameLayout.setWeightSum(10);
		usernameLayout.setPadding(ObjectContainer.dpiToPx(25), 0, ObjectContainer.dpiToPx(25), 0);
		usernameLayout.addView(usernameTextView);
		usernameLayout.addView(usernameEditText);

		TextView passwordTextView = new TextView(context);
		passwordTextView.setText("Wachtwoord:");
		passwordTextView.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams newParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		newParams3.weight = 5;
		passwordTextView.setLayoutParams(newParams3);

		passwordEditText = new EditText(context);
		passwordEditText.setSingleLine(true);
		LinearLayout.LayoutParams newParams4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		newParams4.weight = 5;
		passwordEditText.setLayoutParams(newParams4);
		// The transformation method below does the masking.
		passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

		LinearLayout passwordLayout = new LinearLayout(context);
		passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams newParams5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		passwordLayout.setLayoutParams(newParams5);
		passwordLayout.setWeightSum(10);
		passwordLayout.setPadding(ObjectContainer.dpiToPx(25), 0, ObjectContainer.dpiToPx(25), 0);
		passwordLayout.addView(passwordTextView);
		passwordLayout.addView(passwordEditText);

		LinearLayout totalLayout = new LinearLayout(context);
		totalLayout.setOrientation(LinearLayout.VERTICAL);
		totalLayout.addView(usernameLayout);
		totalLayout.addView(passwordLayout);

		setView(totalLayout);

		final AlertDialog alertDialog = create();
		// Enter on key-down in the password field confirms the same way the OK button does;
		// returning false still lets the key reach the default handling.
		passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					onLoginDialogOKListener.onDialogOK(usernameEditText.getText().toString(), passwordEditText.getText().toString());
					alertDialog.dismiss();
				}
				return false;
			}
		});

		usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Whenever the username field gains focus, the dialog window asks for the soft
					// keyboard to be shown.
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		alertDialog.show();

		// The button exists only after show(). This listener replaces the builder's handler, so
		// the dialog dismisses itself here.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLoginDialogOKListener.onDialogOK(usernameEditText.getText().toString(), passwordEditText.getText().toString());
				alertDialog.dismiss();
			}
		});

		// Focus is requested last so the focus listener above runs and brings up the keyboard.
		usernameEditText.setFocusable(true);
		usernameEditText.requestFocus();

		return alertDialog;
	}
}
