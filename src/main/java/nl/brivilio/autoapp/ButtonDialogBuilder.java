/*
 * Builds a simple dialog as a vertical stack of blue text buttons, message lines and a single-line
 * text field, added in call order to one LinearLayout, and then shows it. createAndShow wraps that
 * layout in a dialog made by a fresh AlertDialog.Builder and keeps it in alertDialog, which the
 * button click and Enter-key listeners dismiss before calling back. The add methods must therefore
 * run before createAndShow, and no listener can act before it has run. getInput reads the field
 * that addInput kept.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ButtonDialogBuilder extends AlertDialog.Builder {

	/**
	 * Last field added by addInput; it stays null until then, so getInput needs addInput to have
	 * run first.
	 */
	private EditText inputEditText;
	/**
	 * Set only by createAndShow; both listeners dereference it, so they rely on the dialog having
	 * been created.
	 */
	private AlertDialog alertDialog;
	private Activity activity;
	/**
	 * Holds every added view in call order and becomes the dialog's content view.
	 */
	private LinearLayout totalLayout;

	protected String getInput() {
		return inputEditText.getText().toString();
	}

	public ButtonDialogBuilder(Activity activity) {
		super(activity);

		this.activity = activity;

		totalLayout = new LinearLayout(activity);
		totalLayout.setOrientation(LinearLayout.VERTICAL);
		totalLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
		totalLayout.setPadding(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(10));
	}

	/**
	 * Each button is a full-width bold TextView on the blue button drawable with 3dp above and
	 * below it. A click first dismisses the dialog and then calls the listener if one was given,
	 * so passing null gives a button that only closes.
	 */
	protected void addBtn(String title, final OnButtonDialogBtnListener onBtnDialogBtnListener) {
		TextView headerText = new TextView(activity);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerText.setText(title);
		headerText.setTextColor(0xFFFFFFFF);
		headerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (onBtnDialogBtnListener != null) {
					onBtnDialogBtnListener.onClick(v);
				}
			}
		});
		headerText.setBackgroundResource(R.drawable.btn_fsblue_background);
		headerText.setIncludeFontPadding(false);
		headerText.setGravity(Gravity.CENTER);
		headerText.setTypeface(Typeface.DEFAULT_BOLD);
		headerText.setPadding(ObjectContainer.dpiToPx(30), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(30), ObjectContainer.dpiToPx(10));
		LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		headerTextParams.topMargin = ObjectContainer.dpiToPx(3);
		headerTextParams.leftMargin = ObjectContainer.dpiToPx(0);
		headerTextParams.rightMargin = ObjectContainer.dpiToPx(0);
		headerTextParams.bottomMargin = ObjectContainer.dpiToPx(3);
		totalLayout.addView(headerText, headerTextParams);
	}

	protected void addMessage(String message) {
		TextView messageTextView = new TextView(activity);
		messageTextView.setText(message);
		messageTextView.setTextColor(Color.parseColor("#333333"));
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		messageParams.topMargin = ObjectContainer.dpiToPx(5);
		messageParams.leftMargin = ObjectContainer.dpiToPx(5);
		messageParams.rightMargin = ObjectContainer.dpiToPx(5);
		messageParams.bottomMargin = ObjectContainer.dpiToPx(5);
		totalLayout.addView(messageTextView, messageParams);
	}

	/**
	 * The listener is called without a check, so it must be non-null. Calling this twice adds two
	 * fields, but getInput and the keyboard mode follow only the later one.
	 */
	protected void addInput(final OnButtonDialogInputListener onButtonDialogInputListener) {
		final EditText editText = new EditText(activity);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editText.setSingleLine();
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps the matching key-up from firing the callback a
				// second time; returning false leaves the event unconsumed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					alertDialog.dismiss();
					onButtonDialogInputListener.onInput(v, editText.getText().toString());
				}
				return false;
			}
		});
		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextParams.topMargin = ObjectContainer.dpiToPx(5);
		editTextParams.leftMargin = ObjectContainer.dpiToPx(5);
		editTextParams.rightMargin = ObjectContainer.dpiToPx(5);
		editTextParams.bottomMargin = ObjectContainer.dpiToPx(5);
		totalLayout.addView(editText, editTextParams);

		inputEditText = editText;
	}

	/**
	 * Builds the dialog from a new AlertDialog.Builder, so only the title and the collected layout
	 * are applied. The keyboard mode is set after show and only when a text field exists, so the
	 * keyboard opens for it.
	 */
	protected AlertDialog createAndShow(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setView(totalLayout);
		alertDialog = builder.create();
		alertDialog.show();

		if (inputEditText != null) {
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		return alertDialog;
	}

}
