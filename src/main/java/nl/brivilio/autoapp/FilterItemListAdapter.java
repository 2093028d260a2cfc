/*
 * Backs one side of the from/to pair by holding the selected position and an allowed window from
 * minimum to maximum. Rows outside the window are drawn in light grey and the selected row on a
 * grey background. FilterItem calls setItemSelection on its own list and setMinimum or setMaximum
 * on the other list after each pick. The limits only change colours and may clear the selection;
 * they never block a tap.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterItemListAdapter extends BaseAdapter {

    private ArrayList<String> listForDisplay;
    private Activity activity;
    private int selectedPositionList = 0;
    private int minimum;
    private int maximum;
    private boolean addEmptyChoice = false;
    
    public FilterItemListAdapter(Activity activity, ArrayList<String> listForDisplay, boolean addEmptyChoice) {
        this.activity = activity;
        this.listForDisplay = listForDisplay;
        this.addEmptyChoice = addEmptyChoice;
        // The window starts as every position, so nothing is greyed.
        minimum = 0;
        maximum = getCount();
    }

    @Override
    public int getCount() {
        return listForDisplay.size();
    }

    @Override
    public Object getItem(int position) {
        return listForDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getItemSelection() {
        return selectedPositionList;
    }

    /**
     * setMinimumZero true resets the lower limit; otherwise that limit only widens to include the
     * new position, and the upper limit likewise widens.
     */
    protected void setItemSelection(int position, boolean setMinimumZero) {
        selectedPositionList = position;
        if (setMinimumZero) {
            minimum = 0;
        }
        else if (position < minimum) {
            minimum = position;
        }
        if (position > maximum) {
            maximum = position;
        }
    }

    protected void setMaximum(int position) {
        // Position 0 is the empty choice when addEmptyChoice is set, so picking it removes the
        // upper limit.
        if (position == 0 && addEmptyChoice) {
            maximum = getCount();
        }
        else {
            maximum = position;
        }
        if (maximum < minimum) {
            minimum = 0;
        }
        // A selection above the new limit drops to -1, which FilterItem's OK treats as no bound.
        // For example, with from at 5 and to picked at 3 on an ascending list, the from side ends
        // up empty.
        if (selectedPositionList > maximum) {
            selectedPositionList = -1;
        }
        this.notifyDataSetChanged();
    }

    protected void setMinimum(int position) {
        minimum = position;
        // A minimum past the maximum lifts the upper limit back to the full count.
        if (position > maximum) {
            maximum = getCount();
        }
        if (selectedPositionList < minimum) {
            selectedPositionList = -1;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Rows are recycled, so text and both colours are set on every call, not only for new
        // views.
        if (convertView == null) {
            vi = new TextView(activity);
            vi.setPadding(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(12), 0, ObjectContainer.dpiToPx(12));
        }

        TextView listItemView = (TextView) vi;
        listItemView.setText(listForDisplay.get(position));
        if (position > maximum && position != selectedPositionList) {
            listItemView.setTextColor(Color.parseColor("#DDDDDD"));
        }
        else if (position < minimum && position != selectedPositionList) {
            listItemView.setTextColor(Color.parseColor("#DDDDDD"));
        }
        else {
            listItemView.setTextColor(Color.parseColor("#333333"));
        }

        if (position == selectedPositionList) {
            listItemView.setBackgroundColor(Color.parseColor("#DEDEDE"));
        }
        else {
            listItemView.setBackgroundColor(Color.WHITE);
        }

        return vi; 
    } 

}
