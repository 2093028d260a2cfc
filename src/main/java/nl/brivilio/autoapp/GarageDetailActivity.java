/*
 * Shows and edits one saved car from the user's garage. The record arrives as a serialized map in
 * the launching intent and is copied into a String-only filter map. It is then shown across tabs:
 * editable fields, fuel-consumption ratios and an APK expiry panel. Tab 1 builds the field
 * editors; when ObjectContainer holds no brand/model list, it fetches one on a background thread
 * and fills the brand editor later from onParsingDone. Every edit writes into the same record map,
 * and saveObject then replaces the entry with the same "id" in the stored garage JSON array. APK
 * reminders are scheduled with AlarmManager and tracked in the "alertsMijnGarage" preferences,
 * where an entry under the car id marks a reminder as active.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives toolbar and tab-bar clicks, photo grid taps, values picked in filter items and parse
 * callbacks, and each of these listeners acts on the one shared record map.
 */
public class GarageDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, FilterItemListener, OnParsingDoneListener{
	
	/**
	 * Tag passed to ObjectContainer.getXML and checked in onParsingDone and onParsingFailed, so
	 * only the brand/model request is handled there.
	 */
	private static final int TAG_BRAND_MODEL = 1;
	/**
	 * Keys of fields in the car record; each filter item is registered under one, and itemPicked
	 * writes the picked value back under that same key.
	 */
	protected static final String FILTER_ITEM_KEY_MERK = "merk";
	protected static final String FILTER_ITEM_KEY_HANDELSBENAMING = "handelsbenaming";
	protected static final String FILTER_ITEM_KEY_KENTEKEN = "kenteken";
	protected static final String FILTER_ITEM_KEY_BRANDSTOF = "brandstof";
	protected static final String FILTER_ITEM_KEY_VERVALDATUM_APK = "vervaldatum_apk";
	protected static final String FILTER_ITEM_KEY_DATUM_EERSTE_AFGIFTE_NEDERLAND = "datum_eerste_afgifte_nederland";
	protected static final String FILTER_ITEM_KEY_DATUM_AANVANG_TENAAMSTELLING = "datum_aanvang_tenaamstelling";
	protected static final String FILTER_ITEM_KEY_CATALOGUSPRIJS = "catalogusprijs";
	protected static final String FILTER_ITEM_KEY_BPM = "bpm";
	protected static final String FILTER_ITEM_KEY_VERMOGEN = "vermogen";
	protected static final String FILTER_ITEM_KEY_CILINDERINHOUD = "cilinderinhoud";
	protected static final String FILTER_ITEM_KEY_CO2_UITSTOOT_GECOMBINEERD = "co2_uitstoot_gecombineerd";
	protected static final String FILTER_ITEM_KEY_MILIEU_CLASSIFICATIE = "milieu_classificatie";
	protected static final String FILTER_ITEM_KEY_LAADVERMOGEN = "laadvermogen";
	protected static final String FILTER_ITEM_KEY_MASSA_LEEG_VOERTUIG = "massa_leeg_voertuig";
	protected static final String FILTER_ITEM_KEY_MASSA_RIJKLAAR = "massa_rijklaar";
	protected static final String FILTER_ITEM_KEY_MAXIMUM_TE_TREKKEN_MASSA_GEREMD = "maximum_te_trekken_massa_geremd";
	protected static final String FILTER_ITEM_KEY_MAXIMUM_TE_TREKKEN_MASSA_ONGEREMD = "maximum_te_trekken_massa_ongeremd";
	protected static final String FILTER_ITEM_KEY_TOEGESTANE_MAXIMUM_MASSA_VOERTUIG = "toegestane_maximum_massa_voertuig";
	protected static final String FILTER_ITEM_KEY_AANTAL_EIGENAREN_ZAKELIJK = "aantal_eigenaren_zakelijk";
	protected static final String FILTER_ITEM_KEY_AANTAL_EIGENAREN_PRIVE = "aantal_eigenaren_prive";
	
	/**
	 * The car record from the intent. The editors, the consumption dialogs and the notes dialog
	 * all change it in place, and saveObject persists it. Its "id" links it to the stored garage
	 * array, the reminder preferences and the alarm request code.
	 */
	private HashMap<String, Object> object;
	/**
	 * Filter items added by addFilterItem while tab 1 loads; the list and its views are emptied
	 * whenever any tab loads.
	 */
	private ArrayList<FilterItem> filterItemList;
	
