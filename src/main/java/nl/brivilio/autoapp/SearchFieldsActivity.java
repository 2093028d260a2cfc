/*
 * Shows the car search form and collects the user's picks into a string map, the filter, that it
 * returns to the caller as the "filter" extra. The int type is a bit set of the SEARCHFIELD_TYPE_*
 * values. It decides which rows loadFilterItems builds through ObjectContainer.addFilterItem, and
 * whether the filter is saved to the "searchDict" preferences. Choice lists that depend on the
 * server arrive on worker threads through onParsingDone, tagged TAG_*. There they are cached in
 * ObjectContainer statics and pushed into the matching rows. itemPicked writes each pick into the
 * filter, refreshes the Model row when the brand changes, and persists normal searches.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons and bar buttons, as the FilterItemListener that
 * receives row picks in itemPicked, and as the parse callback for every background request it
 * starts.
 */
public class SearchFieldsActivity extends Activity implements View.OnClickListener, FilterItemListener, OnParsingDoneListener {
	/**
	 * Row identifiers. Each row carries one of these as its tag, and fillFilterItems, itemPicked
	 * and the model refreshers find rows by comparing getTag() against them.
	 */
	protected static final int FILTER_ITEM_TAG_PRIJS = 4;
	protected static final int FILTER_ITEM_TAG_MERK = 14;
	protected static final int FILTER_ITEM_TAG_BRANDSTOF = 15;
	protected static final int FILTER_ITEM_TAG_CARROSSERIE = 16;
	protected static final int FILTER_ITEM_TAG_KILOMETERSTAND = 17;
	protected static final int FILTER_ITEM_TAG_BOUWJAAR = 19;
	protected static final int FILTER_ITEM_TAG_VEILING = 21;
	protected static final int FILTER_ITEM_TAG_VEILING_DATE = 22;
	protected static final int FILTER_ITEM_TAG_MODEL = 23;
	protected static final int FILTER_ITEM_TAG_KLEUR = 24;
	protected static final int FILTER_ITEM_TAG_VERBRUIK = 25;
	protected static final int FILTER_ITEM_TAG_DEUREN = 26;
	protected static final int FILTER_ITEM_TAG_CATEGORIE = 27;
	protected static final int FILTER_ITEM_TAG_UITVOERING = 28;
	protected static final int FILTER_ITEM_TAG_COMMENTS = 29;
	protected static final int FILTER_ITEM_TAG_NAME = 30;
	protected static final int FILTER_ITEM_TAG_TEL = 31;
	protected static final int FILTER_ITEM_TAG_EMAIL = 32;
	protected static final int FILTER_ITEM_TAG_TRANSMISSIE = 33;
	protected static final int FILTER_ITEM_TAG_VESTIGING = 34;
	protected static final int FILTER_ITEM_TAG_DESCRIPTION = 35;
	protected static final int FILTER_ITEM_TAG_SOORT = 36;
	protected static final int FILTER_ITEM_TAG_CAR_AGE = 37;
	/**
	 * True when the extended set of rows is shown. Set in onCreate and switchSearch, and read by
	 * loadFilterItems and by the search button, which strips extended keys from the result when it
	 * is false.
	 */
	boolean advancedIsOn = false;
	/**
	 * Bit flags combined into type and tested with &. For example, a type of 12 has both PROFILE
	 * (4) and FS (8) set, while the default of 2 has neither.
	 */
	protected static final int SEARCHFIELD_TYPE_PROFILE = 4;
	protected static final int SEARCHFIELD_TYPE_SEARCH = 2;
	protected static final int SEARCHFIELD_TYPE_FS = 8;
	/**
	 * Keys under which picks are stored in the filter map. The same strings become preference keys
	 * in saveSearch.
	 */
	protected static final String FILTER_KEY_PRIJS = "prijs";
	protected static final String FILTER_KEY_MERK = "merk";
	protected static final String FILTER_KEY_MODEL = "model";
	protected static final String FILTER_KEY_BRANDSTOF = "brandstof";
	protected static final String FILTER_KEY_CARROSSERIE = "carrosserie";
	protected static final String FILTER_KEY_KILOMETERSTAND = "kilometerstand";
	protected static final String FILTER_KEY_BOUWJAAR = "bouwjaar";
	protected static final String FILTER_KEY_CAR_AGE = "car_age";
	protected static final String FILTER_KEY_KLEUR = "kleur";
	protected static final String FILTER_KEY_VERBRUIK = "verbruik";
	protected static final String FILTER_KEY_DEUREN = "deuren";
	protected static final String FILTER_KEY_CATEGORIE = "categorie";
	protected static final String FILTER_KEY_UITVOERING = "uitvoering";
	protected static final String FILTER_KEY_TRANSMISSIE = "transmissie";
	protected static final String FILTER_KEY_VESTIGING = "vestiging";
	protected static final String FILTER_KEY_DESCRIPTION = "description";
	protected static final String FILTER_KEY_VEILING = "veiling";
	protected static final String FILTER_KEY_VEILING_DATE = "veiling_date";
	protected static final String FILTER_KEY_SOORT = "soort";
	
	/**
	 * Request tags passed to sendRequest and getXML, so onParsingDone and onParsingFailed can tell
	 * which answer arrived.
	 */
	private static final int TAG_FS_LOOKUP_VALUES = 1;
	private static final int TAG_BRAND_MODEL = 2;
	private static final int TAG_MODEL_FROM_BRAND = 3;
	private static final int TAG_MODELS = 4;
	
	
	protected static final String FILTER_KEY_COMMENTS = "comments";
	protected static final String FILTER_KEY_NAME = "name";
	protected static final String FILTER_KEY_TEL = "tel";
	protected static final String FILTER_KEY_EMAIL = "email";
	protected static final String FILTER_KEY_KENTEKEN = "kenteken";
	/**
	 * Position of a row inside its visual group, chosen per row so that the first row of a block
	 * gets TOP and the last gets BOTTOM.
	 */
	protected static final int FILTER_ITEM_BACKGROUND_TOP = 1;
	protected static final int FILTER_ITEM_BACKGROUND_MID = 2;
	protected static final int FILTER_ITEM_BACKGROUND_BOTTOM = 3;
	protected static final int FILTER_ITEM_BACKGROUND_SINGLE = 4;
	
	
	/**
	 * Static lists used as from-to choices for the normal search. Every constructor call empties
	 * and refills them with the same values.
	 */
	private static ArrayList<String> itemArrayKilometerstand;
	private static ArrayList<String> itemArrayPrijs;
	/**
	 * Rows built by the latest loadFilterItems run, in display order; rebuilt from scratch on each
	 * run.
	 */
	private ArrayList<FilterItem> filterItemList;
	/**
	 * Current picks, keyed by FILTER_KEY_* plus "advanced_on". It starts as the caller's "filter"
	 * extra when given, and it is replaced wholesale by resetFields.
	 */
	private HashMap<String, String> filter;
	/**
	 * Holds the "imageView" and "textView" of the simple/advanced switch button; switchSearch only
	 * updates them once this has been set through setSwitchHashtable.
	 */
	private Hashtable<String, Object> switchHashtable;
	private String dealer;
	/**
	 * Model entries from the getModels answer, each with "brand" and "name"; stays null until a
	 * TAG_MODELS reply with status "ok" arrives.
	 */
	private JSONArray models;

	/**
	 * Bit set of SEARCHFIELD_TYPE_* flags read from the intent, defaulting to
	 * SEARCHFIELD_TYPE_SEARCH.
	 */
	private int type;
	/**
	 * While true, onClick ignores every button and only shows a wait toast.
	 */
	private boolean isSaving = false;
	
