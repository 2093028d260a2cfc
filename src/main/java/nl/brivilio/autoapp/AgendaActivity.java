/*
 * Shows a list of auctions as tappable rows, each with an optional alert toggle. Setup in onCreate
 * runs only when ObjectContainer reports a valid app state; it builds the menu bar and toolbar and
 * then calls getXML, which starts the fetch on a new thread. The result comes back through
 * onParsingDone or onParsingFailed, filtered by TAG_VEILING_LIST. A good result is cached in
 * ObjectContainer and drawn by fillList, which is also re-run after each alert toggle. Tapping a
 * row opens SearchResultsActivity filtered on that auction, and a RESULT_GO_HOME from any child is
 * passed back up.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;

public class AgendaActivity extends Activity implements OnClickListener, OnParsingDoneListener {

	/**
	 * Tag passed with the list request, so the parsing callbacks can ignore results that belong to
	 * other requests.
	 */
	private final static int TAG_VEILING_LIST = 2;
	
	/**
	 * Menu-bar path, "/agenda" unless the intent carries a "path" extra; it is also the base of
	 * the child path, so "/agenda" gives "/agenda/aanbod".
	 */
	private String path;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// When the state check fails nothing is set up, not even the content view, so no later
		// code here may assume views exist.
		if (ObjectContainer.isAppStateValid(this)) {
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);
			setContentView(R.layout.agenda_activity);
			
			ModuleHelper.initContentView(this);
	
			path = "/agenda";
			String differentPath = getIntent().getStringExtra("path");
			if (differentPath != null) {
				path = differentPath;
			}
	
			ModuleHelper.fillMenuBar(this, this, path, false);
	
			// Initiate the toolbar.
			ArrayList<String> toolBarIconList = new ArrayList<String>();
			// The icon list stays empty, so no toolbar icons are requested from this screen.
			ModuleHelper.fillToolBar(this, this, toolBarIconList);
	
			// Tapping the error layout reaches onClick, which calls getXML again as a retry.
			findViewById(R.id.errorLayout).setOnClickListener(this);
	
			// Loading starts only after the menu, toolbar and error listener are in place, because
			// the callbacks touch those views.
			getXML();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, so returning from a child activity is tracked as another page
    	// view.
    	ObjectContainer.trackPage(this, "agenda");
    }

	/**
	 * Swaps the error layout for the spinner, then runs ObjectContainer.getVeilingList on a new
	 * thread instead of the UI thread. Each call, including each retry, starts its own thread.
	 */
	private void getXML() {
		findViewById(R.id.errorLayout).setVisibility(View.GONE);
		findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
		
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				ObjectContainer.getVeilingList(AgendaActivity.this, AgendaActivity.this, TAG_VEILING_LIST);
            }
        });
		thread.start();
	}
	
	/**
	 * Rebuilds the whole list from the auctions cached in ObjectContainer, one padded white row
	 * per auction. It runs after a successful parse and after each alert toggle.
	 */
	private void fillList() {
		findViewById(R.id.progressBarBig).setVisibility(View.GONE);
		
		ArrayList<Hashtable<String, String>> veilingList = ObjectContainer.getVeilingList();
		
		LinearLayout listLayout;
		
		listLayout = (LinearLayout) findViewById(R.id.resultLayout);
		// Clearing first keeps a rebuild from stacking a second copy of every row.
		listLayout.removeAllViews();
		
		for(Hashtable<String, String> veiling : veilingList) {
			
			RelativeLayout newLayout = new RelativeLayout(this);
			newLayout.setBackgroundColor(Color.WHITE);
			newLayout.setOnClickListener(this);
			newLayout.setTag(veiling);
			// onClick uses id RESULT_CELL_ID to recognise a row click. The tag holds the auction's
			// field table, from which "id" is read.
			newLayout.setId(ObjectContainer.RESULT_CELL_ID);
			newLayout.setPadding(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(25), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(25));
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = ObjectContainer.dpiToPx(10);
			rowParams.leftMargin = ObjectContainer.dpiToPx(25);
			rowParams.rightMargin = ObjectContainer.dpiToPx(25);
			rowParams.bottomMargin = ObjectContainer.dpiToPx(10);
			listLayout.addView(newLayout, rowParams);
			
			// Every row reuses the same child ids. RelativeLayout resolves its rules only among
			// the children of one row, so the rows do not clash.
			final int iconImageViewId = 8430;
			ImageView iconImage = new ImageView(this);
			
			ImageLoader loader = ObjectContainer.getImageLoader(this);
			// The size parameters are joined with "&", so they are meant to extend a query string
			// already in iconUrl.
			loader.DisplayImage(veiling.get("iconUrl") + "&Width=60&Height=60", iconImage);
			iconImage.setId(iconImageViewId);
			RelativeLayout.LayoutParams iconImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			iconImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			iconImageParams.rightMargin = ObjectContainer.dpiToPx(10);
			newLayout.addView(iconImage, iconImageParams);
			
			final int veilingNameId = 10;
			final int veilingStartId = 11;
			TextView headerText = new TextView(this);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			headerText.setText(veiling.get("name"));
			headerText.setTextColor(Color.DKGRAY);
			headerText.setId(veilingNameId);
			headerText.setIncludeFontPadding(false);
			headerText.setTypeface(Typeface.DEFAULT_BOLD);
			RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The name sits right of the icon.
			headerParams.addRule(RelativeLayout.RIGHT_OF, iconImageViewId);
			// Keeps the name clear of the alert toggle, which gets id RESULT_ALERT_BTN_ID further
			// down.
			headerParams.addRule(RelativeLayout.LEFT_OF, ObjectContainer.RESULT_ALERT_BTN_ID);
			newLayout.addView(headerText, headerParams);
			
			String veilingStart = veiling.get("date");
			final boolean containsVeilingStart = (veilingStart != null && !veilingStart.equals(""));
			if (containsVeilingStart) {
				headerText = new TextView(this);
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ObjectContainer.isSmallScreen() ? 10 : 12);
				headerText.setId(veilingStartId);
				// The line reads as the veilingTimeIndexText label, a colon and a space, then the
				// date.
				veilingStart = veiling.get("veilingTimeIndexText") + ": " + veilingStart;
				headerText.setText(veilingStart);
				headerText.setTextColor(Color.DKGRAY);
				headerText.setIncludeFontPadding(false);
				headerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				headerParams.addRule(RelativeLayout.BELOW, veilingNameId);
				headerParams.addRule(RelativeLayout.ALIGN_LEFT, veilingNameId);
				headerParams.addRule(RelativeLayout.LEFT_OF, ObjectContainer.RESULT_ALERT_BTN_ID);
				newLayout.addView(headerText, headerParams);
			}

			headerText = new TextView(this);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ObjectContainer.isSmallScreen() ? 10 : 12);
			String carCount = veiling.get("carCount");
			if(carCount != null && !carCount.equals("")) {
				// "1" gives "1 kavel" and any other count, such as "5", gives "5 kavels".
				headerText.setText(carCount.equals("1") ? "1 kavel" : carCount + " kavels");
				headerText.setTextColor(Color.DKGRAY);
				headerText.setIncludeFontPadding(false);
				headerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The count goes under the start line when it exists, and otherwise directly under
				// the name.
				headerParams.addRule(RelativeLayout.BELOW, containsVeilingStart ? veilingStartId : veilingNameId);
				headerParams.addRule(RelativeLayout.ALIGN_LEFT, veilingNameId);
			}
			newLayout.addView(headerText, headerParams);
			
			// A toggle is built only for rows that have a start date and whose isHamerVeiling is
			// exactly "1".
			if (containsVeilingStart && veiling.get("isHamerVeiling") != null && veiling.get("isHamerVeiling").equals("1")) {
				LinearLayout alertLayout = new LinearLayout(this);
				alertLayout.setOrientation(LinearLayout.VERTICAL);
				alertLayout.setOnClickListener(this);
				alertLayout.setId(ObjectContainer.RESULT_ALERT_BTN_ID);
				alertLayout.setTag(veiling);
				
				ImageView imageView = new ImageView(this);
				boolean alertActive = true;
				boolean alertHasBeenSet = false;
				// The "alertsAgenda" preferences are keyed by auction id. A stored "0" means off,
				// any other stored value means on, and a missing key leaves alertActive true.
				SharedPreferences prefs = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
				String veilingId = veiling.get("id");
				if(prefs.contains(veilingId)) {
					alertHasBeenSet = true;
					if(prefs.getString(veilingId, "").equals("0")) {
						alertActive = false;
					}
				}
				imageView.setImageResource(R.drawable.agenda_alert_btn);
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				alertLayout.addView(imageView, imageParams);
				// With no stored choice, the icon is tinted only when setAuctionReminder with
				// false returns true. With a stored choice, the stored on or off value decides.
				if(!alertHasBeenSet) {
					if(ObjectContainer.setAuctionReminder(this, veiling.get("id"), false)) {
						imageView.setColorFilter(ObjectContainer.getNonWhiteColor());
					}
				} else if(alertActive){
					imageView.setColorFilter(ObjectContainer.getNonWhiteColor());
				}
				
				TextView text = new TextView(this);
				text.setText(alertActive ? "alert aan" : "alert uit");
				text.setGravity(Gravity.CENTER);
				text.setTextColor(Color.DKGRAY);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				alertLayout.addView(text, layoutParams);
				
				// Puts the toggle at the right edge, centred vertically; the text views point
				// their LEFT_OF rules at its id.
				RelativeLayout.LayoutParams alertLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				alertLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				alertLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				newLayout.addView(alertLayout, alertLayoutParams);
			}
		}
	}
	
	/**
	 * Opens the offer of the given auction in a new SearchResultsActivity.
	 * 
	 * @param veilingId The id of the auction to open.
	 */
	private void openVeiling(String veilingId) {
		// Open a SearchResultsActivity in new Activity.
		Intent myIntent = new Intent(AgendaActivity.this, SearchResultsActivity.class);
		Bundle bundle = new Bundle();
		// The child screen receives a filter map with the single key "veiling" set to the auction
		// id, the result type RESULT_TYPE_FS and the child path.
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("veiling", veilingId);
		bundle.putSerializable("filter", filter);
		bundle.putInt("type", ObjectContainer.RESULT_TYPE_FS);
		bundle.putString("differentPath", path + "/aanbod");
		myIntent.putExtras(bundle);
		// Request code 0 has no effect, because onActivityResult only looks at resultCode.
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Handles clicks on the bar buttons, the auction rows, the alert toggles and the error layout.
	 * 
	 * @param v
	 *            The view that has been clicked.
	 */
	public void onClick(View v) {
		// Dispatches on view id: bar buttons, rows (RESULT_CELL_ID), alert toggles
		// (RESULT_ALERT_BTN_ID) and the retry layout.
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			// Bar buttons share one id, so the string tag tells back and home apart.
			String tag = (String)v.getTag();
			if(tag.equals(ModuleHelper.BTN_BACK)) {
				Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                ObjectContainer.finishAndSetAnimation(this);
			} else if(tag.equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
                // Finishing with RESULT_GO_HOME lets the calling activity see it and close as
                // well.
                setResult(ModuleHelper.RESULT_GO_HOME, intent);
                ObjectContainer.finishAndSetAnimation(this);
			}
		} else if(v.getId() == ObjectContainer.RESULT_CELL_ID) {
			// Select item
			String veilingId = ((Hashtable<String, String>)v.getTag()).get("id");
			ObjectContainer.log(this, "agenda", "navigatie", "toon veiling");
			openVeiling(veilingId);
		} else if(v.getId() == ObjectContainer.RESULT_ALERT_BTN_ID) {
			// Toggle alert
			String veilingId = ((Hashtable<String, String>)v.getTag()).get("id");
			// The stored state read here only picks the log text.
			boolean alertActive = false;
			SharedPreferences prefs = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
			if(prefs.contains(veilingId)) {
				if(!prefs.getString(veilingId, "").equals("0")) {
					alertActive = true;
				}
			}
			ObjectContainer.log(this, "agenda", "navigatie", alertActive ? "alert uitgezet" : "alert aangezet");
			// Unlike the call in fillList, this call passes true. The list is then rebuilt, so the
			// icon and label are redrawn from the stored preference.
			ObjectContainer.setAuctionReminder(this, veilingId, true);
			fillList();
			
		} else if(v.getId() == R.id.errorLayout) {
			// Retry xml
			getXML();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Passes RESULT_GO_HOME upward by finishing with the same code, so each activity in the
		// chain closes in turn until home is reached.
		if(resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			setResult(ModuleHelper.RESULT_GO_HOME, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
	}

	@Override
	public void onParsingFailed(int tag) {
		// A failure with another tag is ignored and leaves the spinner as it is.
		if(tag == TAG_VEILING_LIST) {
			findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.progressBarBig).setVisibility(View.GONE);
		}
	}

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if(tag == TAG_VEILING_LIST) {
			// The first element must carry a "status" string and, when the status is "ok", a JSON
			// "list". Any other status shows the retry layout.
			HashMap<String, Object> returnedObject = objectList.get(0);
			if (((String) returnedObject.get("status")).equals("ok")) {
				JSONArray list = (JSONArray) returnedObject.get("list");
				// Parsing fills ObjectContainer's cached list, which fillList then reads back
				// through getVeilingList.
				ObjectContainer.parseVeilingList(list);
				fillList();
			} else {
				findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.progressBarBig).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the content view setup is repeated on a configuration change. The rows are not
		// rebuilt here.
		ModuleHelper.initContentView(this);
	}
	
}
