/*
 * Shows, edits and stores one kind of car log record for the picked car, such as an oil, coolant,
 * washer-fluid or tyre check, or a trip (rit), chosen by the "type" intent extra. The record being
 * edited is held in currentObject as a JSONObject. Screens are not separate activities: each show
 * method hides every view through hideAll, makes its own fields visible, then lets
 * fillValuesFromObject fill only the visible fields. A string stack, navigationStack, records
 * which screen is on top, and that top entry decides which JSON keys an input writes to and what
 * Save and Back do. Trips are saved in two steps, with an unfinished trip kept through
 * ObjectContainer, and their start and end address can come from a device location fix, a nearby
 * saved address or a reverse lookup whose reply arrives in onParsingDone. Saved records are kept
 * per car and per type, listed newest first, totalled in a dialog and exported as a CSV
 * attachment.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity handles every tap itself: view clicks and bar buttons arrive in onClick, location
 * fixes arrive through the LocationListener methods, and replies to background requests arrive in
 * onParsingDone or onParsingFailed, told apart by the TAG_ constants.
 */
public class GebruikOnderhoudDetailActivity extends Activity implements OnClickListener, LocationListener, OnParsingDoneListener {
	
	/**
	 * Record kinds passed in the "type" intent extra. onCreate maps each one to a storage path,
	 * getTypeString maps it to the key that saved objects are stored under, and
	 * getTypeForDisplayString maps it to the text used in the export mail.
	 */
	protected static int TYPE_BRANDSTOF = 1;
	protected static int TYPE_KM_STAND = 2;
	protected static int TYPE_OLIE = 3;
	protected static int TYPE_LAMPEN = 4;
	protected static int TYPE_BANDEN = 5;
	protected static int TYPE_APK = 6;
	protected static int TYPE_RITTEN = 7;
	protected static int TYPE_RUITENWISSER_VLOEISTOF = 8;
	protected static int TYPE_KOELVLOEISTOF = 9;
	
	/**
	 * Both fields are static and are set in onCreate from the type, so they hold the type of the
	 * most recently created instance. typeString is the storage key passed to ObjectContainer for
	 * every read and write of saved objects, and it is also part of the CSV file name.
	 */
	private static String typeString;
	private static String typeForDisplayString;
	/**
	 * The record currently on screen. It is replaced by createNewObject, by a tapped list row, or
	 * by the unfinished trip. saveObject writes it back into the stored array by matching its "id"
	 * value.
	 */
	private JSONObject currentObject;
	/**
	 * Storage-style path such as "onderhoud/olie". It is used for the breadcrumb in the menu bar
	 * and is passed on to ItemDetailActivity.
	 */
	private String path;
	private int type;
	/**
	 * Set only by the two-argument changeObject overloads, which are used for real user input. It
	 * is cleared by saveObject, by createNewObject and when a list row is opened. goBack and the
	 * results button ask "save changes?" only while it is true.
	 */
	private boolean objectChangedSinceLastSave = false;
	/**
	 * Request id of the latest cheaper-car query, taken from the clock. hideAll sets it to 0, so a
	 * reply that arrives after the screen has changed no longer matches and is dropped in
	 * onParsingDone.
	 */
	private long getCheaperCarId;
	
	/**
	 * Maps a record kind to its storage key, for example TYPE_KM_STAND (2) to "kmstand". Any value
	 * outside 1 to 9 returns null.
	 */
	protected static String getTypeString(int type) {
		/* used for getting saved objects */
		String typeString = null;
		if (type == TYPE_KM_STAND) {
			typeString = "kmstand";
		} else if (type == TYPE_OLIE) {
			typeString = "olie";
		} else if (type == TYPE_BRANDSTOF) {
			typeString = "brandstof";
		} else if (type == TYPE_LAMPEN) {
			typeString = "verlichting";
		} else if (type == TYPE_RUITENWISSER_VLOEISTOF) {
			typeString = "ruitenwisser_vloeistof";
		} else if (type == TYPE_BANDEN) {
			typeString = "banden";
		} else if (type == TYPE_APK) {
			typeString = "apk";
		} else if (type == TYPE_RITTEN) {
			typeString = "ritten";
		} else if (type == TYPE_KOELVLOEISTOF) {
			typeString = "koelvloeistof";
		}	
		
		return typeString;
	}
	
	/**
	 * Same mapping as getTypeString, but with readable text. TYPE_KM_STAND gives "kilometerstand"
	 * and the washer-fluid type uses a space instead of an underscore.
	 */
	protected static String getTypeForDisplayString(int type) {
		/* used for display */
		String typeString = null;
		if (type == TYPE_KM_STAND) {
			typeString = "kilometerstand";
		} else if (type == TYPE_OLIE) {
			typeString = "olie";
		} else if (type == TYPE_BRANDSTOF) {
			typeString = "brandstof";
		} else if (type == TYPE_LAMPEN) {
			typeString = "verlichting";
		} else if (type == TYPE_RUITENWISSER_VLOEISTOF) {
			typeString = "ruitenwisser vloeistof";
		} else if (type == TYPE_BANDEN) {
			typeString = "banden";
		} else if (type == TYPE_APK) {
			typeString = "apk";
		} else if (type == TYPE_RITTEN) {
			typeString = "ritten";
		} else if (type == TYPE_KOELVLOEISTOF) {
			typeString = "koelvloeistof";
		}	
		
		return typeString;
	}
	
	/**
	 * Keys of the map that getStats returns. The keys ending in _DOUBLE, _INT and _LONG, together
	 * with STATS_KILOMETERS and the STATS_BAND_ keys, hold raw numbers for sums. All other keys
	 * hold display strings, which read "onbekend" when the value is missing.
	 */
	protected static final String STATS_NOTITIES = "stats_notities";
	protected static final String STATS_PERSONEN = "stats_personen";
	protected static final String STATS_ROUTE_START = "stats_route_start";
	protected static final String STATS_ROUTE_EIND = "stats_route_eind";
	protected static final String STATS_ROUTE = "stats_route";
	protected static final String STATS_LOCATIE_NAAM_START = "stats_locatie_naam_start";
	protected static final String STATS_LOCATIE_NAAM_EIND = "stats_locatie_naam_eind";
	protected static final String STATS_AFSTAND = "stats_afstand";
	protected static final String STATS_VERBRUIK = "stats_verbruik";
	protected static final String STATS_BRANDSTOF_PRIJS = "stats_brandstofprijs";
	protected static final String STATS_BRANDSTOF_PRIJS_DOUBLE = "stats_brandstofprijs_double";
	protected static final String STATS_KM_STAND_START = "stats_km_stand_start";
	protected static final String STATS_KM_STAND_EIND = "stats_km_stand_eind";
	protected static final String STATS_KM_STAND = "stats_km_stand";
	protected static final String STATS_KM_STAND_INT = "stats_km_stand_int";
	protected static final String STATS_COSTS = "stats_costs";
	protected static final String STATS_COSTS_DOUBLE = "stats_costs_double";
	protected static final String STATS_DATE_LONG = "stats_date_long";
	protected static final String STATS_COSTS_PER_PERSON = "stats_costs_per_person";
	protected static final String STATS_COSTS_PER_KM = "stats_costs_per_km";
	protected static final String STATS_DATE = "stats_date";
	protected static final String STATS_BIJGEVULD = "stats_bijgevuld";
	protected static final String STATS_BIJGEVULD_DOUBLE = "stats_bijgevuld_double";
	protected static final String STATS_KILOMETERS = "stats_kilometers";
	protected static final String STATS_KILOMETERS_WITH_SUFFIX = "stats_kilometers_with_suffix";
	protected static final String STATS_BAND_LV = "stats_band_lv";
	protected static final String STATS_BAND_RV = "stats_band_rv";
	protected static final String STATS_BAND_LA = "stats_band_la";
	protected static final String STATS_BAND_RA = "stats_band_ra";
	protected static final String STATS_BANDEN_CHECK = "stats_banden_check";
	
	/**
	 * True once an address has been written into the trip by the foundLocation method. showVertrek
	 * and showAankomst reset it. While it is true, pressing refresh skips both the cached fix and
	 * the saved-address shortcut, so a fresh lookup runs.
	 */
	private boolean foundLocation = false;
	
	/**
	 * Modes for fillTabBar, one for each kind of screen; each mode decides which bottom-bar
	 * buttons appear.
	 */
	private int FILL_TAB_BAR_TYPE_ADD = 1;
	private int FILL_TAB_BAR_TYPE_EDIT = 2;
	private int FILL_TAB_BAR_TYPE_LIST = 3;
	private int FILL_TAB_BAR_TYPE_MENU = 4;
	private int FILL_TAB_BAR_TYPE_ONDERWEG = 5;
	private int FILL_TAB_BAR_TYPE_RITPRIJS_BEREKENEN = 6;
	
	/**
	 * Builds the shared views, registers this activity as click listener for every field, and
	 * opens the first screen: the trip menu for trips, otherwise the add form. The "type" extra is
	 * required, because getExtras() is dereferenced without a check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the app state is not valid, the method returns before any view or field is set up,
		// navigationStack included.
		if (!ObjectContainer.isAppStateValid(this)) {
			return;
		}
		
		ObjectContainer.setAnimation(this);
		
		setContentView(R.layout.gebruik_onderhoud_detail_activity);
		ObjectContainer.checkOrientation(this);
		ModuleHelper.initContentView(this);

		findViewById(R.id.backgroundView).setBackgroundColor(Color.parseColor("#eaeaea"));
		
		// The stack must exist before any show method runs, because each of them may push onto it.
		navigationStack = new ArrayList<String>();
				
		type = getIntent().getExtras().getInt("type");
		path = "";
		if (type == TYPE_KM_STAND) {
			path = "gebruik/km stand";
		} else if (type == TYPE_OLIE) {
			path = "onderhoud/olie";
		} else if (type == TYPE_BRANDSTOF) {
			path = "gebruik/brandstof";
		} else if (type == TYPE_LAMPEN) {
			path = "onderhoud/verlichting";
		} else if (type == TYPE_RUITENWISSER_VLOEISTOF) {
			path = "onderhoud/ruitenwisser vloeistof";
		} else if (type == TYPE_BANDEN) {
			path = "onderhoud/banden";
		} else if (type == TYPE_KOELVLOEISTOF) {
			path = "onderhoud/koelvloeistof";
		} else if (type == TYPE_APK) {
			path = "onderhoud/apk";
		} else if (type == TYPE_RITTEN) {
			path = "gebruik/ritten";
		}
		
		// Trips skip this call because showRitten fills the menu bar and tool bar itself a moment
		// later.
		if (type != TYPE_RITTEN) {
			fillMenuBarAndToolBar(null);
		}
		
		typeString = getTypeString(type);
		typeForDisplayString = getTypeForDisplayString(type);
   		
		findViewById(R.id.toolBar).setBackgroundColor(Color.parseColor("#eaeaea"));		
		
		// Listeners are registered once for every field, including fields that this type never
		// shows. Which fields can actually be tapped depends only on their visibility.
		findViewById(R.id.dateLayout).setOnClickListener(this);
		findViewById(R.id.kmStandLayout).setOnClickListener(this);
		findViewById(R.id.litersLayout).setOnClickListener(this);
		findViewById(R.id.priceLayout).setOnClickListener(this);
		findViewById(R.id.apkTypeLayout).setOnClickListener(this);
		findViewById(R.id.bijgevuldLayout).setOnClickListener(this);
		findViewById(R.id.aantalPersonenLayout).setOnClickListener(this);
		findViewById(R.id.categoryLayout).setOnClickListener(this);
		findViewById(R.id.notitiesLayout).setOnClickListener(this);
		findViewById(R.id.kmLayout).setOnClickListener(this);
		findViewById(R.id.verbruikLayout).setOnClickListener(this);
		findViewById(R.id.bandLVLayout).setOnClickListener(this);
		findViewById(R.id.bandRVLayout).setOnClickListener(this);
		findViewById(R.id.bandLALayout).setOnClickListener(this);
		findViewById(R.id.bandRALayout).setOnClickListener(this);
		findViewById(R.id.brandstofprijsLayout).setOnClickListener(this);
		findViewById(R.id.aankomstInvoerenTextView).setOnClickListener(this);
		findViewById(R.id.aankomstNietInvoerenTextView).setOnClickListener(this);
		findViewById(R.id.herinneringAanzettenTextView).setOnClickListener(this);
		findViewById(R.id.locationLayout).setOnClickListener(this);
		findViewById(R.id.locationRefreshImageView).setOnClickListener(this);
		findViewById(R.id.ritInvoerTextView).setOnClickListener(this);
		findViewById(R.id.ritprijsBerekenenTextView).setOnClickListener(this);
		findViewById(R.id.ritOverzichtTextView).setOnClickListener(this);
		findViewById(R.id.ritAfmakenTextView).setOnClickListener(this);
		findViewById(R.id.ritNietAfmakenTextView).setOnClickListener(this);
		
		// For trips, the "finishRit" extra jumps straight to the end-of-trip screen, but only when
		// an unfinished trip exists for the picked car. Both screens are pushed, so Back from the
		// end screen returns to the trip menu.
		if (type == TYPE_RITTEN) {
			showRitten(true);
			if (getIntent().getExtras().getBoolean("finishRit")) {
				JSONObject unfinishedRit = ObjectContainer.getUnfinishedRit(this, getPickedCarId());
				if (unfinishedRit != null) {
					currentObject = unfinishedRit;
					showAankomst(true);
				}
			}
		} else {
			showAdd(true);
		}
	}
	
	/**
	 * Shortcut for a screen without the info button.
	 */
	private LinearLayout fillMenuBarAndToolBar(String subPath) {
		return fillMenuBarAndToolBar(subPath, false);
	}
	
	/**
	 * The breadcrumb is "/" + path, optionally followed by "/" + subPath, for example
	 * "/gebruik/ritten/start rit". The returned bar layout is where addRittenToolBar appends its
	 * Start, Einde and Info icons.
	 */
	private LinearLayout fillMenuBarAndToolBar(String subPath, boolean showInfoBtn) {
		String currentPath = "/" + path;
		if (subPath != null) {
			currentPath += "/" + subPath;
		}
		ModuleHelper.fillMenuBar(this, this, currentPath);
		ArrayList<String> toolBarIconList = new ArrayList<String>();
		LinearLayout barIconLayout = ModuleHelper.fillToolBar(this, "GebruikOnderhoudActivity", this, toolBarIconList, true, showInfoBtn);
		return barIconLayout;
	}
	
	/**
	 * Location search state. locationManager and locationTimeoutTimer are non-null only while a
	 * search runs. startLocationManagerCalendar is the start time used for the elapsed-seconds
	 * rules. lastLocation is the newest fix, and it is also used as the position when an address
	 * is saved or compared.
	 */
	private LocationManager locationManager;
	private Timer locationTimeoutTimer;
	private GregorianCalendar startLocationManagerCalendar;
	private Location lastLocation;
	private boolean didStartLocationManagerFromRefreshBtn;
	
	/**
	 * Screen history. Entries are "menu", "add", "list", "edit", "onderweg", "vertrek",
	 * "aankomst", "kosten" and "ritprijs_berekenen". Many methods read the top entry to decide
	 * which fields and keys they work on.
	 */
	private ArrayList<String> navigationStack;
	