	/**
	 * Fills the two static choice lists in ascending order: 16 mileage steps from 5.000 to 350.000
	 * km, and 20 price steps from € 1.000 to € 250.000.
	 */
	public SearchFieldsActivity() {
		itemArrayKilometerstand = new ArrayList<String>();
		itemArrayKilometerstand.add("5.000 km");
		itemArrayKilometerstand.add("10.000 km");
		itemArrayKilometerstand.add("20.000 km");
		itemArrayKilometerstand.add("40.000 km");
		itemArrayKilometerstand.add("60.000 km");
		itemArrayKilometerstand.add("80.000 km");
		itemArrayKilometerstand.add("100.000 km");
		itemArrayKilometerstand.add("125.000 km");
		itemArrayKilometerstand.add("150.000 km");
		itemArrayKilometerstand.add("175.000 km");
		itemArrayKilometerstand.add("200.000 km");
		itemArrayKilometerstand.add("225.000 km");
		itemArrayKilometerstand.add("250.000 km");
		itemArrayKilometerstand.add("275.000 km");
		itemArrayKilometerstand.add("300.000 km");
		itemArrayKilometerstand.add("350.000 km");
		itemArrayPrijs = new ArrayList<String>();
		itemArrayPrijs.add("€ 1.000");
		itemArrayPrijs.add("€ 2.500");
		itemArrayPrijs.add("€ 5.000");
		itemArrayPrijs.add("€ 7.500");
		itemArrayPrijs.add("€ 10.000");
		itemArrayPrijs.add("€ 12.500");
		itemArrayPrijs.add("€ 15.000");
		itemArrayPrijs.add("€ 17.500");
		itemArrayPrijs.add("€ 20.000");
		itemArrayPrijs.add("€ 25.000");
		itemArrayPrijs.add("€ 30.000");
		itemArrayPrijs.add("€ 35.000");
		itemArrayPrijs.add("€ 40.000");
		itemArrayPrijs.add("€ 45.000");
		itemArrayPrijs.add("€ 50.000");
		itemArrayPrijs.add("€ 75.000");
		itemArrayPrijs.add("€ 100.000");
		itemArrayPrijs.add("€ 150.000");
		itemArrayPrijs.add("€ 200.000");
		itemArrayPrijs.add("€ 250.000");
	}
	
	/**
	 * Overloads in this chain each fill the next flag with false, so a bare call makes a
	 * single-select, non-range, non-free-input row in ascending order.
	 */
	private FilterItem addFilterItem(String title, int tag, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup) {
		return addFilterItem(title, tag, itemList, itemObjectList, backgroundId, key, startOfAGroup, false);
	}
	
	private FilterItem addFilterItem(String title, int tag, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup, boolean isFromTo) {
		return addFilterItem(title, tag, itemList, itemObjectList, backgroundId, key, startOfAGroup, isFromTo, false, false);
	}
	
	private FilterItem addFilterItem(String title, int tag, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup, boolean isFromTo, boolean isFreeInput) {
		return addFilterItem(title, tag, itemList, itemObjectList, backgroundId, key, startOfAGroup, isFromTo, isFreeInput, false);
	}
	
	private FilterItem addFilterItem(String title, int tag, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup, boolean isFromTo, boolean isFreeInput, boolean listIsDescending) {
		return addFilterItem(title, tag, itemList, itemObjectList, backgroundId, key, startOfAGroup, isFromTo, isFreeInput, listIsDescending, false);
	}
	
	
	/**
	 * Builds the row in filterItemsLayout, wiring this activity as both context and listener. It
	 * passes the shared filter and filterItemList along, which is how new rows end up in
	 * filterItemList for the tag lookups elsewhere.
	 */
	private FilterItem addFilterItem(String title, int tag, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup, boolean isFromTo, boolean isFreeInput, boolean listIsDescending, boolean isMultiSelect) {
		return ObjectContainer.addFilterItem(R.id.filterItemsLayout, this, this, filter, filterItemList, title, tag, 0, itemList, itemObjectList, backgroundId, key, startOfAGroup, isFromTo, isFreeInput, listIsDescending, isMultiSelect, false);
	}
	
	
	/**
	 * Exposed so the toolbar code can hand back the switch button's views; switchSearch reads
	 * them.
	 */
	protected Hashtable<String, Object> getSwitchHashtable() {
		return switchHashtable;
	}

	protected void setSwitchHashtable(Hashtable<String, Object> switchHashtable) {
		this.switchHashtable = switchHashtable;
	}