	/**
	 * Result-type flags from the intent; loadTab1Content and itemPicked OR RESULT_TYPE_ITEM_DETAIL
	 * into them before drawing the record.
	 */
	private int type;
	private TextView tab1TextView;
	private ImageView tab1ImageView;
	private TextView tab2TextView;
	private ImageView tab2ImageView;
	private ImageView tab3ImageView;
	private TextView tab3TextView;
	/**
	 * String-valued copy of the record from which the filter items read their selections;
	 * itemPicked keeps it in step with object. Non-String values, such as the images list, are
	 * left out.
	 */
	private HashMap<String, String> filter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the app state check fails nothing is set up, not even the content view.
		if(ObjectContainer.isAppStateValid(this)) {
			ObjectContainer.checkOrientation(this);
			
			ObjectContainer.setAnimation(this);
			
			setContentView(R.layout.garage_detail_activity);
			
			// getExtras() is used directly, so the intent must carry extras holding "path" and a
			// serializable "object" map.
			String path = getIntent().getExtras().getString("path");
			// The record is cast unchecked to a String-keyed map; later code reads "id", "images",
			// "notes" and the consumption keys from it.
			object = (HashMap<String, Object>)getIntent().getExtras().getSerializable("object");
			// A missing type falls back to RESULT_TYPE_GARAGE.
			type = getIntent().getExtras().getInt("type", ObjectContainer.RESULT_TYPE_GARAGE);
			
			// Taps on a photo open the full-size viewer through onItemClick.
			GridView gridViewPhotos = (GridView) findViewById(R.id.gridViewPhotos);
			gridViewPhotos.setOnItemClickListener(this);
			
			ModuleHelper.initContentView(this);
			
			// The menu bar is keyed by the caller's path with "detail" appended, so a path
			// "garage" gives "garagedetail".
			ModuleHelper.fillMenuBar(this, this, path + "detail", false);
			
			ArrayList<String> toolBarIconList = new ArrayList<String>();
			toolBarIconList.add(ModuleHelper.BTN_TAB1_GARAGE);
			toolBarIconList.add(ModuleHelper.BTN_TAB2_GARAGE);
			// The toolbar must be filled before didTouchTab runs. didTouchTab uses tab1ImageView
			// and tab2ImageView, which this class assigns only through the setters below.
			ModuleHelper.fillToolBar(this, "GarageDetailActivity", this, toolBarIconList, true, true);
			
			fillTabBar();
			
			filterItemList = new ArrayList<FilterItem>();
			filter = new HashMap<String, String>();
			// Only String values are copied, so a value stored as another type does not appear in
			// filter.
			Collection<String> c = object.keySet();
			Iterator<String> itr = c.iterator();
			while( itr.hasNext()){
				String key = itr.next();
				Object value = object.get(key);
				if(value instanceof String) {
					filter.put(key, (String)value);
				}
			}
			
			// Opening on tab 1 builds the editors and the APK panel, including the bell view that
			// gets its click listener below.
			didTouchTab(ModuleHelper.BTN_TAB1_GARAGE);
			
			ObjectContainer.log(this, "MijnGarageDetailView", "Object", "detail");
			
			findViewById(R.id.verbruikLabelLayout).setOnClickListener(this);
			findViewById(R.id.verbruikSnelwegLayout).setOnClickListener(this);
			findViewById(R.id.verbruikStadLayout).setOnClickListener(this);
			findViewById(R.id.verbruikGemiddeldLayout).setOnClickListener(this);
			
			findViewById(R.id.apkReminderImageView).setOnClickListener(this);
		}
	}
	
	/**
	 * Rebuilds the bottom bar with a notes button and a delete button; it runs again after notes
	 * are saved, so the tint follows the new text.
	 */
	private void fillTabBar() {
		ArrayList<Hashtable<String, Object>> tabBarIconList = new ArrayList<Hashtable<String,Object>>();
		
		Hashtable<String, Object> tabBarIcon3 = new Hashtable<String, Object>();
		tabBarIcon3.put("tag", ModuleHelper.BTN_NOTES);
		tabBarIcon3.put("title", "Notities");
		// The notes icon is tinted only when notes exist and are non-empty; null or "" keeps the
		// default colour.
		boolean showWriteColor = (object.get("notes") != null && !object.get("notes").equals(""));
		if(showWriteColor) tabBarIcon3.put("iconColor", ObjectContainer.getNonWhiteColor());
		tabBarIcon3.put("imageResourceId", new Integer(R.drawable.footertabicon_notitie));
		tabBarIconList.add(tabBarIcon3);
		
		Hashtable<String, Object> tabBarIcon45 = new Hashtable<String, Object>();
		tabBarIcon45.put("tag", ModuleHelper.BTN_DELETE);
		tabBarIcon45.put("title", "Verwijderen");
		tabBarIcon45.put("imageResourceId", new Integer(R.drawable.footertabicon_verwijderen));
		tabBarIconList.add(tabBarIcon45);
		
		ModuleHelper.fillTabBar(this, this, tabBarIconList);
	}
	
	/**
	 * Accessors for the tab views. didTouchTab reads the tab image views, so these must be
	 * assigned before any tab is selected.
	 */
	protected ImageView getTab1ImageView() {
		return tab1ImageView;
	}

	protected void setTab1ImageView(ImageView tab1ImageView) {
		this.tab1ImageView = tab1ImageView;
	}

	protected ImageView getTab2ImageView() {
		return tab2ImageView;
	}

	protected void setTab2ImageView(ImageView tab2ImageView) {
		this.tab2ImageView = tab2ImageView;
	}
	
	protected ImageView getTab3ImageView() {
		return tab3ImageView;
	}

	protected void setTab3ImageView(ImageView tab3ImageView) {
		this.tab3ImageView = tab3ImageView;
	}

	protected TextView getTab1TextView() {
		return tab1TextView;
	}

	protected void setTab1TextView(TextView tab1TextView) {
		this.tab1TextView = tab1TextView;
	}

	protected TextView getTab2TextView() {
		return tab2TextView;
	}

	protected void setTab2TextView(TextView tab2TextView) {
		this.tab2TextView = tab2TextView;
	}
	
	protected TextView getTab3TextView() {
		return tab3TextView;
	}

	protected void setTab3TextView(TextView tab3TextView) {
		this.tab3TextView = tab3TextView;
	}
	
	/**
	 * Hiding the layout is not enough here. The filter views and filterItemList are emptied too,
	 * because loadTab1Content adds a fresh set each time and would otherwise duplicate them.
	 */
	private void clearTab1Content() {
		findViewById(R.id.tab1Layout).setVisibility(View.GONE);
		ViewGroup filterItemsLayout = (ViewGroup)findViewById(R.id.filterItemsLayout);
		filterItemsLayout.removeAllViews();
		filterItemList.clear();
	}
	
	private void clearTab2Content() {
		findViewById(R.id.tab2Layout).setVisibility(View.GONE);
	}
	
	private void clearTab3Content() {
		findViewById(R.id.tab3Layout).setVisibility(View.GONE);
	}
	
	/**
	 * Each tab load first hides all three layouts and then shows only its own.
	 */
	private void loadTab1Content() {
		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		findViewById(R.id.tab1Layout).setVisibility(View.VISIBLE);
		
		// The record is drawn as a one-element list in the result area.
		ArrayList<HashMap<String, Object>> objectList = new ArrayList<HashMap<String,Object>>();
		objectList.add(object);
		// RESULT_TYPE_ITEM_DETAIL is added to type for this detail view, as in itemPicked.
		ObjectContainer.fillScrollView(this, this, R.id.resultLayout, objectList, true, 0, 1, 0, type | ObjectContainer.RESULT_TYPE_ITEM_DETAIL, true);
		
		// Default brand choices; fillFilterItemFromBrandModelList later replaces this list with
		// the same names followed by the fetched brands.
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
		// The arguments after title and key follow addFilterItem's parameters: item list, JSON
		// item list, background id, start of group, from/to, free input, descending and
		// multi-select. Brand picks from the list, while the items that follow with an empty list
		// and isFreeInput true take typed text.
		addFilterItem("Merk", FILTER_ITEM_KEY_MERK, adapterList, null, 1, true, false, false, false, true);
		
		addFilterItem("Model & type", FILTER_ITEM_KEY_HANDELSBENAMING, new ArrayList<String>(), null, 2, true, false, true, false, true);
		addFilterItem("Kenteken", FILTER_ITEM_KEY_KENTEKEN, new ArrayList<String>(), null, 2, true, false, true, false, true);
		
		adapterList = new ArrayList<String>();
		adapterList.add("Benzine");
		adapterList.add("Diesel");
		adapterList.add("Gas");
		adapterList.add("LPG G3");
		adapterList.add("Electrisch");
		adapterList.add("Overig");
		addFilterItem("Brandstof", FILTER_ITEM_KEY_BRANDSTOF, adapterList, null, 2, true, false, false, false, false);
		// Date items get a null item list and are marked isDate afterwards; the return value of
		// addFilterItem is kept only to set flags like this.
		FilterItem filterItem = addFilterItem("Vervaldatum APK", FILTER_ITEM_KEY_VERVALDATUM_APK, null, null, 2, true, false, false, false, false);
		filterItem.isDate = true;
		filterItem = addFilterItem("Eerste afgifte NL", FILTER_ITEM_KEY_DATUM_EERSTE_AFGIFTE_NEDERLAND, null, null, 2, true, false, false, false, false);
		filterItem.isDate = true;
		filterItem = addFilterItem("Laatste tenaamstelling", FILTER_ITEM_KEY_DATUM_AANVANG_TENAAMSTELLING, null, null, 2, true, false, false, false, false);
		filterItem.isDate = true;
		
		// Price fields accept decimals and are flagged isPrice; the other numeric fields below use
		// whole-number input.
		filterItem = addFilterItem("Catalogusprijs", FILTER_ITEM_KEY_CATALOGUSPRIJS, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		filterItem.isPrice = true;
		filterItem = addFilterItem("BPM", FILTER_ITEM_KEY_BPM, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		filterItem.isPrice = true;
		filterItem = addFilterItem("Vermogen kW", FILTER_ITEM_KEY_VERMOGEN, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		filterItem = addFilterItem("Cilinderinhoud cm³", FILTER_ITEM_KEY_CILINDERINHOUD, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		filterItem = addFilterItem("CO2 uitstoot gram/km", FILTER_ITEM_KEY_CO2_UITSTOOT_GECOMBINEERD, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		addFilterItem("Milieuclassificatie", FILTER_ITEM_KEY_MILIEU_CLASSIFICATIE, new ArrayList<String>(), null, 2, true, false, true, false, true);
		
		filterItem = addFilterItem("Laadvermogen kg", FILTER_ITEM_KEY_LAADVERMOGEN, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		filterItem = addFilterItem("Massa leeg kg", FILTER_ITEM_KEY_MASSA_LEEG_VOERTUIG, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		filterItem = addFilterItem("Massa rijklaar kg", FILTER_ITEM_KEY_MASSA_RIJKLAAR, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		filterItem = addFilterItem("Max te trekken geremd kg", FILTER_ITEM_KEY_MAXIMUM_TE_TREKKEN_MASSA_GEREMD, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		filterItem = addFilterItem("Max te trekken ongeremd kg", FILTER_ITEM_KEY_MAXIMUM_TE_TREKKEN_MASSA_ONGEREMD, new ArrayList<String>(), null, 2, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Background id 3 is passed only for this last item, as 1 is passed only for the first.
		filterItem = addFilterItem("Max toegestane massa kg", FILTER_ITEM_KEY_TOEGESTANE_MAXIMUM_MASSA_VOERTUIG, new ArrayList<String>(), null, 3, true, false, true, false, true);
		filterItem.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Selections are applied only after all items exist, each one pulled from filter by the
		// item's key.
		refreshFilterItemSelections();
		refreshAPKLayout();
		
		// The brand/model list is fetched once and then kept in ObjectContainer.brandModelList.
		// The download runs off the UI thread, and its result arrives through onParsingDone.
		if(ObjectContainer.brandModelList == null) {
			new Thread(new Runnable() {
			    public void run() {
			    	ObjectContainer.getXML(GarageDetailActivity.this, GarageDetailActivity.this, ObjectContainer.configUrlMap.get("brandModel"), "brand", TAG_BRAND_MODEL, "brand_model.xml", new HashMap<String, String>());
			    }
			  }).start();
		} else {
			fillFilterItemFromBrandModelList(ObjectContainer.brandModelList);
		}
	}
	
	/**
	 * Redraws the APK panel from the record and the reminder preferences. The bell is tinted when
	 * a reminder is stored under the car id, and the days-left text and bell visibility follow
	 * from the distance to the expiry date.
	 */
	private void refreshAPKLayout() {
		// Same preferences file as in addAPKReminder, the bell click handler and itemPicked.
		SharedPreferences prefs = getSharedPreferences("alertsMijnGarage", MODE_PRIVATE);
		String id = (String)object.get("id");
		boolean alertActive = false;
		if(prefs.contains(id)) {
			alertActive = true;
		}
		ImageView imageView = (ImageView)findViewById(R.id.apkReminderImageView);
		imageView.setImageResource(R.drawable.agenda_alert_btn);
		if(alertActive) {
			imageView.setColorFilter(ObjectContainer.getNonWhiteColor());
		} else {
			imageView.setColorFilter(null);
		}
		
		// The expiry is stored as a string of epoch milliseconds; an absent or empty value hides
		// the whole panel.
		String vervaldatumAPK = (String)object.get("vervaldatum_apk");
		if(vervaldatumAPK != null && !vervaldatumAPK.equals("")) {
			
			try {
				long vervaldatumAPKLong = Long.parseLong(vervaldatumAPK);
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				gregorianCalendar.setTimeInMillis(vervaldatumAPKLong);
				
				// Calendar.MONTH is zero-based, hence the +1, so March gives 3. The fields are
				// unpadded, giving text such as "APK: 5-3-" followed by the year.
				String apkForDisplay = "APK: " + gregorianCalendar.get(Calendar.DATE) + "-" + (gregorianCalendar.get(Calendar.MONTH) + 1) + "-" + gregorianCalendar.get(Calendar.YEAR);
				
				((TextView)findViewById(R.id.apkDateTextView)).setText(apkForDisplay);
				
				findViewById(R.id.apkLayout).setVisibility(View.VISIBLE);
				
				GregorianCalendar nowGregorianCalendar = new GregorianCalendar();
				nowGregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
				nowGregorianCalendar.set(Calendar.MINUTE, 0);
				nowGregorianCalendar.set(Calendar.SECOND, 0);
				nowGregorianCalendar.set(Calendar.MILLISECOND, 0);
				
				// Today is cut back to midnight. Integer division truncates, so an expiry 3 days
				// and 12 hours ahead gives 3.
				long differenceDays = (gregorianCalendar.getTimeInMillis() - nowGregorianCalendar.getTimeInMillis()) / 1000 / 60 / 60 / 24;
				
				String daysBeforeAPKForDisplay;
				// Because of truncation, any expiry from just under a day before today's midnight
				// to just under a day after it gives 0. Such an expiry falls into the "now"
				// branch, as all earlier dates do.
				if(differenceDays > 0) {
					DecimalFormat f = new DecimalFormat("#0");
					daysBeforeAPKForDisplay = "nog " + f.format(differenceDays);
					if(differenceDays == 1) {
						daysBeforeAPKForDisplay += " dag";
					} else {
						daysBeforeAPKForDisplay += " dagen";
					}
					// The reminder bell is shown only from 2 days left, which matches
					// addAPKReminder refusing fewer than 2.
					if(differenceDays > 1) {
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				} else {
					daysBeforeAPKForDisplay = "U moet nu APK laten uitvoeren!";
					imageView.setVisibility(View.GONE);
				}
				
				((TextView)findViewById(R.id.apkDaysLeftTextView)).setText(daysBeforeAPKForDisplay);
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
				
				// An unparseable stored date hides the bell but leaves the panel's visibility and
				// texts as they were.
				imageView.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.apkLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reapplies the stored value of every filter item from filter, in list order.
	 */
	private void refreshFilterItemSelections() {
		for(int i = 0; i < filterItemList.size(); i++) {
			FilterItem filterItem = filterItemList.get(i);
			fillFilterItem(filterItem, filterItem.getKey());
		}
	}
	
	private void fillFilterItem(FilterItem filterItem, String key) {
		fillFilterItem(filterItem, key, true);
	}
	
	/**
	 * The two-argument form always passes true for addZeroValue.
	 */
	private void fillFilterItem(FilterItem filterItem, String key, boolean addZeroValue) {
		ObjectContainer.fillFilterItem(filter, filterItem, key, addZeroValue);
	}

	/**
	 * Registers the item in filterItemList and in the filter-items layout through ObjectContainer.
	 * It also stores the key on the item, so refreshFilterItemSelections and itemPicked can map it
	 * back to its record field.
	 */
	private FilterItem addFilterItem(String title, String key, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, boolean startOfAGroup, boolean isFromTo, boolean isFreeInput, boolean listIsDescending, boolean isMultiSelect) {
		FilterItem filterItem = ObjectContainer.addFilterItem(R.id.filterItemsLayout, this, this, filter, filterItemList, title, 0, 0, itemList, itemObjectList, backgroundId, key, startOfAGroup, isFromTo, isFreeInput, listIsDescending, isMultiSelect, false);
		filterItem.setKey(key);
		return filterItem;
	}
	
	private void loadTab2Content() {
		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		findViewById(R.id.tab2Layout).setVisibility(View.VISIBLE);
		
		refreshTab2Content();
	}
	
	/**
	 * Redraws the three consumption ratios and the efficiency label from the record; a missing or
	 * empty label shows "?".
	 */
	private void refreshTab2Content() {
		setVerbruik(R.id.verbruikSnelwegTextView, "verbruik_snelweg");
		setVerbruik(R.id.verbruikStadTextView, "verbruik_stad");
		setVerbruik(R.id.verbruikGemiddeldTextView, "verbruik");
		
		String label = (String)object.get("zuinigheidslabel");
		if(label == null || label.equals("")) {
			label = "?";
		}
		((TextView)findViewById(R.id.labelTextView)).setText(label);
	}
	
	/**
	 * Turns a stored consumption value into a "1 : x" ratio with x = 100 / value, accepting a
	 * comma as decimal mark. A stored "5" gives 100 / 5 = 20, shown as "1 : 20". "6,25" gives 16,
	 * formatted for the default locale with at most two decimals. Missing, empty or unparseable
	 * values return "".
	 */
	private String getVerbruik(String objectKey) {
		String verbruik = (String)object.get(objectKey);
		String verbruikForDisplay = "";
		if(verbruik != null && !verbruik.equals("")) {
			
			try {
				double verbruikDouble = Double.parseDouble(verbruik.replaceAll(",", "."));
				double verbruik1opDouble = 100 / verbruikDouble;
				
				NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
				f.setMaximumFractionDigits(2);
				verbruikForDisplay = "1 : " + f.format(verbruik1opDouble);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return verbruikForDisplay;
	}
	
	/**
	 * An empty ratio is shown as "1 : ?" so the field is never blank.
	 */
	private void setVerbruik(int textViewId, String objectKey) {
		String verbruikForDisplay = getVerbruik(objectKey);

		if(verbruikForDisplay.equals("")) {
			verbruikForDisplay = "1 : ?";
		}
		((TextView)findViewById(textViewId)).setText(verbruikForDisplay);
	}
	
	/**
	 * Tab 3 has nothing to build; it only shows its layout.
	 */
	private void loadTab3Content() {
		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		findViewById(R.id.tab3Layout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the tint of the first two tab icons, then tints the chosen tab and loads its content;
	 * an unknown tag only clears those tints.
	 */
	private void didTouchTab(String tab) {
		int iconColor = ObjectContainer.getNonWhiteColor();
		tab1ImageView.setColorFilter(0);
		tab2ImageView.setColorFilter(0);
		if(tab.equals(ModuleHelper.BTN_TAB1_GARAGE)) {
			tab1ImageView.setColorFilter(iconColor);
			loadTab1Content();
		}
		else if(tab.equals(ModuleHelper.BTN_TAB2_GARAGE)) {
			tab2ImageView.setColorFilter(iconColor);
			loadTab2Content();
		}
		else if(tab.equals(ModuleHelper.BTN_TAB3_GARAGE)) {
			tab3ImageView.setColorFilter(iconColor);
			loadTab3Content();
		}
	}

	/**
	 * Dispatches toolbar and tab-bar buttons by their tag when the view id is BTN_TYPE_BAR. Other
	 * views are handled by id: the consumption fields, the label field and the APK bell.
	 */
	public void onClick(View v) {
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			// Home finishes with RESULT_GO_HOME so the caller can unwind further; back finishes
			// with RESULT_OK.
			if(v.getTag().equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this); 
			} else if(v.getTag().equals(ModuleHelper.BTN_BACK)) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				ObjectContainer.finishAndSetAnimation(this); 
			} else if(v.getTag().equals(ModuleHelper.BTN_INFO)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("De automatisch verkregen gegevens kunnen achterlopen op de werkelijkheid")
					   .setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB1_GARAGE)) {
				didTouchTab((String)v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB2_GARAGE)) {
				didTouchTab((String)v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB3_GARAGE)) {
				didTouchTab((String)v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_NOTES)) {
				// The notes dialog is prefilled with the current notes, or "" when there are none.
				// On OK the text goes into the record, the record is saved and the tab bar is
				// rebuilt to update the notes tint.
				EditTextDialogBuilder builder = new EditTextDialogBuilder(this);
				builder.onDialogOKListener = new OnDialogOKListener() {
					public void onDialogOK(String value) {
						object.put("notes", value);
						saveObject();
						fillTabBar();
					}
				};
				builder.setTitle("Notities")
						.setPositiveButton("OK", null)
					    .setNegativeButton("Annuleren", null);
				builder.createAndShow(object.get("notes") == null ? "" : (String)object.get("notes"), 4);
			} else if (v.getTag().equals(ModuleHelper.BTN_DELETE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Eventuele ingevoerde ritten & controles voor deze auto zullen ook worden verwijderd. Via de export functie bij de desbetreffende onderdelen kunt u deze nog bewaren. Wilt u deze auto en eventuele ingevoerde ritten & controles verwijderen?")
					    .setTitle("")
						.setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {
									// Deletion removes the saved objects under the id, then the
									// garage entry, then the reminder. Only after that is the
									// array written back and the activity finished with RESULT_OK.
									// The index is looked up on a separately loaded copy of the
									// same stored array.
									public void onClick(DialogInterface dialog, int which) {
										ObjectContainer.log(GarageDetailActivity.this, "Garage", "car", "removed");
										
										String id = (String)object.get("id");
										
										ObjectContainer.removeSavedObjects(GarageDetailActivity.this, id);
										
										JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(GarageDetailActivity.this);
										
										// An index of -1 (id not found) removes nothing.
										mijnGarageArray.remove(getCurrentJSONObjectIndex());
										
										ObjectContainer.removeAPKReminder(GarageDetailActivity.this, object);
										
										ObjectContainer.saveMijnGarageArray(mijnGarageArray, GarageDetailActivity.this);
										
										Intent intent = new Intent();
										GarageDetailActivity.this.setResult(RESULT_OK, intent);
										ObjectContainer.finishAndSetAnimation(GarageDetailActivity.this);
									}
								})
						.setNegativeButton("Nee", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if(v.getId() == R.id.verbruikGemiddeldLayout || v.getId() == R.id.verbruikStadLayout || v.getId() == R.id.verbruikSnelwegLayout) {
			InputDialog inputDialog = new InputDialog(this);
			inputDialog.type = InputDialog.TYPE_VERBRUIK;
			String objectKey = null;
			if(v.getId() == R.id.verbruikGemiddeldLayout) {
				objectKey = "verbruik";
			} else if(v.getId() == R.id.verbruikStadLayout) {
				objectKey = "verbruik_stad";
			} else if(v.getId() == R.id.verbruikSnelwegLayout) {
				objectKey = "verbruik_snelweg";
			}
			final String objectKeyFinal = objectKey;
			String rdwValue = getVerbruik(objectKey + "_rdw");
			if(!rdwValue.equals("")) {
				// The factory ratio is shown with its spaces removed, so "1 : 20" appears as
				// "1:20".
				inputDialog.title = "Verbruik auto:\n(fabriek "+ rdwValue.replaceAll(" ", "") + ")";
			}
			// The dialog is prefilled with the current ratio, or "" when none is stored.
			inputDialog.stringForFillIn = getVerbruik(objectKey);
			inputDialog.setOnInputDialogEventListener(new OnInputDialogEventListener() {
				
				public void onInput(InputDialog inputDialog) {
					// Reverses getVerbruik: "1 : 20" is stripped to 20 and stored as 100 / 20 =
					// 5.0. Empty, unparseable or zero input leaves 0, which removes the key
					// instead of storing a value. A number typed without the "1 : " prefix is
					// parsed the same way.
					String verbruik = inputDialog.textFilledIn.replaceAll("1 : ", "");
					double verbruik1OpDouble = 0;
					if(!verbruik.equals("")) {
						try {
							verbruik1OpDouble = Double.parseDouble(verbruik.replaceAll(",", "."));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if(verbruik1OpDouble == 0) {
						if(object.containsKey(objectKeyFinal)) {
							object.remove(objectKeyFinal);
						}
					} else {
						double verbruikDouble = 100 / verbruik1OpDouble;
						// Stored through String.valueOf, so 5 is kept as "5.0", which getVerbruik
						// parses back.
						object.put(objectKeyFinal, String.valueOf(verbruikDouble));
					}
				    saveObject();
				    refreshTab2Content();
				}
			});
			inputDialog.prefillAndShow(this);
		} else if(v.getId() == R.id.verbruikLabelLayout) {
			InputDialog inputDialog = new InputDialog(this);
			inputDialog.type = InputDialog.TYPE_LABEL;
			// Label input is stored as typed, including an empty string, which refreshTab2Content
			// shows as "?".
			inputDialog.stringForFillIn = (String)object.get("zuinigheidslabel");
			inputDialog.setOnInputDialogEventListener(new OnInputDialogEventListener() {
				
				public void onInput(InputDialog inputDialog) {
					object.put("zuinigheidslabel", inputDialog.textFilledIn);
				    saveObject();
				    refreshTab2Content();
				}
			});
			inputDialog.prefillAndShow(this);
		} else if(v.getId() == R.id.apkReminderImageView) {

			SharedPreferences prefs = getSharedPreferences("alertsMijnGarage", MODE_PRIVATE);
			String id = (String) object.get("id");
			
			// With a reminder active, the bell shows its lead time and offers to switch it off,
			// because addAPKReminder(false, true) on an existing id removes it. Without a
			// reminder, the same call starts the setup.
			if(prefs.contains(id)) {
				// The lead time saved with the reminder, or 0 when the setting entry is absent.
				int daysBefore = prefs.getInt(id + "_setting", 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("U ontvangt " + daysBefore + " " + (daysBefore == 1 ? "dag" : "dagen") + " voor het verlopen van de APK een melding.")
						.setPositiveButton("OK", null)
					    .setNegativeButton("Uitschakelen", new DialogInterface.OnClickListener() {
					 			public void onClick(DialogInterface dialog, int whichButton) {
					 				addAPKReminder(false, true);
					 			}
				    	});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				addAPKReminder(false, true);
			}
		}
	}
	
	/**
	 * With updateIfExists false it toggles: an existing reminder is removed, otherwise a new one
	 * is set up. With true, any existing reminder is cleared first and a new one is always set up.
	 * showAlertDialog governs the result alerts, but not the invalid-date alert or the counter
	 * dialog.
	 */
	private void addAPKReminder(boolean updateIfExists, final boolean showAlertDialog) {
		
		final SharedPreferences prefs = getSharedPreferences("alertsMijnGarage", MODE_PRIVATE);
		final String id = (String) object.get("id");
		
		if(!updateIfExists && prefs.contains(id)) {
			ObjectContainer.removeAPKReminder(this, object);
			
			if(showAlertDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("De alert is uitgeschakeld.")
					    .setTitle("")
					    .setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			refreshAPKLayout();
		} else {
		
			if(updateIfExists) {
				ObjectContainer.removeAPKReminder(this, object);
				refreshAPKLayout();
			}
			// A null or non-numeric expiry makes Long.parseLong throw NumberFormatException. The
			// catch then alerts, clears any reminder and stops.
			String s = (String) object.get("vervaldatum_apk");
			long dateLong;
			try {
				dateLong = Long.parseLong(s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Voer een geldige APK vervaldatum in.")
					    .setTitle("")
					    .setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				ObjectContainer.removeAPKReminder(this, object);
				refreshAPKLayout();
				return;
			}
			final GregorianCalendar gregorianCalendar = new GregorianCalendar();
			gregorianCalendar.setTimeInMillis(dateLong);
			
			GregorianCalendar nowGregorianCalendar = new GregorianCalendar();
			nowGregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
			nowGregorianCalendar.set(Calendar.MINUTE, 0);
			nowGregorianCalendar.set(Calendar.SECOND, 0);
			nowGregorianCalendar.set(Calendar.MILLISECOND, 0);
			
			// Same day count as in refreshAPKLayout: from today's midnight to the expiry,
			// truncated. Below 0 means the date is past, and 0 or 1 leaves no whole day to remind
			// on.
			final long differenceDays = (gregorianCalendar.getTimeInMillis() - nowGregorianCalendar.getTimeInMillis()) / 1000 / 60 / 60 / 24;
			if(differenceDays < 0) {
				
				if(showAlertDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("De APK vervaldatum ligt in het verleden. U kunt hier geen herinnering voor ontvangen.")
						    .setTitle("")
						    .setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				ObjectContainer.removeAPKReminder(this, object);
				
				refreshAPKLayout();
				
			} else if(differenceDays < 2) {
				
				if(showAlertDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("De APK verloopt binnen 1 dag. U kunt hier geen herinnering voor ontvangen.")
						    .setTitle("")
						    .setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				ObjectContainer.removeAPKReminder(this, object);
				
				refreshAPKLayout();
				
			} else {
				// The counter allows 1 to differenceDays - 1 days ahead with a default of 30; 10
				// days left, for example, allows 1 to 9.
				InputDialog inputDialog = new InputDialog(this);
				inputDialog.type = InputDialog.TYPE_COUNTER;
				inputDialog.counterMax = differenceDays - 1;
				inputDialog.counterMin = 1;
				inputDialog.counterDefault = 30;
				inputDialog.title = "Hoeveel dagen voor het verlopen van de APK wilt u een herinnering ontvangen?";
				inputDialog.setOnInputDialogEventListener(new OnInputDialogEventListener() {
	
					public void onInput(InputDialog inputDialog) {
	
						int daysBeforeAPK = (int) inputDialog.longFilledIn;
						
						// The listener checks the range again: differenceDays or more, or below 1,
						// clears the reminder instead of scheduling it.
						if(daysBeforeAPK >= differenceDays) {
							
							if(showAlertDialog) {
								AlertDialog.Builder builder = new AlertDialog.Builder(GarageDetailActivity.this);
								builder.setMessage("De herinnering kan niet voor in het verleden worden ingesteld.")
									    .setTitle("")
									    .setPositiveButton("OK", null);
								AlertDialog alert = builder.create();
								alert.show();
							}
							
							ObjectContainer.removeAPKReminder(GarageDetailActivity.this, object);
							
							refreshAPKLayout();
							
						} else if(daysBeforeAPK < 1) {
							
							if(showAlertDialog) {
								AlertDialog.Builder builder = new AlertDialog.Builder(GarageDetailActivity.this);
								builder.setMessage("De herinnering kan niet op of na de dag van de APK worden ingesteld.")
									    .setTitle("")
									    .setPositiveButton("OK", null);
								AlertDialog alert = builder.create();
								alert.show();
							}
							
							ObjectContainer.removeAPKReminder(GarageDetailActivity.this, object);
							
							refreshAPKLayout();
							
						} else {
							// Moves the expiry back by the lead time; an expiry 10 days ahead with
							// 3 chosen fires 7 days from today.
							gregorianCalendar.add(Calendar.DATE, -daysBeforeAPK);
							
							// The reminder goes off at noon of that day. Minutes and seconds keep
							// their values.
							gregorianCalendar.set(Calendar.HOUR_OF_DAY, 12);
							
							// The broadcast is addressed by action and limited to this app's
							// package; the extras carry the function, type, id and text for
							// ReminderBroadcastReceiver.
							Intent intent = new Intent("ReminderBroadcastReceiver");
							intent.putExtra("function", ReminderBroadcastReceiver.FUNCTION_APK);
							intent.putExtra("title", "APK herinnering");
							intent.putExtra("type", "apk");
							intent.putExtra("id", id);
	
							intent.setPackage(GarageDetailActivity.this.getPackageName());
							
							String message = "Over ";
							if(daysBeforeAPK == 1) {
								message += "1 dag";
							} else {
								message = message + daysBeforeAPK + " dagen";
							}
							message = message + " verloopt de APK van uw auto";
							
							String kenteken = (String) object.get("kenteken");
							if(kenteken != null && !kenteken.equals("")) {
								message += " met kenteken " + kenteken;
							}
							
							intent.putExtra("message", message);
							
							// The car id, parsed as an integer, is the request code, so the id
							// must be a numeric string. Each car then has one PendingIntent, whose
							// extras FLAG_UPDATE_CURRENT replaces when it is rescheduled.
							PendingIntent sender = PendingIntent.getBroadcast(GarageDetailActivity.this, Integer.parseInt((String) object.get("id")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
						    
							// Get the AlarmManager service
							AlarmManager am = (AlarmManager) GarageDetailActivity.this.getSystemService(ALARM_SERVICE);
							am.set(AlarmManager.RTC_WAKEUP, gregorianCalendar.getTimeInMillis(), sender);
							
							SharedPreferences.Editor editor = prefs.edit();
							// The entry under the id marks the reminder as active for
							// refreshAPKLayout and the click handler. It holds the message and
							// trigger time joined by ";". The entry under id + "_setting" holds
							// the lead time shown in the bell dialog.
							editor.putString(id, message + ";" + gregorianCalendar.getTimeInMillis());
							editor.putInt(id + "_setting", daysBeforeAPK);
							editor.commit();
							
							if(showAlertDialog) {
								AlertDialog.Builder builder = new AlertDialog.Builder(GarageDetailActivity.this);
								message = "De alert is ingeschakeld. U ontvangt ";
								if(daysBeforeAPK == 1) {
									message += "1 dag";
								} else {
									message = message + daysBeforeAPK + " dagen";
								}
								message = message + " voor het verlopen van de APK een melding.";
								builder.setMessage(message)
									    .setTitle("")
									    .setPositiveButton("OK", null);
								AlertDialog alert = builder.create();
								alert.show();
							}
							
							refreshAPKLayout();
						}
					}
				});
				inputDialog.prefillAndShow(this);
			}
		}
	}

	/**
	 * Linear search comparing each entry's "id" string with the record's id. Entries that cannot
	 * be read as JSON objects are skipped through the caught exception, and -1 means no match.
	 */
	private int getCurrentJSONObjectIndex() {
		JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
		
		for(int i = 0; i < mijnGarageArray.length(); i++) {
			try {
				String id = mijnGarageArray.getJSONObject(i).optString("id", "");
				if(id.equals(object.get("id"))) {
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return -1;
	}

	/**
	 * A child that finished with RESULT_GO_HOME makes this screen finish too, passing RESULT_OK to
	 * its own caller; other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
	}

	/**
	 * Builds full-size image URLs for the viewer, such as base + objectID + "/1024x768/" +
	 * "a.jpg", and opens the viewer at the tapped position. The record is expected to hold an
	 * "images" list of file names.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent myIntent = new Intent(this, PhotoViewerActivity.class);
		Bundle bundle = new Bundle();
		
		ArrayList<String> imagesList = (ArrayList<String>)object.get("images");
		ArrayList<String> imagesFullUrlList = new ArrayList<String>();
		String objectID = (String)object.get("objectID");
		String baseUrl = ObjectContainer.getImageBase(object);
		String size = "1024x768";
		for(int i = 0; i < imagesList.size(); i++) {
			String imageFullUrl = baseUrl + objectID + "/" + size + "/" + imagesList.get(i);
			imagesFullUrlList.add(imageFullUrl);
		}
		
		bundle.putStringArrayList("images", imagesFullUrlList);
		bundle.putInt("initialPosition", position);
		
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * The first back key event (repeat count 0) finishes with RESULT_OK and the closing animation;
	 * repeats and other keys get the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = false; 
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			ObjectContainer.finishAndSetAnimation(this);
			consumed = true; 
		} else { 
			consumed = super.onKeyUp(keyCode, event); 
		} 
		return consumed; 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);		
		ModuleHelper.initContentView(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		ObjectContainer.setAnimation(this, true);
	}
	
	/**
	 * Runs when a value is chosen in a filter item. The value goes into both filter and the
	 * record, the result view is redrawn and the record saved. A changed expiry date also redraws
	 * the APK panel and, when a reminder exists, rebuilds it without result alerts.
	 */
	public void itemPicked(FilterItem filterItem, String item) {
		filter.put(filterItem.getKey(), item);
		
		object.put(filterItem.getKey(), item);
		
		ArrayList<HashMap<String, Object>> objectList = new ArrayList<HashMap<String,Object>>();
		objectList.add(object);
		ObjectContainer.fillScrollView(this, this, R.id.resultLayout, objectList, true, 0, 1, 0, type | ObjectContainer.RESULT_TYPE_ITEM_DETAIL, true);
		
		saveObject();
		
		if(filterItem.getKey().equals(FILTER_ITEM_KEY_VERVALDATUM_APK)) {
			refreshAPKLayout();
			
			SharedPreferences prefs = getSharedPreferences("alertsMijnGarage", MODE_PRIVATE);
			String id = (String)object.get("id");
			if(prefs.contains(id)) {
				addAPKReminder(true, false);
			}
		}
	}
	
	/**
	 * Finds the first garage entry whose "id" equals the record's id and replaces it with a new
	 * JSONObject built from every record entry. It then writes the array and returns; with no
	 * match nothing is written.
	 */
	private void saveObject() {
		JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
		for(int i = 0; i < mijnGarageArray.length(); i++) {
			JSONObject jsonObject;
			try {
				if(mijnGarageArray.getJSONObject(i).optString("id", "").equals(object.get("id"))) {
					jsonObject = new JSONObject();
					Collection<String> c = object.keySet();
					Iterator<String> itr = c.iterator();
					while( itr.hasNext()) {
						String key = itr.next();
						
						try {
							jsonObject.put(key, object.get(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mijnGarageArray.put(i, jsonObject);
					ObjectContainer.saveMijnGarageArray(mijnGarageArray, this);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the brand editor's choices with the default brands, an empty entry, and then the
	 * "name" of each fetched brand. Only the first item with the brand key is updated.
	 */
	private void fillFilterItemFromBrandModelList(ArrayList<HashMap<String, Object>> brandModelList) {
		
		for(int i = 0; i < filterItemList.size(); i++) {
			FilterItem filterItem = filterItemList.get(i);
			
			if(filterItem.getKey() == FILTER_ITEM_KEY_MERK) {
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
				for(HashMap<String, Object> map:brandModelList) {
					adapterList.add((String) map.get("name"));
				}
				filterItem.setItemList(adapterList);
				break;
			}			
		}
	}
	
	/**
	 * Caches the parsed list so later tab loads skip the fetch, then fills the brand editor; other
	 * tags are ignored.
	 */
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if(tag == TAG_BRAND_MODEL) {
			ObjectContainer.brandModelList = objectList;
			fillFilterItemFromBrandModelList(objectList);
		}
	}

	/**
	 * Only a failed brand/model fetch is reported, with an alert; the brand editor keeps its
	 * default list.
	 */
	public void onParsingFailed(int tag) {
		if(tag == TAG_BRAND_MODEL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er trad een probleem op bij het ophalen van de auto modellen. Probleem het later nog eens")
				   .setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
