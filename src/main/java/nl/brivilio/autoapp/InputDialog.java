/*
 * A modal popup that edits one value of a kind chosen by the type field. The caller sets type, the
 * prefill fields, an optional title and listener, then calls prefillAndShow. That method inflates
 * one shared layout, shows only the views for that type, fills them in and wires their listeners.
 * When the dialog closes without being cancelled, the dismiss listener reads the visible widgets
 * into textFilledIn..4, doubleFilledIn or longFilledIn and passes the dialog to the listener. The
 * dialogIsBeingCancelled flag is set by the cancel listener and the cancel button and read by the
 * dismiss listener, which is how the two kinds of closing are told apart.
 */
package nl.brivilio.autoapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class InputDialog extends Dialog {
	/**
	 * Set to true by the cancel listener or the cancel button before the dialog closes. The
	 * dismiss listener then skips reading results and resets it to false, so the next accepted
	 * dismiss reports normally.
	 */
	private boolean dialogIsBeingCancelled;
	/**
	 * Appended to the TYPE_KM_STAND label when it is not 0; 0 means there is no previous value to
	 * show.
	 */
	protected long kmStandPreviousInt;
	/**
	 * Must hold one of the TYPE_ constants before prefillAndShow runs. It decides both which views
	 * are shown and which widgets are read on dismiss. Any other value shows only the heading, and
	 * an accepted dismiss reports an empty textFilledIn.
	 */
	protected int type;
	/**
	 * A date in epoch milliseconds, used only by TYPE_DATE. 0 leaves the picker on its initial
	 * date.
	 */
	protected long longForFillIn;
	/**
	 * Prefill text. prefillAndShow replaces null with "" here and in stringForFillIn2; only
	 * TYPE_LOCATION reads the third and fourth strings.
	 */
	protected String stringForFillIn;
	protected String stringForFillIn2;
	protected String stringForFillIn3;
	protected String stringForFillIn4;
	/**
	 * Counter bounds. The default is clamped into [counterMin, counterMax] when the dialog is
	 * shown, and the step buttons clamp with the same bounds.
	 */
	protected long counterDefault;
	protected long counterMin;
	protected long counterMax;
	/**
	 * When not null, replaces the per-type label as the heading.
	 */
	protected String title;
	/**
	 * Result fields, written only on an accepted dismiss. textFilledIn is reset to "" first on
	 * each one. doubleFilledIn stays -1 when the TYPE_BIJGEVULD text does not parse. longFilledIn
	 * holds either date milliseconds or the counter value.
	 */
	protected String textFilledIn;
	protected double doubleFilledIn = -1;
	protected String textFilledIn2;
	protected String textFilledIn3;
	protected String textFilledIn4;
	protected long longFilledIn;
	/**
	 * Type codes compared against type; 5 and 10 are not defined.
	 */
	protected static final int TYPE_BRANDSTOFPRIJS = 1;
	protected static final int TYPE_PRIJS = 2;
	protected static final int TYPE_LITERS = 3;
	protected static final int TYPE_KM_STAND = 4;
	protected static final int TYPE_KM = 6;
	protected static final int TYPE_DATE = 7;
	protected static final int TYPE_APK_TYPE = 8;
	protected static final int TYPE_LOCATION = 9;
	protected static final int TYPE_NOTITIES = 11;
	protected static final int TYPE_AANTAL_PERSONEN = 12;
	protected static final int TYPE_VERBRUIK = 13;
	protected static final int TYPE_LABEL = 14;
	protected static final int TYPE_BIJGEVULD = 15;
	protected static final int TYPE_COUNTER = 16;

	/**
	 * Receives this dialog after an accepted dismiss. When it is null the results are only stored
	 * in the fields.
	 */
	OnInputDialogEventListener onInputDialogEventListener;

	protected OnInputDialogEventListener getOnInputDialogEventListener() {
		return this.onInputDialogEventListener;
	}

	protected void setOnInputDialogEventListener(
			OnInputDialogEventListener onInputDialogEventListener) {
		this.onInputDialogEventListener = onInputDialogEventListener;
	}

	public InputDialog(Context context) {
		super(context);
	}

	protected InputDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public InputDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Builds and shows the dialog from the current field values, so the fields must be set first.
	 * Every listener is attached here, including those that produce the results, so results exist
	 * only for dialogs opened this way. The views of all types live in one layout and only the
	 * relevant ones are made visible.
	 */
	protected void prefillAndShow(Context context) {
		if (stringForFillIn == null)
			stringForFillIn = "";
		if (stringForFillIn2 == null)
			stringForFillIn2 = "";
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; setContentView below attaches it to the dialog window.
		final View layout = inflater.inflate(R.layout.input_popup, null);

		// The clear buttons empty their field and move focus back to it, so typing can continue at
		// once.
		layout.findViewById(R.id.cityClearImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						((EditText) layout.findViewById(R.id.cityEditText))
								.setText("");
						((EditText) layout.findViewById(R.id.cityEditText))
								.requestFocus();
					}
				});
		layout.findViewById(R.id.streetClearImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						((EditText) layout.findViewById(R.id.streetEditText))
								.setText("");
						((EditText) layout.findViewById(R.id.streetEditText))
								.requestFocus();
					}
				});

		// Android requires requestWindowFeature before setContentView, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An outside tap cancels the dialog, which goes through the cancel listener below and so
		// produces no result.
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		// Grey background with alpha 170 of 255, making it partly see-through.
		layout.findViewById(R.id.popupWindowLayout).setBackgroundColor(
				Color.argb(170, 100, 100, 100));
		// Dialog.cancel, from the back key or an outside tap, fires this listener ahead of the
		// dismiss listener, so the flag is already set when onDismiss checks it.
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialogIsBeingCancelled = true;
			}
		});
		// Unless cancelled, read the entered value and notify the listener
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				if (dialogIsBeingCancelled == true) {
					dialogIsBeingCancelled = false;
				} else {
					textFilledIn = "";
					// Money and litre values are typed in two fields, the whole part and the
					// fractional part, and joined with the locale's decimal separator. With
					// separator "," the fields "12" and "50" give "12,50", or "€ 12,50" for
					// TYPE_PRIJS. An empty whole part with "50" gives "0,50". The euro prefix is
					// added before the fraction is appended, and only when the whole part is not
					// empty.
					if (type == TYPE_BRANDSTOFPRIJS || type == TYPE_PRIJS || type == TYPE_LITERS) {
						textFilledIn = ((EditText) layout
								.findViewById(R.id.editText)).getText()
								.toString();
						String editText2String = ((EditText) layout
								.findViewById(R.id.editText2)).getText()
								.toString();
						if (type == TYPE_PRIJS && ! textFilledIn.equals(""))
							textFilledIn = ("€ " + textFilledIn);
						if (!editText2String.equals("")) {
							// Uses the default locale's separator, the same one the
							// TYPE_BRANDSTOFPRIJS prefill splits on.
							DecimalFormatSymbols dfs = new DecimalFormatSymbols();
							String decimalSeperator = String.valueOf(dfs
									.getDecimalSeparator());
							if (textFilledIn.equals(""))
								textFilledIn = ("0" + decimalSeperator + editText2String);
							else
								textFilledIn = textFilledIn + decimalSeperator
										+ editText2String;
						}
					} else if (type == TYPE_BIJGEVULD) {
						// Commas become dots before parsing, so "2,5" parses to 2.5. Empty or
						// unparsable text leaves -1 in doubleFilledIn.
						double bijgevuldFilledInDouble = -1;
						try {
							bijgevuldFilledInDouble = Double.parseDouble(((EditText) layout
									.findViewById(R.id.bijgevuldEditText))
									.getText().toString().replaceAll(",", "."));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						doubleFilledIn = bijgevuldFilledInDouble;
					} else if (type == TYPE_COUNTER) {
						// Empty or non-numeric counter text is reported as 0.
						long filledInLong = 0;
						try {
							filledInLong = Long
									.parseLong(((EditText) layout
											.findViewById(R.id.counterEditText))
											.getText().toString());
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						longFilledIn = filledInLong;
					} else if (type == TYPE_KM_STAND) {
						textFilledIn = ((EditText) layout
								.findViewById(R.id.editNumberText)).getText()
								.toString();
					} else if (type == TYPE_KM) {
						textFilledIn = ((EditText) layout
								.findViewById(R.id.editNumberText)).getText()
								.toString();
					} else if (type == TYPE_DATE) {
						// Only day, month and year are copied from the picker. The other calendar
						// fields keep the current time of day, so the milliseconds carry that time
						// as well.
						DatePicker datePicker = (DatePicker) layout
								.findViewById(R.id.datePicker);
						GregorianCalendar newDate = new GregorianCalendar();
						newDate.set(GregorianCalendar.DAY_OF_MONTH,
								datePicker.getDayOfMonth());
						newDate.set(GregorianCalendar.MONTH,
								datePicker.getMonth());
						newDate.set(GregorianCalendar.YEAR,
								datePicker.getYear());
						longFilledIn = newDate.getTimeInMillis();
					} else if (type == TYPE_APK_TYPE) {
						RadioGroup radioGroup_type = (RadioGroup) layout
								.findViewById(R.id.typeRadioGroup);
						int checkedButtonId = radioGroup_type
								.getCheckedRadioButtonId();
						// -1 means no radio button is checked, and the result is "".
						if (checkedButtonId != -1) {
							RadioButton radioButton_type = (RadioButton) radioGroup_type
									.findViewById(checkedButtonId);
							textFilledIn = radioButton_type.getText()
									.toString();
						} else
							textFilledIn = "";
					} else if (type == TYPE_LOCATION) {
						// The four location fields go to textFilledIn..textFilledIn4 in the order
						// city, street, house number, name.
						String city = ((EditText) layout
								.findViewById(R.id.cityEditText)).getText()
								.toString();
						String street = ((EditText) layout
								.findViewById(R.id.streetEditText)).getText()
								.toString();
						String houseNumber = ((EditText) layout
								.findViewById(R.id.houseNumberEditText))
								.getText().toString();
						String naam = ((EditText) layout
								.findViewById(R.id.nameEditText)).getText()
								.toString();

						textFilledIn = city;
						textFilledIn2 = street;
						textFilledIn3 = houseNumber;
						textFilledIn4 = naam;
					} else if (type == TYPE_NOTITIES || type == TYPE_LABEL) {
						textFilledIn = ((EditText) layout
								.findViewById(R.id.editStringText)).getText()
								.toString();
					} else if (type == TYPE_AANTAL_PERSONEN) {
						textFilledIn = ((EditText) layout
								.findViewById(R.id.editNumberText)).getText()
								.toString();
					} else if (type == TYPE_VERBRUIK) {
						textFilledIn = ((EditText) layout
								.findViewById(R.id.editNumberText)).getText()
								.toString();
						// The "1 : " prefix is added only to non-empty input. The TYPE_VERBRUIK
						// prefill strips it again, so the value survives a reopen.
						if (!textFilledIn.equals(""))
							textFilledIn = ("1 : " + textFilledIn);
					}

					if (onInputDialogEventListener != null)
						onInputDialogEventListener
								.onInput(InputDialog.this);
				}
			}
		});

		// Display setup: each branch picks the default label, reveals its views and copies the
		// prefill into them.
		String text = "";
		if (type == TYPE_PRIJS) {
			text = "Prijs:";
			layout.findViewById(R.id.editText).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.decimalTextView).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.editText2).setVisibility(View.VISIBLE);
		} else if (type == TYPE_DATE) {
			text = "Datum:";
			DatePicker datePicker = (DatePicker) layout
					.findViewById(R.id.datePicker);
			datePicker.setVisibility(View.VISIBLE);
			// The stored millis are turned back into year, month and day for the picker. 0 is
			// skipped.
			if (longForFillIn != 0) {
				GregorianCalendar newDate = new GregorianCalendar();
				newDate.setTimeInMillis(longForFillIn);
				datePicker.updateDate(newDate.get(GregorianCalendar.YEAR),
						newDate.get(GregorianCalendar.MONTH),
						newDate.get(GregorianCalendar.DAY_OF_MONTH));
			}
		} else if (type == TYPE_APK_TYPE) {
			text = "Type beurt:";
			layout.findViewById(R.id.typeRelativeLayout).setVisibility(
					View.VISIBLE);
		} else if (type == TYPE_BIJGEVULD) {
			text = "Hoeveelheid liter bijgevuld:";
			((EditText) layout.findViewById(R.id.bijgevuldEditText))
					.setText(stringForFillIn);
			layout.findViewById(R.id.bijgevuldLayout).setVisibility(
					View.VISIBLE);
		} else if (type == TYPE_COUNTER) {
			layout.findViewById(R.id.counterLayout).setVisibility(
					View.VISIBLE);
		} else if (type == TYPE_LITERS) {
			text = "Liters:";
			layout.findViewById(R.id.editText).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.decimalTextView).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.editText2).setVisibility(View.VISIBLE);
		} else if (type == TYPE_LOCATION) {
			text = "Locatie:";
			// On small screens the heading is hidden to leave room for the three location rows.
			if (ObjectContainer.isSmallScreen()) 
				layout.findViewById(R.id.textView).setVisibility(View.GONE);
			layout.findViewById(R.id.cityLayout).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.streetLayout).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.houseNumberNameLayout).setVisibility(
					View.VISIBLE);
			((EditText) layout.findViewById(R.id.cityEditText))
					.setText(stringForFillIn);
			((EditText) layout.findViewById(R.id.streetEditText))
					.setText(stringForFillIn2);
			((EditText) layout.findViewById(R.id.houseNumberEditText))
					.setText(stringForFillIn3);
			((EditText) layout.findViewById(R.id.nameEditText))
					.setText(stringForFillIn4);
		} else if (type == TYPE_NOTITIES) {
			text = "Notities:";
			layout.findViewById(R.id.editStringText).setVisibility(
					View.VISIBLE);
			((EditText) layout.findViewById(R.id.editStringText))
					.setLines(3);
			((EditText) layout.findViewById(R.id.editStringText))
					.setText(stringForFillIn);
		} else if (type == TYPE_LABEL) {
			text = "Label:";
			layout.findViewById(R.id.editStringText).setVisibility(
					View.VISIBLE);
			// A LengthFilter of 1 limits the label to a single character, both when typed and when
			// prefilled.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(1);
			((EditText) layout.findViewById(R.id.editStringText))
					.setFilters(FilterArray);
			((EditText) layout.findViewById(R.id.editStringText))
					.setText(stringForFillIn);
		} else if (type == TYPE_VERBRUIK) {
			text = "Verbruik auto:";
			layout.findViewById(R.id.editNumberLayout).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.editNumber2Layout).setVisibility(
					View.VISIBLE);
			// Removes the "1 : " prefix that the dismiss listener adds, so "1 : 15" becomes "15".
			// The next call fills the second field from it: 100 / 15 gives 6.67.
			if (stringForFillIn.indexOf("1 : ") != -1)
				stringForFillIn = stringForFillIn.substring("1 : ".length());
			((EditText) layout.findViewById(R.id.editNumberText))
					.setText(stringForFillIn);
			fillEditNumber2TextBasedOnEditNumberText(layout);
		} else if (type == TYPE_BRANDSTOFPRIJS) {
			text = "Brandstofprijs per liter:";
			layout.findViewById(R.id.editText).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.decimalTextView).setVisibility(
					View.VISIBLE);
			layout.findViewById(R.id.editText2).setVisibility(
					View.VISIBLE);

			// The prefill is split at the first locale separator into the whole-part and fraction
			// fields. With ",", "1,89" becomes "1" and "89"; text without a separator goes
			// entirely into the whole-part field. Pattern.quote stops a "." separator from acting
			// as the regex any-character. The -1 limit keeps a trailing empty part, so "1," still
			// has an element at index 1.
			String stringForFillIn1 = "";
			String stringForFillIn2 = "";
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			String decimalSeperator = String.valueOf(dfs.getDecimalSeparator());
			if (stringForFillIn.indexOf(decimalSeperator) != -1) {
				String[] stringForFillInSplit = stringForFillIn.split(Pattern.quote(decimalSeperator), -1);
				stringForFillIn1 = stringForFillInSplit[0];
				stringForFillIn2 = stringForFillInSplit[1];
			} else
				stringForFillIn1 = stringForFillIn;
			((EditText) layout.findViewById(R.id.editText))
					.setText(stringForFillIn1);
			((EditText) layout.findViewById(R.id.editText2))
					.setText(stringForFillIn2);
		} else if (type == TYPE_KM_STAND) {
			text = "Km stand:";
			// For example, with a previous reading of 45210 the heading ends in "(vorige stand:
			// 45210)".
			if (kmStandPreviousInt != 0)
				text += (" (vorige stand: "+ kmStandPreviousInt +")");
			layout.findViewById(R.id.editNumberLayout).setVisibility(
					View.VISIBLE);
			((EditText) layout.findViewById(R.id.editNumberText))
					.setText(stringForFillIn);
		} else if (type == TYPE_KM) {
			text = "Aantal kilometers:";
			layout.findViewById(R.id.editNumberLayout).setVisibility(
					View.VISIBLE);
			((EditText) layout.findViewById(R.id.editNumberText))
					.setText(stringForFillIn);
		} else if (type == TYPE_AANTAL_PERSONEN) {
			text = "Aantal personen:";
			layout.findViewById(R.id.editNumberLayout).setVisibility(
					View.VISIBLE);
			((EditText) layout.findViewById(R.id.editNumberText))
					.setText(stringForFillIn);
		}
		((TextView) layout.findViewById(R.id.textView))
				.setText((title!=null?title:text));

		((EditText) layout.findViewById(R.id.editText))
				.setFocusable(true);
		((EditText) layout.findViewById(R.id.editText))
				.setFocusableInTouchMode(true);
		// Focus jumps to the fraction field once the whole part reaches 2 characters, or 1 for
		// TYPE_BRANDSTOFPRIJS. Typing "189" for a fuel price therefore fills "1" and "89".
		if (type == TYPE_PRIJS || type == TYPE_BRANDSTOFPRIJS || type == TYPE_LITERS) {
			((EditText) layout.findViewById(R.id.editText))
					.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							int inputLength = 2;
							if (type == TYPE_BRANDSTOFPRIJS)
								inputLength = 1;
							if (((EditText) layout.findViewById(R.id.editText))
									.getText().length() == inputLength)
								((EditText) layout.findViewById(R.id.editText2))
										.requestFocus();
						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});
		}

		// The two fields convert into each other. Each watcher acts only while its own field has
		// focus. Without that check, setText on the other field would fire the other watcher and
		// the two would keep rewriting each other.
		if (type == TYPE_VERBRUIK) {
			((EditText) layout.findViewById(R.id.editNumberText))
					.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							if (((EditText) layout
									.findViewById(R.id.editNumberText))
									.hasFocus()) {
								fillEditNumber2TextBasedOnEditNumberText(layout);
							}
						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});
			((EditText) layout.findViewById(R.id.editNumber2Text))
					.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							if (((EditText) layout
									.findViewById(R.id.editNumber2Text))
									.hasFocus()) {
								fillNumberTextBasedOnEditNumber2Text(layout);
							}
						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});
		}
		// The keyboard's Done action closes the dialog without setting the cancel flag, so it
		// counts as accepted like OK. Returning false leaves the default editor handling in place.
		TextView.OnEditorActionListener ime_action_listener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					InputDialog.this.dismiss();
				return false;
			}
		};
		final EditText bijgevuldEditText = (EditText) layout
				.findViewById(R.id.bijgevuldEditText);
		final EditText counterEditText = (EditText) layout.findViewById(R.id.counterEditText);
		// The default is clamped into the bounds: a default of 12 with min 0 and max 10 shows 10.
		// The text is set for every type, although only TYPE_COUNTER shows the field.
		long defaultCounterValue;
		if (counterDefault > counterMax)
			defaultCounterValue = counterMax;
		else if (counterDefault < counterMin)
			defaultCounterValue = counterMin;
		else
			defaultCounterValue = counterDefault;
		counterEditText.setText(String.valueOf(defaultCounterValue));

		((EditText) layout.findViewById(R.id.editText2))
				.setOnEditorActionListener(ime_action_listener);
		// TYPE_NOTITIES keeps the three lines set above and no Done handling. Every other type
		// makes the field single-line and wires Done to close the dialog.
		if (type != TYPE_NOTITIES) {
			((EditText) layout.findViewById(R.id.editStringText))
					.setSingleLine();
			((EditText) layout.findViewById(R.id.editStringText))
					.setOnEditorActionListener(ime_action_listener);
		}
		((EditText) layout.findViewById(R.id.editNumberText))
				.setOnEditorActionListener(ime_action_listener);
		bijgevuldEditText
				.setOnEditorActionListener(ime_action_listener);
		counterEditText.setOnEditorActionListener(ime_action_listener);
		((EditText) layout.findViewById(R.id.editNumber2Text))
				.setOnEditorActionListener(ime_action_listener);
		// The plus and minus buttons change the TYPE_BIJGEVULD amount in steps of 0.25.
		layout.findViewById(R.id.bijgevuldMoreBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputDialog.setBijgevuld(bijgevuldEditText, true);
					}
				});
		layout.findViewById(R.id.bijgevuldLessBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputDialog.setBijgevuld(bijgevuldEditText, false);
					}
				});
		layout.findViewById(R.id.counterMoreBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputDialog.this.setCounter(counterEditText, true);
					}
				});
		layout.findViewById(R.id.counterLessBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputDialog.this.setCounter(counterEditText, false);
					}
				});
		// OK closes the dialog without the cancel flag, so results are read. Cancel must set the
		// flag before dismiss, because the dismiss listener checks it at once.
		layout.findViewById(R.id.okBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputDialog.this.dismiss();
					}
				});
		layout.findViewById(R.id.cancelBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialogIsBeingCancelled = true;
						InputDialog.this.dismiss();
					}
				});
		// When any of these fields gains focus, the soft keyboard is kept visible and the cursor
		// is placed after the existing text.
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					((EditText) v).setSelection(((EditText) v).getText()
							.length());
				}
			}
		};
		layout.findViewById(R.id.editNumberText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.editStringText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.bijgevuldEditText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.counterEditText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.cityEditText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.streetEditText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.houseNumberEditText)
				.setOnFocusChangeListener(onFocusChangeListener);
		layout.findViewById(R.id.editText).setOnFocusChangeListener(
				onFocusChangeListener);
		layout.findViewById(R.id.editText2).setOnFocusChangeListener(
				onFocusChangeListener);
		// When a whole part is already prefilled, focus starts in the fraction field.
		if (((EditText) layout.findViewById(R.id.editText2))
				.getVisibility() == View.VISIBLE
				&& ((EditText) layout.findViewById(R.id.editText)).getText()
						.length() > 0)
			((EditText) layout.findViewById(R.id.editText2)).requestFocus();

		show();
	}

	/**
	 * Empty or unparsable text becomes 1.00. Otherwise the value moves 0.25 up or down and is
	 * floored at 0. Commas are read as dots before parsing, and the output is formatted in the
	 * default locale with exactly two decimals. For example, "2,50" plus a step gives 2.75, shown
	 * as "2,75" in a comma locale.
	 */
	private static void setBijgevuld(EditText bijgevuldEditText, boolean more) {
		String bijgevuldFilledIn = bijgevuldEditText.getText().toString();
		double bijgevuldFilledInDouble = -1;
		if (!bijgevuldFilledIn.equals(""))
			try {
				bijgevuldFilledInDouble = Double.parseDouble(bijgevuldFilledIn
						.replaceAll(",", "."));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

		double newDouble = 1;
		if (bijgevuldFilledInDouble != -1) {
			newDouble = bijgevuldFilledInDouble;
			if (more)
				newDouble += 0.25;
			else
				newDouble -= 0.25;

			if (newDouble<0) newDouble = 0;
		}

		// The default-locale format writes a comma separator in comma locales, which the
		// replaceAll above reads back on the next step.
		NumberFormat nf = NumberFormat.getInstance();

		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		bijgevuldEditText.setText(nf.format(newDouble));
		bijgevuldEditText.setSelection(bijgevuldEditText.getText().length());
	}

	/**
	 * Empty or unparsable text becomes 1. Otherwise the value moves by one, is floored at 0, then
	 * clamped to counterMax and then to counterMin. With max 10, a count of 10 plus one gives 11,
	 * which is clamped back to 10.
	 */
	private void setCounter(EditText counterEditText, boolean more) {
		String counterFilledIn = counterEditText.getText().toString();
		long counterFilledInLong = -1;
		if (!counterFilledIn.equals(""))
			try {
				counterFilledInLong = Long.parseLong(counterFilledIn);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

		double newLong = 1;
		if (counterFilledInLong != -1) {
			newLong = counterFilledInLong;
			if (more)
				newLong++;
			else
				newLong--;

			if (newLong<0) newLong = 0;
			if (newLong>counterMax) newLong = counterMax;
			if (newLong<counterMin) newLong = counterMin;
		}

		// Formatted with the default-locale NumberFormat before being written back to the field.
		NumberFormat nf = NumberFormat.getInstance();

		counterEditText.setText(nf.format(newLong));
		counterEditText.setSelection(counterEditText.getText().length());
	}

	/**
	 * Converts litres per 100 km into kilometres per litre as 100 / x, so 5 gives 20. Unparsable
	 * text clears the other field. The info lines are then refreshed.
	 */
	private void fillNumberTextBasedOnEditNumber2Text(View layout) {
		String editNumber2Text = ((EditText) layout
				.findViewById(R.id.editNumber2Text)).getText().toString();
		String new1opText = "";

		try {
			double editNumber2TextDouble = Double.parseDouble(editNumber2Text
					.replaceAll(",", "."));

			// At most two fraction digits, so 100 / 3 shows as 33.33.
			NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
			f.setMaximumFractionDigits(2);
			double editNumber2Text1Op = 100.00 / editNumber2TextDouble;
			new1opText = f.format(editNumber2Text1Op);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		((EditText) layout.findViewById(R.id.editNumberText))
				.setText(new1opText);

		fillEditNumberInfoTexts(layout);
	}

	/**
	 * The inverse of the method above: kilometres per litre become litres per 100 km by the same
	 * 100 / x. For example, 16 gives 6.25.
	 */
	private void fillEditNumber2TextBasedOnEditNumberText(View layout) {
		String editNumberText = ((EditText) layout
				.findViewById(R.id.editNumberText)).getText().toString();
		String newLperKmText = "";

		try {
			double editNumberTextDouble = Double.parseDouble(editNumberText
					.replaceAll(",", "."));

			NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
			f.setMaximumFractionDigits(2);
			double editNumberTextLperKm = 100.00 / editNumberTextDouble;
			newLperKmText = f.format(editNumberTextLperKm);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		((EditText) layout.findViewById(R.id.editNumber2Text))
				.setText(newLperKmText);

		fillEditNumberInfoTexts(layout);
	}

	/**
	 * Shows both info lines under the TYPE_VERBRUIK fields, using ".." for an empty field. For
	 * example, the fields "20" and "5" give "1 liter : 20 km" and "5 liter per 100 km".
	 */
	private void fillEditNumberInfoTexts(View layout) {
		String editNumberText = ((EditText) layout
				.findViewById(R.id.editNumberText)).getText().toString();
		String editNumber2Text = ((EditText) layout
				.findViewById(R.id.editNumber2Text)).getText().toString();

		((TextView) layout.findViewById(R.id.editNumberInfoText))
				.setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(R.id.editNumberInfo2Text))
				.setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(R.id.editNumberInfoText))
				.setText("1 liter : "
						+ (editNumberText.equals("") ? ".." : editNumberText)
						+ " km");
		((TextView) layout.findViewById(R.id.editNumberInfo2Text))
				.setText((editNumber2Text.equals("") ? ".." : editNumber2Text)
						+ " liter per 100 km");
	}
}