	/**
	 * Sets up the screen only when ObjectContainer.isAppStateValid passes; otherwise nothing after
	 * super.onCreate runs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ObjectContainer.isAppStateValid(this)) {
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);
			setContentView(R.layout.search_fields_activity);

			ModuleHelper.initContentView(this);

			// The menu path is the caller's "path" with "filteren" appended, unless a
			// "differentPath" extra replaces it entirely. A missing extras bundle would throw
			// here, so callers must always pass one.
			String path = getIntent().getExtras().getString("path") + "filteren";
			type = getIntent().getExtras().getInt("type", SEARCHFIELD_TYPE_SEARCH);
			dealer = getIntent().getExtras().getString("dealer");
			if(dealer == null) {
				dealer = ObjectContainer.getDealer(this);
			}
			// differentPath wins over the composed path when present.
			String differentPath = getIntent().getExtras().getString("differentPath");
			if(differentPath != null) {
				path = differentPath;
			}
			
			ArrayList<String> toolBarIconList = new ArrayList<String>();

			boolean noLabel = getIntent().getExtras().getBoolean("noLabel", false);
			// The simple/advanced switch is only offered for non-profile screens outside
			// typeIsOnlyRuttchen mode, since both of those force advancedIsOn on below.
			if((type & SEARCHFIELD_TYPE_PROFILE) == 0 && !ObjectContainer.typeIsOnlyRuttchen()) {
				toolBarIconList.add(ModuleHelper.BTN_SEARCH_SWITCH);
			}
			
			ModuleHelper.fillMenuBar(this, this, path, noLabel);
			
			boolean showInfoBtn = false;
			// Only profile screens get the info button, which leads to showInfo.
			if((type & SEARCHFIELD_TYPE_PROFILE) != 0) {
				showInfoBtn = true;
			}
			ModuleHelper.fillToolBar(this, "SearchFields", this, toolBarIconList, true, showInfoBtn);
			
			
			// A "filter" extra from the caller replaces the empty map, so a screen reopened with
			// earlier picks shows them again.
			if(filter == null) {
				filter = new HashMap<String, String>();
			}
			if(getIntent().getExtras().containsKey("filter")) {
				filter = (HashMap<String, String>)getIntent().getExtras().getSerializable("filter");
			}


			int color = Color.WHITE;
			findViewById(R.id.contentLayout).setBackgroundColor(color);
			findViewById(R.id.searchBtnLayoutV2).setBackgroundColor(color);
			findViewById(R.id.searchBtnContainerLayout).setBackgroundColor(color);

			// In typeIsOnlyRuttchen mode the header and the first button bar are hidden and the V2
			// text buttons are used instead. In onClick, searchBtn2TextViewV2 searches and
			// searchBtn1TextViewV2 resets, the reverse of the layout buttons' numbering.
			if(ObjectContainer.typeIsOnlyRuttchen()) {
				findViewById(R.id.splitLayout).setBackgroundColor(ObjectContainer.getNonWhiteColor());
				findViewById(R.id.searchFieldsHeader).setVisibility(View.INVISIBLE);
				findViewById(R.id.searchBtnLayout).setVisibility(View.GONE);
				findViewById(R.id.searchBtnLayoutV2).setVisibility(View.VISIBLE);
				TextView textView = (TextView)findViewById(R.id.searchBtn1TextViewV2);
				ObjectContainer.setFontWithSize(this, textView, 17);
				textView.setOnClickListener(this);

				textView = (TextView)findViewById(R.id.searchBtn2TextViewV2);
				ObjectContainer.setFontWithSize(this, textView, 17);
				textView.setOnClickListener(this);

			// The category sent with getModels is derived from the picked categorie: "Nieuw" gives
			// "nieuw", "Occasion" gives "occasion", and anything else, including no pick, gives
			// the empty string.
			String category = "";
			if(filter != null) {
			if(filter.containsKey(FILTER_KEY_CATEGORIE)) {
				if(filter.get(FILTER_KEY_CATEGORIE).equals("Nieuw")) {
					category = "nieuw";
				} else if(filter.get(FILTER_KEY_CATEGORIE).equals("Occasion")) {
					category = "occasion";
				}
			}
			}
			final String categoryFinal = category;
			// The getModels request runs off the main thread. Its answer arrives in onParsingDone
			// under TAG_MODELS. The cache name combines dealer and category, so a dealer "abc"
			// with no category uses "models_abc_.json".
			new Thread(new Runnable() {
				public void run() {


				HashMap<String, String> dict = new HashMap<String, String>();
				dict.put("function", "getModels");
				dict.put("category", categoryFinal);
				dict.put("dealer", dealer);
				ObjectContainer.sendRequest(SearchFieldsActivity.this, SearchFieldsActivity.this, dict, TAG_MODELS, "models_" + dealer + "_" + categoryFinal + ".json");


				}
			}).start();

			} 
			findViewById(R.id.searchBtn1Layout).setOnClickListener(this);
			int iconColor = ObjectContainer.getNonWhiteColor();
			findViewById(R.id.searchBtn1ImageView).setBackgroundColor(iconColor);
			findViewById(R.id.searchBtn2Layout).setOnClickListener(this);
			findViewById(R.id.searchBtn2ImageView).setBackgroundColor(iconColor);
			findViewById(R.id.contentLayout).setBackgroundColor(Color.WHITE);
			// On a profile screen the first button saves the profile filter rather than searching,
			// so its icon and label change to match.
			if((type & SEARCHFIELD_TYPE_PROFILE) != 0) {
				((ImageView)findViewById(R.id.searchBtn1ImageView)).setImageResource(R.drawable.save_basic_btn_icon);
				((TextView)findViewById(R.id.searchBtn1TextView)).setText("opslaan");
			}


			// Extra top padding for the header on anything but small screens.
			if(!ObjectContainer.isSmallScreen()) {
				TextView searchFieldsHeaderTextView = (TextView)findViewById(R.id.searchFieldsHeaderTextView);
				searchFieldsHeaderTextView.setPadding(0, ObjectContainer.dpiToPx(10), 0, 0);
			}
			
			// Lets the scroll view take focus itself before its children, and grab it on every
			// touch, so touching the form pulls focus away from any text field. Returning false
			// leaves the event unconsumed, so scrolling still works.
			ScrollView view = (ScrollView)findViewById(R.id.contentLayoutScrollView);
			view.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);

			view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

					v.requestFocusFromTouch();

					return false;

                }

            });
			
			// typeIsOnlyRuttchen mode and profile screens always show the extended rows; otherwise
			// the state comes from the stored "advanced_on" value, where only "1" means on.
			if(ObjectContainer.typeIsOnlyRuttchen()) {
				advancedIsOn = true;
			}
			if((type & SEARCHFIELD_TYPE_PROFILE) != 0) {
				advancedIsOn = true;
			} else {
				if(filter.get("advanced_on") != null && filter.get("advanced_on").equals("1")) {
					advancedIsOn = true;
				}
			}
			// switchSearch must run before loadFilterItems because the row set depends on
			// advancedIsOn; it also writes "advanced_on" back into the filter.
			switchSearch(advancedIsOn);
			loadFilterItems();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ObjectContainer.trackPage(this, "filteren");
	}
	
	/**
	 * Rebuilds every row from the current type, advancedIsOn, cached lookups and filter. It is
	 * called on create, on each switch toggle and once FS lookup values arrive. Each call discards
	 * the previous rows and views first.
	 */
	private void loadFilterItems() {
		filterItemList = new ArrayList<FilterItem>();
		LinearLayout filterItemsLayout = (LinearLayout)findViewById(R.id.filterItemsLayout);
		filterItemsLayout.removeAllViews();
		ArrayList<String> adapterList = new ArrayList<String>();
		JSONArray itemObjectList;
		JSONObject fsLookupValues = null;
		
		// FS screens need server lookup lists. Until they are cached in
		// ObjectContainer.fsLookupValues, a loading indicator is shown, the fetch starts on a
		// worker thread, and the method returns without building any rows. onParsingDone calls it
		// again once the values exist.
		if((type & SEARCHFIELD_TYPE_FS) != 0) {
			if(ObjectContainer.fsLookupValues == null) {
				if(ObjectContainer.fsLookupValues == null) {
					ModuleHelper.startLoading(this, (LinearLayout)findViewById(R.id.filterItemsLayout));
				
				    new Thread(new Runnable() {
					    public void run() {
				            HashMap<String, String> dict = new HashMap<String, String>();
					        ObjectContainer.sendRequest(SearchFieldsActivity.this, SearchFieldsActivity.this, dict, TAG_FS_LOOKUP_VALUES, ObjectContainer.configUrlMap.get("fs_lookup_values"), "fs_lookup_values.json");
					    }
				    }).start();
				    return;
				}
			} else {
				fsLookupValues = ObjectContainer.fsLookupValues;
			}
			// Normal FS searches get auction and auction-date rows; FS profile screens get a
			// free-text description row in their place.
			if((type & SEARCHFIELD_TYPE_PROFILE) == 0) {


			// Auction choices are built as {title, id} objects, so the row shows names while
			// itemPicked can store the id.
			itemObjectList = new JSONArray();
			
			for(Hashtable<String, String> veiling : ObjectContainer.getVeilingList()) {
				JSONObject itemObject = new JSONObject();
				try {
					itemObject.put("title", veiling.get("name"));
					itemObject.put("id", veiling.get("id"));
					itemObjectList.put(itemObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			addFilterItem("Veiling", FILTER_ITEM_TAG_VEILING, null, itemObjectList, FILTER_ITEM_BACKGROUND_TOP, FILTER_KEY_VEILING, true);
			
			adapterList = new ArrayList<String>();
			// Ten date choices starting today, each formatted dd-MM-yyyy with zero padding. A day
			// of 5 and a Calendar.MONTH of 2 (zero-based, hence +1) produce "05-03-" followed by
			// the year. The first entry is suffixed " (vandaag)".
			GregorianCalendar today = new GregorianCalendar();
			for(int i = 0; i < 10; i++) {
				String dayOfMonth = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
				if(dayOfMonth.length() == 1) {
					dayOfMonth = "0" + dayOfMonth;
				}
				String month = String.valueOf(today.get(Calendar.MONTH) + 1);
				if(month.length() == 1) {
					month = "0" + month;
				}
				String date = dayOfMonth + "-" + month + "-" + today.get(Calendar.YEAR);
				today.add(Calendar.DAY_OF_MONTH, 1);
				if(i == 0) {
					adapterList.add(date + " (vandaag)");
				} else {
					adapterList.add(date);
				}
			}
			// Because the stored value is the whole string, a pick of the first entry includes the
			// " (vandaag)" suffix.
			addFilterItem("Veilingdatum", FILTER_ITEM_TAG_VEILING_DATE, adapterList, null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_VEILING_DATE, false);
			
			} else {
				// The trailing true makes this a free-input row with no preset choices.
				addFilterItem("Omschrijving", FILTER_ITEM_TAG_DESCRIPTION, new ArrayList<String>(), null, FILTER_ITEM_BACKGROUND_TOP, FILTER_KEY_DESCRIPTION, true, false, true);
			}

			// The Soort row closes the FS-only block and is added for both FS variants.
			adapterList = new ArrayList<String>();
			adapterList.add("Personenwagen");
			adapterList.add("Bedrijfswagen");
			addFilterItem("Soort", FILTER_ITEM_TAG_SOORT, adapterList, null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_SOORT, false);
			
		}
		adapterList = new ArrayList<String>();
		// Brands come from the dealer profile for non-profile screens, except FS screens of a
		// dealer user. Every other case uses the fixed list below, which
		// fillFilterItemFromBrandModelList later extends once the brand/model data is loaded.
		if((type & SEARCHFIELD_TYPE_PROFILE) == 0 && ((type & SEARCHFIELD_TYPE_FS) == 0 || ObjectContainer.getUserType() != ObjectContainer.USER_TYPE_DEALER)) {
		String keyToUse = "brands";
		// In typeIsOnlyRuttchen mode the category pick chooses among "brandsNew",
		// "brandsOccasions" and the default "brands" arrays of the dealer profile.
		if(ObjectContainer.typeIsOnlyRuttchen() && filter != null) {
		if(filter.containsKey(FILTER_KEY_CATEGORIE)) {
			if(filter.get(FILTER_KEY_CATEGORIE).equals("Nieuw")) {
				keyToUse = "brandsNew";
			} else if(filter.get(FILTER_KEY_CATEGORIE).equals("Occasion")) {
				keyToUse = "brandsOccasions";
			}
		}
		}
			// If the profile has no array under that key, adapterList stays empty and the Merk row
			// has no choices.
			JSONArray brands = ObjectContainer.getDealerProfile().optJSONArray(keyToUse);
			if(brands != null) {
				adapterList = new ArrayList<String>();
				for(int i = 0; i < brands.length(); i++) {
					adapterList.add(brands.optString(i));
				}
			}
		} else {
			adapterList.add("Audi");
			adapterList.add("BMW");
			adapterList.add("Citroën");
			adapterList.add("Fiat");
			adapterList.add("Ford");
			adapterList.add("Hyundai");
			adapterList.add("Kia");
			adapterList.add("Mazda");
			adapterList.add("Mercedes-Benz");
			adapterList.add("Nissan");
			adapterList.add("Opel");
			adapterList.add("Peugeot");
			adapterList.add("Renault");
			adapterList.add("Seat");
			adapterList.add("Suzuki");
			adapterList.add("Toyota");
			adapterList.add("Volkswagen");
			adapterList.add("Volvo");
			
		}
		// Brand is multi-select unless both the FS and PROFILE bits are set. For example, type 2
		// gives true and type 12 gives false; typeIsOnlyRuttchen mode then forces false
		// regardless.
		boolean isMultiSelect = false;
		if((type & SEARCHFIELD_TYPE_FS) == 0 || (type & SEARCHFIELD_TYPE_PROFILE) == 0) {
			isMultiSelect = true;
		}
		if(ObjectContainer.typeIsOnlyRuttchen()) {
			isMultiSelect = false;
		}
		// On FS screens Merk follows the FS block, so it is a MID row that does not start a group;
		// elsewhere it is the group's TOP row.
		addFilterItem("Merk", FILTER_ITEM_TAG_MERK, adapterList, null, ((type & SEARCHFIELD_TYPE_FS) != 0 ? FILTER_ITEM_BACKGROUND_MID : FILTER_ITEM_BACKGROUND_TOP), FILTER_KEY_MERK, (type & SEARCHFIELD_TYPE_FS) == 0, false, false, false, isMultiSelect);
		isMultiSelect = false;
		
		
		if(ObjectContainer.typeIsOnlyRuttchen()) {
			isMultiSelect = true;
		}
		
		// Model starts with no choices; fillFilterItems and the parse callbacks fill it from the
		// picked brand. It is multi-select only in typeIsOnlyRuttchen mode.
		addFilterItem("Model", FILTER_ITEM_TAG_MODEL, new ArrayList<String>(), null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_MODEL, false, false, false, false, isMultiSelect);
		// Uitvoering is a free-input row, shown only with advanced rows on, outside FS screens and
		// outside typeIsOnlyRuttchen mode.
		if(advancedIsOn && (type & SEARCHFIELD_TYPE_FS) == 0 && !ObjectContainer.typeIsOnlyRuttchen()) {
			addFilterItem("Uitvoering", FILTER_ITEM_TAG_UITVOERING, new ArrayList<String>(), null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_UITVOERING, false, false, true);
		}
		if((type & SEARCHFIELD_TYPE_FS) == 0) {
			// The true after startOfAGroup makes price a from-to range over the static price list.
			addFilterItem("Prijs", FILTER_ITEM_TAG_PRIJS, itemArrayPrijs, null, FILTER_ITEM_BACKGROUND_MID, "prijs", false, true);
			adapterList = new ArrayList<String>();
			adapterList.add("Occasion");
			adapterList.add("Nieuw");
			if(advancedIsOn && !ObjectContainer.typeIsOnlyRuttchen()) {
				addFilterItem("Categorie", FILTER_ITEM_TAG_CATEGORIE, adapterList, null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_CATEGORIE, false);
			}
		}
		// FS screens take mileage steps from the lookup's "kmStandItems"; if those are missing,
		// the range row is still added but has no choices.
		if((type & SEARCHFIELD_TYPE_FS) != 0) {
		adapterList = new ArrayList<String>();
		if(fsLookupValues != null) {
			JSONArray items = fsLookupValues.optJSONArray("kmStandItems");
			if(items != null) {
				for(int i = 0; i < items.length(); i++) {
					String item = items.optString(i);
					if(item != null) {
						adapterList.add(item);
					}
				}
			}
		}
		} else {
			// Normal searches share the static mileage list without copying it.
			adapterList = itemArrayKilometerstand;
		}
		addFilterItem("Kilometerstand", FILTER_ITEM_TAG_KILOMETERSTAND, adapterList, null, FILTER_ITEM_BACKGROUND_MID, "kilometerstand", false, true);


		JSONArray vestigingArray = ObjectContainer.getVestigingenArray();


		adapterList = new ArrayList<String>();
		if((type & SEARCHFIELD_TYPE_FS) != 0) {
			adapterList = new ArrayList<String>();
			if(fsLookupValues != null) {
				JSONArray items = fsLookupValues.optJSONArray("carAgeItems");
				if(items != null) {
					for(int i = 0; i < items.length(); i++) {
						String item = items.optString(i);
						if(item != null) {
							adapterList.add(item);
						}
					}
				}
			}
			// FS screens offer an age-in-years range from "carAgeItems" with the list order
			// flagged descending. It is the BOTTOM row unless advanced rows follow.
			addFilterItem("Jaren oud", FILTER_ITEM_TAG_CAR_AGE, adapterList, null, ((advancedIsOn) ? FILTER_ITEM_BACKGROUND_MID : FILTER_ITEM_BACKGROUND_BOTTOM), FILTER_KEY_CAR_AGE, false, true, false, true);
		} else {
		// Build years run from the current year down to 1990 inclusive, newest first, so a current
		// year N yields N minus 1989 entries.
		GregorianCalendar now = new GregorianCalendar();
		int year = now.get(Calendar.YEAR);
		for(int i = year; i >= 1990; i--) {
			adapterList.add(String.valueOf(i));
		}
		// In plain mode outside typeIsOnlyRuttchen this is the last row, unless a Vestiging row
		// follows, which happens when more than one location exists. In every other case further
		// rows follow, so it is MID.
		addFilterItem("Bouwjaar", FILTER_ITEM_TAG_BOUWJAAR, adapterList, null, (!advancedIsOn && !ObjectContainer.typeIsOnlyRuttchen() ? (vestigingArray.length() > 1 ? FILTER_ITEM_BACKGROUND_MID : FILTER_ITEM_BACKGROUND_BOTTOM) : FILTER_ITEM_BACKGROUND_MID), FILTER_KEY_BOUWJAAR, false, true, false, true);
		}
		
		// typeIsOnlyRuttchen mode always gets its own fixed color, transmission and fuel rows,
		// whatever advancedIsOn says; color and fuel are multi-select.
		if(ObjectContainer.typeIsOnlyRuttchen()) {

			itemObjectList = null;
			adapterList = new ArrayList<String>();
			adapterList.add("Beige");
			adapterList.add("Blauw");
			adapterList.add("Geel");
			adapterList.add("Bruin");
			adapterList.add("Groen");
			adapterList.add("Rood");
			adapterList.add("Wit");
			adapterList.add("Zilver");
			adapterList.add("Zwart");
			addFilterItem("Kleur", FILTER_ITEM_TAG_KLEUR, adapterList,  itemObjectList, FILTER_ITEM_BACKGROUND_MID, "kleur", false, false, false, false, true);

			adapterList = new ArrayList<String>();
			adapterList.add("Handgeschakeld");
			adapterList.add("Automaat");
			addFilterItem("Transmissie", FILTER_ITEM_TAG_TRANSMISSIE, adapterList,  null, FILTER_ITEM_BACKGROUND_MID, "transmissie", false);


			itemObjectList = null;
			adapterList = new ArrayList<String>();
			adapterList.add("Diesel");
			adapterList.add("Benzine");
			adapterList.add("LPG");
			adapterList.add("LPG G3");
			adapterList.add("Elektrisch");
			adapterList.add("Hybride");
			adapterList.add("Aardgas");
			adapterList.add("Benzine/E85");
			adapterList.add("Overig");
			// Fuel closes the group unless a Vestiging row comes after it.
			addFilterItem("Brandstof", FILTER_ITEM_TAG_BRANDSTOF, adapterList,  itemObjectList, (vestigingArray.length() > 1 ? FILTER_ITEM_BACKGROUND_MID : FILTER_ITEM_BACKGROUND_BOTTOM), "brandstof", false, false, false, false, true);
			
		} else if(advancedIsOn) {
			// Carrosserie exists only for non-FS advanced searches.
			if((type & SEARCHFIELD_TYPE_FS) == 0) {
				adapterList = new ArrayList<String>();
				adapterList.add("Cabriolet");
				adapterList.add("Coupe");
				adapterList.add("Hatchback");
				adapterList.add("MPV");
				adapterList.add("Sedan");
				adapterList.add("Stationwagon");
				adapterList.add("SUV");
				addFilterItem("Carrosserie", FILTER_ITEM_TAG_CARROSSERIE, adapterList, null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_CARROSSERIE, false, false, false, false, true);
			}
			itemObjectList = null;
			if((type & SEARCHFIELD_TYPE_FS) == 0) {
				adapterList = new ArrayList<String>();
				adapterList.add("Beige");
				adapterList.add("Blauw");
				adapterList.add("Bruin");
				adapterList.add("Creme");
				adapterList.add("Geel");
				adapterList.add("Goud");
				adapterList.add("Grijs");
				adapterList.add("Groen");
				adapterList.add("Oranje");
				adapterList.add("Paars");
				adapterList.add("Rood");
				adapterList.add("Roze");
				adapterList.add("Wit");
				adapterList.add("Zilver");
				adapterList.add("Zwart");
				adapterList.add("Overig");
			} else {
				adapterList = null;
				// On FS screens colors come from the lookup's "colorItems" as {title, id} objects
				// built from each item's "name" and "id"; adapterList is set to null so the row
				// uses the objects.
				itemObjectList = new JSONArray();
				if(fsLookupValues != null) {
					JSONArray items = fsLookupValues.optJSONArray("colorItems");
					if(items != null) {
						for(int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							if(item != null) {
								JSONObject itemObject = new JSONObject();
								try {
									itemObject.put("title", item.optString("name"));
									itemObject.put("id", item.optString("id"));
									itemObjectList.put(itemObject);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			
			// Color is multi-select only outside FS screens.
			addFilterItem("Kleur", FILTER_ITEM_TAG_KLEUR, adapterList,  itemObjectList, FILTER_ITEM_BACKGROUND_MID, "kleur", false, false, false, false, ((type & SEARCHFIELD_TYPE_FS) == 0));
			adapterList = new ArrayList<String>();
			adapterList.add("Handgeschakeld");
			adapterList.add("Automaat");
			// The two extra transmission choices are only offered outside FS screens.
			if((type & SEARCHFIELD_TYPE_FS) == 0) {
				adapterList.add("Semi-automaat");
				adapterList.add("CVT");
			}
			addFilterItem("Transmissie", FILTER_ITEM_TAG_TRANSMISSIE, adapterList,  null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_TRANSMISSIE, false);
			if((type & SEARCHFIELD_TYPE_FS) == 0) {
				itemObjectList = null;
				adapterList = new ArrayList<String>();
				adapterList.add("Benzine");
				adapterList.add("Diesel");
				adapterList.add("Gas");
				adapterList.add("LPG G3");
				adapterList.add("Electrisch");
				adapterList.add("Overig");
			} else {
				// FS fuel choices come from "fuelItems" the same way as the FS colors, with "name"
				// becoming the title.
				adapterList = null;
				itemObjectList = new JSONArray();
				if(fsLookupValues != null) {
					JSONArray items = fsLookupValues.optJSONArray("fuelItems");
					if(items != null) {
						for(int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							if(item != null) {
								JSONObject itemObject = new JSONObject();
								try {
									itemObject.put("title", item.optString("name"));
									itemObject.put("id", item.optString("id"));
									itemObjectList.put(itemObject);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			// On FS screens fuel is the last advanced row, so it gets BOTTOM; otherwise
			// consumption and doors follow.
			addFilterItem("Brandstof", FILTER_ITEM_TAG_BRANDSTOF, adapterList,  itemObjectList, ((type & SEARCHFIELD_TYPE_FS) == 0 ? FILTER_ITEM_BACKGROUND_MID : FILTER_ITEM_BACKGROUND_BOTTOM), "brandstof", false);

			if((type & SEARCHFIELD_TYPE_FS) == 0) {
				adapterList = new ArrayList<String>();
				adapterList.add("1 op 1");
				adapterList.add("1 op 2");
				adapterList.add("1 op 3");
				adapterList.add("1 op 4");
				adapterList.add("1 op 5");
				adapterList.add("1 op 6");
				adapterList.add("1 op 7");
				adapterList.add("1 op 8");
				adapterList.add("1 op 9");
				adapterList.add("1 op 10");
				adapterList.add("1 op 11");
				adapterList.add("1 op 12");
				adapterList.add("1 op 13");
				adapterList.add("1 op 14");
				adapterList.add("1 op 15");
				adapterList.add("1 op 16");
				adapterList.add("1 op 17");
				adapterList.add("1 op 18");
				adapterList.add("1 op 19");
				adapterList.add("1 op 20");
				adapterList.add("1 op 25");
				adapterList.add("1 op 30");
				// Consumption is a from-to range from "1 op 1" to "1 op 30".
				addFilterItem("Gem. verbruik", FILTER_ITEM_TAG_VERBRUIK, adapterList,  null, FILTER_ITEM_BACKGROUND_MID, FILTER_KEY_VERBRUIK, false, true);
				adapterList = new ArrayList<String>();
				adapterList.add("2");
				adapterList.add("3");
				adapterList.add("4");
				adapterList.add("5");
				// Doors closes the group unless a Vestiging row follows.
				addFilterItem("Deuren", FILTER_ITEM_TAG_DEUREN, adapterList, null, (vestigingArray.length() > 1 ? FILTER_ITEM_BACKGROUND_MID : FILTER_ITEM_BACKGROUND_BOTTOM), FILTER_KEY_DEUREN, false, true);
			}
		}
		// A location row only appears when there is more than one location to choose from, and it
		// is always the last row. It uses the location array directly as its item objects.
		if(vestigingArray.length() > 1) {
			addFilterItem("Vestiging", FILTER_ITEM_TAG_VESTIGING, null, vestigingArray, FILTER_ITEM_BACKGROUND_BOTTOM, FILTER_KEY_VESTIGING, false, false);
		}
		
		// Rows must exist before their saved picks can be shown, so filling comes after all
		// additions.
		fillFilterItems();
		
		
		// Outside typeIsOnlyRuttchen mode, models come from the brand/model XML. It is fetched
		// once on a worker thread and reused from ObjectContainer.brandModelList afterwards, so
		// only the first screen pays for the download.
		if(!ObjectContainer.typeIsOnlyRuttchen()) {
			
		if(ObjectContainer.brandModelList == null) {
			new Thread(new Runnable() {
				public void run() {
					
			    	ObjectContainer.getXML(SearchFieldsActivity.this, SearchFieldsActivity.this, ObjectContainer.configUrlMap.get("brandModel"), "brand", TAG_BRAND_MODEL, "brand_model.xml", new HashMap<String, String>());
			        
				}
			}).start();
			
		} else {
			fillFilterItemFromBrandModelList(ObjectContainer.brandModelList);
		}
		}
	}
	
	/**
	 * Records the mode in both the field and the filter's "advanced_on" entry ("1" or "0"), and
	 * updates the switch button's icon and "aan"/"uit" label. It does not rebuild the rows;
	 * callers run loadFilterItems afterwards.
	 */
	private void switchSearch(boolean advancedOn) {
		advancedIsOn = advancedOn;
		if(!advancedOn) {
			// The keyboard is forced hidden in plain mode, which has no free-input rows.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		filter.put("advanced_on", (advancedOn ? "1" : "0"));
		if(switchHashtable != null) {
			ImageView imageView = (ImageView)switchHashtable.get("imageView");
			imageView.setImageResource((advancedIsOn ? R.drawable.search_advanced_icon_a : R.drawable.search_advanced_icon));
			int iconColor = ObjectContainer.getNonWhiteColor();
			imageView.setColorFilter(iconColor);
			TextView textView = (TextView)switchHashtable.get("textView");
			textView.setText((advancedOn ? "aan" : "uit"));
		}
	}
	
	/**
	 * Shows the filter's stored value for key in the row, with addZeroValue defaulting to true.
	 */
	private void fillFilterItem(FilterItem filterItem, String key) {
		fillFilterItem(filterItem, key, true);
	}
	
	private void fillFilterItem(FilterItem filterItem, String key, boolean addZeroValue) {
		ObjectContainer.fillFilterItem(filter, filterItem, key, addZeroValue);
	}
	
	
	/**
	 * Replaces the Model row's choices with the models of the picked brand, found by exact name
	 * match in the brand/model list. If there is no pick or no match, the row gets an empty list.
	 * Only the first Model row is changed.
	 */
	private void fillModelFromBrandWithBrandModelList(ArrayList<HashMap<String, Object>> brandModelList) {
		String pickedBrand = filter.get(FILTER_KEY_MERK);
		FilterItem filterItem;
		for(int i = 0; i < filterItemList.size(); i++) {
			filterItem = filterItemList.get(i);
			if(filterItem.getTag() == FILTER_ITEM_TAG_MODEL) {
				ArrayList<String> adapterList = new ArrayList<String>();
				if(pickedBrand != null) {
					for(HashMap<String, Object> item : brandModelList) {
						if(item.get("name").equals(pickedBrand)) {
							// The row receives the list held inside brandModelList itself, not a
							// copy.
							adapterList = (ArrayList<String>)item.get("models");
							break;
						}
					}
				}
				filterItem.setItemList(adapterList);
				break;
			}
		}
	}
	
	/**
	 * Pushes every stored pick back into its row by mapping each row tag to its filter key. It is
	 * used after building rows and after a reset; rows with tags not listed here are skipped.
	 */
	private void fillFilterItems() {
		for(int i = 0; i < filterItemList.size(); i++) {
			FilterItem filterItem = filterItemList.get(i);
			
			int filterItemTag = filterItem.getTag();
			if(filterItemTag == FILTER_ITEM_TAG_PRIJS) {
	            fillFilterItem(filterItem, FILTER_KEY_PRIJS);
			} else if(filterItemTag == FILTER_ITEM_TAG_DESCRIPTION) {
				fillFilterItem(filterItem, FILTER_KEY_DESCRIPTION);
			} else if(filterItemTag == FILTER_ITEM_TAG_MERK) {
				// After the brand is shown, the Model choices are rebuilt for it, from the
				// getModels data in typeIsOnlyRuttchen mode and from the cached brand/model list
				// otherwise. If that list is not loaded yet, the TAG_BRAND_MODEL callback does it
				// later.
				fillFilterItem(filterItem, FILTER_KEY_MERK);
				if(ObjectContainer.typeIsOnlyRuttchen()) {
					fillModelFromBrandWithModels();
				} else {
					if(ObjectContainer.brandModelList != null) {
						fillModelFromBrandWithBrandModelList(ObjectContainer.brandModelList);
					}
				}
			} else if(filterItemTag == FILTER_ITEM_TAG_BRANDSTOF) {
				fillFilterItem(filterItem, FILTER_KEY_BRANDSTOF);
			} else if(filterItemTag == FILTER_ITEM_TAG_CARROSSERIE) {
				fillFilterItem(filterItem, FILTER_KEY_CARROSSERIE);
			} else if(filterItemTag == FILTER_ITEM_TAG_KILOMETERSTAND) {
				fillFilterItem(filterItem, FILTER_KEY_KILOMETERSTAND);
			} else if(filterItemTag == FILTER_ITEM_TAG_MODEL) {
				fillFilterItem(filterItem, FILTER_KEY_MODEL);
			} else if(filterItemTag == FILTER_ITEM_TAG_BOUWJAAR) {

				// Year and car-age rows pass addZeroValue as false, unlike every other row.
				fillFilterItem(filterItem, FILTER_KEY_BOUWJAAR, false);
			} else if(filterItemTag == FILTER_ITEM_TAG_CAR_AGE) {

				fillFilterItem(filterItem, FILTER_KEY_CAR_AGE, false);
			} else if(filterItemTag == FILTER_ITEM_TAG_VEILING) {
	            fillFilterItem(filterItem, FILTER_KEY_VEILING);
			} else if(filterItemTag == FILTER_ITEM_TAG_VEILING_DATE) {
	            fillFilterItem(filterItem, FILTER_KEY_VEILING_DATE);
			} else if(filterItemTag == FILTER_ITEM_TAG_CATEGORIE) {
	            fillFilterItem(filterItem, FILTER_KEY_CATEGORIE);
			} else if(filterItemTag == FILTER_ITEM_TAG_DEUREN) {
	            fillFilterItem(filterItem, FILTER_KEY_DEUREN);
			} else if(filterItemTag == FILTER_ITEM_TAG_VESTIGING) {
	            fillFilterItem(filterItem, FILTER_KEY_VESTIGING);
			} else if(filterItemTag == FILTER_ITEM_TAG_KLEUR) {
	            fillFilterItem(filterItem, FILTER_KEY_KLEUR);
			} else if(filterItemTag == FILTER_ITEM_TAG_COMMENTS) {
	            fillFilterItem(filterItem, FILTER_KEY_COMMENTS);
			} else if(filterItemTag == FILTER_ITEM_TAG_EMAIL) {
	            fillFilterItem(filterItem, FILTER_KEY_EMAIL);
			} else if(filterItemTag == FILTER_ITEM_TAG_NAME) {
	            fillFilterItem(filterItem, FILTER_KEY_NAME);
			} else if(filterItemTag == FILTER_ITEM_TAG_TEL) {
	            fillFilterItem(filterItem, FILTER_KEY_TEL);
			} else if(filterItemTag == FILTER_ITEM_TAG_TRANSMISSIE) {
	            fillFilterItem(filterItem, FILTER_KEY_TRANSMISSIE);
			} else if(filterItemTag == FILTER_ITEM_TAG_UITVOERING) {
	            fillFilterItem(filterItem, FILTER_KEY_UITVOERING);
			} else if(filterItemTag == FILTER_ITEM_TAG_VERBRUIK) {
	            fillFilterItem(filterItem, FILTER_KEY_VERBRUIK);
			} else if(filterItemTag == FILTER_ITEM_TAG_SOORT) {
	            fillFilterItem(filterItem, FILTER_KEY_SOORT);
			}
		}
	}
	
	/**
	 * Mirrors the entire filter into the "searchDict" preferences. Keys removed from the filter
	 * disappear from storage too, because the editor is cleared first.
	 */
	private void saveSearch() {
		// A profile screen edits the profile's filter, not the normal search's.
		if((type & SEARCHFIELD_TYPE_PROFILE) != 0) {
			return;
		}
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("searchDict", 0);
		SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        Collection<String> c = filter.keySet();
        Iterator<String> itr = c.iterator();
        String filterKey;
        while(itr.hasNext()) {
        	filterKey = itr.next();
        	editor.putString(filterKey, filter.get(filterKey));
        }
        // commit writes synchronously, so the stored copy is complete before the screen can
        // finish.
        editor.commit();
	}
	
	/**
	 * After a "Ja" confirmation, empties the filter and refreshes the rows without rebuilding
	 * them. In typeIsOnlyRuttchen mode the categorie pick survives, since the brand and model
	 * lists depend on it. "advanced_on" is dropped, but advancedIsOn keeps its value.
	 */
	private void resetFields() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Wilt u alle velden leegmaken?")
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						HashMap<String, String> newFilter = new HashMap<String, String>();
						for(String key : filter.keySet()) {
							if(ObjectContainer.typeIsOnlyRuttchen() && key.equals(FILTER_KEY_CATEGORIE)) {
								newFilter.put(key, filter.get(key));
							}
						}
						filter = newFilter;
						saveSearch();
						// saveSearch runs before refilling, so the stored search is emptied too.
						fillFilterItems();
					}
				})
				.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Do nothing
					}
				});
		     AlertDialog alert = builder.create();
		     alert.show();
	}
	
	/**
	 * Shows a fixed explanation of search alerts, with different text for FS screens.
	 */
	private void showInfo() {
		String message = "Uw auto nog niet gevonden? Wanneer er een nieuwe auto op voorraad komt die voldoet aan uw wensen dan krijgt u een alert!"; 
		if((type & SEARCHFIELD_TYPE_FS) != 0) {
			message = "Met de zoekagent ontvangt u een alert zodra FleetSelect nieuwe kavels aanbiedt waar u naar op zoek bent.";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Dispatches bar buttons by their view id and tag, and the form's own buttons by layout id.
	 */
	public void onClick(View v) {
		if(isSaving) {
			Toast.makeText(SearchFieldsActivity.this, "Nog een moment geduld a.u.b.", Toast.LENGTH_SHORT).show();
		} else {
			// Toggling the switch flips the mode and rebuilds the rows so that extended rows
			// appear or vanish at once.
			if(v.getId() == ModuleHelper.BTN_TYPE_BAR_SWITCH) {
				Hashtable<String, Object> hashtable = (Hashtable<String, Object>)v.getTag();
				String tag = (String)hashtable.get("tag");
				
				if(tag.equals(ModuleHelper.BTN_SEARCH_SWITCH)) {
					switchSearch(!advancedIsOn);
					loadFilterItems();
				}
			} else if(v.getId() == ModuleHelper.BTN_TYPE_BAR) {
				Intent intent;
				// Home and back both close the screen, differing only in result code; home lets
				// callers unwind to the start screen.
				if(v.getTag().equals(ModuleHelper.BTN_HOME)) {
					intent = new Intent(); 
					setResult(ModuleHelper.RESULT_GO_HOME, intent); 
					ObjectContainer.finishAndSetAnimation(this);
				} else if(v.getTag().equals(ModuleHelper.BTN_BACK)) {
					intent = new Intent(); 
					setResult(RESULT_OK, intent); 
					ObjectContainer.finishAndSetAnimation(this);
				}  else if(v.getTag().equals(ModuleHelper.BTN_INFO)) {
					showInfo();
				}
			} else if(v.getId() == R.id.searchBtn1Layout || v.getId() == R.id.searchBtn2TextViewV2) {

				// The result is built on a copy so that trimming or adding keys for the caller
				// leaves the live filter unchanged.
				HashMap<String, String> filterForSearch = (HashMap<String, String>)filter.clone();

				if((type & SEARCHFIELD_TYPE_PROFILE) != 0) {
					// An FS profile without a description gets one generated from all picks. A
					// summary longer than 30 characters is cut to its first 30 plus "...", so 45
					// characters become 33.
					if((type & SEARCHFIELD_TYPE_FS) != 0 && (filterForSearch.get(FILTER_KEY_DESCRIPTION) == null || filterForSearch.get(FILTER_KEY_DESCRIPTION).equals(""))) {
						JSONObject filterJSONObject = new JSONObject();
						Set<String> keySet = filterForSearch.keySet();
						for(String key : keySet) {
							try {
								filterJSONObject.put(key, filterForSearch.get(key));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						String description = ObjectContainer.getSpiderFSSummary(filterJSONObject, ", ");
						if(description.length() > 30) {
							description = description.substring(0, 30) + "...";
						}
						filterForSearch.put(FILTER_KEY_DESCRIPTION, description);
					}
				} else {
					// Plain searches drop the extended keys from the result, so hidden rows do not
					// narrow the search.
					if(!advancedIsOn) {
						filterForSearch.remove("name");
						filterForSearch.remove("comments");
						filterForSearch.remove("tel");
						filterForSearch.remove("email");
						filterForSearch.remove("brandstof");
						filterForSearch.remove("carrosserie");
						filterForSearch.remove("uitvoering");
						filterForSearch.remove("categorie");
						filterForSearch.remove("verbruik");
						filterForSearch.remove("deuren");
						filterForSearch.remove("kleur");
						filterForSearch.remove("transmissie");
					}
					
					
					// saveSearch stores the unstripped live filter, so the preferences keep
					// extended picks for when advanced mode is switched on again.
					saveSearch();
				}
				
				
				// The copy travels as a serializable HashMap under "filter", the same extra
				// onCreate reads back.
				Bundle bundle = new Bundle();
		        bundle.putSerializable("filter", filterForSearch);
		        Intent intent = new Intent();
		        
		        intent.putExtras(bundle);
		        // SEARCH_DIRECT is the result code the caller receives together with the "filter" extra.
		        setResult(ActivityResultCodes.SEARCH_DIRECT, intent);
                ObjectContainer.finishAndSetAnimation(this);
		        
			
			} else if(v.getId() == R.id.searchBtn2Layout || v.getId() == R.id.searchBtn1TextViewV2) {
				resetFields();
				
			}
		}
	}
	
	/**
	 * A child screen returning while ObjectContainer is not initialized closes this screen too,
	 * and a RESULT_GO_HOME from a child is passed up the same way.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(!ObjectContainer.isObjectContainerInitialized()) {
			ObjectContainer.finishAndSetAnimation(this);
		}
		Intent intent;
		if(resultCode == ModuleHelper.RESULT_GO_HOME) {
			intent = new Intent(); 
			setResult(ModuleHelper.RESULT_GO_HOME, intent); 
			ObjectContainer.finishAndSetAnimation(this);
		} 
	}

	/**
	 * Stores a pick from any row under that row's key and keeps dependent state in step, then
	 * persists the filter.
	 */
	public void itemPicked(FilterItem filterItem, String item) {
		int filterItemTag = filterItem.getTag();
		
		filter.put(filterItem.getKey(), item);
		// A new brand invalidates the model: the model pick is cleared to "", the Model row is
		// refilled, and its choices are rebuilt for the new brand.
		if(filterItemTag == FILTER_ITEM_TAG_MERK) {
			filter.put(FILTER_KEY_MODEL, "");
			for(int i = 0; i < filterItemList.size(); i++) {
				FilterItem filterItemForLoop = filterItemList.get(i);
				if(filterItemForLoop.getTag() == FILTER_ITEM_TAG_MODEL) {
					fillFilterItem(filterItemForLoop, FILTER_KEY_MODEL);
					break;
				}
			}
			if(ObjectContainer.typeIsOnlyRuttchen()) {
				fillModelFromBrandWithModels();
			} else {
				
				if(ObjectContainer.brandModelList != null) {
					fillModelFromBrandWithBrandModelList(ObjectContainer.brandModelList);
		    	}
		    }
		} else if(filterItemTag == FILTER_ITEM_TAG_VEILING || filterItemTag == FILTER_ITEM_TAG_VESTIGING) {
			// Auction and location rows show titles but store ids. The title just stored is looked
			// up among the row's item objects and replaced with that object's "id"; if no title
			// matches, the title itself remains.
			JSONArray itemObjectList = filterItem.getItemObjectList();
			JSONObject itemObject;
			for(int i = 0; i < itemObjectList.length(); i++) {
				itemObject = itemObjectList.optJSONObject(i);
				if(itemObject.optString("title").equals(item)) {
					filter.put(filterItem.getKey(), itemObject.optString("id"));
					break;
				}
			}
		}
		
		// Every pick of a normal search is persisted immediately, so the searchDict preferences
		// always mirror its current filter.
		saveSearch();
	}
	
	/**
	 * Rotation is handled in place: only the content view setup is repeated, and the rows and
	 * filter stay as they are.
	 */
	public void onConfigurationChanged(Configuration newConfig) { 
		  super.onConfigurationChanged(newConfig);
		  ModuleHelper.initContentView(this);
	}
	
	/**
	 * Passes true to setAnimation on back navigation, where other setup calls use the plain form.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		ObjectContainer.setAnimation(this, true);
	}
	
	/**
	 * Only profile screens and FS screens of dealer users use the fixed brand list. For them the
	 * Merk choices become that list, then an empty entry, then every brand name from the
	 * brand/model data, duplicates included.
	 */
	private void fillFilterItemFromBrandModelList(ArrayList<HashMap<String, Object>> brandModelList) {
		if((type & SEARCHFIELD_TYPE_PROFILE) != 0 || ((type & SEARCHFIELD_TYPE_FS) != 0 && ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER)) {
			FilterItem filterItem;
			for(int i = 0; i < filterItemList.size(); i++) {
				filterItem = filterItemList.get(i);
				if(filterItem.getTag() == FILTER_ITEM_TAG_MERK) {
					ArrayList<String> adapterList = new ArrayList<String>();
					adapterList.add("Audi");
					adapterList.add("BMW");
					adapterList.add("Citroën");
					adapterList.add("Fiat");
					adapterList.add("Ford");
					adapterList.add("Hyundai");
					adapterList.add("Kia");
					adapterList.add("Mazda");
					adapterList.add("Mercedes-Benz");
					adapterList.add("Nissan");
					adapterList.add("Opel");
					adapterList.add("Peugeot");
					adapterList.add("Renault");
					adapterList.add("Seat");
					adapterList.add("Suzuki");
					adapterList.add("Toyota");
					adapterList.add("Volkswagen");
					adapterList.add("Volvo");
					adapterList.add("");
					for(HashMap<String, Object> item : brandModelList) {
						adapterList.add((String)item.get("name"));
					}
					
					filterItem.setItemList(adapterList);
					break;
				}
			}
		}
	}
	/**
	 * Answers from worker-thread requests land here, and nothing happens once the screen is
	 * finishing. Only TAG_BRAND_MODEL and TAG_MODEL_FROM_BRAND use objectList for the data itself;
	 * TAG_FS_LOOKUP_VALUES reads its cache file instead.
	 */
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if(!isFinishing()) {
			if(tag == TAG_FS_LOOKUP_VALUES) {
				// The lookup values are read back from the file the request cached. If that file
				// cannot be turned into JSON, the screen has no rows to show, so the only option
				// is a dialog that closes it.
				JSONObject fsLookupValues = ObjectContainer.cacheFileToJSON(this, "fs_lookup_values.json");
				if(fsLookupValues == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage("Er trad een probleem op bij het ophalen van de zoekvelden. Probleem het later nog eens")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
					    			ObjectContainer.finishAndSetAnimation(SearchFieldsActivity.this);
								}
							});
				    AlertDialog alert = builder.create();
				    alert.show();
				} else {
					// Caching the values first makes the next loadFilterItems take the branch that
					// builds the rows instead of fetching again.
					ObjectContainer.fsLookupValues = fsLookupValues;
					ModuleHelper.stopLoading((LinearLayout)findViewById(R.id.filterItemsLayout));
					loadFilterItems();
				}
			} else if(tag == TAG_BRAND_MODEL) {
				// The list is cached for later screens before both the Merk and the Model choices
				// are refreshed from it.
				ObjectContainer.brandModelList = objectList;
				fillFilterItemFromBrandModelList(objectList);
				fillModelFromBrandWithBrandModelList(objectList);
			} else if(tag == TAG_MODEL_FROM_BRAND) {
				fillModelFromBrandWithBrandModelList(objectList);
			} else if(tag == TAG_MODELS) {
				// The getModels answer is expected as one map with a "status"; any status other
				// than "ok" leaves models and the Model row unchanged.
				HashMap<String, Object> returnedObject = objectList.get(0);
				String status = (String)returnedObject.get("status");
				if(status.equals("ok")) {
					models = (JSONArray)returnedObject.get("models");
					fillModelFromBrandWithModels();
				}
			}
		}
		
	}

	/**
	 * Fills the Model row with every entry of models whose "brand" equals the picked brand, in
	 * server order. It does nothing until models has loaded and gives an empty list when no brand
	 * is picked.
	 */
	private void fillModelFromBrandWithModels() {
		if(models != null) {
			String pickedBrand = filter.get(FILTER_KEY_MERK);
			JSONObject item;
			FilterItem filterItem;
			for(int i = 0; i < filterItemList.size(); i++) {
				filterItem = filterItemList.get(i);
				if(filterItem.getTag() == FILTER_ITEM_TAG_MODEL) {
					ArrayList<String> adapterList = new ArrayList<String>();
					if(pickedBrand != null) {
						for(int j = 0; j < models.length(); j++) {
							item = models.optJSONObject(j);
							if(item != null) {
								if(item.optString("brand").equals(pickedBrand)) {
									adapterList.add(item.optString("name"));
								}
							}
						}
					}
					filterItem.setItemList(adapterList);
					break;
				}
			}
		}
	}

	/**
	 * Failing to load FS lookup values leaves the form empty, so that case closes the screen after
	 * a non-cancelable dialog. Model failures only show a notice and keep the screen open.
	 */
	public void onParsingFailed(int tag) {
		if(tag == TAG_FS_LOOKUP_VALUES) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage("Er trad een probleem op bij het ophalen van de zoekvelden. Probleem het later nog eens")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
			    			ObjectContainer.finishAndSetAnimation(SearchFieldsActivity.this);
						}
					});
		    AlertDialog alert = builder.create();
		    alert.show();
		} else if(tag == TAG_MODEL_FROM_BRAND) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Er trad een probleem op bij het ophalen van de auto modellen. Probleem het later nog eens")
		           .setPositiveButton("OK", null);
		    AlertDialog alert = builder.create();
		    alert.show();
		} else if(tag == TAG_BRAND_MODEL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er trad een probleem op bij het ophalen van de auto modellen. Probleem het later nog eens")
					.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}
}