	/**
	 * Shows the trip menu. When an unfinished trip exists it offers to finish or discard that
	 * trip, otherwise it offers cost calculation, a new trip and the overview.
	 */
	private void showRitten(boolean addToNavigationStack) {
		if (addToNavigationStack) {
			navigationStack.add("menu");
		}
		fillTabBar(FILL_TAB_BAR_TYPE_MENU);
		hideAll();
		((TextView)findViewById(R.id.headerTextView)).setText("RITTEN");
		fillMenuBarAndToolBar(null);
		findViewById(R.id.listLayout).setVisibility(View.GONE);
		findViewById(R.id.menuLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.editLayout).setVisibility(View.GONE);
		
		// currentObject becomes the unfinished trip, so a later "afmaken" tap continues that same
		// object through showAankomst.
		JSONObject unfinishedRit = ObjectContainer.getUnfinishedRit(this, getPickedCarId());
		if (unfinishedRit != null) {
			currentObject = unfinishedRit;
			findViewById(R.id.ritAfmakenTextView).setVisibility(View.VISIBLE);
			findViewById(R.id.ritNietAfmakenTextView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ritprijsBerekenenTextView).setVisibility(View.VISIBLE);
			findViewById(R.id.ritInvoerTextView).setVisibility(View.VISIBLE);
			findViewById(R.id.ritOverzichtTextView).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes the location updates and cancels the poll timer. It does nothing when no search
	 * runs, so hideAll, getLocation, the manual location input and onDestroy can all call it.
	 */
	private void stopLocationManager() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);			
			locationManager = null;
		}
		if (locationTimeoutTimer != null) {
			locationTimeoutTimer.cancel();
			locationTimeoutTimer = null;
		}
	}
	
	/**
	 * Rebuilds the cost block of the cost-calculation screen from currentObject. It is called
	 * again after each input there, so the amounts follow the fields as they are filled.
	 */
	private void fillKostenRitprijsLayout() {
		LinearLayout resultLayout = (LinearLayout)findViewById(R.id.summaryLayout);
		resultLayout.removeAllViews();
		resultLayout.setVisibility(View.VISIBLE);		
		HashMap<String, Object> stats = getStats();
				
		addHeader(resultLayout, "Kosten rit", ObjectContainer.dpiToPx(25));
		
		addResultRow(resultLayout, "totaalprijs", (String)stats.get(STATS_COSTS));
		// The "ritprijs_berekenen" event is logged only when a total could be computed, that is
		// once distance, consumption and fuel price are all known.
		if (!((String)stats.get(STATS_COSTS)).equals("onbekend")) {
			ObjectContainer.log(this, "GebruikOnderhoud", "ritprijs_berekenen", "new");
		}
		addResultRow(resultLayout, "per persoon", (String)stats.get(STATS_COSTS_PER_PERSON));
		addResultRow(resultLayout, "per kilometer", (String)stats.get(STATS_COSTS_PER_KM));
		
		// The cheaper-car query is sent only when getDealer returns a value other than the one
		// compared here and the trip costs more than zero.
		if (!ObjectContainer.getDealer(this).equals("autoapp") && ((Double)stats.get(STATS_COSTS_DOUBLE) > 0)) {
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			// The clock value is used as the request id. The server is expected to echo it, and
			// onParsingDone compares the echo against this field.
			getCheaperCarId = gregorianCalendar.getTimeInMillis();
			
			String XMLBaseURL = ObjectContainer.configUrlMap.get("search") + "?os=android" +
					"&version=" + ObjectContainer.serverVersion +
					"&function=getCheaperCar" +
					"&limit=1" +
					"&getCheaperCarId=" + getCheaperCarId;
			String XMLFilterURL = "";

			// The query carries the trip distance, the total cost and the fuel price, so the
			// server can work out a cost for the same trip.
			XMLFilterURL += "&totalKilometersRit=" + (Integer)stats.get(STATS_KILOMETERS);
			XMLFilterURL += "&totalCostsRit=" + (Double)stats.get(STATS_COSTS_DOUBLE);
			XMLFilterURL += "&brandstofPrijsRit=" + (Double)stats.get(STATS_BRANDSTOF_PRIJS_DOUBLE);
			
			XMLFilterURL += "&dealer=" + ObjectContainer.getDealer(this);
			
			final String xmlURL = XMLBaseURL + XMLFilterURL;			
			
			final GebruikOnderhoudDetailActivity gebruikOnderhoudDetailActivity = this;
			// The network call runs off the UI thread. Its reply comes back through onParsingDone
			// with TAG_GET_CHEAPER_CAR.
			Thread thread = new Thread(new Runnable(){
			    @Override
			    public void run() {
			    	ObjectContainer.getXML(gebruikOnderhoudDetailActivity, gebruikOnderhoudDetailActivity, xmlURL, "object", TAG_GET_CHEAPER_CAR, null, null);			    	
			    }
			});
			thread.start();
		}
	}
	
	/**
	 * Tries a recent cached fix first and otherwise starts live updates from every enabled
	 * provider. A 100 ms poll, isLocationFound, then decides when a fix is good enough. In both
	 * cases an accepted fix ends in getLocation.
	 */
	private void startLocationManager() {
		if (ObjectContainer.devModeEnabled) {
			((TextView)findViewById(R.id.locationLayout).findViewById(R.id.textView)).setText("locatie:");
		}
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		
		if (!didStartLocationManagerFromRefreshBtn || !foundLocation) {   /* never get location from cache, when user pressed refresh button and location was provided earlier (by user or tracking) */
			// The cached fixes are tried in the order passive, network, GPS. Each is checked with
			// the looser cached-fix rules of shouldProcessLocation, and the first one accepted
			// ends the search without starting any updates.
			Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			boolean processLocation = shouldProcessLocation(location, true);
			if (processLocation) {
				lastLocation = location;
				getLocation(lastLocation);
				return;
			} else {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				processLocation = shouldProcessLocation(location, true);
				if (processLocation) {
					lastLocation = location;
					getLocation(lastLocation);
					return;
				} else {
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					processLocation = shouldProcessLocation(location, true);
					if (processLocation) {
						lastLocation = location;
						getLocation(lastLocation);
						return;
					}
				}
			}
		}
		// With neither GPS nor network enabled no fix can arrive, so the search fails at once and
		// the refresh icon is shown again.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			findViewById(R.id.locationRefreshImageView).setVisibility(View.VISIBLE);
			findViewById(R.id.locationProgressBar).setVisibility(View.GONE);
			locationFailed();
		} else {
			// Updates are requested at a 50 ms minimum interval and 0 m minimum distance.
			// onLocationChanged only stores the newest fix, and the poll judges it.
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 50, 0, this);
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 50, 0, this);
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50, 0, this);
			}
			findViewById(R.id.locationProgressBar).setVisibility(View.VISIBLE);
			findViewById(R.id.locationRefreshImageView).setVisibility(View.GONE);
			// Start time for the elapsed-seconds rules in shouldProcessLocation and for the
			// 15-second limit in isLocationFound.
			startLocationManagerCalendar = new GregorianCalendar();
			
			locationTimeoutTimer = new Timer();
			
			// Both values are reset so that the poll starts from scratch and cannot accept a fix
			// left over from an earlier search.
			locationFound = false;
			lastLocation = null;
			
			// First check after 100 ms. Timer tasks run on the timer's own thread, so the check is
			// posted to the UI thread, where it touches views and the location fields.
			locationTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					GebruikOnderhoudDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isLocationFound();
						}
					});
				}
			}, 100);
		}	
	}
	
	/**
	 * Shorthand for a failure that is not caused by the internet.
	 */
	private void locationFailed() {
		locationFailed(false);
	}
	
	/**
	 * Tells the user, restores the refresh icon, and on the trip start screen fills in the last
	 * saved address instead.
	 */
	private void locationFailed(boolean dueToInternet) {
		// Timers and background replies can call this after the activity has started finishing,
		// and the method then returns before touching any view.
		if (isFinishing()) {
			return;
		}
		
		if (ObjectContainer.devModeEnabled) {
			((TextView)findViewById(R.id.locationLayout).findViewById(R.id.textView)).setText("locatie:");
		}
		
		Toast.makeText(this, (dueToInternet) ?
				"Het adres van uw locatie kon niet worden bepaald vanwege connectieproblemen met het internet." :
				"Uw locatie kon niet worden bepaald.",
				Toast.LENGTH_SHORT).show();
		
		findViewById(R.id.locationProgressBar).setVisibility(View.GONE);
		findViewById(R.id.locationRefreshImageView).setVisibility(View.VISIBLE);
		
		// Only the start screen falls back. The last entry of the saved list is the address used
		// most recently, because getLocation moves a reused address to the end.
		if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("vertrek")) {			
			JSONArray savedLocations = ObjectContainer.getSavedLocations(this);
			if (savedLocations.length() > 0) {
				try {
					JSONObject savedLocation = savedLocations.getJSONObject(savedLocations.length() - 1);
					foundLocation(
							savedLocation.optString("city"),
							savedLocation.optString("street"),
							savedLocation.optString("houseNumber"),
							savedLocation.optString("naam")
							);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stops the updates and the poll timer, so no callback arrives after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopLocationManager();
	}
	
	/**
	 * Decides whether a fix is good enough. Cached fixes must be recent and more accurate than 500
	 * m. Live fixes are held to a stricter accuracy that loosens the longer the search has run. A
	 * null fix, or a fix without accuracy, is always rejected.
	 */
	private boolean shouldProcessLocation(Location location, boolean isCachedLocation) {
		boolean processLocation = false;
		if (location != null) {
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			long timeNow = gregorianCalendar.getTimeInMillis();
			
			long secondsElapsedSinceStartLocationManager = 0;
			long secondsElapsedSinceLocation = 0;
			if (!isCachedLocation) {
				secondsElapsedSinceStartLocationManager = (timeNow - startLocationManagerCalendar.getTimeInMillis()) / 1000;
			} else {
				// location.getTime() is in milliseconds, so despite its name this difference is in
				// milliseconds, and 300000 means five minutes. For live fixes it stays 0, so for
				// them only accuracy and elapsed time matter.
				secondsElapsedSinceLocation = timeNow - location.getTime();
			}
			if (secondsElapsedSinceLocation < 300000 && location.hasAccuracy()) {
				if (ObjectContainer.devModeEnabled) {
					((TextView)findViewById(R.id.locationLayout).findViewById(R.id.textView)).setText("locatie:" + " (nauwkeurigheid: " + location.getAccuracy() + "m)");
				}
				if (isCachedLocation) {
					if (location.getAccuracy() < 500) {
						processLocation = true;
					}
				} else {
					// Live ladder: under 100 m is accepted at once, under 150 m after 4 s, under
					// 200 m after 6 s and under 500 m after 10 s. For example, a 180 m fix is
					// rejected 5 s into the search and accepted at 7 s.
					if (location.getAccuracy() < 100) {
						processLocation = true;
					} else if (location.getAccuracy() < 150 && secondsElapsedSinceStartLocationManager > 4) {
						processLocation = true;
					} else if (location.getAccuracy() < 200 && secondsElapsedSinceStartLocationManager > 6) {
						processLocation = true;
					} else if (location.getAccuracy() < 500 && secondsElapsedSinceStartLocationManager > 10) {
						processLocation = true;
					}
				}
			}
		}
		return processLocation;
	}
	
	/**
	 * True once a fix has been accepted in the current search. It stops any poll tick that is
	 * still pending.
	 */
	private boolean locationFound = false;
	
	/**
	 * One poll tick. It accepts lastLocation if shouldProcessLocation allows it, gives up after 15
	 * s, and otherwise schedules the next tick.
	 */
	private void isLocationFound() {
		/* check if location is found */
		if (locationFound || isFinishing()) {
			return;
		}
		
		// lastLocation is still null until the first update arrives, and a null fix is rejected,
		// so the poll simply keeps waiting.
		boolean processLocation = shouldProcessLocation(lastLocation, false);

		if (processLocation) {
			getLocation(lastLocation);
		} else {
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			long timeNow = gregorianCalendar.getTimeInMillis();
			long secondsElapsedSinceStartLocationManager = (timeNow - startLocationManagerCalendar.getTimeInMillis()) / 1000;
			
			if (secondsElapsedSinceStartLocationManager > 15) {
				/* give up after 15 seconds without a usable location */
				stopLocationManager();
				locationFailed();
			} else {
				// Each tick schedules the next one-shot check 100 ms later on a new timer; the spent
				// one is cancelled so its thread ends. The loop ends when a fix is accepted, the
				// activity finishes, or 15 seconds pass.
				if (locationTimeoutTimer != null) {
					locationTimeoutTimer.cancel();
				}
				locationTimeoutTimer = new Timer();
				locationTimeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						GebruikOnderhoudDetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isLocationFound();
							}
						});
					}
				}, 100);
			}
		}
	}
	
	/**
	 * Turns an accepted fix into an address. A saved address within 100 m is used directly;
	 * otherwise a reverse lookup is started in the background.
	 */
	private void getLocation(final Location location) {		
		// The flag stops the poll and the updates end here, so only one fix is ever turned into an
		// address per search.
		locationFound = true;
		
		stopLocationManager();		
		
		// After a refresh press, once an address is known, saved addresses are skipped and the
		// lookup always runs, so the user gets a fresh result.
		if (!didStartLocationManagerFromRefreshBtn || !foundLocation) {
			/* check saved locations */
			JSONArray savedLocations = ObjectContainer.getSavedLocations(this);
			for (int i = 0; i < savedLocations.length(); i++) {
				try {
					JSONObject savedLocation = savedLocations.getJSONObject(i);
					double latitude = savedLocation.getDouble("latitude");
					double longitude = savedLocation.getDouble("longitude");
					Location savedLocationObject = new Location("");
					savedLocationObject.setLatitude(latitude);
					savedLocationObject.setLongitude(longitude);
					// A saved address within 100 m of the fix is filled in directly, and no
					// address lookup request is made. It moves to the end as the last one used,
					// which locationFailed falls back on.
					if (location.distanceTo(savedLocationObject) <= 100) {
						JSONArray newSavedLocations = new JSONArray();
						for (int j = 0; j < savedLocations.length(); j++) {
							JSONObject savedLocationForLoop = savedLocations.getJSONObject(j);
							// JSONObject does not override equals, so this compares identity and
							// drops exactly the matched entry before it is put back at the end.
							if (!savedLocation.equals(savedLocationForLoop)) {
								newSavedLocations.put(savedLocationForLoop);
							}
						}
						newSavedLocations.put(savedLocation);
						ObjectContainer.saveLocations(newSavedLocations, this);
						
						foundLocation(
								savedLocation.optString("city"),
								savedLocation.optString("street"),
								savedLocation.optString("houseNumber"),
								savedLocation.optString("naam")
								);
						
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The lookup runs off the UI thread with the fix's coordinates and its accuracy, or 1000
		// when the fix has none. Its reply arrives in onParsingDone under TAG_LOCATION, or in
		// onParsingFailed.
		new Thread(new Runnable() {
		    public void run() {
		    	ObjectContainer.getLocation(GebruikOnderhoudDetailActivity.this, GebruikOnderhoudDetailActivity.this, location.getLatitude(), location.getLongitude(),
		    			(location.hasAccuracy()) ? location.getAccuracy() : 1000, TAG_LOCATION);		    	
		    }
		  }).start();
	}

    /**
     * Only stores the newest fix. Whether it is good enough is decided by the next poll tick.
     */
    public void onLocationChanged(Location location) {
    	lastLocation = location;
    }
    
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void onProviderEnabled(String provider) {}

    public void onProviderDisabled(String provider) {}
	
    /**
     * Tags that tell onParsingDone and onParsingFailed which request a reply belongs to.
     */
    private final static int TAG_LOCATION = 1;
    private final static int TAG_GET_CHEAPER_CAR = 2;

	/**
	 * Handles the replies to background requests. A location reply fills in the trip address and
	 * records it as a saved address, and a cheaper-car reply adds a hint and a result list below
	 * the trip costs.
	 */
	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int fromTag) {
		if (fromTag == TAG_LOCATION) {
			HashMap<String, Object> returnedObject = objectList.get(0);
			// Any status other than "ok" is reported as a failure caused by the internet
			// connection.
			if (returnedObject.get("status").equals("ok")) {
				String city = (String) returnedObject.get("city");
				String street = (String) returnedObject.get("street");
				String houseNumber = (String) returnedObject.get("houseNumber");
				// After a refresh press, the address replaces nearby saved addresses only if the
				// user agrees to it. An automatic search appends it to the saved addresses right
				// away. Either way it is filled in, with a null house number shown as "".
				if (didStartLocationManagerFromRefreshBtn) {
					checkOverrideSavedLocation(city, street, houseNumber, null, false);
				} else {
					saveLocation(city, street, houseNumber, null);
				}
				foundLocation(city, street, (houseNumber == null) ? "" : houseNumber, "");
			} else {
				locationFailed(true);
			}
		} else if (fromTag == TAG_GET_CHEAPER_CAR) {
			// A reply needs at least two entries. Entry 0 echoes the request id, and entry 1 holds
			// "costsRit" and "costsDifferenceRit". A reply whose id differs from getCheaperCarId,
			// because a newer query was sent or hideAll reset the field to 0, is ignored.
			if (objectList.size() > 1) {
				HashMap<String, Object> object = objectList.get(0);
				if (object.get("getCheaperCarId") != null && object.get("getCheaperCarId").equals(String.valueOf(getCheaperCarId))) {
					// The views are only changed inside runOnUiThread, so this branch may be
					// called from any thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LinearLayout resultLayout = (LinearLayout)findViewById(R.id.summaryLayout);
							HashMap<String, Object> object = objectList.get(1);
							String costsRit = (String)object.get("costsRit");
							String costsDifferenceRit = (String)object.get("costsDifferenceRit");

							addHeader(resultLayout, "Wist u dat de brandstofkosten bij dezelfde brandstofprijs voor deze rit met onderstaande auto " + ObjectContainer.euroSign(costsRit, 2, true) + " zijn? Dat scheelt " + ObjectContainer.euroSign(costsDifferenceRit, 2, true) + "!", ObjectContainer.dpiToPx(5));
							ObjectContainer.fillScrollView(GebruikOnderhoudDetailActivity.this, GebruikOnderhoudDetailActivity.this, R.id.summaryLayout, objectList, false, 0, 20, 0, ObjectContainer.RESULT_TYPE_DEFAULT);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the bottom-bar buttons for the given screen mode and hands the list to ModuleHelper.
	 * Modes that match no branch, such as the menu and "onderweg", produce an empty bar.
	 */
	private void fillTabBar(int fillTabBarType) {
		ArrayList<Hashtable<String, Object>> tabBarIconList = new ArrayList<Hashtable<String, Object>>();
		int tabBarBackgroundResource = 0;
		
		// Trips: a save button when adding or editing. Delete, overview and share appear only once
		// both the start and the end of the trip are saved, and cost calculation always gets
		// share.
		if (type == TYPE_RITTEN) {
			if (fillTabBarType == FILL_TAB_BAR_TYPE_ADD || fillTabBarType == FILL_TAB_BAR_TYPE_EDIT) {			
				Hashtable<String, Object> tabBarIcon = null;
				
				tabBarIcon = new Hashtable<String, Object>();
				tabBarIcon.put("tag",ModuleHelper.BTN_SAVE);
				tabBarIcon.put("title","Opslaan");
				tabBarIcon.put("imageResourceId",R.drawable.footertabicon_opslaan);
				
				tabBarIconList.add(tabBarIcon);
			}
			
			boolean addShare = false;
			
			if (fillTabBarType == FILL_TAB_BAR_TYPE_EDIT) {
				if (((currentObject.optBoolean("saved_vertrek", false) &&
						currentObject.optBoolean("saved_aankomst", false)))
						) {
					Hashtable<String, Object> tabBarIcon = new Hashtable<String, Object>();
					tabBarIcon.put("tag",ModuleHelper.BTN_DELETE);
					tabBarIcon.put("title","Verwijderen");
					tabBarIcon.put("imageResourceId",R.drawable.footertabicon_verwijderen);
					tabBarIconList.add(tabBarIcon);
					
					tabBarIcon = new Hashtable<String, Object>();
					tabBarIcon.put("tag",ModuleHelper.BTN_RESULTS);
					tabBarIcon.put("title","Overzicht");
					tabBarIcon.put("imageResourceId",R.drawable.footertabicon_overzicht);
					tabBarIconList.add(tabBarIcon);
					
					addShare = true;
				}
			} 

			if (fillTabBarType == FILL_TAB_BAR_TYPE_RITPRIJS_BEREKENEN) {
				addShare = true;
			}
			
			if (addShare) {
				Hashtable<String, Object> tabBarIcon = new Hashtable<String, Object>();
				tabBarIcon.put("tag",ModuleHelper.BTN_SHARE);
				tabBarIcon.put("title","Delen");
				tabBarIcon.put("imageResourceId",R.drawable.footertabicon_delen);
				tabBarIconList.add(tabBarIcon);
			}
		} else {
			if (fillTabBarType == FILL_TAB_BAR_TYPE_ADD || fillTabBarType == FILL_TAB_BAR_TYPE_EDIT) {
				Hashtable<String, Object> tabBarIcon = null;
				
				tabBarIcon = new Hashtable<String, Object>();
				tabBarIcon.put("tag",ModuleHelper.BTN_SAVE);
				tabBarIcon.put("title","Opslaan");
				tabBarIcon.put("imageResourceId",R.drawable.footertabicon_opslaan);				
				tabBarIconList.add(tabBarIcon);
				
				if (fillTabBarType == FILL_TAB_BAR_TYPE_EDIT) {
					if (currentObject.optBoolean("saved", false)) {
						tabBarIcon = new Hashtable<String, Object>();
						tabBarIcon.put("tag",ModuleHelper.BTN_DELETE);
						tabBarIcon.put("title","Verwijderen");
						tabBarIcon.put("imageResourceId",R.drawable.footertabicon_verwijderen);
						tabBarIconList.add(tabBarIcon);
						
						tabBarIcon = new Hashtable<String, Object>();
						tabBarIcon.put("tag",ModuleHelper.BTN_RESULTS);
						tabBarIcon.put("title","Historie");
						tabBarIcon.put("imageResourceId",R.drawable.footertabicon_historie);
						tabBarIconList.add(tabBarIcon);
					} else {
						tabBarIcon = new Hashtable<String, Object>();
						tabBarIcon.put("tag",ModuleHelper.BTN_RESULTS);
						tabBarIcon.put("title","Historie");
						tabBarIcon.put("imageResourceId",R.drawable.footertabicon_historie);
						tabBarIconList.add(tabBarIcon);
					}
				} else {
					tabBarIcon = new Hashtable<String, Object>();
					tabBarIcon.put("tag",ModuleHelper.BTN_RESULTS);
					tabBarIcon.put("title","Historie");
					tabBarIcon.put("imageResourceId",R.drawable.footertabicon_historie);
					tabBarIconList.add(tabBarIcon);
				}
			} 
		}
			
		// Every type's list screen gets add, totals and CSV export.
		if (fillTabBarType == FILL_TAB_BAR_TYPE_LIST) {
			Hashtable<String, Object> tabBarIcon = null;
			
			tabBarIcon = new Hashtable<String, Object>();
			tabBarIcon.put("tag",ModuleHelper.BTN_ADD);
			tabBarIcon.put("title","Toevoegen");
			tabBarIcon.put("imageResourceId",R.drawable.footertabicon_toevoegen);
			tabBarIconList.add(tabBarIcon);
			
			tabBarIcon = new Hashtable<String, Object>();
			tabBarIcon.put("tag",ModuleHelper.BTN_TOTALS);
			tabBarIcon.put("title","Totaalcijfers");
			tabBarIcon.put("imageResourceId",R.drawable.footertabicon_stats);
			tabBarIconList.add(tabBarIcon);
			
			tabBarIcon = new Hashtable<String, Object>();
			tabBarIcon.put("tag",ModuleHelper.BTN_EXPORT);
			tabBarIcon.put("title","Exporteren (CSV)");
			tabBarIcon.put("imageResourceId",R.drawable.footertabicon_exporteren);
			tabBarIconList.add(tabBarIcon);
		}
		
		ModuleHelper.fillTabBar(this, this, tabBarIconList, tabBarBackgroundResource);
	}
	
	/**
	 * Starts a new record. Trips go to the start screen, and other types open the empty check
	 * form.
	 */
	private void showAdd(boolean addToNavigationStack) {
		// The new object must exist before fillValuesFromObject runs, so the prefills (today's
		// date, the last km reading and so on) land in it.
		createNewObject();
		if (type == TYPE_RITTEN) {
			showVertrek(true);
		} else {
			if (addToNavigationStack) {
				navigationStack.add("add");
			}
			// The order matters: reset the colours, hide everything, show this type's fields, and
			// only then fill them, because fillValuesFromObject fills visible fields only.
			setItemsInactive();
			hideAll();
			addEditItems();
			
			findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.headerTextView)).setText("CONTROLE TOEVOEGEN");
			fillMenuBarAndToolBar("controle toevoegen");
			fillValuesFromObject();
		}
		
		fillTabBar(FILL_TAB_BAR_TYPE_ADD);
	}
	
	/**
	 * Shows the fields that every check has, plus litres refilled for oil and coolant and the four
	 * tyres for the tyre check.
	 */
	private void addEditItems() {
		findViewById(R.id.row1Layout).setVisibility(View.VISIBLE);
		findViewById(R.id.dateLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.kmStandLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.notitiesLayout).setVisibility(View.VISIBLE);
		
		if (type == TYPE_OLIE || type == TYPE_KOELVLOEISTOF) {
			findViewById(R.id.bijgevuldLayout).setVisibility(View.VISIBLE);
		} else if (type == TYPE_BANDEN) {
			findViewById(R.id.bandenLayout).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shortcut for newest-first order.
	 */
	private JSONArray getObjectsSorted() {
		return getObjectsSorted(false);
	}
	
	/**
	 * Returns this type's saved records sorted by "date": newest first, or oldest first when
	 * reversed, as the CSV export uses. A record without a date counts as 0, so it sorts last, or
	 * first when reversed.
	 */
	private JSONArray getObjectsSorted(final boolean reversed) {
		JSONArray objects = ObjectContainer.getSavedObjects(this, getPickedCarId(), typeString);
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		
		for (int i = 0; i < objects.length(); i++) {
			// A slot that holds no object makes getJSONObject throw, and such a slot is left out
			// of the result.
			try {
				jsonValues.add(objects.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Collections.sort( jsonValues, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {				
				int result = 0;
				if (a.optLong("date", 0) > b.optLong("date", 0)) {
					result = (reversed) ? 1 : -1;
				} else if (a.optLong("date", 0) < b.optLong("date", 0)) {
					result = (reversed) ? -1 : 1;
				}
				return result;
			}
		});	     
		      
		JSONArray sortedJsonArray = new JSONArray(jsonValues);
		return sortedJsonArray;
	}
	
	/**
	 * Shows the saved records as tappable rows, rebuilt from storage each time, with the date,
	 * distance and cost on the first line and a type-specific status on the second.
	 */
	private void showList(boolean addToNavigationStack) {
		hideAll();
		if (addToNavigationStack) {
			navigationStack.add("list");
		}
		fillTabBar(FILL_TAB_BAR_TYPE_LIST);
		((TextView)findViewById(R.id.headerTextView)).setText((type == TYPE_RITTEN) ? "OVERZICHT" : "HISTORIE");
		fillMenuBarAndToolBar((type == TYPE_RITTEN) ? "overzicht" : "historie");
		
		findViewById(R.id.listLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
		
		//hide software keyboard
		View focusedView = getCurrentFocus();
	    if (focusedView != null) {
	        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	    
		LinearLayout listLayout = (LinearLayout)findViewById(R.id.listLayout);
		listLayout.removeAllViews();
				
		JSONArray objects = getObjectsSorted();
		
		for (int i = 0; i < objects.length(); i++) {
			final JSONObject object = objects.optJSONObject(i);
			if (object != null) {
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout rowLayout = new LinearLayout(this);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setWeightSum(3);
				
				HashMap<String, Object> stats = getStats(object);
				
				// A tap opens the stored record itself, not a copy. Trips open the info screen,
				// and checks open the edit form.
				linearLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						currentObject = object;
						objectChangedSinceLastSave = false;
						if (type == TYPE_RITTEN) {
							showKosten(true);
						} else {
							showEdit(true);
						}
					}
				});
				linearLayout.setBackgroundResource(R.drawable.overzicht_bg);
				
				TextView textView = new TextView(this);
				String date = (String)stats.get(STATS_DATE);
				// "onbekend" from getStats is turned into readable text here, or into blank for
				// distance and cost, so missing values do not clutter the row.
				if (date.equals("onbekend")) {
					date = "datum onbekend";
				}
				textView.setText(date);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setTextColor(Color.parseColor("#585858"));
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				textViewParams.weight = 1;
				rowLayout.addView(textView, textViewParams);
				
				textView = new TextView(this);
				String afstand = (String)stats.get(STATS_KILOMETERS_WITH_SUFFIX);
				if (afstand.equals("onbekend")) {
					afstand = "";
				}
				textView.setText(afstand);
				textView.setTextColor(Color.parseColor("#585858"));
				rowLayout.addView(textView, textViewParams);
				
				textView = new TextView(this);
				String costs = (String)stats.get(STATS_COSTS);
				if (costs.equals("onbekend")) {
					costs = "";
				}
				textView.setText(costs);
				textView.setTextColor(Color.parseColor("#585858"));
				rowLayout.addView(textView, textViewParams);

				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.leftMargin = ObjectContainer.dpiToPx(10);
				rowParams.rightMargin = ObjectContainer.dpiToPx(10);				
				linearLayout.addView(rowLayout, rowParams);
				
				rowLayout = new LinearLayout(this);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setWeightSum(3);
				
				textView = new TextView(this);
				String text = "";
				String textColor = "#585858";
				// The second line shows the route for trips, the refill state for oil and coolant
				// (green when nothing was refilled, red otherwise), and the tyre state for tyres.
				// Other types leave it empty.
				if (type == TYPE_RITTEN) {
					text = (String)stats.get(STATS_ROUTE);
				} else if (type == TYPE_OLIE || type == TYPE_KOELVLOEISTOF) {
					text = (String)stats.get(STATS_BIJGEVULD);
					if (text.equals("niet bijgevuld")) {
						textColor = "#14AA00";
					} else {
						textColor = "#AA0000";
					}
				} else if (type == TYPE_BANDEN) {
					// STATS_BANDEN_CHECK counts the tyres that are not marked 0. For example,
					// three tyres in order give 4 - 3 = 1, so the line reads "1 band niet in orde"
					// in red.
					int bandenCheck = (Integer)stats.get(STATS_BANDEN_CHECK);
					if (bandenCheck < 4) {
						textColor = "#AA0000";
						if (4 - bandenCheck == 1) {
							text = "1 band niet in orde";
						} else {
							text = (4 - bandenCheck) + " banden niet in orde";
						}
					} else {
						textColor = "#14AA00";
						text = "alle banden in orde";
					}
				}
				textView.setText(text);
				textView.setTextColor(Color.parseColor(textColor));
				LinearLayout.LayoutParams rowParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams2.weight = 1;
				rowLayout.addView(textView, rowParams2);

				rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.leftMargin = ObjectContainer.dpiToPx(10);
				rowParams.rightMargin = ObjectContainer.dpiToPx(10);				
				linearLayout.addView(rowLayout, rowParams);
				
				LinearLayout.LayoutParams linearLayout2Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				linearLayout2Params.topMargin = ObjectContainer.dpiToPx(7);
				linearLayout2Params.leftMargin = ObjectContainer.dpiToPx(5);
				linearLayout2Params.rightMargin = ObjectContainer.dpiToPx(5);
				linearLayout2Params.bottomMargin = ObjectContainer.dpiToPx(7);
				listLayout.addView(linearLayout, linearLayout2Params);
			}
		}
	}
	
	/**
	 * Opens an existing check in the same form as showAdd, but with a different header and an edit
	 * bar that offers delete once the check has been saved.
	 */
	private void showEdit(boolean addToNavigationStack) {
		if (addToNavigationStack) {
			navigationStack.add("edit");
		}
		setItemsInactive();
		hideAll();
		addEditItems();
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.headerTextView)).setText("CONTROLE AANPASSEN");
		fillMenuBarAndToolBar("controle aanpassen");
		fillValuesFromObject();
		
		fillTabBar(FILL_TAB_BAR_TYPE_EDIT);
	}
	
	/**
	 * Shown after the trip start is saved. It offers entering the arrival, discarding the trip, or
	 * setting a reminder.
	 */
	private void showOnderweg(boolean addToNavigationStack) {
		fillTabBar(FILL_TAB_BAR_TYPE_ONDERWEG);
		if (addToNavigationStack) {
			navigationStack.add("onderweg");
		}
		hideAll();
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		findViewById(R.id.editLayout).setVisibility(View.GONE);
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.aankomstInvoerenTextView).setVisibility(View.VISIBLE);
		findViewById(R.id.aankomstNietInvoerenTextView).setVisibility(View.VISIBLE);
		findViewById(R.id.aankomstNoticeTextView).setVisibility(View.VISIBLE);
		findViewById(R.id.herinneringAanzettenTextView).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.headerTextView)).setText("ONDERWEG");
		fillMenuBarAndToolBar("onderweg");
	}
	
	/**
	 * Trip start screen. It shows date, km reading, notes, location and persons, and starts a
	 * location search when the start has not been saved yet.
	 */
	private void showVertrek(boolean addToNavigationStack) {
		fillTabBar(FILL_TAB_BAR_TYPE_EDIT);
		if (addToNavigationStack) {
			navigationStack.add("vertrek");
		}
		findViewById(R.id.listLayout).setVisibility(View.GONE);
		setItemsInactive();		
		hideAll();
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		findViewById(R.id.editLayout).setVisibility(View.GONE);
		
		findViewById(R.id.row1Layout).setVisibility(View.VISIBLE);
		findViewById(R.id.dateLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.kmStandLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.notitiesLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.locationLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.aankomstInvoerenTextView).setVisibility(View.GONE);
		findViewById(R.id.aankomstNoticeTextView).setVisibility(View.GONE);
		findViewById(R.id.herinneringAanzettenTextView).setVisibility(View.GONE);
		findViewById(R.id.verbruikLayout).setVisibility(View.GONE);
		findViewById(R.id.brandstofprijsLayout).setVisibility(View.GONE);
		findViewById(R.id.aantalPersonenLayout).setVisibility(View.VISIBLE);
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.headerTextView)).setText("START RIT");
		LinearLayout barIconLayout = fillMenuBarAndToolBar("start rit");
		
		((TextView)findViewById(R.id.kmStandLayout).findViewById(R.id.resultTextView)).setText("");
		((TextView)findViewById(R.id.notitiesLayout).findViewById(R.id.resultTextView)).setText("");
		((TextView)findViewById(R.id.locationLayout).findViewById(R.id.resultTextView)).setText("");
		fillValuesFromObject();
	
		// Both flags are reset so a new search may use a cached fix or a saved address again.
		didStartLocationManagerFromRefreshBtn = false;
		
		foundLocation = false;
		
		if (!currentObject.optBoolean("saved_vertrek", false)) {
			startLocationManager();
		}
		
		// The Start, Einde and Info tabs appear only for a trip whose start and end are both
		// saved.
		if (currentObject.optBoolean("saved_vertrek", false) && currentObject.optBoolean("saved_aankomst", false)) {
			addRittenToolBar(barIconLayout);
		} 
	}
	
	/**
	 * Field colours: #5f5f5f for empty, #4f81a8 for a value the user gave, #3f5a70 for a value
	 * filled in automatically, and a caller-given colour, #AA0000, to flag a problem.
	 */
	private static void setItemInactive(View view) {
		view.setBackgroundColor(Color.parseColor("#5f5f5f"));
	}
	
	private static void setItemActive(View view) {
		setItemActive(view, "#4f81a8");
	}
	
	private static void setItemActive(View view, String color) {
		view.setBackgroundColor(Color.parseColor(color));
	}
	
	private static void setItemPrefilled(View view) {
		view.setBackgroundColor(Color.parseColor("#3f5a70"));
	}
	
	/**
	 * Resets the colour of every field, so no field keeps the colour it had for the previous
	 * record.
	 */
	private void setItemsInactive() {
		setItemInactive(findViewById(R.id.dateLayout));
		setItemInactive(findViewById(R.id.kmLayout));
		setItemInactive(findViewById(R.id.kmStandLayout));
		setItemInactive(findViewById(R.id.notitiesLayout));
		setItemInactive(findViewById(R.id.verbruikLayout));
		setItemInactive(findViewById(R.id.bandLVLayout));
		setItemInactive(findViewById(R.id.bandLALayout));
		setItemInactive(findViewById(R.id.bandRVLayout));
		setItemInactive(findViewById(R.id.bandRALayout));
		setItemInactive(findViewById(R.id.bijgevuldLayout));
		setItemInactive(findViewById(R.id.brandstofprijsLayout));
		setItemInactive(findViewById(R.id.aantalPersonenLayout));
		setItemInactive(findViewById(R.id.categoryLayout));
		setItemInactive(findViewById(R.id.locationLayout));
	}
	
	/**
	 * Common first step of every screen: stops any location search, hides all panels and options,
	 * and clears lastLocation.
	 */
	private void hideAll() {
		stopLocationManager();
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		findViewById(R.id.editLayout).setVisibility(View.GONE);
		
		findViewById(R.id.listLayout).setVisibility(View.GONE);
		findViewById(R.id.dateLayout).setVisibility(View.GONE);
		findViewById(R.id.kmStandLayout).setVisibility(View.GONE);
		findViewById(R.id.notitiesLayout).setVisibility(View.GONE);
		findViewById(R.id.locationLayout).setVisibility(View.GONE);
		findViewById(R.id.verbruikLayout).setVisibility(View.GONE);
		findViewById(R.id.bandenLayout).setVisibility(View.GONE);
		findViewById(R.id.bijgevuldLayout).setVisibility(View.GONE);
		findViewById(R.id.kmLayout).setVisibility(View.GONE);
		findViewById(R.id.brandstofprijsLayout).setVisibility(View.GONE);
		findViewById(R.id.categoryLayout).setVisibility(View.GONE);
		findViewById(R.id.aankomstInvoerenTextView).setVisibility(View.GONE);
		findViewById(R.id.aankomstNietInvoerenTextView).setVisibility(View.GONE);
		findViewById(R.id.aankomstNoticeTextView).setVisibility(View.GONE);
		findViewById(R.id.row1Layout).setVisibility(View.GONE);
		findViewById(R.id.herinneringAanzettenTextView).setVisibility(View.GONE);
		findViewById(R.id.aantalPersonenLayout).setVisibility(View.GONE);
		findViewById(R.id.editLayout).setVisibility(View.GONE);
		findViewById(R.id.menuLayout).setVisibility(View.GONE);
		findViewById(R.id.summaryLayout).setVisibility(View.GONE);
		
		// Invalidates any cheaper-car query still in flight; see getCheaperCarId.
		getCheaperCarId = 0;
		
		findViewById(R.id.ritprijsBerekenenTextView).setVisibility(View.GONE);
		findViewById(R.id.ritInvoerTextView).setVisibility(View.GONE);
		findViewById(R.id.ritOverzichtTextView).setVisibility(View.GONE);
		findViewById(R.id.ritAfmakenTextView).setVisibility(View.GONE);
		findViewById(R.id.ritNietAfmakenTextView).setVisibility(View.GONE);
		
		findViewById(R.id.locationProgressBar).setVisibility(View.GONE);
		findViewById(R.id.locationRefreshImageView).setVisibility(View.GONE);
		
		lastLocation = null;
	}

	/**
	 * A fresh record with the clock as its "id" and the picked car as "carID". The three-argument
	 * changeObject is used, so a new record counts as unchanged.
	 */
	private void createNewObject() {
		objectChangedSinceLastSave = false;
		currentObject = new JSONObject();
		try {
			changeObject("id", String.valueOf(new GregorianCalendar().getTimeInMillis()), false);
			changeObject("carID", ObjectContainer.getPickedCar(this).optString("id", ""), false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cost calculator. It works on a new record that is never saved and shows distance,
	 * consumption, fuel price and persons with the costs below them. The pushed stack entry makes
	 * showInputDialog recalculate after every input.
	 */
	private void showRitprijsBerekenen() {
		createNewObject();
		setItemsInactive();
		fillValuesFromObject();
		navigationStack.add("ritprijs_berekenen");
		fillTabBar(FILL_TAB_BAR_TYPE_RITPRIJS_BEREKENEN);
		hideAll();
		
		findViewById(R.id.row1Layout).setVisibility(View.VISIBLE);
		findViewById(R.id.kmLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.verbruikLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.brandstofprijsLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.aantalPersonenLayout).setVisibility(View.VISIBLE);
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.headerTextView)).setText("RITPRIJS BEREKENEN");
		fillMenuBarAndToolBar("ritprijs berekenen", true);
		fillValuesFromObject();
				
		fillKostenRitprijsLayout();
	}
	
	/**
	 * Cancels the trip reminder. The PendingIntent is built with the same action, package, request
	 * code and flags as the one scheduled in onClick, so it matches that alarm; extras play no
	 * part in the match.
	 */
	private void removeRitAfmakenReminder () {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("ReminderBroadcastReceiver");
		intent.setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Trip end screen. The date is hidden because the trip keeps its start date. Consumption and
	 * fuel price are shown here, since they are needed for the costs.
	 */
	private void showAankomst(boolean addToNavigationStack) {
		fillTabBar(FILL_TAB_BAR_TYPE_EDIT);
		setItemsInactive();
		if (addToNavigationStack) {
			navigationStack.add("aankomst");
		}
		hideAll();
		
		removeRitAfmakenReminder();
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		findViewById(R.id.editLayout).setVisibility(View.GONE);				
		
		findViewById(R.id.row1Layout).setVisibility(View.VISIBLE);
		findViewById(R.id.dateLayout).setVisibility(View.GONE);
		findViewById(R.id.kmStandLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.notitiesLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.locationLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.verbruikLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.brandstofprijsLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.categoryLayout).setVisibility(View.GONE);
		findViewById(R.id.aankomstInvoerenTextView).setVisibility(View.GONE);
		findViewById(R.id.aankomstNoticeTextView).setVisibility(View.GONE);
		findViewById(R.id.herinneringAanzettenTextView).setVisibility(View.GONE);
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.headerTextView)).setText("EINDE RIT");
		LinearLayout barIconLayout = fillMenuBarAndToolBar("einde rit");
		((TextView)findViewById(R.id.kmStandLayout).findViewById(R.id.resultTextView)).setText("");
		((TextView)findViewById(R.id.notitiesLayout).findViewById(R.id.resultTextView)).setText("");
		((TextView)findViewById(R.id.locationLayout).findViewById(R.id.resultTextView)).setText("");
		fillValuesFromObject();
		
		didStartLocationManagerFromRefreshBtn = false;
		
		foundLocation = false;
		
		// For an arrival that has not been saved yet, the km reading dialog opens at once and a
		// location search starts alongside it.
		if (!currentObject.optBoolean("saved_aankomst", false)) {
			showInputDialog(R.id.kmStandLayout);
			findViewById(R.id.locationProgressBar).setVisibility(View.VISIBLE);
			startLocationManager();
		}
		
		if (currentObject.optBoolean("saved_vertrek", false) && currentObject.optBoolean("saved_aankomst", false)) {
			addRittenToolBar(barIconLayout);
		}
	}
	
	/**
	 * Trip info screen: the summary block plus the three trip tabs.
	 */
	private void showKosten(boolean addToNavigationStack) {		
		if (addToNavigationStack) {
			navigationStack.add("kosten");
		}
		fillTabBar(FILL_TAB_BAR_TYPE_EDIT);	
		setItemsInactive();
		stopLocationManager();
		hideAll();
		LinearLayout barIconLayout = fillMenuBarAndToolBar("rit info");
		addRittenToolBar(barIconLayout);
		
		findViewById(R.id.summaryLayout).setVisibility(View.VISIBLE);
		
		findViewById(R.id.editLayout).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.headerTextView)).setText("RIT INFO");
		
		refreshSummary();
	}

	/**
	 * Adds the three trip tabs to the tool bar. The tab that matches the top of the stack
	 * ("vertrek", "aankomst" or "kosten") gets ObjectContainer's highlight colour.
	 */
	private void addRittenToolBar(LinearLayout barIconLayout) {
		Hashtable<String, Object> returnHashtable = ModuleHelper.addIconInBar(this, barIconLayout, this, ModuleHelper.BTN_TAB1, "Start", R.drawable.tabicon_startrit, false, true);
		if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("vertrek")) {
			((ImageView)returnHashtable.get("imageView")).setColorFilter(ObjectContainer.getNonWhiteColor());
		}
		
		returnHashtable = ModuleHelper.addIconInBar(this, barIconLayout, this, ModuleHelper.BTN_TAB2, "Einde", R.drawable.tabicon_einderit, false, true);
		if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("aankomst")) {
			((ImageView)returnHashtable.get("imageView")).setColorFilter(ObjectContainer.getNonWhiteColor());
		}
		
		returnHashtable = ModuleHelper.addIconInBar(this, barIconLayout, this, ModuleHelper.BTN_TAB3, "Info", R.drawable.tabicon_inforit, false, true);
		if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("kosten")) {
			((ImageView)returnHashtable.get("imageView")).setColorFilter(ObjectContainer.getNonWhiteColor());
		}
	}

	/**
	 * Fills the trip summary. Consumption, notes and persons are read from currentObject directly,
	 * with "onbekend", "geen" or a count shown when a value is missing.
	 */
	private void refreshSummary() {
		LinearLayout resultLayout = (LinearLayout)findViewById(R.id.summaryLayout);
		resultLayout.removeAllViews();
		
		addHeader(resultLayout, "Samenvatting rit", ObjectContainer.dpiToPx(15));
		
		HashMap<String, Object> stats = getStats();
		
		addResultRow(resultLayout, "datum", (String)stats.get(STATS_DATE));
		addResultRow(resultLayout, "afstand", (String)stats.get(STATS_AFSTAND));
		addResultRow(resultLayout, "route", (String)stats.get(STATS_ROUTE));
		addResultRow(resultLayout, "kmstand start", (String)stats.get(STATS_KM_STAND_START));
		addResultRow(resultLayout, "kmstand eind", (String)stats.get(STATS_KM_STAND_EIND));
		addResultRow(resultLayout, "brandstof liter prijs", (String)stats.get(STATS_BRANDSTOF_PRIJS));
		
		String verbruik = currentObject.optString("verbruik", "onbekend");
		addResultRow(resultLayout, "verbruik auto", verbruik);
		String notities = currentObject.optString("notities", "geen");
		addResultRow(resultLayout, "notities", notities);
		int personen = currentObject.optInt("personen", 0);
		String personenForDisplay = "onbekend";
		if (personen != 0) {
			personenForDisplay = String.valueOf(personen);
		}
		addResultRow(resultLayout, "aantal personen", personenForDisplay);
		
		addHeader(resultLayout, "Kosten rit", ObjectContainer.dpiToPx(25));
		addResultRow(resultLayout, "totaalprijs", (String)stats.get(STATS_COSTS));
		addResultRow(resultLayout, "per persoon", (String)stats.get(STATS_COSTS_PER_PERSON));
		addResultRow(resultLayout, "per kilometer", (String)stats.get(STATS_COSTS_PER_KM));
	}
		
	/**
	 * Stats of the record on screen, with units and euro signs.
	 */
	private HashMap<String, Object> getStats() {
		return getStats(currentObject);
	}
	
	/**
	 * Display variant of getStats.
	 */
	private static HashMap<String, Object> getStats(JSONObject object) {
		return getStats(object, true);
	}
	
	/**
	 * Months are zero-based in Calendar, hence the + 1. Month 3 gives "03-" followed by the year.
	 */
	private static String yearMonthForDisplay(GregorianCalendar dateCalendar) {
		int month = dateCalendar.get(Calendar.MONTH) + 1;
		String monthString = String.valueOf(month);
		if (monthString.length() == 1) {
			monthString = "0" + monthString;
		}
		return monthString + "-"  + dateCalendar.get(Calendar.YEAR);
	}
	
	/**
	 * Formats as day-month-year with two-digit day and month; day 5 of month 3 gives "05-03-"
	 * followed by the year.
	 */
	private static String dateForDisplay(GregorianCalendar dateCalendar) {
		int day = dateCalendar.get(Calendar.DATE);
		String dayString = String.valueOf(day);
		if (dayString.length() == 1) {
			dayString = "0" + dayString;
		}
		int month = dateCalendar.get(Calendar.MONTH) + 1;
		String monthString = String.valueOf(month);
		if (monthString.length() == 1) {
			monthString = "0" + monthString;
		}
		return dayString + "-" + yearMonthForDisplay(dateCalendar);
	}
	
	/**
	 * Appends the 24-hour time, so 7:05:09 becomes "_07:05:09". It is used for the export date in
	 * the mail and the CSV.
	 */
	private static String dateAndTimeForDisplay(GregorianCalendar dateCalendar) {
		int hours = dateCalendar.get(Calendar.HOUR_OF_DAY);
		String hoursString = String.valueOf(hours);
		if (hoursString.length() == 1) {
			hoursString = "0" + hoursString;
		}
		int minutes = dateCalendar.get(Calendar.MINUTE);
		String minutesString = String.valueOf(minutes);
		if (minutesString.length() == 1) {
			minutesString = "0" + minutesString;
		}
		int seconds = dateCalendar.get(Calendar.SECOND);
		String secondsString = String.valueOf(seconds);
		if (secondsString.length() == 1) {
			secondsString = "0" + secondsString;
		}
		return dateForDisplay(dateCalendar) + "_" + hoursString + ":" + minutesString + ":" + secondsString;
	}
	
	/**
	 * Derives every value shown for a record. With displaySuffixAndPrefix it adds units, euro
	 * signs and readable defaults; without it, as the CSV export and the totals use, the values
	 * stay closer to raw numbers. Missing values become "onbekend" or 0, so callers never get null
	 * for these keys.
	 */
	protected static HashMap<String, Object> getStats(JSONObject object, boolean displaySuffixAndPrefix) {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();

		long date = object.optLong("date", 0);
		returnMap.put(STATS_DATE_LONG, date);
		String dateForDisplay = "onbekend";
		// A missing date stays 0 and is shown as "onbekend".
		if (date != 0) {
			GregorianCalendar dateCalendar = new GregorianCalendar();
			dateCalendar.setTimeInMillis(date);
			dateForDisplay = dateForDisplay(dateCalendar);
		}
		returnMap.put(STATS_DATE, dateForDisplay);

		int kilometers = 0;
		int kmstand_vertrek = object.optInt("kmstand_vertrek", 0);
		int kmstand_aankomst = object.optInt("kmstand_aankomst", 0);
		// A trip's distance is the end reading minus the start reading, for example 45120 to 45210
		// gives 90. Without both readings the "kilometers" key is used, which the cost calculator
		// fills in.
		if (object.has("kmstand_vertrek") && object.has("kmstand_aankomst")) {
			if (kmstand_vertrek > kmstand_aankomst) {
				/* use 0, otherwise the statistics would show negative distances */
				kilometers = 0; 
			} else {
				kilometers = kmstand_aankomst - kmstand_vertrek;
			}
		} else if (object.has("kilometers")) {
			kilometers = object.optInt("kilometers", 0);
		}
		returnMap.put(STATS_KILOMETERS, kilometers);

		// A missing tyre value (-1) counts as in order, just like 1. Only an explicit 0 counts as
		// not in order.
		int banden = 0;
		
		returnMap.put(STATS_BAND_LV, object.optInt("band_lv", -1));
		if ((Integer)returnMap.get(STATS_BAND_LV) != 0) {
			banden = banden + 1;
		}
		
		returnMap.put(STATS_BAND_RV, object.optInt("band_rv", -1));
		if ((Integer)returnMap.get(STATS_BAND_RV) != 0) {
			banden = banden + 1;
		}
		
		returnMap.put(STATS_BAND_LA, object.optInt("band_la", -1));
		if ((Integer)returnMap.get(STATS_BAND_LA) != 0) {
			banden = banden + 1;
		}
		
		returnMap.put(STATS_BAND_RA, object.optInt("band_ra", -1));
		if ((Integer)returnMap.get(STATS_BAND_RA) != 0) {
			banden = banden + 1;
		}
		
		returnMap.put(STATS_BANDEN_CHECK, banden);
		
		// In display mode a positive value reads like "2,50 liter bijgevuld" (digits depend on the
		// locale) and 0 reads "niet bijgevuld". In raw mode it is always the number with two
		// decimals.
		String bijgevuldForDisplay = "niet bijgevuld";
		double bijgevuld = object.optDouble("bijgevuld", 0);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		if (displaySuffixAndPrefix && bijgevuld > 0) {
			bijgevuldForDisplay = nf.format(bijgevuld) + " liter bijgevuld";
		} else if (!displaySuffixAndPrefix) {
			bijgevuldForDisplay = nf.format(bijgevuld);
		}
		returnMap.put(STATS_BIJGEVULD, bijgevuldForDisplay);
		returnMap.put(STATS_BIJGEVULD_DOUBLE, bijgevuld);
		
		String kilometersWithSuffix = "onbekend";
		if (kilometers != 0) {
			kilometersWithSuffix = String.valueOf(kilometers);
			if (displaySuffixAndPrefix) {
				kilometersWithSuffix += " km";
			}
		} 
		returnMap.put(STATS_KILOMETERS_WITH_SUFFIX, kilometersWithSuffix);

		String kmstandStart = "onbekend";
		if (kmstand_vertrek != 0) {
			kmstandStart = String.valueOf(kmstand_vertrek);
		}
		returnMap.put(STATS_KM_STAND_START, kmstandStart);

		// Single km reading used by the check types. Trips use the start and end readings instead.
		int kmstand = object.optInt("kmstand", 0);
		String kmstandForDisplay = "onbekend";
		if (kmstand != 0) {
			kmstandForDisplay = String.valueOf(kmstand);
		}
		returnMap.put(STATS_KM_STAND_INT, kmstand);
		returnMap.put(STATS_KM_STAND, kmstandForDisplay);

		String kmstandEind = "onbekend";
		if (kmstand_aankomst != 0) {
			kmstandEind = String.valueOf(kmstand_aankomst);
		}
		returnMap.put(STATS_KM_STAND_EIND, kmstandEind);

		String costs = "onbekend";
		String costsPerKm = "onbekend";
		String costsPerPersoon = "onbekend";

		String brandstofPrijs = object.optString("brandstofprijs", "");
		String brandstofPrijsForDisplay = "onbekend";
		double costsDouble = 0;
		double brandstofPrijsDouble = 0;
		// The price may be typed with a comma. It is turned into a dot for parsing, so "1,85"
		// becomes 1.85, and a value that cannot be parsed leaves 0.
		if (!brandstofPrijs.equals("")) {
			if (displaySuffixAndPrefix) {
				brandstofPrijsForDisplay = ObjectContainer.euroSign(brandstofPrijs.replaceAll(",", "."), -1);
			} else {
				brandstofPrijsForDisplay = brandstofPrijs;
			}
			try {
				brandstofPrijsDouble = Double.valueOf(brandstofPrijs.replaceAll(",", "."));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		// Costs need a distance, a price and a consumption. A consumption stored as "1 : 15" means
		// 15 km per litre, so with 1.80 per litre the cost per km is 1.80 / 15 = 0.12, and 120 km
		// costs 14.40.
		if (kilometers != 0 && !object.optString("brandstofprijs", "").equals("") && !object.optString("verbruik", "").equals("")) {
			try {			
				String verbruik = object.optString("verbruik", ""); 
				double verbruikDouble = Double.valueOf(verbruik.replaceAll("1 : ", "").replaceAll(",", "."));
				double costsPerKmDouble = brandstofPrijsDouble / verbruikDouble;			
				costsDouble = costsPerKmDouble * kilometers;
				NumberFormat f = NumberFormat.getInstance();
				f.setMaximumFractionDigits(2);
				if (displaySuffixAndPrefix) {
					costs = ObjectContainer.euroSign(costsDouble);
					costsPerKm = ObjectContainer.euroSign(costsPerKmDouble);
					
				} else {
					costs = f.format(costsDouble);
					costsPerKm = f.format(costsPerKmDouble);
				}
				// Divided by the number of persons when one is given: 14.40 for two persons gives
				// 7.20 each.
				if (object.optInt("personen", 0) != 0) {
					double costsPerPersoonDouble = costsDouble / (double)object.optInt("personen", 0);
					if (displaySuffixAndPrefix) {
						costsPerPersoon = ObjectContainer.euroSign(costsPerPersoonDouble);
					} else {
						costsPerPersoon = f.format(costsPerPersoonDouble);
					}
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		String distanceText = "onbekend";
		if (kilometers > 0) {
			distanceText = String.valueOf(kilometers);
			if (displaySuffixAndPrefix) {
				distanceText += " km";
			}
		}
		returnMap.put(STATS_AFSTAND, distanceText);

		returnMap.put(STATS_VERBRUIK, object.optString("verbruik", "onbekend"));
		returnMap.put(STATS_NOTITIES, object.optString("notities", (displaySuffixAndPrefix) ? "geen" : ""));
		
		int personen = object.optInt("personen", 0);
		String personenForDisplay = "onbekend";
		if (personen != 0) {
			personenForDisplay = String.valueOf(personen);
		}
		returnMap.put(STATS_PERSONEN, personenForDisplay);
		
		// Route endpoints are built from the stored address parts. The location name is left out
		// in raw mode because the CSV has separate name columns.
		String location = ObjectContainer.getLocation(
				object.optString("city_vertrek"), object.optString("street_vertrek"), object.optString("house_number_vertrek"),
				(displaySuffixAndPrefix) ? object.optString("naam_vertrek") : null
				);
		if (location.equals("")) {
			location = "onbekend";
		}
		String locationAankomst = ObjectContainer.getLocation(
				object.optString("city_aankomst"), object.optString("street_aankomst"), object.optString("house_number_aankomst"),
				(displaySuffixAndPrefix) ? object.optString("naam_aankomst") : null
				);
		if (locationAankomst.equals("")) {
			locationAankomst = "onbekend";
		}
		// The route reads as start " > " end, with "onbekend" on either side that has no address.
		String locationText = location + " > " + locationAankomst;
		returnMap.put(STATS_LOCATIE_NAAM_START, object.optString("naam_vertrek", (displaySuffixAndPrefix) ? "onbekend" :""));
		returnMap.put(STATS_ROUTE_START, location);
		returnMap.put(STATS_LOCATIE_NAAM_EIND, object.optString("naam_aankomst", (displaySuffixAndPrefix) ? "onbekend" : ""));
		returnMap.put(STATS_ROUTE_EIND, locationAankomst);
		returnMap.put(STATS_ROUTE, locationText);
		returnMap.put(STATS_COSTS, costs);
		returnMap.put(STATS_COSTS_DOUBLE, costsDouble);
		returnMap.put(STATS_COSTS_PER_KM, costsPerKm);
		returnMap.put(STATS_COSTS_PER_PERSON, costsPerPersoon);
		returnMap.put(STATS_BRANDSTOF_PRIJS, brandstofPrijsForDisplay);
		returnMap.put(STATS_BRANDSTOF_PRIJS_DOUBLE, brandstofPrijsDouble);
		
		return returnMap;
	}
	
	/**
	 * Adds one label and value row. Both texts share the same weight parameters, so they split the
	 * row in two equal halves.
	 */
	private void addResultRow(LinearLayout resultLayout, String indexString, String valueString) {
		LinearLayout row = new LinearLayout(this);
		row.setWeightSum(2);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundResource(R.drawable.result_row);

		TextView headerText = new TextView(this);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		headerText.setText(indexString);
		headerText.setTextColor(Color.DKGRAY);
		headerText.setIncludeFontPadding(false);
		headerText.setMinWidth(ObjectContainer.dpiToPx(150));
		LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		headerTextParams.leftMargin = ObjectContainer.dpiToPx(10);
		row.addView(headerText, headerTextParams);

		headerText = new TextView(this);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		headerText.setMinWidth(ObjectContainer.dpiToPx(150));
		headerText.setText(valueString);
		headerText.setTextColor(Color.parseColor("#3f5a70"));
		headerText.setIncludeFontPadding(false);
		row.addView(headerText, headerTextParams);

		row.setPadding(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(5), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(5));		
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		rowParams.topMargin = ObjectContainer.dpiToPx(1);
		rowParams.bottomMargin = ObjectContainer.dpiToPx(2);
		resultLayout.addView(row, rowParams);
	}

	/**
	 * Adds a bold section title. paddingTop sets the gap to the content above it.
	 */
	private void addHeader(LinearLayout resultLayout, String title, int paddingTop) {
		TextView headerText = new TextView(this);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerText.setText(title);
		headerText.setTextColor(Color.DKGRAY);
		headerText.setIncludeFontPadding(false);
		headerText.setTypeface(Typeface.DEFAULT_BOLD);
		headerText.setGravity(Gravity.LEFT);
		headerText.setPadding(ObjectContainer.dpiToPx(10), paddingTop, ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(5));
		headerText.setMinimumWidth(ObjectContainer.dpiToPx(150));
		LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		resultLayout.addView(headerText, headerTextParams);
	}
	
	/**
	 * Copies currentObject into the visible fields and fills empty fields with defaults. Defaults
	 * are written with the three-argument changeObject, so they do not count as unsaved changes.
	 * Only visible fields are touched, so it must run after the screen has shown its fields.
	 */
	private void fillValuesFromObject() {
		if (findViewById(R.id.dateLayout).getVisibility() == View.VISIBLE) {
			GregorianCalendar date = new GregorianCalendar();
			// A record without a date gets today's date, written into it and shown with the
			// prefill colour.
			if (currentObject.optLong("date", 0) != 0) {
				date.setTimeInMillis(currentObject.optLong("date", 0));
				setItemActive(findViewById(R.id.dateLayout));
			} else {
				setItemPrefilled(findViewById(R.id.dateLayout));
				try {
					changeObject("date", date.getTimeInMillis(), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String dateNow = dateForDisplay(date);
			((TextView)findViewById(R.id.dateLayout).findViewById(R.id.resultTextView)).setText(dateNow);
		}
		
		// On the trip end screen the arrival keys are read and written, on every other screen the
		// departure keys.
		boolean fillingInAankomst = false;
		if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("aankomst")) {
			fillingInAankomst = true;
		}
		
		if (findViewById(R.id.locationLayout).getVisibility() == View.VISIBLE) {
			String location;
			if (fillingInAankomst) {
				location = ObjectContainer.getLocation(
						currentObject.optString("city_aankomst"), currentObject.optString("street_aankomst"), currentObject.optString("house_number_aankomst"),
						currentObject.optString("naam_aankomst")
						);
			} else {
				location = ObjectContainer.getLocation(
						currentObject.optString("city_vertrek"), currentObject.optString("street_vertrek"), currentObject.optString("house_number_vertrek"),
						currentObject.optString("naam_vertrek")
						);
			}
			((TextView)findViewById(R.id.locationLayout).findViewById(R.id.resultTextView)).setText(location);
			if (!location.equals("")) {
				setItemActive(findViewById(R.id.locationLayout));
			}
		}
		
		if (findViewById(R.id.kmStandLayout).getVisibility() == View.VISIBLE) {
			String kmstandKey = "kmstand";
			if (type == TYPE_RITTEN) {				
				if (fillingInAankomst) {
					kmstandKey = "kmstand_aankomst";
				} else {
					kmstandKey = "kmstand_vertrek";
				}
			}
			
			int kmstand = currentObject.optInt(kmstandKey);
			
			boolean prefill = false;
			mustPrefill:
			{
				// A km reading is prefilled only for a record that was never saved, and for trips
				// only while neither half is saved. An unfinished trip's arrival therefore shows
				// its own stored value, or stays blank.
				if (type == TYPE_RITTEN) {
					if (!currentObject.optBoolean("saved_vertrek", false) && !currentObject.optBoolean("saved_aankomst", false)) {
						prefill = true;
						break mustPrefill;
					}
				} else {
					if (!currentObject.optBoolean("saved", false)) {
						prefill = true;
						break mustPrefill;
					}
				}
			}
			if (prefill) {
				// The last km reading entered for this car is remembered in preferences under
				// "kmstand_" plus the car id.
				SharedPreferences prefs = this.getSharedPreferences("input_values", MODE_PRIVATE);
				kmstand = prefs.getInt("kmstand_" + getPickedCarId(), 0);
				if (kmstand != 0) {
					setItemPrefilled(findViewById(R.id.kmStandLayout));
					try {
						changeObject(kmstandKey, kmstand, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			} else {
				if (kmstand != 0) {
					setItemActive(findViewById(R.id.kmStandLayout));
				}
			}			
			((TextView)findViewById(R.id.kmStandLayout).findViewById(R.id.resultTextView)).setText((kmstand == 0) ? "" : String.valueOf(kmstand));
		}
		
		if (findViewById(R.id.notitiesLayout).getVisibility() == View.VISIBLE) {
			String notities = currentObject.optString("notities", "");
			((TextView)findViewById(R.id.notitiesLayout).findViewById(R.id.resultTextView)).setText(notities);
			if (!notities.equals("")) {
				setItemActive(findViewById(R.id.notitiesLayout));
			}
		}
		
		fillValueBand(R.id.bandLVLayout, "band_lv");
		fillValueBand(R.id.bandRVLayout, "band_rv");
		fillValueBand(R.id.bandLALayout, "band_la");
		fillValueBand(R.id.bandRALayout, "band_ra");
		
		if (findViewById(R.id.verbruikLayout).getVisibility() == View.VISIBLE) {
			String verbruik = currentObject.optString("verbruik", "");
			
			if (verbruik.equals("")) {
				// An empty consumption is taken from the car unless the trip is finished. The car
				// stores it as litres per 100 km, so 6.5 becomes "1 : " followed by 100 / 6.5 =
				// 15.38, formatted in the default locale.
				if (!currentObject.optBoolean("saved_vertrek", false) || !currentObject.optBoolean("saved_aankomst", false)) {
					JSONObject jsonObject = ObjectContainer.getPickedCar(this);
					verbruik = jsonObject.optString("verbruik", "");
					double verbruikDouble = 0;
					if (!verbruik.equals("")) {
						try {
							verbruikDouble = Double.parseDouble(verbruik.replaceAll(",", "."));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					}
					if (verbruikDouble != 0) {
						/* car stores litres per 100 km, shown here as "1 : km per litre" */
						double verbruik1OpDouble = 100 / verbruikDouble;
						NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
						f.setMaximumFractionDigits(2);
						verbruik = "1 : " + f.format(verbruik1OpDouble);
					}
				}
				if (!verbruik.equals("")) {
					setItemPrefilled(findViewById(R.id.verbruikLayout));
					try {
						changeObject("verbruik", verbruik, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				setItemActive(findViewById(R.id.verbruikLayout));
			}
			((TextView)findViewById(R.id.verbruikLayout).findViewById(R.id.resultTextView)).setText(verbruik);
		}
		
		// An empty fuel price is taken from the last price entered anywhere, except for a finished
		// trip.
		if (findViewById(R.id.brandstofprijsLayout).getVisibility() == View.VISIBLE) {
			String brandstofprijs = currentObject.optString("brandstofprijs", "");
			if (brandstofprijs.equals("")) {
				if (!currentObject.optBoolean("saved_vertrek", false) || !currentObject.optBoolean("saved_aankomst", false)) {
					SharedPreferences prefs = getSharedPreferences("input_values", MODE_PRIVATE);
					brandstofprijs = prefs.getString("brandstofprijs", "");
				} 
				if (!brandstofprijs.equals("")) {
					setItemPrefilled(findViewById(R.id.brandstofprijsLayout));
					try {
						changeObject("brandstofprijs", brandstofprijs, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			} else {
				setItemActive(findViewById(R.id.brandstofprijsLayout));
			}
			if (!brandstofprijs.equals("")) {
				brandstofprijs = ObjectContainer.euroSign(brandstofprijs, -1);
			}
			((TextView)findViewById(R.id.brandstofprijsLayout).findViewById(R.id.resultTextView)).setText(brandstofprijs);
		}
		
		if (findViewById(R.id.bijgevuldLayout).getVisibility() == View.VISIBLE) {
			// -1 marks a missing value. It becomes 0 and is shown as prefilled, and a positive
			// stored value is shown in red.
			double bijgevuld = currentObject.optDouble("bijgevuld", -1);
			
			if (bijgevuld == -1) {
				bijgevuld = 0;
				setItemPrefilled(findViewById(R.id.bijgevuldLayout));
				try {
					changeObject("bijgevuld", bijgevuld, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (bijgevuld > 0) {
					setItemActive(findViewById(R.id.bijgevuldLayout), "#AA0000");
				} else {
					setItemActive(findViewById(R.id.bijgevuldLayout));
				}
			}
			NumberFormat f = NumberFormat.getInstance();
			f.setMaximumFractionDigits(2);
			f.setMinimumFractionDigits(2);
			((TextView)findViewById(R.id.bijgevuldLayout).findViewById(R.id.resultTextView)).setText(f.format(bijgevuld));
		}
		
		if (findViewById(R.id.aantalPersonenLayout).getVisibility() == View.VISIBLE) {
			
			int personen = currentObject.optInt("personen", 0);
			// Prefilled with 1 person unless the trip has been finished. A finished trip with no
			// persons shows blank.
			if (personen == 0 && !currentObject.optBoolean("saved_aankomst", false)) {
				/* prefill with 1 person unless the rit has been finished, so costs per person can be calculated */
				personen = 1;
				try {
					changeObject("personen", personen, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setItemPrefilled(findViewById(R.id.aantalPersonenLayout));
			} else {
				setItemActive(findViewById(R.id.aantalPersonenLayout));
			}
			((TextView)findViewById(R.id.aantalPersonenLayout).findViewById(R.id.resultTextView)).setText((personen == 0) ? "" : String.valueOf(personen));
		}

		// Distance of the cost calculator. 0 stays blank and keeps the inactive colour.
		if (findViewById(R.id.kmLayout).getVisibility() == View.VISIBLE) {
			int kilometers = currentObject.optInt("kilometers", 0);
			((TextView)findViewById(R.id.kmLayout).findViewById(R.id.resultTextView)).setText(
					(kilometers == 0) ? "" : String.valueOf(kilometers)
					);
			if (kilometers != 0) {
				setItemActive(findViewById(R.id.kmLayout));
			}
		}
	}
	
	/**
	 * A trip counts as saved only when both its start and its end are saved; every other type uses
	 * its "saved" flag.
	 */
	private boolean savedCurrentObject() {
		if (type == TYPE_RITTEN) {
			return (currentObject.optBoolean("saved_vertrek", false) &&
					currentObject.optBoolean("saved_aankomst", false));
		}
		return currentObject.optBoolean("saved", false);
	}
	
	/**
	 * Shows a tyre as "in orde" unless it is stored as 0. A missing value is stored as 1, so an
	 * untouched tyre is saved as in order.
	 */
	private void fillValueBand(int viewId, String bandPart) {
		if (findViewById(viewId).getVisibility() == View.VISIBLE) {
			int bandOfOranje = currentObject.optInt(bandPart, -1);
		
			((TextView)findViewById(viewId).findViewById(R.id.resultTextView)).setText((bandOfOranje == 0) ? "niet in orde" : "in orde");
			
			if (bandOfOranje == -1) {
				setItemPrefilled(findViewById(viewId));
				try {
					changeObject(bandPart, 1, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (bandOfOranje == 0) {
				setItemActive(findViewById(viewId), "#AA0000");
			} else {
				setItemActive(findViewById(viewId));
			}
		}
	}

	/**
	 * Writes currentObject into this type's stored array, replacing the entry with the same "id"
	 * or appending it as a new one, and clears the unsaved-changes flag.
	 */
	private void saveObject() {
		try {
			// This call marks the object as changed, but the flag is cleared right after it, so a
			// save always ends with no pending changes.
			changeObject("saved", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				
		objectChangedSinceLastSave = false;
		
		JSONArray objects = ObjectContainer.getSavedObjects(this, getPickedCarId(), typeString);
		boolean foundExistingObject = false;
		for (int i = 0; i < objects.length(); i++) {
			try {
				if (objects.getJSONObject(i).optString("id", "").equals(currentObject.optString("id", ""))) {
					objects.put(i, currentObject);
					foundExistingObject = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
				
		if (!foundExistingObject) {
			objects.put(currentObject);
		}
				
		ObjectContainer.saveObjects(objects, this, getPickedCarId(), typeString);							
	}
	
	/**
	 * Id of the car picked in ObjectContainer, or "" when it has none. Storage and the km reading
	 * preference are keyed by it.
	 */
	private String getPickedCarId() {
		JSONObject pickedCar = ObjectContainer.getPickedCar(this);
		return pickedCar.optString("id", ""); 
	}
	
	/**
	 * The matched slot is set to null rather than removed, so readers that use optJSONObject skip
	 * it. When no id matches, the array is written back unchanged.
	 */
	private void deleteObject() {
		JSONArray objects = ObjectContainer.getSavedObjects(this, getPickedCarId(), typeString);
		for (int i = 0; i < objects.length(); i++) {
			try {
				if (objects.getJSONObject(i).optString("id", "").equals(currentObject.optString("id", ""))) {
					objects.put(i, null);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
				
		ObjectContainer.saveObjects(objects, this, getPickedCarId(), typeString);
	}
	
	/**
	 * Central click handler. Bar buttons are told apart by their tag, and all other views by their
	 * id.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Bar buttons share one id and carry their action as a String tag, so every branch in this
		// block relies on the tag being a String.
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			String tag = (String)v.getTag();
			if (((String)(v.getTag())).equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			} else if (((String)(v.getTag())).equals(ModuleHelper.BTN_BACK)) {
				goBack();
			} else if (((String)(v.getTag())).equals(ModuleHelper.BTN_INFO)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Met 'Ritprijs berekenen' kun u vooraf inschatten wat de brandstofkosten zijn van een ritje.").setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else if (tag.equals(ModuleHelper.BTN_ADD)) {
				showAdd(true);
			} else if (((String)(v.getTag())).equals(ModuleHelper.BTN_TAB1)) {
				showVertrek(true);
			} else if (((String)(v.getTag())).equals(ModuleHelper.BTN_TAB2)) {
				showAankomst(true);
			} else if (((String)(v.getTag())).equals(ModuleHelper.BTN_TAB3)) {
				showKosten(true);
			} else if (tag.equals(ModuleHelper.BTN_SAVE)) {
				// Saving a trip depends on the screen on top: the end screen finishes the trip,
				// the info screen saves and returns to the list, and the start screen either saves
				// in place or parks the trip as unfinished.
				if (type == TYPE_RITTEN) {
					if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("aankomst")) {
						Toast.makeText(this, "Opgeslagen", Toast.LENGTH_SHORT).show();
						// A trip that is already finished is just saved in place, and the screen
						// stays.
						if (currentObject.optBoolean("saved_vertrek", false) && currentObject.optBoolean("saved_aankomst", false)) {
							saveObject();
						} else {
							// First save of the end: both flags are set, the trip is stored in the
							// list, its unfinished copy is deleted, and the info screen opens.
							ObjectContainer.log(this, "GebruikOnderhoud", typeString, "new");
							try {
								changeObject("saved_aankomst", true);
								changeObject("saved", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							saveObject();
							ObjectContainer.deleteUnfinishedRit(this, getPickedCarId());
						
							showKosten(true);
						}
					} else if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("kosten")) {
						Toast.makeText(this, "Opgeslagen", Toast.LENGTH_SHORT).show();
						saveObject();
						// Every "list" entry is removed before showList pushes a new one, so the
						// stack never holds two list screens.
						removeObjectFromNavigationStack();
						while (navigationStack.contains("list")) {
							navigationStack.remove("list");
						}						
						showList(true);						
					} else if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("vertrek")) {
						if (currentObject.optBoolean("saved_vertrek", false) && currentObject.optBoolean("saved_aankomst", false)) {
							Toast.makeText(this, "Opgeslagen", Toast.LENGTH_SHORT).show();
							saveObject();
						} else {
							/* save unfinished rit */
							try {
								changeObject("saved_vertrek", true);
								changeObject("saved", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ObjectContainer.saveUnfinishedRit(currentObject, this, getPickedCarId());
							
							showOnderweg(true);
						}
					}
				} else {
					// The "new" event is logged only for a check that has not been saved before.
					if (!savedCurrentObject()) {
						ObjectContainer.log(this, "GebruikOnderhoud", typeString, "new");
					}
					saveObject();
					/* check if user is adding or editing */
					if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("add")) {
						/* if adding, after saving, go back */
						goBack();
					} else {
						removeObjectFromNavigationStack();
					}
					Toast.makeText(this, "Opgeslagen", Toast.LENGTH_SHORT).show();
				}
			} else if (tag.equals(ModuleHelper.BTN_EXPORT)) {
				exportCSV();
			} else if (tag.equals(ModuleHelper.BTN_TOTALS)) {
				showTotals();
			} else if (tag.equals(ModuleHelper.BTN_SHARE)) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				
				// Share text from the current trip's stats. The per-person amount is added only
				// when it differs from the total, so a one-person trip shows the total once.
				HashMap<String, Object> stats = getStats();
				String shareText = "";
				if (stats.get(STATS_COSTS).equals("onbekend")) {
					shareText = "Handig, mijn ritten bijhouden met inzicht van de kosten";
				} else {
					shareText = "Totale kosten rit: " + (String)stats.get(STATS_COSTS);
					
					if (!stats.get(STATS_COSTS).equals(stats.get(STATS_COSTS_PER_PERSON))) {
						shareText = shareText + ", per persoon: " + (String)stats.get(STATS_COSTS_PER_PERSON);
					}
				}
				shareText = shareText + " #AutoApp";
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				
				startActivity(Intent.createChooser(sharingIntent, "Delen via:"));  
			} else if (tag.equals(ModuleHelper.BTN_DELETE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String message = "Wilt u deze controle verwijderen?";
				if (type == TYPE_RITTEN) {
					message = "Wilt u deze rit verwijderen?";
				}
				builder.setMessage(message).setTitle("")
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {						
					public void onClick(DialogInterface dialog, int id) {
						ObjectContainer.log(GebruikOnderhoudDetailActivity.this, "GebruikOnderhoud", typeString, "removed");
						// Deleting a trip also removes any unfinished copy of it before the list
						// entry is removed.
						if (type == TYPE_RITTEN) {
							ObjectContainer.deleteUnfinishedRit(GebruikOnderhoudDetailActivity.this, getPickedCarId());
						}
						
						deleteObject();
						removeObjectFromNavigationStack();
					}
				})
				.setNegativeButton("Nee", null);

				AlertDialog alert = builder.create();
				alert.show();
			} else if (tag.equals(ModuleHelper.BTN_RESULTS)) {				
				// History and overview open only when at least one record is stored. Unsaved edits
				// are offered for saving first.
				if (containsObject()) {
					if (objectChangedSinceLastSave) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder
						.setMessage("Wilt u gemaakte wijzigingen opslaan?")
						.setTitle("")
						.setPositiveButton("Ja", new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int id) {
								saveObject();
								// All "list" entries are dropped before showList pushes a new one,
								// as in the save path.
								while (navigationStack.contains("list")) {
									navigationStack.remove("list");
								}
								removeObjectFromNavigationStack();
								showList(true);
							}
						})
						.setNegativeButton("Nee", new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int id) {
								while (navigationStack.contains("list")) {
									navigationStack.remove("list");
								}
								removeObjectFromNavigationStack();
								showList(true);
							}
						});
						
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						while (navigationStack.contains("list")) {
							navigationStack.remove("list");
						}
						removeObjectFromNavigationStack();
						showList(true);
					}
				} else {
					Toast.makeText(this, "U heeft nog geen controles toegevoegd.", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (viewId == ObjectContainer.RESULT_CELL_ID) {
			// Views with id RESULT_CELL_ID carry their item map as tag; the cast requires it.
			loadItemDetailActivity((HashMap<String, Object>)v.getTag());
		} else if (viewId == R.id.aankomstInvoerenTextView) {
			showAankomst(true);
		} else if (viewId == R.id.aankomstNietInvoerenTextView) {
			requestForUnfinishedRitRemoval();
		} else if (viewId == R.id.locationRefreshImageView) {
			// The flag makes startLocationManager skip cached fixes and saved addresses when an
			// address is already filled in.
			didStartLocationManagerFromRefreshBtn = true;
			startLocationManager();
		} else if (viewId == R.id.herinneringAanzettenTextView) {
			// Asks for 1 to 9999 minutes, defaulting to the last choice stored in preferences or
			// 15, and schedules a wake-up alarm that reminds the user to finish the trip.
			InputDialog inputDialog = new InputDialog(this);
			inputDialog.type = InputDialog.TYPE_COUNTER;
			inputDialog.counterMax = 9999;
			inputDialog.counterMin = 1;
			final SharedPreferences prefs = this.getSharedPreferences("settings", MODE_PRIVATE);
			int counterDefault = prefs.getInt("ritReminderMinutes", 15);
			inputDialog.counterDefault = counterDefault;
			inputDialog.title = "Over hoeveel minuten wilt u een herinnering ontvangen?";
			inputDialog.setOnInputDialogEventListener(new OnInputDialogEventListener() {
				@Override
				public void onInput(InputDialog inputDialog) {
					int minutes = (int)inputDialog.longFilledIn;
					// A value below 1 would put the alarm in the past, so it is refused with a
					// message.
					if (minutes < 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(GebruikOnderhoudDetailActivity.this);
						builder.setMessage("De herinnering kan niet voor in het verleden worden ingesteld.").setTitle("").setPositiveButton("OK", null);
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						Editor editor = prefs.edit();
						editor.putInt("ritReminderMinutes", minutes);
						editor.commit();
						GregorianCalendar cal = new GregorianCalendar();
						cal.add(Calendar.MINUTE, minutes);
						
						Intent intent = new Intent("ReminderBroadcastReceiver");
						intent.putExtra("dealer", ObjectContainer.getDealer(GebruikOnderhoudDetailActivity.this));
						intent.putExtra("function", ReminderBroadcastReceiver.FUNCTION_RIT_AFMAKEN);
						intent.putExtra("title", "Rit afronden");
						intent.putExtra("type", "rit");
						intent.putExtra("message", "Voer nu het einde van uw rit in!");
						intent.setPackage(getPackageName());						
						// The request code, action, package and flags must stay equal to those in
						// removeRitAfmakenReminder, otherwise that cancel would not match this
						// alarm. FLAG_UPDATE_CURRENT means a new reminder replaces the old one.
						PendingIntent sender = PendingIntent.getBroadcast(GebruikOnderhoudDetailActivity.this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
						
						String message = "De herinnering is ingeschakeld. U ontvangt over";
						if (minutes == 1) {
							message += " 1 minuut";
						} else {
							message += " " + minutes + " minuten";
						}
						message += " een alert.";
						Toast.makeText(GebruikOnderhoudDetailActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			});
			inputDialog.prefillAndShow(this);
		} else if (viewId == R.id.categoryLayout) {
			ArrayList<String> listForDisplay = new ArrayList<String>();
			listForDisplay.add("Geen voorkeur");
			listForDisplay.add("Werk - huis");
			listForDisplay.add("Werk - afspraak");
			listForDisplay.add("Prive - uitgaan");
			listForDisplay.add("Prive - vader & moeder");
			listForDisplay.add("Prive - boodschappen");
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filter_item_text_view, listForDisplay);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Categorie");
            builder.setNegativeButton( "Annuleren", null );
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int which) {
           		}
            });

			AlertDialog alert = builder.create();
			alert.getListView().setFastScrollEnabled(true);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} else if (viewId == R.id.bandLVLayout || viewId == R.id.bandRVLayout || viewId == R.id.bandLALayout || viewId == R.id.bandRALayout) {
			bandClicked(viewId);
		} else if (
				viewId == R.id.priceLayout || viewId == R.id.litersLayout ||
				viewId == R.id.dateLayout || viewId == R.id.kmStandLayout ||
				viewId == R.id.apkTypeLayout || viewId == R.id.locationLayout || 
				viewId == R.id.notitiesLayout || viewId == R.id.verbruikLayout ||
				viewId == R.id.brandstofprijsLayout || viewId == R.id.aantalPersonenLayout ||
				viewId == R.id.kmLayout || viewId == R.id.bijgevuldLayout
				) {
			// Every other editable field opens an input dialog.
			showInputDialog(viewId);
		} else if (viewId == R.id.ritInvoerTextView) {			
			// A new trip goes to the start screen, and the menu panel is hidden after it.
			showAdd(true);
			findViewById(R.id.menuLayout).setVisibility(View.GONE);
		} else if (viewId == R.id.ritAfmakenTextView) {
			showAankomst(true);
		} else if (viewId == R.id.ritNietAfmakenTextView) {
			requestForUnfinishedRitRemoval();
		} else if (viewId == R.id.ritprijsBerekenenTextView) {
			showRitprijsBerekenen();
		} else if (viewId == R.id.ritOverzichtTextView) {
			// The trip overview opens only when at least one trip is stored.
			if (containsObject()) {
				showList(true);
				findViewById(R.id.menuLayout).setVisibility(View.GONE);
			} else {
				Toast.makeText(this, "U heeft nog geen ritten aangemaakt.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * After confirmation, cancels the reminder, deletes the unfinished trip and any stored copy
	 * with the same id, clears the trip screens from the stack and shows the trip menu.
	 */
	private void requestForUnfinishedRitRemoval () {
		AlertDialog.Builder builder = new AlertDialog.Builder(GebruikOnderhoudDetailActivity.this);
		String message = "Wilt u de niet afgeronde rit verwijderen?";
		builder.setMessage(message).setTitle("")
		.setPositiveButton("Ja", new DialogInterface.OnClickListener() {						
			public void onClick(DialogInterface dialog, int id) {
				removeRitAfmakenReminder();
				ObjectContainer.deleteUnfinishedRit(GebruikOnderhoudDetailActivity.this, getPickedCarId());
				deleteObject();
				removeObjectFromNavigationStack();
				showRitten(false);
			}
		})
		.setNegativeButton("Nee", null);

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Opens the input dialog for one field, prefilled from currentObject. The callback stores the
	 * answer, updates the field's text and colour, and on the cost screen recalculates the costs.
	 */
	private void showInputDialog (int viewId) { 
		final View v = findViewById(viewId);
		
		boolean fillingInAankomst = false;
		if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("aankomst")) {
			fillingInAankomst = true;
		}

		InputDialog inputDialog = new InputDialog(this);
		int inputDialogType = 0;
		if (viewId == R.id.dateLayout) {
			inputDialogType = InputDialog.TYPE_DATE;
			inputDialog.longForFillIn = currentObject.optLong("date", 0);
		} else if (viewId == R.id.locationLayout) {
			inputDialogType = InputDialog.TYPE_LOCATION;
			inputDialog.stringForFillIn = currentObject.optString((fillingInAankomst) ? "city_aankomst" : "city_vertrek", "");
			inputDialog.stringForFillIn2 = currentObject.optString((fillingInAankomst) ? "street_aankomst" : "street_vertrek", "");
			inputDialog.stringForFillIn3 = currentObject.optString((fillingInAankomst) ? "house_number_aankomst" : "house_number_vertrek", "");
			inputDialog.stringForFillIn4 = currentObject.optString((fillingInAankomst) ? "naam_aankomst" : "naam_vertrek", "");
		} else if (viewId == R.id.notitiesLayout) {
			inputDialogType = InputDialog.TYPE_NOTITIES;
			inputDialog.stringForFillIn = currentObject.optString("notities", "");
		} else if (viewId == R.id.verbruikLayout) {
			inputDialogType = InputDialog.TYPE_VERBRUIK;
			inputDialog.stringForFillIn = currentObject.optString("verbruik", "");
		} else if (viewId == R.id.brandstofprijsLayout) {
			inputDialogType = InputDialog.TYPE_BRANDSTOFPRIJS;
			inputDialog.stringForFillIn = currentObject.optString("brandstofprijs", "");
		} else if (viewId == R.id.bijgevuldLayout) {
			inputDialogType = InputDialog.TYPE_BIJGEVULD;
			// The stored litres are passed as a string such as "0.0". A missing value passes "0.0"
			// too.
			inputDialog.stringForFillIn = String.valueOf(currentObject.optDouble("bijgevuld", 0));
		} else if (viewId == R.id.kmStandLayout) {
			inputDialogType = InputDialog.TYPE_KM_STAND;
			
			int kmStandFilledIn;
			if (type == TYPE_RITTEN) {
				if (fillingInAankomst) {
					kmStandFilledIn = currentObject.optInt("kmstand_aankomst", 0);
				} else {
					kmStandFilledIn = currentObject.optInt("kmstand_vertrek", 0);
				}
			} else {
				kmStandFilledIn = currentObject.optInt("kmstand", 0);
			}
			
			SharedPreferences prefs = this.getSharedPreferences("input_values", MODE_PRIVATE);
			int kmStandPreviousInt = prefs.getInt("kmstand_" + getPickedCarId(), 0);

			String kmStandFilledInString;
			if (kmStandFilledIn != 0) {
				kmStandFilledInString = String.valueOf(kmStandFilledIn);
				
				// For a record not saved yet, a reading of 123456 is passed as "123", and the
				// previous reading for this car goes along as kmStandPreviousInt.
				if (!savedCurrentObject()) {
					/* strip the last three digits so the user only has to type them */
					if (kmStandFilledInString.length() > 0) {
						kmStandFilledInString = kmStandFilledInString.substring(0, kmStandFilledInString.length() - 1);
					}
					if (kmStandFilledInString.length() > 0) {
						kmStandFilledInString = kmStandFilledInString.substring(0, kmStandFilledInString.length() - 1);
					}
					if (kmStandFilledInString.length() > 0) {
						kmStandFilledInString = kmStandFilledInString.substring(0, kmStandFilledInString.length() - 1);
					}
					inputDialog.kmStandPreviousInt = kmStandPreviousInt;
				}
				
				inputDialog.stringForFillIn = kmStandFilledInString;
			} else {
				// A saved record without a reading starts blank. An unsaved one starts from the
				// previous reading with its last three digits cut, so 45210 gives "45".
				if (savedCurrentObject()) {
					inputDialog.stringForFillIn = "";
				} else {
					int kmStandPrefillInt = kmStandFilledIn;
					if (kmStandPrefillInt == 0) {
						kmStandPrefillInt = kmStandPreviousInt;
					}
					
					String kmStandPrefill = String.valueOf(kmStandPrefillInt);
					if (kmStandPrefill.length() > 0) {
						kmStandPrefill = kmStandPrefill.substring(0, kmStandPrefill.length() - 1);
					}
					if (kmStandPrefill.length() > 0) {
						kmStandPrefill = kmStandPrefill.substring(0, kmStandPrefill.length() - 1);
					}
					if (kmStandPrefill.length() > 0) {
						kmStandPrefill = kmStandPrefill.substring(0, kmStandPrefill.length() - 1);
					}
					inputDialog.kmStandPreviousInt = kmStandPreviousInt;
					
					
					if (kmStandPrefill.equals("0")) {
						kmStandPrefill = "";
					}					

					inputDialog.stringForFillIn = kmStandPrefill;
				}
			}
		} else if (viewId == R.id.kmLayout) {
			inputDialogType = InputDialog.TYPE_KM;
			
			int kilometers = currentObject.optInt("kilometers", 0);
			inputDialog.stringForFillIn = (kilometers == 0) ? "" : String.valueOf(kilometers);
		} else if (viewId == R.id.aantalPersonenLayout) {
			inputDialogType = InputDialog.TYPE_AANTAL_PERSONEN;

			// A missing person count is offered as 1.
			inputDialog.stringForFillIn = String.valueOf(currentObject.optInt("personen", 1));
		}
		inputDialog.type = inputDialogType;
		
		// The flag is fixed now, because the stack may change before the dialog answers.
		final boolean finalFillingInAankomst = fillingInAankomst;
		
		inputDialog.setOnInputDialogEventListener(new OnInputDialogEventListener() {
			@Override
			public void onInput(InputDialog inputDialog) {
				String textFilledIn = inputDialog.textFilledIn;
				String textFilledIn2 = inputDialog.textFilledIn2;
				String textFilledIn3 = inputDialog.textFilledIn3;
				String textFilledIn4 = inputDialog.textFilledIn4;
				long longFilledIn = inputDialog.longFilledIn;
				double doubleFilledIn = inputDialog.doubleFilledIn;
				String textForDisplay = textFilledIn;
				String differentInputColor = null;
				// The price is also stored in preferences as the default for the next record.
				if (inputDialog.type == InputDialog.TYPE_BRANDSTOFPRIJS) {
					if (textFilledIn != null && !textFilledIn.equals("")) {
						textForDisplay = ObjectContainer.euroSign(textFilledIn, -1);
					}					
					try {
						changeObject("brandstofprijs", textFilledIn);					
						SharedPreferences prefs = getSharedPreferences("input_values", MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putString("brandstofprijs", textFilledIn);
						editor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (inputDialog.type == InputDialog.TYPE_KM_STAND) {
					try {
						// The reading is stored both in the record and as this car's last reading.
						// Input that is not a whole number changes neither.
						int kmStandFilledIn = Integer.parseInt(textFilledIn);
						SharedPreferences prefs = getSharedPreferences("input_values", MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putInt("kmstand_" + getPickedCarId(), kmStandFilledIn);
						editor.commit();
						if (type == TYPE_RITTEN) {
							if (finalFillingInAankomst) {
								try {
									changeObject("kmstand_aankomst", kmStandFilledIn);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								try {
									changeObject("kmstand_vertrek", kmStandFilledIn);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							try {
								changeObject("kmstand", kmStandFilledIn);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (NumberFormatException nfe) {
						
					}					
				} else if (inputDialog.type == InputDialog.TYPE_KM) {
					try {
						changeObject("kilometers", Integer.parseInt(textFilledIn));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (inputDialog.type == InputDialog.TYPE_DATE) {
					GregorianCalendar date = new GregorianCalendar();
					date.setTimeInMillis(longFilledIn);
					try {
						changeObject("date", longFilledIn);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					textForDisplay = dateForDisplay(date);
				} else if (inputDialog.type == InputDialog.TYPE_LOCATION) {
					String location = ObjectContainer.getLocation(textFilledIn, textFilledIn2, textFilledIn3, textFilledIn4);
					textForDisplay = location; 
					try {
						changeObject((finalFillingInAankomst) ? "city_aankomst" : "city_vertrek", textFilledIn);
						changeObject((finalFillingInAankomst) ? "street_aankomst" : "street_vertrek", textFilledIn2);
						changeObject((finalFillingInAankomst) ? "house_number_aankomst" : "house_number_vertrek", textFilledIn3);
						changeObject((finalFillingInAankomst) ? "naam_aankomst" : "naam_vertrek", textFilledIn4);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					findViewById(R.id.locationProgressBar).setVisibility(View.GONE);
					stopLocationManager();
					
					checkOverrideSavedLocation(textFilledIn, textFilledIn2, textFilledIn3, textFilledIn4, true);
				} else if (inputDialog.type == InputDialog.TYPE_NOTITIES) {
					try {
						changeObject("notities", textFilledIn);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (inputDialog.type == InputDialog.TYPE_AANTAL_PERSONEN) {
					try {
						int personen = Integer.parseInt(textFilledIn);
						try {
							changeObject("personen", personen);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (NumberFormatException nfe) {
						
					}
				} else if (inputDialog.type == InputDialog.TYPE_BIJGEVULD) {
					try {
						// An emptied field reads as -1: nothing was filled, stored as 0.
						double bijgevuld = Math.max(doubleFilledIn, 0);
						changeObject("bijgevuld", bijgevuld);
						NumberFormat f = NumberFormat.getInstance();
						f.setMaximumFractionDigits(2);
						f.setMinimumFractionDigits(2);
						textForDisplay = f.format(bijgevuld);
						
						if (doubleFilledIn > 0) {
							differentInputColor = "#AA0000";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (inputDialog.type == InputDialog.TYPE_VERBRUIK) {
					// The consumption is remembered in preferences, and the user is offered to
					// store it on the car itself.
					try {
						changeObject("verbruik", textFilledIn);
						SharedPreferences prefs = getSharedPreferences("input_values", MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putString("verbruik", textFilledIn);
						editor.commit();
						
						JSONObject jsonObject = ObjectContainer.getPickedCar(GebruikOnderhoudDetailActivity.this);
						if (jsonObject != null) {
							String carTitle = ObjectContainer.getCarTitle(jsonObject, true);
							
							String message = "Wilt u dit verbruik opslaan voor uw auto?";
							if (carTitle != null) {
								message = "Wilt u dit verbruik opslaan voor de auto " + carTitle + "?";
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(GebruikOnderhoudDetailActivity.this);
							builder.setTitle("").setMessage(message)
							.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The car stores litres per 100 km, so "1 : 16" becomes 100 /
									// 16 = 6.25 and is written into the matching car of the garage
									// array.
									String verbruik = textFilledIn.replaceAll("1 : ", "");
									double verbruik1OpDouble = 0;
									try {
										verbruik1OpDouble = Double.parseDouble(verbruik.replaceAll(",", "."));
									} catch (NumberFormatException nfe) {
										nfe.printStackTrace();
										// Not a number: the car keeps its consumption.
										return;
									}									
									
									/* stored on the car as litres per 100 km */
									double verbruikDouble = 100 / verbruik1OpDouble;
									
									try {
										JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(GebruikOnderhoudDetailActivity.this);
								    	JSONObject foundCar = null;
								    	for (int i = 0; i < mijnGarageArray.length(); i++) {
								    		try {
												JSONObject jsonObject = mijnGarageArray.getJSONObject(i);
												if (jsonObject.getString("id").equals(getPickedCarId())) {
													foundCar = jsonObject;
													break;
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
								    	}
								    	if (foundCar != null) {
								    		foundCar.put("verbruik", String.valueOf(verbruikDouble));
								    		ObjectContainer.saveMijnGarageArray(mijnGarageArray, GebruikOnderhoudDetailActivity.this);
								    	}
									} catch (JSONException e) {
										e.printStackTrace();
									}									
								}
							})
							.setNegativeButton("Nee", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The field counts as filled, and gets the active colour or the flag colour, when
				// any dialog output is set; otherwise it goes back to inactive.
				if (v.findViewById(R.id.resultTextView) != null) {
					((TextView)v.findViewById(R.id.resultTextView)).setText(textForDisplay);
					
					if ((textFilledIn != null && !textFilledIn.equals("")) || longFilledIn != 0 || doubleFilledIn != -1) {
						if (differentInputColor != null) {
							setItemActive(v, differentInputColor);
						} else {
							setItemActive(v);
						}
					} else {
						setItemInactive(v);
					}
				}
				
				// On the cost screen every input immediately redraws the cost block.
				if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("ritprijs_berekenen")) {
					fillKostenRitprijsLayout();
				}
			}
		});
		
		inputDialog.prefillAndShow(this);
	}
	
	/**
	 * When a saved address lies within 100 m of lastLocation, asks whether the given address
	 * should replace it. Only the first nearby entry triggers the question. Without a known
	 * position, or with no saved address nearby, nothing happens.
	 */
	private void checkOverrideSavedLocation(final String city, final String street, final String houseNumber, final String naam, boolean isUserInput) {
		if (lastLocation == null) {
			/* no known location to compare with */
			return;
		}
		
		final JSONArray savedLocations = ObjectContainer.getSavedLocations(this); 
		for (int i = 0; i < savedLocations.length(); i++) {
			try {
				JSONObject savedLocation = savedLocations.getJSONObject(i);
				double latitude = savedLocation.getDouble("latitude");
				double longitude = savedLocation.getDouble("longitude");
				Location savedLocationObject = new Location("");
				savedLocationObject.setLatitude(latitude);
				savedLocationObject.setLongitude(longitude);
				if (lastLocation.distanceTo(savedLocationObject) <= 100) {
					AlertDialog.Builder builder = new AlertDialog.Builder(GebruikOnderhoudDetailActivity.this);
					String message;
					if (isUserInput) {
						message = "Wilt u '" + ObjectContainer.getLocation(city, street, houseNumber, null) + "'"; 
						if (naam != null && !naam.equals("")) {
							message += " met naam '" + naam + "'";
						}	
						message += " automatisch laten invoeren als u een volgende keer in de buurt bent?";
					} else {
						message = "Uw locatie is bepaald op '" + ObjectContainer.getLocation(city, street, houseNumber, naam) + "'." +
							"\nWilt u dit adres automatisch laten invoeren als u een volgende keer in de buurt bent?";
					}
					builder.setTitle("").setMessage(message)
					.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							/* replace all saved locations near the current location by the new one */
							JSONArray newSavedLocations = new JSONArray();
							for (int i = 0; i < savedLocations.length(); i++) {
					    		try {
									JSONObject savedLocation = savedLocations.getJSONObject(i);
									double latitude = savedLocation.getDouble("latitude");
									double longitude = savedLocation.getDouble("longitude");
									Location savedLocationObject = new Location("");
									savedLocationObject.setLatitude(latitude);
									savedLocationObject.setLongitude(longitude);
									// Keeps only the entries farther than 100 m away, then appends
									// the new address at lastLocation.
									if (lastLocation.distanceTo(savedLocationObject) > 100) {
										newSavedLocations.put(savedLocation);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
					    	}
							ObjectContainer.saveLocations(newSavedLocations, GebruikOnderhoudDetailActivity.this);
							saveLocation(city, street, houseNumber, naam);
						}
					})
					.setNegativeButton("Nee", null);
					AlertDialog alert = builder.create();
					alert.show();
					return;
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens a result row from the cheaper-car list in ItemDetailActivity. The map is cloned, so
	 * the removals below do not change the tag of the tapped view.
	 */
	private void loadItemDetailActivity(HashMap<String, Object> object) {
		Intent myIntent = new Intent(this, ItemDetailActivity.class);
		Bundle bundle = new Bundle();
    	
		// HashMap.clone is shallow: keys are removed from the copy only, while the values are
		// still shared with the original map.
		HashMap<String, Object> newObject = (HashMap<String, Object>)object.clone();
		if (newObject.containsKey("detailLabelLayout")) {
			newObject.remove("detailLabelLayout");
		}
		HashMap<String, String> biddingList = ObjectContainer.biddingList;
		// When the car appears in ObjectContainer.biddingList, "userBid" and "highestBid" are
		// removed from the copy before it is passed on.
		if (biddingList != null && object.containsKey("carId") && biddingList.containsKey((String)object.get("carId"))) {
			if (newObject.containsKey("userBid")) {
				newObject.remove("userBid");
			}
			if (newObject.containsKey("highestBid")) {
				newObject.remove("highestBid");
			}
		}
		// org.json's JSONObject is not Serializable, so it is passed as its string form.
		if (newObject.containsKey("dealer")) newObject.put("dealer", ((JSONObject) newObject.get("dealer")).toString());
		bundle.putSerializable("object", newObject);  
          
    	// The breadcrumb continues under the cost-calculation screen.
    	bundle.putString("path", path + "/ritprijs berekenen/");
    	
		bundle.putInt("type", ObjectContainer.RESULT_TYPE_DEFAULT);
		
		myIntent.putExtras(bundle);

		// A RESULT_GO_HOME result is handled in onActivityResult.
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Toggles one tyre between 0 (not in order) and 1. Any value other than 0, a missing one
	 * included, becomes 0, and the change counts as unsaved.
	 */
	private void bandClicked(int viewId) {
		String bandPart = null;
		switch (viewId) {
			case R.id.bandLVLayout:
					bandPart = "band_lv";
				break;
			case R.id.bandRVLayout:
					bandPart = "band_rv";
				break;
			case R.id.bandLALayout:
					bandPart = "band_la";
				break;
			case R.id.bandRALayout:
					bandPart = "band_ra";
					break;
		}
		int bandOfOranje = currentObject.optInt(bandPart, -1);
		
		if (bandOfOranje == 0) {
			bandOfOranje = 1;
		} else {
			bandOfOranje = 0;
		}
		try {
			changeObject(bandPart, bandOfOranje);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		View v = findViewById(viewId);
		if (v.findViewById(R.id.resultTextView) != null) {
			((TextView)v.findViewById(R.id.resultTextView)).setText((bandOfOranje == 0) ? "niet in orde" : "in orde");		
			
			if (bandOfOranje == 0) {
				setItemActive(v, "#AA0000");
			} else {
				setItemActive(v);
			}
		}
	}
	
	/**
	 * True when this type has at least one stored record for the picked car.
	 */
	private boolean containsObject() {
		JSONArray objects = ObjectContainer.getSavedObjects(this, getPickedCarId(), typeString);
		// Deleted records leave a null slot, which does not count.
		for (int i = 0; i < objects.length(); i++) {
			if (objects.optJSONObject(i) != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes this type's records, oldest first, to a CSV file and offers it through a send
	 * chooser. A toast reports a write failure or a missing app that can handle the intent.
	 */
	private void exportCSV() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Auto App " + typeForDisplayString + " CSV");
		
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		String dateForDisplay = dateForDisplay(gregorianCalendar);
		String dateAndTimeForDisplay = dateAndTimeForDisplay(gregorianCalendar);
		
		JSONObject pickedCar = ObjectContainer.getPickedCar(this);
		String carTitle = ObjectContainer.getCarTitle(pickedCar, false, true);
		
		String message = "Uw " + typeForDisplayString;
		if (type != TYPE_RITTEN) {
			message += " historie";
		}
		message += " vindt u in de bijlage. Het CSV bestand kunt u gemakkelijk openen met Excel of importeer het bestand in Google Docs.\n\n" +
				"Volg ons op Twitter! http://twitter.example/carapp\n\n" +
				"Auto: " + carTitle + "\n" +
				"Datum export: " + dateAndTimeForDisplay;
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		
		// App-specific external storage is used when it is available, otherwise internal storage,
		// in both cases in an "export-cache" folder.
		File externalFileDir = getExternalFilesDir(null);
		File cacheDir;
		if (externalFileDir != null) {
			/* app-specific external storage */
			cacheDir = new File(externalFileDir, "export-cache");
		} else {
			/* fall back to internal storage */
			File internalFileDir = getFilesDir();
			cacheDir = new File(internalFileDir, "export-cache");
		} 
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
		// One file per day and type, for example the date followed by "-olie.csv", so a second
		// export on the same day overwrites it.
		File csvFile = new File(cacheDir, dateForDisplay + "-" + typeString + ".csv");
	    
		boolean success = false;	
		// The stream is closed also when a write fails.
		try (FileOutputStream fos = new FileOutputStream(csvFile)) {
			// Two quoted comment lines starting with "#" come before the column header.
			fos.write(("\"#auto: " + carTitle + "\"\n").getBytes("UTF-8"));
			fos.write(("\"#datum export: " + dateAndTimeForDisplay + "\"\n").getBytes("UTF-8"));
			if (type == TYPE_RITTEN) {
				fos.write("datum,afstand (km),locatienaam start,route start,locatienaam eind,route eind,kmstand start,kmstand eind,brandstof liter prijs (EUR),verbruik auto,notities,aantal personen,totaalprijs (EUR),prijs per persoon (EUR),prijs per kilometer (EUR)\n".getBytes("UTF-8"));				
			} else if (type == TYPE_OLIE || type == TYPE_KOELVLOEISTOF) {
				fos.write("datum,kmstand,bijgevuld (liter),notities\n".getBytes("UTF-8"));
			} else if (type == TYPE_RUITENWISSER_VLOEISTOF) {
				fos.write("datum,kmstand,notities\n".getBytes("UTF-8"));
			} else if (type == TYPE_BANDEN) {
				fos.write("datum,kmstand,links voor,rechts voor,links achter,rechts achter,notities\n".getBytes("UTF-8"));
			}
			
			// Oldest first. Slots without an object are skipped.
			JSONArray objects = getObjectsSorted(true);
			for (int i = 0; i < objects.length(); i++) {
				final JSONObject object = objects.optJSONObject(i);
				if (object != null) {
					// Raw mode, so amounts carry no euro sign and distances no "km". Note and
					// location texts have every double quote doubled, as CSV quoting requires.
					HashMap<String, Object> stats = getStats(object, false);
					
					if (type == TYPE_RITTEN) {
						fos.write(("\"" + stats.get(STATS_DATE) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_AFSTAND) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_LOCATIE_NAAM_START)).replace("\"", "\"\"") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_ROUTE_START)).replace("\"", "\"\"") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_LOCATIE_NAAM_EIND)).replace("\"", "\"\"") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_ROUTE_EIND)).replace("\"", "\"\"") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_KM_STAND_START) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_KM_STAND_EIND) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_BRANDSTOF_PRIJS) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_VERBRUIK) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_NOTITIES)).replace("\"", "\"\"") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_PERSONEN) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_COSTS) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_COSTS_PER_PERSON) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_COSTS_PER_KM) + "\"\n").getBytes("UTF-8"));
					} else if (type == TYPE_OLIE || type == TYPE_KOELVLOEISTOF) {
						fos.write(("\"" + stats.get(STATS_DATE) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_KM_STAND) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + stats.get(STATS_BIJGEVULD) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_NOTITIES)).replace("\"", "\"\"") + "\"\n").getBytes("UTF-8"));
					} else if (type == TYPE_RUITENWISSER_VLOEISTOF) {
						fos.write(("\"" + stats.get(STATS_DATE) + "\",").getBytes("UTF-8"));						
						fos.write(("\"" + stats.get(STATS_KM_STAND) + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_NOTITIES)).replace("\"", "\"\"") + "\"\n").getBytes("UTF-8"));
					} else if (type == TYPE_BANDEN) {
						fos.write(("\"" + stats.get(STATS_DATE) + "\",").getBytes("UTF-8"));						
						fos.write(("\"" + stats.get(STATS_KM_STAND) + "\",").getBytes("UTF-8"));
						// Tyres are written as text; only 0 reads "niet in orde".
						fos.write(("\"" + (((Integer)stats.get(STATS_BAND_LV) == 0) ? "niet in orde" : "in orde") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + (((Integer)stats.get(STATS_BAND_RV) == 0) ? "niet in orde" : "in orde") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + (((Integer)stats.get(STATS_BAND_LA) == 0) ? "niet in orde" : "in orde") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + (((Integer)stats.get(STATS_BAND_RA) == 0) ? "niet in orde" : "in orde") + "\",").getBytes("UTF-8"));
						fos.write(("\"" + String.valueOf(stats.get(STATS_NOTITIES)).replace("\"", "\"\"") + "\"\n").getBytes("UTF-8"));
					} 						
				}
			}
			
			fos.close();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (!success) {
			Toast toast = Toast.makeText(this, "Er trad een probleem op tijdens het exporteren.", Toast.LENGTH_LONG);
			toast.show();
		} else {
			// The file is attached by its file Uri.
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile));		

			PackageManager pm = getPackageManager();			
			// If no app can handle the intent, the user gets a message and the chooser is not
			// opened.
			List<ResolveInfo> emailers = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
			if (emailers.size() == 0) {  //if no one could do it	 	
				Toast toast = Toast
						.makeText(
								this,
								"Er is geen e-mail programma geïnstalleerd waarmee het overzicht kan worden verstuurd.",
								Toast.LENGTH_LONG);
				toast.show();
			} else {
				startActivity(Intent.createChooser(emailIntent, "Verzenden"));
			}
		}
	}
	
	/**
	 * Shows totals for this type in a dialog: distance and costs for trips, and for checks the
	 * number of checks plus the refills or the tyre scores.
	 */
	private void showTotals() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(0, ObjectContainer.dpiToPx(10), 0, ObjectContainer.dpiToPx(10));
		
		addHeader(linearLayout, "Totaalcijfers", 0);
		
		JSONArray objects = ObjectContainer.getSavedObjects(this, getPickedCarId(), typeString);
		
		int totalKilometers = 0;
		double totalCosts = 0.0;
		double totalBijgevuld = 0;
		int counter = 0;
		long firstDay = 0;
		long lastDay = 0;
		int bandLVCheck = 0;
		int bandRVCheck = 0;
		int bandLACheck = 0;
		int bandRACheck = 0;
		
		HashMap<String, Double> bijgevuldMap = new HashMap<String, Double>();
		
		// Every slot is visited, empty slots are skipped, and the order does not matter for the
		// sums.
		for (int i = objects.length() - 1; i >= 0; i--) {
			JSONObject object = objects.optJSONObject(i);
			if (object != null) {		
				HashMap<String, Object> stats = getStats(object, false);
				
				totalKilometers += (Integer)stats.get(STATS_KILOMETERS);
				totalCosts += (Double)stats.get(STATS_COSTS_DOUBLE);
				totalBijgevuld += (Double)stats.get(STATS_BIJGEVULD_DOUBLE);
				if ((Integer)stats.get(STATS_BAND_LV) != 0) {
					bandLVCheck++;
				}
				if ((Integer)stats.get(STATS_BAND_RV) != 0) {
					bandRVCheck++;
				}
				if ((Integer)stats.get(STATS_BAND_LA) != 0) {
					bandLACheck++;
				}
				if ((Integer)stats.get(STATS_BAND_RA) != 0) {
					bandRACheck++;
				}
				long date = (Long)stats.get(STATS_DATE_LONG);						
				
				// Tracks the earliest and the latest record date; 0 counts as not set yet.
				if (firstDay == 0 || firstDay > date) {
					firstDay = date;
				}
				if (lastDay < date) {
					lastDay = date;
				}
				
				GregorianCalendar dateCalendar = new GregorianCalendar();
				dateCalendar.setTimeInMillis(date);
				
				// The litres refilled are also summed per month, keyed like "03-" followed by the
				// year.
				String bijgevuldMapKey = yearMonthForDisplay(dateCalendar);
				double bijgevuld = (Double)stats.get(STATS_BIJGEVULD_DOUBLE);
				if (bijgevuldMap.containsKey(bijgevuldMapKey)) {
					Double bijgevuldMonth = (double)bijgevuldMap.get(bijgevuldMapKey) + bijgevuld;
					bijgevuldMap.put(bijgevuldMapKey, bijgevuldMonth);
				} else {
					bijgevuldMap.put(bijgevuldMapKey, bijgevuld);
				}
				
				counter++;
			}
		}
		
		long totalDays = lastDay - firstDay;
		long totalDaysInUnits = 0;
		if (totalDays > 0) {
			totalDaysInUnits = totalDays / 1000 / 60 / 60 / 24;
		}
		
		if (type == TYPE_RITTEN) {
			addResultRow(linearLayout, "Kilometers", String.valueOf(totalKilometers));
			addResultRow(linearLayout, "Kosten", ObjectContainer.euroSign(totalCosts));
		} else {
			addResultRow(linearLayout, "Aantal controles", String.valueOf(counter));
			
			if (type == TYPE_OLIE || type == TYPE_KOELVLOEISTOF) {
				NumberFormat f = NumberFormat.getInstance();
				f.setMaximumFractionDigits(2);
				f.setMinimumFractionDigits(2);
				addResultRow(linearLayout, "Totaal bijgevuld", f.format(totalBijgevuld) + " liter");
				
				// The span runs from the 1st of the first month to the 25th of the last. A span
				// that rounds to 0 months shows no monthly average.
				if (firstDay != 0 && lastDay != 0) {
					GregorianCalendar firstDayCalendar = new GregorianCalendar();
					firstDayCalendar.setTimeInMillis(firstDay);
					firstDayCalendar.set(Calendar.DATE, 1);
					GregorianCalendar lastDayCalendar = new GregorianCalendar();
					lastDayCalendar.setTimeInMillis(lastDay);
					lastDayCalendar.set(Calendar.DATE, 25);
					
					int totalMonths = monthDifference(firstDayCalendar, lastDayCalendar);
					if (totalMonths != 0) {
						double oliePerMonth = totalBijgevuld / (double)totalMonths;
						addResultRow(linearLayout, "Gemiddeld per maand", f.format(oliePerMonth) + " liter");
					}
				}
			} else if (type == TYPE_BANDEN) {
				// Whole percentages of checks where a tyre was in order, for example 3 of 4 checks
				// give 75%. A missing value counts as in order.
				if (counter > 0) {
					int bandLVPercentage = bandLVCheck * 100 / counter;
					int bandRVPercentage = bandRVCheck * 100 / counter;
					int bandLAPercentage = bandLACheck * 100 / counter;
					int bandRAPercentage = bandRACheck * 100 / counter;
					
					addResultRow(linearLayout, "Links voor in orde", bandLVPercentage + "%");
					addResultRow(linearLayout, "Rechts voor in orde", bandRVPercentage + "%");
					addResultRow(linearLayout, "Links achter in orde", bandLAPercentage + "%");
					addResultRow(linearLayout, "Rechts achter in orde", bandRAPercentage + "%");
				}
			}
		}
		
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.setContentView(linearLayout, linearLayoutParams);
		dialog.show();
	}
	
	/**
	 * Rounded number of 30.25-day periods between two moments, in either order. Two points 83 days
	 * apart give 83 / 30.25 = 2.74, so 3.
	 */
	private static int monthDifference(GregorianCalendar calendar1, GregorianCalendar calendar2) { 		
		int difference = 0; 
	 	
		try {	
	    	Calendar cal1 = new GregorianCalendar();
	    	Date time1 = new Date(calendar1.getTimeInMillis());
	    	cal1.setTime(time1);
	 	
	    	Calendar cal2 = new GregorianCalendar();
	    	Date time2 = new Date(calendar2.getTimeInMillis());
	    	cal2.setTime(time2);
	 		
	    	long time1Millis = cal1.getTimeInMillis();
	    	long time2Millis = cal2.getTimeInMillis();
	 	
	    	/* days since epoch, as fractional values */
	    	double d1 = time1Millis / (24.0 * 60 * 60 * 1000);
	    	double d2 = time2Millis / (24.0 * 60 * 60 * 1000);
		 	
	    	difference = (int) Math.round(Math.abs((d1 - d2) / 30.25));
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	    return difference;
	} 

	/**
	 * Passes RESULT_GO_HOME back to the caller, so "home" closes every screen in between. The
	 * activity also finishes when ObjectContainer is no longer set up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!ObjectContainer.isObjectContainerInitialized()) {
			ObjectContainer.finishAndSetAnimation(this);
		}
		
		if (resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			setResult(ModuleHelper.RESULT_GO_HOME, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
	}
	
	/**
	 * The content view is rebuilt through ModuleHelper after a configuration change, and the
	 * background colour is set again afterwards.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ModuleHelper.initContentView(this);
		
		findViewById(R.id.backgroundView).setBackgroundColor(Color.parseColor("#eaeaea"));
	}

	/**
	 * Back: on a screen of a saved record it leaves that record (asking first about unsaved
	 * changes). Otherwise it shows the screen below the top of the stack and pops the top. With
	 * one entry or fewer the activity finishes, and trips also tell the caller to go home.
	 */
	private void goBack() {
		if (navigationStack.size() > 1) {
			int currentLastItemIndex = navigationStack.size() - 1;
			String currentNavigation = navigationStack.get(currentLastItemIndex);
			String lastNavigation = navigationStack.get(navigationStack.size() - 2);
			
			boolean showReturnDialog = false;
			boolean savedObject;
			if (type == TYPE_RITTEN) {
				if ((currentObject != null && currentObject.optBoolean("saved_vertrek", false) &&
						currentObject.optBoolean("saved_aankomst", false))
						) {
					savedObject = true;
				} else {
					savedObject = false;
				}
			} else {
				if (currentObject != null && currentObject.optBoolean("saved", false)) {
					savedObject = true;
				} else {
					savedObject = false;
				}
			}
			
			// Leaving a saved record drops all its screens at once, so Back never walks through
			// start, end and info one by one.
			if ((currentNavigation.equals("kosten") || currentNavigation.equals("vertrek") || currentNavigation.equals("aankomst") || currentNavigation.equals("edit")) && savedObject) {
				showReturnDialog = true;
			} else if (lastNavigation.equals("menu")) {
				showRitten(false);
			} else if (lastNavigation.equals("list")) {
				showList(false);
			} else if (lastNavigation.equals("kosten")) {
				showKosten(false);
			} else if (lastNavigation.equals("vertrek")) {
				showVertrek(false);
			} else if (lastNavigation.equals("aankomst")) {
				showAankomst(false);
			} else if (lastNavigation.equals("onderweg")) {
				showOnderweg(false);
			}
			if (showReturnDialog) {
				/* if changes not saved, give confirmation, otherwise, just go back */
				if (objectChangedSinceLastSave) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder
					.setMessage("Wilt u gemaakte wijzigingen opslaan?")
					.setTitle("")
					.setPositiveButton("Ja", new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int id) {
							saveObject();
							removeObjectFromNavigationStack();
						}
					})
					.setNegativeButton("Nee", new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int id) {
							removeObjectFromNavigationStack();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					removeObjectFromNavigationStack();
				}
			} else {
				// The previous screen was shown with addToNavigationStack false, so only the
				// current entry needs to be popped here.
				navigationStack.remove(currentLastItemIndex);
			}
		} else {						
			if (type == TYPE_RITTEN) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			}
			ObjectContainer.finishAndSetAnimation(this);
		}
	}
	
	/**
	 * Removes every screen that belongs to a single record and shows the menu or the list that is
	 * left on top. With an empty stack nothing is shown.
	 */
	private void removeObjectFromNavigationStack() {		
		while (navigationStack.contains("aankomst")) {
			navigationStack.remove("aankomst");
		}
		while (navigationStack.contains("onderweg")) {
			navigationStack.remove("onderweg");
		}
		while (navigationStack.contains("add")) {
			navigationStack.remove("add");
		}
		while (navigationStack.contains("edit")) {
			navigationStack.remove("edit");
		}
		while (navigationStack.contains("vertrek")) {
			navigationStack.remove("vertrek");
		}
		while (navigationStack.contains("kosten")) {
			navigationStack.remove("kosten");
		}
		if (navigationStack.size() != 0) {
			String currentNavigation = navigationStack.get(navigationStack.size() - 1);
			if (currentNavigation.equals("menu")) {
				showRitten(false);
			} else if (currentNavigation.equals("list")) {
				showList(false);
			}
		}
	}
	
	/**
	 * Appends the address to the saved addresses at lastLocation's position, with null parts
	 * stored as "". Without a known position nothing is saved.
	 */
	private void saveLocation(String city, String street, String houseNumber, String naam) {
		if (lastLocation == null) {
			/* no known location to save the address for */
			return;
		}
		
		JSONArray savedLocations = ObjectContainer.getSavedLocations(this);
		JSONObject object = new JSONObject();
		try {
			object.put("latitude", lastLocation.getLatitude());
			object.put("longitude", lastLocation.getLongitude());
			object.put("city", (city == null) ? "" : city);
			object.put("street", (street == null) ? "" : street);
			object.put("houseNumber", (houseNumber == null) ? "" : houseNumber);
			object.put("naam", (naam == null) ? "" : naam);
			savedLocations.put(object);
			ObjectContainer.saveLocations(savedLocations, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills a found address into the trip, into the arrival keys on the end screen and the
	 * departure keys otherwise, with the prefill colour and without marking the record as changed.
	 * A null house number or name leaves the stored value as it is.
	 */
	private void foundLocation(String city, String street, String houseNumber, String naam) {
		if (type == TYPE_RITTEN) {
			String location = ObjectContainer.getLocation(city, street, houseNumber, naam);			
			((TextView)findViewById(R.id.locationLayout).findViewById(R.id.resultTextView)).setText(location);
			
			try {
				boolean fillingInAankomst = false;
				if (navigationStack.size() > 0 && navigationStack.get(navigationStack.size() - 1).equals("aankomst")) {
					fillingInAankomst = true;
				}
				
				changeObject((fillingInAankomst) ? "city_aankomst" : "city_vertrek", city, false);
				changeObject((fillingInAankomst) ? "street_aankomst" : "street_vertrek", street, false);
				if (houseNumber != null) {
					changeObject((fillingInAankomst) ? "house_number_aankomst" : "house_number_vertrek", houseNumber, false);
				}
				if (naam != null) {
					changeObject((fillingInAankomst) ? "naam_aankomst" : "naam_vertrek", naam, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setItemPrefilled(findViewById(R.id.locationLayout));
			findViewById(R.id.locationProgressBar).setVisibility(View.GONE);
			findViewById(R.id.locationRefreshImageView).setVisibility(View.VISIBLE);
			
			foundLocation = true;
		}
	}
	
	/**
	 * The two-argument overloads are for user input and mark the record as changed; the
	 * three-argument ones let prefills pass false.
	 */
	private void changeObject(String key, String string) throws JSONException{
		changeObject(key, string, true);
	}
	
	private void changeObject(String key, int integer) throws JSONException {
		changeObject(key, integer, true);
	}
	
	private void changeObject(String key, boolean bool) throws JSONException {
		changeObject(key, bool, true);
	}
	
	private void changeObject(String key, long longObject) throws JSONException {
		changeObject(key, longObject, true);
	}
	
	private void changeObject(String key, double dbl) throws JSONException {
		changeObject(key, dbl, true);
	}
	
	private void changeObject(String key, String string, boolean setObjectChangedSinceLastSave) throws JSONException{
		if (setObjectChangedSinceLastSave) {
			objectChangedSinceLastSave = true;
		}
		currentObject.put(key, string);
	}
	
	private void changeObject(String key, int integer, boolean setObjectChangedSinceLastSave) throws JSONException {
		if (setObjectChangedSinceLastSave) {
			objectChangedSinceLastSave = true;
		}
		currentObject.put(key, integer);
	}
	
	private void changeObject(String key, boolean bool, boolean setObjectChangedSinceLastSave) throws JSONException {
		if (setObjectChangedSinceLastSave) {
			objectChangedSinceLastSave = true;
		}
		currentObject.put(key, bool);
	}
	
	private void changeObject(String key, long longObject, boolean setObjectChangedSinceLastSave) throws JSONException {
		if (setObjectChangedSinceLastSave) {
			objectChangedSinceLastSave = true;
		}
		currentObject.put(key, longObject);
	}
	
	private void changeObject(String key, double dbl, boolean setObjectChangedSinceLastSave) throws JSONException {
		if (setObjectChangedSinceLastSave) {
			objectChangedSinceLastSave = true;
		}
		currentObject.put(key, dbl);
	}
	
	/**
	 * Only a failed location lookup is reported to the user; a failed cheaper-car query is dropped
	 * silently.
	 */
	@Override
	public void onParsingFailed(int fromTag) {
		if (fromTag == TAG_LOCATION) {
			locationFailed(true);
		}
	}
	
	/**
	 * The system Back key follows the same screen stack as the Back button in the bar.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}
}
