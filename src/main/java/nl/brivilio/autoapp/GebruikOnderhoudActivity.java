/*
 * Shows a grid of module buttons for one of three modes (usage, dealer offer and service,
 * maintenance), chosen by the "type" extra. onCreate picks the mode and builds the grid in
 * setActiveNavigationItem, which hands icon maps to ObjectContainer.fillRows; each icon's id comes
 * back as the view id in onClick, which starts the matching child screen. Usage and maintenance
 * need a picked car: checkForCar either validates the stored "pickedCar" id, picks a sole garage
 * car automatically, or sends the user to GarageActivity through pickCar. Results from every child
 * screen come back through onActivityResult, which passes go-home results up, refreshes the car
 * and redraws maintenance labels computed by getControleStats.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the click listener to ModuleHelper and ObjectContainer, so menu bar, toolbar,
 * grid icons and the car title all end up in onClick, which tells them apart by view id.
 */
public class GebruikOnderhoudActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Mode values read from the "type" extra; they are only ever compared with ==, so the
	 * power-of-two spacing is not used as a bit mask here.
	 */
	protected static final int TYPE_GEBRUIK = 1;
	protected static final int TYPE_MIJN_DEALER = 2;
	protected static final int TYPE_ONDERHOUD = 4;
	
	/**
	 * Set once in onCreate and read again in onActivityResult and refreshPickedCar to decide which
	 * results to pass on and whether to redraw the maintenance grid; a missing extra gives 0,
	 * which matches no mode.
	 */
	private int type;
	
	/**
	 * Grid button ids double as view ids, so onClick's if-else chain relies on them differing from
	 * each other, from ModuleHelper.BTN_TYPE_BAR and from R.id.currentCarTextView.
	 */
	private static final int BTN_GEBRUIK_RITTEN		= 16;
	private static final int BTN_GEBRUIK_BRANDSTOF	= 15;
	private static final int BTN_GEBRUIK_KOSTEN		= 17;

	private static final int BTN_MIJN_DEALER_AANBOD				= 10;
	private static final int BTN_MIJN_DEALER_AANBOD_RECENT		= 23;
	private static final int BTN_MIJN_DEALER_CONTACT			= 11;
	private static final int BTN_MIJN_DEALER_ZOEKMELDER			= 21;

	private static final int BTN_ONDERHOUD_OLIE						= 1;
	private static final int BTN_ONDERHOUD_BANDEN					= 2;
	private static final int BTN_ONDERHOUD_VERLICHTING				= 3;
	private static final int BTN_ONDERHOUD_APK						= 4;
	private static final int BTN_ONDERHOUD_DASHBOARD				= 5;
	private static final int BTN_ONDERHOUD_RUITENWISSER_VLOEISTOF	= 20;
	private static final int BTN_ONDERHOUD_KOELVLOEISTOF			= 22;
	
	/**
	 * Lets onActivityResult tell the garage pick apart from the other child screens, which are all
	 * started with request code 0.
	 */
	private static final int REQUEST_CODE_PICK_CAR = 123902;
	
	/**
	 * True when started with "finishRit"; onCreate then opens the rides screen in finish mode
	 * itself, so checkForCar and the car-pick results must not open a second, normal rides screen.
	 */
	private boolean isFinishingRit;
	/**
	 * Kept so onActivityResult can redraw the same grid after a detail screen returns.
	 */
	private String activeNavigationItem;
	/**
	 * Breadcrumb shown in the menu bar (with a leading "/") and handed to GarageActivity so the
	 * picker shows the same path.
	 */
	private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the app state is invalid nothing is set up: no content view, no listeners, no child
        // screens.
        if (ObjectContainer.isAppStateValid(this)) {
	        type = getIntent().getExtras().getInt("type");
	        
	        // For the "autoapp" dealer no grid is shown; TypePickerActivity is opened to set up a
	        // dealer, and onActivityResult passes whatever it returns straight back to the caller.
	        if (type == TYPE_MIJN_DEALER && ObjectContainer.getDealer(this).equals("autoapp")) {
				Intent myIntent = new Intent(this, TypePickerActivity.class);
		        Bundle bundle = new Bundle();
		        bundle.putString("path", "/autobedrijf instellen");
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 0);
	        } else {
		        ObjectContainer.setAnimation(this);
		
		        setContentView(R.layout.gebruik_onderhoud_activity);
		        ObjectContainer.checkOrientation(this);
		        
		        if (getIntent().getExtras().getBoolean("finishRit")) {
		        	isFinishingRit = true;
		        }
		        
		        path = "";
		        // In maintenance mode the grid is only built when a car is already picked, because
		        // getControleStats reads the picked car's id; otherwise checkForCar builds it
		        // later through refreshPickedCar once a car is chosen.
		        if (type == TYPE_MIJN_DEALER) {
		        	setActiveNavigationItem(ModuleHelper.BTN_MIJN_DEALER);
	            	path = "aanbod & service";
		        } else if (type == TYPE_GEBRUIK) {
		        	setActiveNavigationItem(ModuleHelper.BTN_GEBRUIK);
		        	path = "gebruik";
		        	
		        	// Runs before the content view is finished, so it may already start
		        	// GarageActivity or the rides screen from within onCreate.
		        	checkForCar();
		        } else if (type == TYPE_ONDERHOUD) {
	                JSONObject jsonObject = ObjectContainer.getPickedCar(this);
	                
	                if (jsonObject != null) {
	                	setActiveNavigationItem(ModuleHelper.BTN_ONDERHOUD);
	                }
					path = "onderhoud";
					
					checkForCar();
		        }
		
		        // Must follow setContentView and the grid setup; the menu bar path becomes for
		        // example "/gebruik" or "/aanbod & service".
		        ModuleHelper.initContentView(this);
		        ModuleHelper.fillMenuBar(this, this, "/" + path);
		        
		        // An empty list, so the toolbar gets no icons on this screen.
		        ArrayList<String> toolBarIconList = new ArrayList<String>();
		        ModuleHelper.fillToolBar(this, this, toolBarIconList);
		        
				findViewById(R.id.tabBar).setVisibility(View.GONE);
				
				// Tapping the car title reopens the garage picker so the user can switch cars.
				findViewById(R.id.currentCarTextView).setOnClickListener(this);
				
				// finishRit opens the rides screen in finish mode and takes precedence over
				// openGebruik. In gebruik mode checkForCar has already opened it.
				if (getIntent().getExtras().getBoolean("finishRit")) {
					Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
					bundle.putBoolean("finishRit", true);
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
				} else if (getIntent().getExtras().getBoolean("openGebruik") && type != TYPE_GEBRUIK) {
					Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
				}
				
				// Checked independently of the rides branches above, so a search-alert result
				// screen can be started on top of a rides screen started in the same onCreate.
				if (getIntent().getExtras().getBoolean("showSpiderResults")) {
					Intent myIntent = new Intent(this, SpiderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("showResults", true);
					bundle.putString("path", "aanbod & service/zoekmelder");
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
				}
	        }
        }
    }
    
    /**
     * A stored id is checked against the garage array, so an id whose car is no longer in the
     * garage leads to the picker instead of a stale car. With no stored id, a garage holding
     * exactly one car is picked and saved automatically; with zero or several cars the picker
     * opens. Example: three cars and no stored id give GarageActivity; one car with id "7" stores
     * "7" and refreshes the title.
     */
    private void checkForCar() {
		SharedPreferences garageSharedPreferences = getSharedPreferences("garage", 0);
		String pickedCarId = garageSharedPreferences.getString("pickedCar", "");
		
		JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
		if (!pickedCarId.equals("")) {
			boolean found = false;
			// An entry that fails to parse is logged and skipped, so it simply counts as not
			// matching.
			for (int i = 0;i < mijnGarageArray.length();i++) {
				try {
					if (mijnGarageArray.getJSONObject(i).optString("id", "").equals(pickedCarId)) {
						found = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (found) {
				refreshPickedCar();
				
				// In usage mode a valid car leads straight into the rides screen, unless a ride is
				// being finished.
				if (type == TYPE_GEBRUIK && !isFinishingRit) {
					Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
				}
			} else {
				pickCar();
			}
		} else {
			if (mijnGarageArray.length() == 1) {
				try {
					pickedCarId = mijnGarageArray.getJSONObject(0).optString("id", "");
					
					SharedPreferences.Editor edit = garageSharedPreferences.edit();
					edit.putString("pickedCar", pickedCarId);
					// Saved with commit, so the automatic choice is remembered the next time this
					// screen starts.
					edit.commit();
					
					refreshPickedCar();
					
					if (type == TYPE_GEBRUIK && !isFinishingRit) {
						Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
						myIntent.putExtras(bundle);
						startActivityForResult(myIntent, 0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				pickCar();
			}
		}
    }

	/**
	 * Opens GarageActivity in pick mode; its answer arrives in onActivityResult under
	 * REQUEST_CODE_PICK_CAR.
	 */
	private void pickCar() {
		Intent myIntent = new Intent(this, GarageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("pickCar", true);
        bundle.putString("path", path);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, REQUEST_CODE_PICK_CAR);
	}
    
    /**
     * Clears all three rows, then describes each icon as a map with "text", "icon", "row" and
     * "id", plus optional "textExtra", "textExtraColor" and "isGrayedOut", and lets
     * ObjectContainer.fillRows create the views. An item matching none of the three branches
     * leaves the rows empty.
     */
    private void setActiveNavigationItem(String navigationItem) {
    	this.activeNavigationItem = navigationItem;
    	
    	((ViewGroup)findViewById(R.id.row1Layout)).removeAllViews();
    	((ViewGroup)findViewById(R.id.row2Layout)).removeAllViews();
    	((ViewGroup)findViewById(R.id.row3Layout)).removeAllViews();
    	
    	HashMap<String,Object> iconMap;
    	HashMap<String,Object> controleMap;
    	
        ArrayList<HashMap<String,Object>> iconList = new ArrayList<HashMap<String,Object>>();
    	
        
    	// Maintenance shows tyres, coolant and oil in row 1 and washer fluid in row 2; each label
    	// comes from getControleStats for the matching detail type.
    	if (navigationItem.equals(ModuleHelper.BTN_ONDERHOUD)) {
    		iconMap = new HashMap<String,Object>();
    		
    		controleMap = getControleStats(GebruikOnderhoudDetailActivity.TYPE_BANDEN);
    		
    		iconMap.put("text", "Banden");
    		iconMap.put("textExtra", controleMap.get("label"));
    		iconMap.put("textExtraColor", controleMap.get("textExtraColor"));
    		iconMap.put("icon", R.drawable.icon_onderhoud_banden);
    		iconMap.put("row", R.id.row1Layout);
    		iconMap.put("id", BTN_ONDERHOUD_BANDEN);
			iconList.add(iconMap);
			
			
    		controleMap = getControleStats(GebruikOnderhoudDetailActivity.TYPE_KOELVLOEISTOF);
			
    		HashMap<String,Object> iconMap2;
			iconMap2 = new HashMap<String,Object>();
    		iconMap2.put("text", "Koelvloeistof");
    		iconMap2.put("textExtra", controleMap.get("label"));
    		iconMap2.put("textExtraColor", controleMap.get("textExtraColor"));
    		iconMap2.put("icon", R.drawable.icon_onderhoud_koelvloeistof);
    		iconMap2.put("row", R.id.row1Layout);
    		iconMap2.put("id", BTN_ONDERHOUD_KOELVLOEISTOF);
			iconList.add(iconMap2);
			
    		
    		controleMap = getControleStats(GebruikOnderhoudDetailActivity.TYPE_OLIE);
    		HashMap<String,Object> iconMap3;
			iconMap3 = new HashMap<String,Object>();
			
    		iconMap3.put("textExtra", controleMap.get("label"));
    		iconMap3.put("textExtraColor", controleMap.get("textExtraColor"));
    		iconMap3.put("icon", R.drawable.icon_onderhoud_olie);
    		iconMap3.put("text", "Olie");
    		iconMap3.put("row", R.id.row1Layout);
    		iconMap3.put("id", BTN_ONDERHOUD_OLIE);
			iconList.add(iconMap3);
			
			controleMap = getControleStats(GebruikOnderhoudDetailActivity.TYPE_RUITENWISSER_VLOEISTOF);
			
			HashMap<String,Object> iconMap4;
			iconMap4 = new HashMap<String,Object>();
			
    		iconMap4.put("text", "Ruitenwisser\nvloeistof");
    		iconMap4.put("textExtra", controleMap.get("label"));
    		iconMap4.put("textExtraColor", controleMap.get("textExtraColor"));
    		iconMap4.put("icon", R.drawable.icon_onderhoud_ruitenwisservloeistof);
    		iconMap4.put("row", R.id.row2Layout);
    		iconMap4.put("id", BTN_ONDERHOUD_RUITENWISSER_VLOEISTOF);
			iconList.add(iconMap4);
			
			
    	} else if (navigationItem.equals(ModuleHelper.BTN_MIJN_DEALER)) {
    		
    		iconMap = new HashMap<String,Object>();
    		
    		iconMap.put("text", "Aanbod");
    		iconMap.put("icon", R.drawable.icon_aanbod);
    		iconMap.put("row", R.id.row1Layout);
    		iconMap.put("id", BTN_MIJN_DEALER_AANBOD);
			iconList.add(iconMap);
			
			HashMap<String,Object> iconMap2;
			iconMap2 = new HashMap<String,Object>();
    		iconMap2.put("text", "Contact");
    		iconMap2.put("icon", R.drawable.icon_contact);
    		iconMap2.put("row", R.id.row1Layout);
    		iconMap2.put("id", BTN_MIJN_DEALER_CONTACT);
    		iconList.add(iconMap2);
	        
			HashMap<String,Object> iconMap3;
			iconMap3 = new HashMap<String,Object>();
    		iconMap3.put("text", "Zoekmelder");
    		iconMap3.put("icon", R.drawable.icon_zoekmelder);
    		iconMap3.put("row", R.id.row1Layout);
    		iconMap3.put("id", BTN_MIJN_DEALER_ZOEKMELDER);
    		iconList.add(iconMap3);
    		
    		// "Nieuw binnen" appears only when the dealer profile's recentlyAddedEnabled is
    		// exactly "1"; a missing key yields "" and hides it.
    		if (ObjectContainer.getDealerProfile().optString("recentlyAddedEnabled").equals("1")) {
				HashMap<String,Object> iconMap4;
				iconMap4 = new HashMap<String,Object>();
	    		iconMap4.put("text", "Nieuw binnen");
	    		iconMap4.put("icon", R.drawable.icon_aanbod_nieuw);
	    		iconMap4.put("row", R.id.row2Layout);
	    		iconMap4.put("id", BTN_MIJN_DEALER_AANBOD_RECENT);
	    		iconList.add(iconMap4);
    		}
    	} else if (navigationItem.equals(ModuleHelper.BTN_GEBRUIK)) {
			HashMap<String,Object> iconMap3;
    		iconMap = new HashMap<String,Object>();
    		HashMap<String,Object> iconMap1 = new HashMap<String,Object>();
    		HashMap<String,Object> iconMap2 = new HashMap<String,Object>();
    		
    		iconMap.put("text", "Ritten");
    		iconMap.put("icon", R.drawable.icon_ritten);
    		iconMap.put("row", R.id.row1Layout);
    		iconMap.put("id", BTN_GEBRUIK_RITTEN);
			iconList.add(iconMap);
			
    		iconMap1.put("text", "Brandstof");
    		iconMap1.put("icon", R.drawable.icon_brandstof);
    		iconMap1.put("row", R.id.row1Layout);
    		// Fuel and costs are shown greyed out, and onClick answers both with
    		// showGebruikUnavailable.
    		iconMap1.put("isGrayedOut", true);
    		iconMap1.put("id", BTN_GEBRUIK_BRANDSTOF);
			iconList.add(iconMap1);
			
			iconMap3 = new HashMap<String,Object>();
    		iconMap3.put("text", "Kosten");
    		iconMap3.put("icon", R.drawable.icon_kosten);
    		iconMap3.put("row", R.id.row1Layout);
    		iconMap3.put("isGrayedOut", true);
    		iconMap3.put("id", BTN_GEBRUIK_KOSTEN);
    		iconList.add(iconMap3);
    	}
    	
    	ObjectContainer.fillRows(this, this, iconList);
    }
    
    /**
     * Scans the saved checks of the given type for the picked car, keeping the latest date and
     * highest odometer reading, then compares them with the last odometer value stored under
     * "kmstand_<carId>". Example: highest check 12000 km, stored 12450 km, last check 40 days ago
     * gives "(450km, 40 dagen)" with color 1. No saved checks give label "" and color 2.
     */
    private HashMap<String,Object> getControleStats(int type) {
    	HashMap<String,Object> returnMap = new HashMap<String,Object>();

    	// Every caller only calls this after getPickedCar returned non-null, because pickedCar is
    	// dereferenced without a check.
    	JSONObject pickedCar = ObjectContainer.getPickedCar(this);
    	
    	JSONArray objects = ObjectContainer.getSavedObjects(this, pickedCar.optString("id", ""), GebruikOnderhoudDetailActivity.getTypeString(type));
		
		long largestDateLong = 0;
		long dateLong;
		Integer largestKmStand = 0;
		
		JSONObject jsonObject;
		// Runs from the end backwards, but since only maxima are kept the order does not change
		// the result.
		for (int i = objects.length() - 1;i >= 0;i--) {
			jsonObject = objects.optJSONObject(i);
			
			if (jsonObject != null) {
				HashMap<String,Object> map = GebruikOnderhoudDetailActivity.getStats(jsonObject, false);
				
				dateLong = (Long)map.get("stats_date_long");
				if (largestDateLong < dateLong) {
					largestDateLong = dateLong;
				}
				
				int kmstand = (Integer)map.get("stats_km_stand_int");
				if (largestKmStand < kmstand) {
					largestKmStand = kmstand;
				}
			}
		}
		
		SharedPreferences preferences = getSharedPreferences("input_values", 0);
		int kmstand = preferences.getInt("kmstand_" + pickedCar.optString("id", ""), 0);
		
		int textExtraColor = 2;
		String labelString = "";
		// The km part needs at least one recorded reading and a stored value above it; an equal or
		// lower stored value adds no km text.
		if (largestKmStand != 0 && kmstand > largestKmStand) {
			int kmStandSinceLastCheck = kmstand - largestKmStand;
			
			labelString = kmStandSinceLastCheck + "km";
		}

		if (largestDateLong != 0) {
			long dateNow = new GregorianCalendar().getTimeInMillis();
			
			// Integer division truncates, so 47 hours since the check counts as 1 day; a check
			// dated in the future is clamped to 0 days.
			long daysDifference = (dateNow - largestDateLong) / 1000 / 60 / 60 / 24;
			if (daysDifference < 0) {
				daysDifference = 0;
			}
			
			String daysDifferenceForDisplay;
			if (daysDifference == 1) {
				daysDifferenceForDisplay = "1 dag";
			} else {
				daysDifferenceForDisplay = daysDifference + " dagen";
			}
			
			// More than 30 days switches the extra text to color 1; 30 days or less keeps 2. How
			// fillRows renders these values is decided there.
			if (daysDifference > 30) {
				//1 maand
				textExtraColor = 1;
			}
			
			// The days part is appended after the km part, and the whole label is wrapped in
			// parentheses only when something was produced.
			if (labelString.equals("")) {
				labelString = daysDifferenceForDisplay;
			} else {
				labelString += ", " + daysDifferenceForDisplay;
			}
		}
		
		if (!labelString.equals("")) {
			labelString = "(" + labelString + ")";
		}
		
		returnMap.put("textExtraColor", textExtraColor);
		returnMap.put("label", labelString);
		
    	return returnMap;
    }

	/**
	 * Type-bar buttons share one id and are told apart by their tag: home passes RESULT_GO_HOME up
	 * so each screen in the chain closes, back returns RESULT_OK.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			if (v.getTag().equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			} else if (v.getTag().equals(ModuleHelper.BTN_BACK)) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				
				ObjectContainer.finishAndSetAnimation(this);
			}
		} else if (viewId == BTN_MIJN_DEALER_AANBOD) {
			Intent myIntent = new Intent(this, SearchResultsActivity.class);
			Bundle bundle = new Bundle();
			// An empty filter asks the results screen for the dealer's full offer.
			HashMap<String,String> filter = new HashMap<String,String>();
			bundle.putSerializable("filter", filter);
			bundle.putString("differentPath", "aanbod & service/aanbod");
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_MIJN_DEALER_AANBOD_RECENT) {
			Intent myIntent = new Intent(this, SearchResultsActivity.class);
			Bundle bundle = new Bundle();
			HashMap<String,String> filter = new HashMap<String,String>();
			// Both limits are passed as the raw strings from the dealer profile, and the result
			// type combines the NEW and DEFAULT flags with a bitwise OR.
			filter.put("daysLimit", ObjectContainer.getDealerProfile().optString("recentlyAddedDays"));
			filter.put("daysLimitMinimumResults", ObjectContainer.getDealerProfile().optString("recentlyAddedDaysMinimumResults"));
			bundle.putSerializable("filter", filter);
			bundle.putInt("type", ObjectContainer.RESULT_TYPE_NEW | ObjectContainer.RESULT_TYPE_DEFAULT);
			bundle.putBoolean("noToolBar", true);
			bundle.putString("differentPath", "aanbod & service/nieuw binnen");
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_ONDERHOUD_OLIE) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_OLIE);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_GEBRUIK_BRANDSTOF) {
			showGebruikUnavailable();
			
		} else if (viewId == BTN_ONDERHOUD_VERLICHTING) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_LAMPEN);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_ONDERHOUD_RUITENWISSER_VLOEISTOF) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RUITENWISSER_VLOEISTOF);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_ONDERHOUD_KOELVLOEISTOF) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_KOELVLOEISTOF);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_MIJN_DEALER_ZOEKMELDER) {
			Intent myIntent = new Intent(this, SpiderActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", "aanbod & service/zoekmelder");
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_MIJN_DEALER_CONTACT) {
			// Builds a branch picker in a popup: titles are shown with their first letter
			// upper-cased, for example "noord" becomes "Noord".
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = layoutInflater.inflate(R.layout.item_detail_contact, null);

			ArrayList<String> adapterList = new ArrayList<String>();
			final JSONArray vestigingenArray = ObjectContainer.getVestigingenArray();
			final ArrayList<JSONObject> filteredVestigingenArray = new ArrayList<JSONObject>();
			JSONObject vestigingForLoop;
			String vestigingName;
			
			for (int i = 0;i < vestigingenArray.length();i++) {
				vestigingForLoop = vestigingenArray.optJSONObject(i);
				
				vestigingName = vestigingForLoop.optString("title");
				adapterList.add(vestigingName.substring(0,1).toUpperCase() + vestigingName.substring(1));
				filteredVestigingenArray.add(vestigingForLoop);
			}
			
			final RelativeLayout filterItemVestiging = (RelativeLayout)layout.findViewById(R.id.filterItemVestiging);
			
			FilterItem filterItem = new FilterItem();
			filterItem.setFilterItemLayout(filterItemVestiging);
			filterItem.setItemList(adapterList);
			filterItem.setAddEmptyChoice(false);
			filterItem.doNotShowOKAndEraseBtns = true;
			filterItem.setItemObjectList(null);
			filterItem.setItemSelectedTextView((TextView)layout.findViewById(R.id.filterItemVestigingValueTextView));
			filterItem.setActivity(this);
			filterItem.setFilterItemListener(new FilterItemListener() {
				public void itemPicked(FilterItem filterItem, String item) {
					JSONObject vestigingForLoop;
					
					for (int i = 0;i < vestigingenArray.length();i++) {
						vestigingForLoop = vestigingenArray.optJSONObject(i);
						
						// Compared ignoring case because the picked text is the capitalised
						// display title, not the stored one.
						if (item.equalsIgnoreCase(vestigingForLoop.optString("title"))) {
							ObjectContainer.loadVestiging(GebruikOnderhoudActivity.this, vestigingForLoop.optString("id"), layout, false);
							
							break;
						}
					}
				}
			});
			
			filterItem.setTitle("Vestiging");
			
			filterItemVestiging.setOnClickListener(filterItem);

			// The first branch is loaded and shown before anything is picked.
			ObjectContainer.loadVestiging(this, filteredVestigingenArray.get(0).optString("id"), layout, false);
			filterItem.getItemSelectedTextView().setText(filteredVestigingenArray.get(0).optString("title"));
			
			// With a single branch there is nothing to choose, so the picker row is hidden.
			if (filteredVestigingenArray.size() == 1) {
				filterItemVestiging.setVisibility(View.GONE);
			} else {
				filterItemVestiging.setVisibility(View.VISIBLE);
			}
			
			// A focusable popup sized to its content; the background drawable is set because
			// PopupWindow needs one on older platform versions to close on an outside touch or the
			// back key.
			final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			popupWindow.showAtLocation((View) findViewById(R.id.mijnGarageLayout), Gravity.CENTER, 0, 0);
			popupWindow.update();
			
		} else if (viewId == BTN_ONDERHOUD_DASHBOARD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setMessage("dashboard niet in demo")
				.setTitle("")
				.setPositiveButton("OK", null);
			
			AlertDialog alert = builder.create();
			alert.show();
			
		} else if (viewId == BTN_GEBRUIK_KOSTEN) {
			showGebruikUnavailable();
			
		} else if (viewId == BTN_GEBRUIK_RITTEN) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == R.id.currentCarTextView) {
			pickCar();
			
		} else if (viewId == BTN_ONDERHOUD_BANDEN) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_BANDEN);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
		} else if (viewId == BTN_ONDERHOUD_APK) {
			Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_APK);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
		}
	}
	
	/**
	 * Explains that the module is not available yet; "Geef feedback" opens a mailto URI through
	 * ACTION_VIEW so a mail app can write the message, while "Terug" only closes the dialog.
	 */
	private void showGebruikUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage("Aan deze module wordt nog gewerkt en zal in een volgende versie beschikbaar zijn.\n\nHeeft u nog tips of ideeën? Laat het ons weten!")
			.setTitle("")
			.setPositiveButton("Geef feedback", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent emailIntent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse("mailto:info@feedback.example?subject=Feedback op de Auto App");
					emailIntent.setData(data);
					startActivity(emailIntent);
				}
			})
			.setNegativeButton("Terug", null);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Result handling runs in order. Go-home and CONTENT_TYPE_CHANGED are passed to the caller and this screen
	 * finishes. In dealer mode for the "autoapp" dealer, the type picker's result is passed on
	 * unchanged, as is its SEARCH_DIRECT with the scanned object's id after the dealer changed. A garage
	 * pick either refreshes the car or closes the screen when still no car is picked. Onderhoud
	 * mode then rebuilds its grid so the labels reflect edits made in a detail screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!ObjectContainer.isObjectContainerInitialized()) {
			ObjectContainer.finishAndSetAnimation(this);
		}
		
        if (resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			setResult(ModuleHelper.RESULT_GO_HOME, intent);
			ObjectContainer.finishAndSetAnimation(this);
        	
        } else if (resultCode == ActivityResultCodes.CONTENT_TYPE_CHANGED) {
			Intent intent = new Intent();
			setResult(resultCode, intent);
			ObjectContainer.finishAndSetAnimation(this);
        } else if (type == TYPE_MIJN_DEALER) {
        	// In dealer mode with a regular dealer, any result other than SEARCH_DIRECT leaves
        	// this grid showing.
        	if (ObjectContainer.getDealer(this).equals("autoapp") || resultCode == ActivityResultCodes.SEARCH_DIRECT) {
    			setResult(resultCode, data);
    			ObjectContainer.finishAndSetAnimation(this);
        	}
        } else if (requestCode == REQUEST_CODE_PICK_CAR) {
			// For CAR_PICKED the car is refreshed directly. Any other result first checks whether a car
			// is picked at all.
			if (resultCode == ActivityResultCodes.CAR_PICKED) {
				refreshPickedCar();
				
				if (type == TYPE_GEBRUIK && !isFinishingRit) {
					Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
				}
			} else {
                // A cancelled pick closes this screen only when no car is picked at all; a car
                // chosen earlier keeps the screen open.
                JSONObject jsonObject = ObjectContainer.getPickedCar(this);
	            if (jsonObject == null) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					ObjectContainer.finishAndSetAnimation(this);
	            } else {
					refreshPickedCar();
					
					if (type == TYPE_GEBRUIK && !isFinishingRit) {
						Intent myIntent = new Intent(this, GebruikOnderhoudDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN);
						myIntent.putExtras(bundle);
						startActivityForResult(myIntent, 0);
					}
	            }
			}
        }
        
        // Runs after every result, including those that just called finish, and redraws the grid
        // using the last navigation item.
        if (type == TYPE_ONDERHOUD) {
            JSONObject jsonObject = ObjectContainer.getPickedCar(this);
            if (jsonObject != null) {
    			setActiveNavigationItem(activeNavigationItem);
            }
        }
	}

	/**
	 * Shows the picked car's title underlined so it reads as tappable, or hides it when no car is
	 * picked; in maintenance mode the grid is also rebuilt because its labels depend on the car.
	 */
	private void refreshPickedCar() {
		TextView currentCarTextView = (TextView)findViewById(R.id.currentCarTextView);
		JSONObject jsonObject = ObjectContainer.getPickedCar(this);
        if (jsonObject == null) {
        	currentCarTextView.setVisibility(View.GONE);
        } else {
        	currentCarTextView.setVisibility(View.VISIBLE);
        	
    		SpannableString content = new SpannableString(ObjectContainer.getCarTitle(jsonObject));
    		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    		
    		currentCarTextView.setText(content);
        }
        
        if (type == GebruikOnderhoudActivity.TYPE_ONDERHOUD) {
            jsonObject = ObjectContainer.getPickedCar(this);
            if (jsonObject != null) {
            	setActiveNavigationItem(ModuleHelper.BTN_ONDERHOUD);
            }
        }
	}

    /**
     * Only the ModuleHelper content view is re-initialised; the grid rows and fields of this
     * activity are kept as they are.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	ModuleHelper.initContentView(this);
    }
    
    public void onBackPressed() {
    	super.onBackPressed();
    	// Runs after super.onBackPressed has started finishing, so the transition set here applies
    	// to the closing screen.
    	ObjectContainer.setAnimation(this, true);
    }
}
