/*
 * Turns one filter field into a tappable row: a click opens a dialog chosen by the mode flags, and
 * the picked value is written to itemSelectedTextView and reported through
 * filterItemListener.itemPicked. Free input uses EditTextDialogBuilder and dates use a DatePicker.
 * Lists come from itemList or, when that is null, from the "title" of each object in
 * itemObjectList, and are shown as a from/to pair, a multi-choice list or a single-choice list.
 * The activity, text view, listener and one list must be set before the first click.
 * listForDisplay is rebuilt on every click and read later by the two dialog callbacks, which map
 * list positions back to values.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;

public class FilterItem implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Mode flags read in onClick: isFreeInput is checked first, then isDate, then isFromTo, then
     * isMultiSelect, and the first one set decides the dialog.
     */
    protected boolean isFromTo = false;
    /**
     * When set, the from/to lists swap which bound each side limits, for lists ordered from high
     * to low.
     */
    protected boolean listIsDescending = false;
    protected boolean isFreeInput = false;
    protected boolean isPrice = false;
    protected boolean isDate = false;
    /**
     * Hides OK and Wissen on list dialogs; the from/to dialog still gets its own OK further down.
     */
    protected boolean doNotShowOKAndEraseBtns = false;
    private String title;
    private String key;
    private int tag;
    private ArrayList<String> itemList;
    private JSONArray itemObjectList;
    private TextView itemSelectedTextView;
    private ViewGroup filterItemLayout;
    /**
     * Display strings of the last opened list; the positions passed to the dialog callbacks index
     * into it.
     */
    private ArrayList<String> listForDisplay;
    /**
     * Preselected positions of the from and to lists, found by looking up the currently shown
     * range; -1 means none.
     */
    private int selectedPositionList1 = -1;
    private int selectedPositionList2 = -1;
    private Activity activity;
    private FilterItemListener filterItemListener;
    /**
     * 0 means unset, in which case the free-input dialog uses plain text.
     */
    private int inputType;
    /**
     * When set, list position 0 stands for "no value" and is reported as an empty string.
     */
    private boolean addEmptyChoice = false;
    private boolean isMultiSelect = false;
    
    protected int getInputType() {
        return inputType;
    }
    protected void setInputType(int inputType) {
        this.inputType = inputType;
    }
    protected boolean isMultiSelect() {
        return isMultiSelect;
    }
    protected void setMultiSelect(boolean isMultiSelect) {
        this.isMultiSelect = isMultiSelect;
    }
    protected boolean isAddEmptyChoice() {
        return addEmptyChoice;
    }
    protected void setAddEmptyChoice(boolean addEmptyChoice){
        this.addEmptyChoice = addEmptyChoice;
    }
    protected String getTitle() {
        return title;
    }
    protected void setTitle(String title) {
        this.title = title;
    }
    protected JSONArray getItemObjectList() {
        return itemObjectList;
    }
    protected void setItemObjectList(JSONArray itemObjectList) {
        this.itemObjectList = itemObjectList;
    }
    protected String getKey() {
        return key;
    }
    protected void setKey(String key) {
        this.key = key;
    }
    protected int getTag() {
        return tag;
    }
    protected void setTag(int tag) {
        this.tag = tag;
    }
    protected ArrayList<String> getItemList() {
        return itemList;
    }
    protected void setItemList(ArrayList<String> itemList) {
        this.itemList = itemList;
    }
    protected TextView getItemSelectedTextView() {
        return itemSelectedTextView;
    }
    protected void setItemSelectedTextView(TextView itemSelectedTextView) {
        this.itemSelectedTextView = itemSelectedTextView;
    }
    protected ViewGroup getFilterItemLayout() {
        return filterItemLayout;
    }
    protected void setFilterItemLayout(ViewGroup filterItemLayout) {
        this.filterItemLayout = filterItemLayout;
    }

    /**
     * Each branch reads the current text of itemSelectedTextView to preselect its dialog, so the
     * shown text is also the stored state.
     */
    @Override
    public void onClick(View view) {
        if (isFreeInput) {
            EditTextDialogBuilder builder = new EditTextDialogBuilder(activity);
            builder.onDialogOKListener = new OnDialogOKListener() {

                @Override
                public void onDialogOK(String value) {
                    // An empty value skips formatting, so clearing the field reports an empty
                    // string.
                    if (isPrice && !value.equals("")) {
                        value = ObjectContainer.euroSign(value, 2);
                    }
                    itemSelectedTextView.setText(value);
                    filterItemListener.itemPicked(FilterItem.this, value);
                }
            };
            // OK gets a null listener here because EditTextDialogBuilder takes over the positive
            // button after showing; Wissen reports an empty value and clears the text.
            builder.setTitle(title).setPositiveButton("OK", null).setNegativeButton("Annuleren", null);
            builder.setNeutralButton("Wissen", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    filterItemListener.itemPicked(FilterItem.this, "");
                    itemSelectedTextView.setText("");
                }
            });
            String text = itemSelectedTextView.getText().toString();
            if (isPrice) {
                // Strips everything except digits, dots and commas from the shown price, so "€
                // 1.250,00" is prefilled as "1.250,00".
                text = text.replaceAll("[^0-9\\.,]+", "");
            }
            // Always single-line, so Enter also submits the value.
            builder.createAndShow(text, 1, inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        }
        else if (isDate) {
            final DatePicker datePicker = new DatePicker(activity);
            String itemSelectedString = itemSelectedTextView.getText().toString();
            if (itemSelectedString.length() > 0) {
                // Shown dates are day-month-year with a one-based month; text that does not split
                // into three numbers leaves the picker on its default date.
                String[] itemSelectedStringArray = itemSelectedString.split("-");
                if (itemSelectedStringArray.length == 3) {
                    try {
                        int dayOfMonth = Integer.parseInt(itemSelectedStringArray[0]); 
                        int month = Integer.parseInt(itemSelectedStringArray[1]); 
                        int year = Integer.parseInt(itemSelectedStringArray[2]);
                        // DatePicker months start at 0, hence month - 1.
                        datePicker.updateDate(year, month - 1, dayOfMonth);
                    } 
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The calendar starts at the current time and set() changes only year, month
                    // and day, so the reported milliseconds carry the time of day OK was pressed,
                    // while the text view shows the date alone.
                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    gregorianCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    String value = datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear(); 
                    itemSelectedTextView.setText(value);
                    filterItemListener.itemPicked(FilterItem.this, String.valueOf(gregorianCalendar.getTimeInMillis()));
                }
            }).setView(datePicker);
            builder.setNegativeButton("Annuleren", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            // The strings are copied again on each click, so changes to itemList between clicks
            // show up.
            listForDisplay = new ArrayList<String>();
            if (itemList != null) {
                for (int i = 0; i < itemList.size(); i++) {
                    String value = itemList.get(i);
                    listForDisplay.add(value);
                }
            }
            else {
                // Used when itemList is null; only each object's "title" is shown and later
                // reported.
                for (int i = 0; i < itemObjectList.length(); i++) {
                    listForDisplay.add(itemObjectList.optJSONObject(i).optString("title"));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setNegativeButton("Annuleren", null);
            // This OK has no listener and only closes the dialog; values are reported by item
            // taps, toggles, or the range OK set further down.
            if (doNotShowOKAndEraseBtns == false) {
                builder.setPositiveButton("OK", null);
                builder.setNeutralButton("Wissen", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        filterItemListener.itemPicked(FilterItem.this, "");
                        itemSelectedTextView.setText("");
                    }
                });
            }
            if (isFromTo) {
                // create a "from" and "to" variant for this list
                // with a custom ListAdapter so that the "from" and "to" lists interact with each other
                // i.e. the "to" list greys out those items which are "before" the item picked in the "from" list

                int listViewId = 29382;

                // Layout: a vertical container with one row of two bold labels and one row of two
                // list views, each child weighted 1 of 2 so both halves are equal.
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setBackgroundColor(Color.WHITE);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout linearLayout1 = new LinearLayout(activity);
                linearLayout1.setBackgroundColor(Color.WHITE);
                linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout1.setWeightSum(2);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.addView(linearLayout1, linearLayoutParams);

                TextView textView1 = new TextView(activity);
                textView1.setText(title + " vanaf");
                textView1.setTextColor(Color.parseColor("#333333"));
                textView1.setTypeface(Typeface.DEFAULT_BOLD);
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.weight = 1;
                linearLayoutParams.leftMargin = ObjectContainer.dpiToPx(11); 
                linearLayoutParams.topMargin = ObjectContainer.dpiToPx(4); 
                linearLayout1.addView(textView1, linearLayoutParams);

                TextView textView2 = new TextView(activity);
                textView2.setText(title + " tot");
                textView2.setTextColor(Color.parseColor("#333333"));
                textView2.setTypeface(Typeface.DEFAULT_BOLD);
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // Reuses the first label's params, so the second label gets the same margins.
                linearLayout1.addView(textView2, linearLayoutParams);

                linearLayout1 = new LinearLayout(activity);
                linearLayout1.setBackgroundColor(Color.WHITE);
                linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout1.setWeightSum(2);
                linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.addView(linearLayout1, linearLayoutParams);

                // The shown range preselects both lists, so OK after picking one side again keeps
                // the other bound.
                String selectedText = itemSelectedTextView.getText().toString();
                // Reads back what the OK handler below writes: "vanaf X" gives only a from bound
                // and "tot Y" only a to bound. Anything else splits at the first dash, so
                // "1000-5000" preselects "1000" and "5000". An empty text splits into one empty
                // part, leaving the to list unselected.
                String[] bounds = selectedText.startsWith("vanaf ") ? new String[] {selectedText.substring(6), ""}
                        : selectedText.startsWith("tot ") ? new String[] {"", selectedText.substring(4)} : selectedText.split("-", 2);
                selectedPositionList1 = listForDisplay.indexOf(bounds[0]);
                selectedPositionList2 = bounds.length > 1 ? listForDisplay.indexOf(bounds[1]) : -1;
                final ListView listView1 = new ListView(activity);
                listView1.setBackgroundColor(Color.WHITE);
                listView1.setCacheColorHint(Color.parseColor("#00000000"));
                // Both adapters share listForDisplay but keep their own selection and allowed
                // window.
                final FilterItemListAdapter filterItemListAdapter1 = new FilterItemListAdapter(activity, listForDisplay, addEmptyChoice);
                final FilterItemListAdapter filterItemListAdapter2 = new FilterItemListAdapter(activity, listForDisplay, addEmptyChoice);
                listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
                    @Override 
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                        // A from pick keeps this adapter's own minimum and limits the to list:
                        // ascending lists grey out to-items before it, descending lists grey out
                        // those after it.
                        filterItemListAdapter1.setItemSelection(position, false);
                        if (listIsDescending) {
                            filterItemListAdapter2.setMaximum(position);
                        }
                        else {
                            filterItemListAdapter2.setMinimum(position);
                        }
                        filterItemListAdapter1.notifyDataSetChanged();
                    } 
                }); 
                // Preselection passes true so the window starts at 0.
                filterItemListAdapter1.setItemSelection(selectedPositionList1, true);
                listView1.setId(listViewId);
                listView1.setAdapter(filterItemListAdapter1); 
                linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.weight = 1;
                linearLayoutParams.rightMargin = ObjectContainer.dpiToPx(5);
                linearLayout1.addView(listView1, linearLayoutParams); 

                final ListView listView2 = new ListView(activity);
                listView2.setBackgroundColor(Color.WHITE);
                listView2.setCacheColorHint(Color.parseColor("#00000000"));
                listView2.setAdapter(filterItemListAdapter2);
                listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
                    @Override 
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                        // A to pick resets this list's minimum to 0 and limits the from list the
                        // other way round; that limit may clear the from list's selection if it
                        // now falls outside.
                        filterItemListAdapter2.setItemSelection(position, true);
                        if (listIsDescending) {
                            filterItemListAdapter1.setMinimum(position);
                        }
                        else {
                            filterItemListAdapter1.setMaximum(position);
                        }
                        filterItemListAdapter2.notifyDataSetChanged();
                    } 
                }); 
                filterItemListAdapter2.setItemSelection(selectedPositionList2, true);
                linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.weight = 1;
                linearLayout1.addView(listView2, linearLayoutParams); 
                listView2.scrollTo(0, 0);

                builder.setView(linearLayout);
                // Replaces the earlier OK, so the range dialog always has an OK button that
                // reports the range.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String itemSelected1 = "";
                        // A side counts as empty when it is the empty choice at position 0 or has
                        // no selection (-1, also set when the other list's limit excluded it).
                        if (addEmptyChoice && filterItemListAdapter1.getItemSelection() == 0) {
                            itemSelected1 = "";
                        }
                        else if (filterItemListAdapter1.getItemSelection() == -1) {
                            itemSelected1 = "";
                        }
                        else {
                            itemSelected1 = listForDisplay.get(filterItemListAdapter1.getItemSelection());
                        }
                        
                        String itemSelected2 = "";
                        if (addEmptyChoice && filterItemListAdapter2.getItemSelection() == 0) {
                            itemSelected2 = "";
                        }
                        else if (filterItemListAdapter2.getItemSelection() == -1) {
                            itemSelected2 = "";
                        }
                        else {
                            itemSelected2 = listForDisplay.get(filterItemListAdapter2.getItemSelection());
                        }

                        // Picking 1000 and 5000 gives "1000-5000", only 1000 gives "vanaf 1000",
                        // only 5000 gives "tot 5000", and neither gives an empty string that
                        // clears the filter.
                        String itemSelected = "";
                        if (!itemSelected1.equals("") && itemSelected2.equals("")) {
                            itemSelected = "vanaf " + itemSelected1;
                        }
                        else if (itemSelected1.equals("") && !itemSelected2.equals("")) {
                            itemSelected = "tot " + itemSelected2;
                        }
                        else if (!itemSelected1.equals("") && !itemSelected2.equals("")) {
                            itemSelected = itemSelected1 + "-" + itemSelected2;
                        }

                        itemSelectedTextView.setText(itemSelected);
                        filterItemListener.itemPicked(FilterItem.this, itemSelected);
                    }
                });
            }
            else if (isMultiSelect) {
                // Pre-checks each list entry equal to one of the ", "-separated parts of the shown
                // text, the same format the multi-choice handler writes. Empty parts are skipped,
                // and only the first equal entry is checked per part.
                boolean[] checkedItems = new boolean[listForDisplay.size()];
                String selectedText = itemSelectedTextView.getText().toString();
                String[] selectedTextArray = selectedText.split(", ");
                if (selectedTextArray.length > 0) {
                    for (String string : selectedTextArray) {
                        int listStringCounter = 0;
                        for (String listString : listForDisplay) {
                            if (!string.equals("") && listString.equals(string)) {
                                checkedItems[listStringCounter] = true;
                                break;
                            }
                            listStringCounter++;
                        }
                    }
                }
                CharSequence[] contentsArray = new CharSequence[listForDisplay.size()];
                // Each toggle goes to the three-argument onClick below.
                builder.setMultiChoiceItems(listForDisplay.toArray(contentsArray), checkedItems, this);
            }
            else {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.filter_item_text_view, listForDisplay);
                // Item taps go to the two-argument onClick below, and the dialog closes after the
                // tap.
                builder.setAdapter(adapter, this);
            }
            AlertDialog alert = builder.create();
            // Touching outside cancels without reporting anything.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String itemSelected;
        if (addEmptyChoice && which == 0) {
            itemSelected = "";
        }
        else {
            itemSelected = listForDisplay.get(which);
        }
        itemSelectedTextView.setText(itemSelected);
        filterItemListener.itemPicked(FilterItem.this, itemSelected);
    }

    protected Activity getActivity() {
        return activity;
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected FilterItemListener getFilterItemListener() {
        return filterItemListener;
    }

    protected void setFilterItemListener(FilterItemListener filterItemListener) {
        this.filterItemListener = filterItemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Choosing the empty entry clears the filter and closes the dialog. That entry is position
        // 0 when addEmptyChoice is set, or any entry whose text is empty.
        if (addEmptyChoice && which == 0) {
            filterItemListener.itemPicked(FilterItem.this, "");
            itemSelectedTextView.setText("");
            dialog.dismiss();
        }
        else {
            ListView listView = ((AlertDialog) dialog).getListView();
            if (listView.getItemAtPosition(which).equals("")) {
                filterItemListener.itemPicked(FilterItem.this, "");
                itemSelectedTextView.setText("");
                dialog.dismiss();
            }
            else {
                ArrayList<String> selectedItems = new ArrayList<String>();
                // Rebuilds the whole selection from the ListView's checked state instead of
                // applying only the one toggle.
                for (int counter = 0; counter < listView.getCount(); counter++) {
                    if (listView.isItemChecked(counter)) {
                        String valueToAdd;
                        if (itemList != null) {
                            // With addEmptyChoice the index is shifted down by one before reading
                            // from the source list.
                            valueToAdd = itemList.get(addEmptyChoice ? counter - 1 : counter);
                        }
                        else {
                            valueToAdd = itemObjectList.optJSONObject(addEmptyChoice ? counter - 1 : counter).optString("title");
                        }
                        selectedItems.add(valueToAdd);
                    }
                }
                // ArrayList.toString gives "[A, B]"; dropping the brackets leaves "A, B", which
                // the pre-check above splits on ", " on the next open. With nothing checked the
                // result is empty.
                String selectedItemsString = selectedItems.toString();
                selectedItemsString = selectedItemsString.substring(1, selectedItemsString.length() - 1);
                filterItemListener.itemPicked(FilterItem.this, selectedItemsString);
                itemSelectedTextView.setText(selectedItemsString);
            }
        }
    }
}
