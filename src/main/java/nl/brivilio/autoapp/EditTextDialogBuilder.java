/*
 * Builds an AlertDialog around a single EditText, prefilled with the given text, and hands the
 * entered text to onDialogOKListener. The text is handed over when the positive button is tapped
 * or, in single-line mode, when Enter is pressed. The shorter createAndShow overloads fill in
 * defaults (empty text, one line, plain text input) and end in the four-argument version, which
 * creates, shows and wires the dialog. Callers set the title and buttons on the builder first and
 * must set onDialogOKListener before the user confirms.
 */
package nl.brivilio.autoapp;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class EditTextDialogBuilder extends AlertDialog.Builder {

    protected EditText editText;
    protected OnDialogOKListener onDialogOKListener;
    private Context context;

    public EditTextDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    protected AlertDialog createAndShow() {
        return createAndShow("");
    }

    protected AlertDialog createAndShow(String prefillText) {
        return createAndShow(prefillText, 1);
    }

    protected AlertDialog createAndShow(String prefillText, final int numberOfLines) {
        return createAndShow(prefillText, numberOfLines, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * The input type is applied only in single-line mode; with more lines only the line count is
     * set.
     */
    protected AlertDialog createAndShow(String prefillText, final int numberOfLines, int inputType) {
        EditText editText = new EditText(context);
        if (numberOfLines <= 1) {
            editText.setSingleLine(true);
            editText.setInputType(inputType);
        }else {
            editText.setLines(numberOfLines);
        }
        editText.setText(prefillText);
        this.setView(editText);
        final AlertDialog alertDialog = this.create();

        editText.setOnKeyListener(new View.OnKeyListener() {
            // enable hitting enter to submit the alertDialog
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (numberOfLines <= 1) {
                    // Only key-down Enter counts, so one press submits once instead of on both
                    // down and up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        onDialogOKListener.onDialogOK(editText.getText().toString());
                        alertDialog.dismiss();
                        handled = true;
                    }
                }
                return handled;
            }

        });

        // When the field gains focus the soft keyboard is forced visible; the requestFocus call at
        // the end is what triggers this.
        editText.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        alertDialog.show();

        // override "ok" button so the entered text is passed to onDialogOKListener
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button exists only after show() and only if the caller added one. Setting
        // its click listener replaces the dialog's own handler, so dismiss is called here
        // explicitly.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogOKListener.onDialogOK(editText.getText().toString());
                alertDialog.dismiss();
            }
        });
        editText.setFocusable(true);
        editText.requestFocus();
        return alertDialog;
    }

}
