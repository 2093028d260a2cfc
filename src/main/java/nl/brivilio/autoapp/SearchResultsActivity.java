/*
 * Shows a paged list of search results fetched from a configured search URL, and lets the user
 * sort, filter, search by kenteken, open details, bid and manage bookmarks. onCreate reads the
 * Intent extras into `type`, `path` and the `filter` map, then calls getXML. getXML turns the map
 * into a query string and runs the request on a background thread. The answer comes back through
 * onParsingDone, which either opens a detail screen or calls fillList on the UI thread. Scrolling
 * near the bottom calls loadNext, which appends the next page from `startResultsAt`. The `filter`,
 * `startResultsAt`, `resultCount`, `isLoading`, `removeResults` and `rowHashMap` fields are the
 * state these steps share.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsActivity extends Activity implements View.OnClickListener, OnParsingDoneListener, ScrollViewListener{
	/**
	 * Request tags handed to the ObjectContainer loaders. They come back in onParsingDone and
	 * onParsingFailed so the search answer and the veiling list answer can be told apart.
	 */
	private static final int TAG_SEARCH=1;
	private static final int TAG_VEILING_LIST=2;
	/**
	 * Keys in the `filter` map that sort() sets. getXML adds a sort parameter for each key whose
	 * value is "true". FILTER_VEILING_ASC/DESC hold the same strings as FILTER_PRIJS_ASC/DESC, so
	 * both choices write one key and send the same &sort_asc or &sort_desc. The sort dialog offers
	 * only one of the two pairs, chosen by RESULT_TYPE_FS.
	 */
	private static final String FILTER_PRIJS_ASC = "sortAsc";
	private static final String FILTER_PRIJS_DESC = "sortDesc";
	private static final String FILTER_VEILING_ASC = "sortAsc";
	private static final String FILTER_VEILING_DESC = "sortDesc";
	private static final String FILTER_KMSTAND_ASC = "sortMileageAsc";
	private static final String FILTER_KMSTAND_DESC = "sortMileageDesc";
	private static final String FILTER_BOUWJAAR_ASC = "sortBouwjaarAsc";
	private static final String FILTER_BOUWJAAR_DESC = "sortBouwjaarDesc";
	private static final String FILTER_KENTEKEN_ASC = "sortKentekenAsc";
	private static final String FILTER_KENTEKEN_DESC = "sortKentekenDesc";
	private static final String FILTER_KAVELNUMMER_ASC = "sortKavelnummerAsc";
	private static final String FILTER_KAVELNUMMER_DESC = "sortKavelnummerDesc";
	private static final String FILTER_STATIJD_ASC = "sortTimeAsc";
	private static final String FILTER_STATIJD_DESC = "sortTimeDesc";
	/**
	 * Maps an objectID to that object's row, which is used as a LinearLayout. It comes from the
	 * map fillScrollView returns. It is replaced when results are replaced and merged when a page
	 * is appended. Bid updates look rows up here.
	 */
	private HashMap<String, Object> rowHashMap;
	private ArrayList<BroadcastReceiver> broadcastReceiverList;
	/**
	 * Both values come from fillScrollView as strings. `startResultsAt` is the offset sent as
	 * startAt for the next page. Paging stops once it reaches `resultCount`.
	 */
	private int resultCount;
	private int startResultsAt;
	/**
	 * Page size sent as the limit parameter. It is 20, or 10 when typeIsOnlyRuttchen, and getXML
	 * sets it to 999 in bookmark mode.
	 */
	private int resultsPerCycle;
	/**
	 * True while a request is running, so onScrollChanged starts no second one. It is cleared only
	 * by fillList or by onParsingFailed for TAG_SEARCH.
	 */
	private boolean isLoading;
	/**
	 * True means the next answer replaces the list, as for a new search, sort or filter. loadNext
	 * sets it false so the page is appended. fillList sets it back to true.
	 */
	private boolean removeResults;
	private String path;
	private boolean noLabel;
	/**
	 * Bit set of ObjectContainer.RESULT_TYPE_* flags, always tested with &, except one toolbar
	 * check that compares the whole value.
	 */
	private int type;
	/**
	 * Set when a single result opened the detail screen straight away, so that returning from it
	 * closes this screen as well.
	 */
	private boolean finishOnActivityResult;
	private boolean showBiddingInDetailView;
	private boolean showDetailsIfOneResult;
	/**
	 * Kept only so onDestroy can call onDestroy on the last bidding view shown.
	 */
	private BiddingView currentBiddingView;
	/**
	 * The current search parameters. getXML rebuilds the whole URL from this map on every request,
	 * so sort flags and other values carry over from page to page. The "startAt" key holds the
	 * paging offset.
	 */
	private HashMap<String,String> filter;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On an invalid app state nothing below runs, so `broadcastReceiverList` stays null.
		// onDestroy checks for that.
		if (!ObjectContainer.isAppStateValid(this)) return;
	
		ObjectContainer.checkOrientation(this);
		ObjectContainer.setAnimation(this);
		
		/* Set the layout */
		this.setContentView(R.layout.search_results_activity);
		ModuleHelper.initContentView(this);
		
		ObservableScrollView resultScrollView = (ObservableScrollView)findViewById(R.id.contentLayoutObservableScrollView);
		if (ObjectContainer.typeIsOnlyRuttchen()) resultScrollView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
		resultScrollView.setScrollViewListener(this);
		
		// Starts true so that no scroll event asks for a next page before the first answer
		// arrives.
		isLoading = true;
		removeResults = true;
		resultsPerCycle = 20;
		if (ObjectContainer.typeIsOnlyRuttchen()) resultsPerCycle = 10;
		startResultsAt = 0;
		
		// getExtras() is dereferenced here and below, so this screen must be started with a
		// Bundle. A missing "type" falls back to RESULT_TYPE_DEFAULT.
		type = getIntent().getExtras().getInt("type", ObjectContainer.RESULT_TYPE_DEFAULT);
		broadcastReceiverList = new ArrayList<BroadcastReceiver>();
		// In bookmark mode, local broadcasts about bookmark changes hide or show rows without a
		// reload. Each receiver is kept in the list so that onDestroy can unregister it.
		if ((type&ObjectContainer.RESULT_TYPE_BOOKMARK)!=0) {
			BroadcastReceiver removedFromBookmarksReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(final Context context, final Intent intent) {
		        	// Broadcasts that arrive while finishing are dropped. The update is posted to
		        	// the UI thread because it changes views.
		        	if (!isFinishing()) {
		        		runOnUiThread(new Runnable() {
		        			public void run() {
		        				objectRemovedFromBookmarks(intent.getStringExtra("objectID"));
		        			}
		        		});
		        	}
		        }
		    };
		    broadcastReceiverList.add(removedFromBookmarksReceiver);
		    LocalBroadcastManager.getInstance(this).registerReceiver(removedFromBookmarksReceiver, new IntentFilter("objectRemovedFromBookmarks"));
		    
		    BroadcastReceiver addedToBookmarksReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(final Context context, final Intent intent) {
		        	if (!isFinishing()) {
		        		runOnUiThread(new Runnable() {
		        			public void run() {
		        				objectAddedToBookmarks(intent.getStringExtra("objectID"));
		        			}
		        		});
		        	}
		        }
		    };
		    broadcastReceiverList.add(addedToBookmarksReceiver);
		    LocalBroadcastManager.getInstance(this).registerReceiver(addedToBookmarksReceiver, new IntentFilter("objectAddedToBookmarks"));
		}
		
		if (ObjectContainer.typeIsOnlyRuttchen()){
			View loadingLayout = findViewById(R.id.loadingLayout);
			loadingLayout.setPadding(ObjectContainer.dpiToPx(12), ObjectContainer.dpiToPx(4), ObjectContainer.dpiToPx(12), ObjectContainer.dpiToPx(4));
		}
		
		/* Fill the menu and toolbar */
		path = "/aanbod/zoeken/zoekresultaten";
		noLabel = getIntent().getExtras().getBoolean("noLabel", false);
		
		showDetailsIfOneResult = getIntent().getExtras().getBoolean("showDetailsIfOneResult", false);
		showBiddingInDetailView = getIntent().getExtras().getBoolean("showBiddingInDetailView", false);
		// A differentPath replaces the default path. The path goes to the menu bar, to the filter
		// and detail screens with a trailing "/", and to the bookmark screen with "/favorieten"
		// appended.
		String differentPath = getIntent().getExtras().getString("differentPath");
		if (differentPath!=null) path = differentPath;
		ModuleHelper.fillMenuBar(this, this, path, noLabel);
		
		/* Fill buttons */
		ArrayList<String> toolBarIconList = new ArrayList<String>();
		// loadBookmarkActivity sets noToolBar, so the bookmark list gets an empty button list.
		// fillToolBar is still called with that empty list.
		if (!getIntent().getExtras().getBoolean("noToolBar", false)){
			if (!ObjectContainer.typeIsOnlyRuttchen()) toolBarIconList.add(ModuleHelper.BTN_SEARCH_KENTEKEN);
			// The bookmarks button is left out only when `type` is exactly RESULT_TYPE_FS. An FS
			// type with other bits set, such as the bookmark bit, still shows it.
			if (type!=ObjectContainer.RESULT_TYPE_FS) toolBarIconList.add(ModuleHelper.BTN_BOOKMARKS);
			toolBarIconList.add(ModuleHelper.BTN_SORT);
			if ((type&ObjectContainer.RESULT_TYPE_FS)==0) {
			}
			toolBarIconList.add(ModuleHelper.BTN_FILTER);	
		}
		
		ModuleHelper.fillToolBar(this, this, toolBarIconList);
		
		// The "filter" extra must be present, or the put two lines down throws a
		// NullPointerException.
		filter = (HashMap<String,String>)getIntent().getExtras().getSerializable("filter");
		
		// Tapping the error layout goes through onClick, which calls getXML again with the current
		// filter.
		findViewById(R.id.errorLayout).setOnClickListener(this);
		// The first request always starts at offset 0.
		filter.put("startAt", Integer.toString(startResultsAt));
		getXML(filter);
	}
	protected void onResume() {
		super.onResume();
        ObjectContainer.trackPage(this, "aanbod");
	}
	protected void onDestroy() {
		super.onDestroy();
		
		if (currentBiddingView!=null) currentBiddingView.onDestroy();
		
		if (broadcastReceiverList!=null) {
			for (BroadcastReceiver broadcastReceiver : broadcastReceiverList) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
			}
			broadcastReceiverList = null;
		}
	}
	/**
	 * Splits a range label into [from, to]. "vanaf 2010" gives ["2010", ""] and "tot 2015" gives
	 * ["", "2015"]. Otherwise the label is split at its first "-": "1000-5000" gives ["1000",
	 * "5000"], and spaces around the dash are kept. A label that matches none of these gives two
	 * empty strings.
	 */
	private String[] getFilterItemFromToValues(String filterItem) {
		String returnArray[] = new String[2];
		String fromString = "",toString="";
		// The prefix must be followed by at least one character. A bare prefix falls through to
		// the dash rule.
		if (filterItem.length()>"vanaf ".length() && filterItem.substring(0,"vanaf ".length()).equals("vanaf ")) fromString = filterItem.substring("vanaf ".length());
		// A length above 3 means at least 4 characters, which is enough for the 4-character prefix
		// check.
		if (filterItem.length()>"tot".length() && filterItem.substring(0,"tot ".length()).equals("tot ")) toString = filterItem.substring("tot ".length());
		if (fromString.equals("") && toString.equals("") && filterItem.indexOf("-")!=-1){
			fromString = filterItem.substring(0, filterItem.indexOf("-"));
			toString = filterItem.substring(filterItem.indexOf("-")+1);
		}
		returnArray[0] = fromString;
		returnArray[1] = toString;
		return returnArray;
	}
	/**
	 * Builds the request URL from `filter`, shows the loading views, and starts the request on a
	 * new thread. The answer arrives in onParsingDone with TAG_SEARCH. The map passed in becomes
	 * this.filter, so later paging and sorting change the same map.
	 */
	private void getXML(HashMap<String,String> filter) {
		findViewById(R.id.totalTextView).setVisibility(View.GONE);
		this.filter = filter;
		// Bookmark mode fetches everything as one page. The new size also goes to fillScrollView
		// for its paging.
		if ((type&ObjectContainer.RESULT_TYPE_BOOKMARK)!=0) resultsPerCycle = 999;
		// The base comes from configUrlMap "search", or "searchFS" when RESULT_TYPE_FS is set.
		// Every filter parameter is appended to it after this.
		String XMLBaseURL = ObjectContainer.configUrlMap.get("search") + "?os=android&version="+ObjectContainer.serverVersion+"&limit="+resultsPerCycle;
		if ((type&ObjectContainer.RESULT_TYPE_FS)!=0)
			XMLBaseURL = ObjectContainer.configUrlMap.get("searchFS") + "?os=android&version="+ObjectContainer.serverVersion+"&limit="+resultsPerCycle;
		
		String XMLFilterURL = "";
		// onCreate, loadNext and sort put this key. The kenteken search clears the map, so that
		// request carries no startAt.
		String startAt = filter.get("startAt");
		if (startAt!=null) XMLFilterURL += "&startAt=" + startAt;
		String filterItemValues[];
		String prijs = filter.get("prijs");
		// Each filter below follows the same rule: a null value, "" or "alle" leaves the parameter
		// out.
		if (prijs!=null && !prijs.equals("") && !prijs.equals("alle")){
			filterItemValues = getFilterItemFromToValues(prijs);
			if (filterItemValues[0].indexOf("\u20ac ")!=-1) filterItemValues[0] = filterItemValues[0].substring("\u20ac ".length());
			if (filterItemValues[1].indexOf("\u20ac ")!=-1) filterItemValues[1] = filterItemValues[1].substring("\u20ac ".length());
			
			// Dots are removed as thousands separators. priceFrom and priceTo are both always
			// sent, even when empty.
			filterItemValues[0] = filterItemValues[0].replaceAll("\\.", "");
			filterItemValues[1] = filterItemValues[1].replaceAll("\\.", "");
			XMLFilterURL += "&priceFrom=" + filterItemValues[0];
			XMLFilterURL += "&priceTo=" + filterItemValues[1];
		}
		String veiling = filter.get("veiling");
		if (veiling!=null && !veiling.equals("") && !veiling.equals("alle")){
			// Free-text values are URL-encoded as UTF-8. If that throws, the exception is only
			// printed and the raw value is appended. categorie, soort, vestiging, transmissie and
			// the range values are appended without encoding.
			try{
				veiling = URLEncoder.encode(veiling,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&veiling=" + veiling;
		}
		String kenteken = filter.get("kenteken");
		if (kenteken!=null && !kenteken.equals("") && !kenteken.equals("alle")){
			try{
				kenteken = URLEncoder.encode(kenteken,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&kenteken=" + kenteken;
		}
		String veilingDate = filter.get("veiling_date");
		if (veilingDate!=null && !veilingDate.equals("") && !veilingDate.equals("alle")){
			try{
				veilingDate = URLEncoder.encode(veilingDate,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&veiling_date=" + veilingDate;
		}
		String bouwjaar = filter.get("bouwjaar");
		if (bouwjaar!=null && !bouwjaar.equals("") && !bouwjaar.equals("alle")){
			filterItemValues = getFilterItemFromToValues(bouwjaar);
			XMLFilterURL += "&bouwjaar_vanaf=" + filterItemValues[0];
			XMLFilterURL += "&bouwjaar_tot=" + filterItemValues[1];
		}
		String carAge = filter.get("car_age");
		if (carAge!=null && !carAge.equals("") && !carAge.equals("alle")){
			filterItemValues = getFilterItemFromToValues(carAge);
			XMLFilterURL += "&car_age_vanaf=" + filterItemValues[0];
			XMLFilterURL += "&car_age_tot=" + filterItemValues[1];
		}
		String carrosserie = filter.get("carrosserie");
		if (carrosserie!=null && !carrosserie.equals("") && !carrosserie.equals("alle")){
			try{
				carrosserie = URLEncoder.encode(carrosserie,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&carrosserie=" + carrosserie;
		}
		String uitvoering = filter.get("uitvoering");
		if (uitvoering!=null && !uitvoering.equals("") && !uitvoering.equals("alle")){
			try{
				uitvoering = URLEncoder.encode(uitvoering,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&uitvoering=" + uitvoering;
		}
		String categorie = filter.get("categorie");
		if (categorie!=null && !categorie.equals("") && !categorie.equals("alle")){
			XMLFilterURL += "&categorie=" + categorie;
		}
		String soort = filter.get("soort");
		if (soort!=null && !soort.equals("") && !soort.equals("alle")){
			XMLFilterURL += "&soort=" + soort;
		}
		String vestiging = filter.get("vestiging");
		if (vestiging!=null && !vestiging.equals("") && !vestiging.equals("alle")){
			XMLFilterURL += "&vestiging=" + vestiging;
		}
		String kleur = filter.get("kleur");
		if (kleur!=null && !kleur.equals("") && !kleur.equals("alle")){
			try{
				kleur = URLEncoder.encode(kleur,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&kleur=" + kleur;
		}
		String transmissie = filter.get("transmissie");
		if (transmissie!=null && !transmissie.equals("") && !transmissie.equals("alle")){
			XMLFilterURL += "&transmissie=" + transmissie;
		}
		String verbruik = filter.get("verbruik");
		if (verbruik!=null && !verbruik.equals("") && !verbruik.equals("alle")){
			filterItemValues = getFilterItemFromToValues(verbruik);
			// Removes the "1 op " prefix, so "1 op 15" is sent as 15.
			filterItemValues[0] = filterItemValues[0].replaceAll("1 op ","");
			filterItemValues[1] = filterItemValues[1].replaceAll("1 op ","");
			XMLFilterURL += "&verbruik_vanaf=" + filterItemValues[0];
			XMLFilterURL += "&verbruik_tot=" + filterItemValues[1];
		}
		String deuren = filter.get("deuren");
		if (deuren!=null && !deuren.equals("") && !deuren.equals("alle")){
			filterItemValues = getFilterItemFromToValues(deuren);
			XMLFilterURL += "&deuren_vanaf=" + filterItemValues[0];
			XMLFilterURL += "&deuren_tot=" + filterItemValues[1];
		}
		String kilometerstand = filter.get("kilometerstand");
		if (kilometerstand!=null && !kilometerstand.equals("") && !kilometerstand.equals("alle")){
			filterItemValues = getFilterItemFromToValues(kilometerstand);
			// "tot 100.000 km" gives to = "100.000 km", then "100000 km", then "100000". So the
			// request sends kilometerstand_vanaf= empty and kilometerstand_tot=100000.
			filterItemValues[0] = filterItemValues[0].replaceAll("\\.", "");
			filterItemValues[1] = filterItemValues[1].replaceAll("\\.", "");
			filterItemValues[0] = filterItemValues[0].replaceAll(" km", "");
			filterItemValues[1] = filterItemValues[1].replaceAll(" km", "");
			XMLFilterURL += "&kilometerstand_vanaf=" + filterItemValues[0];
			XMLFilterURL += "&kilometerstand_tot=" + filterItemValues[1];
		}
		String spider = filter.get("spider");
		// Flags like this one are sent only for their exact value, here "1".
		// mijnBiedingenEnBewaard needs exactly "true".
		if (spider!=null && spider.equals("1")){
			XMLFilterURL+="&spider=1";
		}
		String deviceId = filter.get("deviceID");
		// deviceID is appended as it is whenever the key exists, even when it is empty.
		if (deviceId!=null){
			XMLFilterURL+="&device_id="+deviceId;
		}
		String mijnBiedingenEnBewaard = filter.get("mijnBiedingenEnBewaard");
		if (mijnBiedingenEnBewaard!=null && mijnBiedingenEnBewaard.equals("true")){
			XMLFilterURL+="&mijnBiedingenEnBewaard=1";
		}
		String model = filter.get("model");
		if (model!=null && !model.equals("") && !model.equals("alle")){
			try{
				model = URLEncoder.encode(model,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&model=" + model;
		}
		String brandstof = filter.get("brandstof");
		if (brandstof!=null && !brandstof.equals("") && !brandstof.equals("alle")){
			try{
				brandstof = URLEncoder.encode(brandstof,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&brandstof=" + brandstof;
		}
		// The dealer parameter is sent unless the screen was opened with noLabel.
		if (!noLabel) XMLFilterURL += "&dealer="+ObjectContainer.getDealer(this);
		String merk = filter.get("merk");
		if (merk!=null && !merk.equals("") && !merk.equals("alle")){
			try{
				merk = URLEncoder.encode(merk,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			XMLFilterURL += "&merk=" + merk;
		}
		String onlyRecent = filter.get("only_recent");
		if (onlyRecent!=null && onlyRecent.equals("1")){
			XMLFilterURL += "&recent=1";
		}
		
		String daysLimit = filter.get("daysLimit");
		if (daysLimit!=null){
			XMLFilterURL += "&daysLimit="+daysLimit;
		}
		String daysLimitMinimumResults = filter.get("daysLimitMinimumResults");
		if (daysLimitMinimumResults!=null){
			XMLFilterURL += "&daysLimitMinimumResults="+daysLimitMinimumResults;
		}
		
		// Every sort key set to "true" adds its own parameter. sort() sets all the others to
		// "false" so that only one is active. The sortMerk keys are reset there too, but the sort
		// dialog never offers them.
		String sortAscValue = filter.get("sortAsc");
		if (sortAscValue!=null && sortAscValue.equals("true")){
			XMLFilterURL += "&sort_asc=1";
		}
		String sortDescValue = filter.get("sortDesc");
		if (sortDescValue!=null && sortDescValue.equals("true")){
			XMLFilterURL += "&sort_desc=1";
		}
		String sortTimeAscValue = filter.get("sortTimeAsc");
		if (sortTimeAscValue!=null && sortTimeAscValue.equals("true")){
			XMLFilterURL += "&sort_time_asc=1";
		}
		String sortTimeDescValue = filter.get("sortTimeDesc");
		if (sortTimeDescValue!=null && sortTimeDescValue.equals("true")){
			XMLFilterURL += "&sort_time_desc=1";
		}
		String sortMileageAscValue = filter.get("sortMileageAsc");
		if (sortMileageAscValue!=null && sortMileageAscValue.equals("true")){
			XMLFilterURL += "&sort_mileage_asc=1";
		}
		String sortMileageDescValue = filter.get("sortMileageDesc");
		if (sortMileageDescValue!=null && sortMileageDescValue.equals("true")){
			XMLFilterURL += "&sort_mileage_desc=1";
		}
		String sortBouwjaarAscValue = filter.get("sortBouwjaarAsc");
		if (sortBouwjaarAscValue!=null && sortBouwjaarAscValue.equals("true")){
			XMLFilterURL += "&sort_bouwjaar_asc=1";
		}
		String sortBouwjaarDescValue = filter.get("sortBouwjaarDesc");
		if (sortBouwjaarDescValue!=null && sortBouwjaarDescValue.equals("true")){
			XMLFilterURL += "&sort_bouwjaar_desc=1";
		}
		String sortMerkAscValue = filter.get("sortMerkAsc");
		if (sortMerkAscValue!=null && sortMerkAscValue.equals("true")){
			XMLFilterURL += "&sortMerkAsc=1";
		}
		String sortMerkDescValue = filter.get("sortMerkDesc");
		if (sortMerkDescValue!=null && sortMerkDescValue.equals("true")){
			XMLFilterURL += "&sortMerkDesc=1";
		}
		String sortKentekenAscValue = filter.get("sortKentekenAsc");
		if (sortKentekenAscValue!=null && sortKentekenAscValue.equals("true")){
			XMLFilterURL += "&sortKentekenAsc=1";
		}
		String sortKentekenDescValue = filter.get("sortKentekenDesc");
		if (sortKentekenDescValue!=null && sortKentekenDescValue.equals("true")){
			XMLFilterURL += "&sortKentekenDesc=1";
		}
		String sortKavelnummerAscValue = filter.get("sortKavelnummerAsc");
		if (sortKavelnummerAscValue!=null && sortKavelnummerAscValue.equals("true")){
			XMLFilterURL += "&sortKavelnummerAsc=1";
		}
		String sortKavelnummerDescValue = filter.get("sortKavelnummerDesc");
		if (sortKavelnummerDescValue!=null && sortKavelnummerDescValue.equals("true")){
			XMLFilterURL += "&sortKavelnummerDesc=1";
		}

		// Bookmark mode sends function=retrieveObjects with the bookmarksString.
		// loadBookmarkActivity sets that value, and objectAddedOrRemovedFromList refreshes it.
		String bookmarks = filter.get("bookmarks");
		if (bookmarks!=null && bookmarks.equals("true")){
			String bookmarksString = filter.get("bookmarksString");
			if (bookmarksString!=null){
				XMLFilterURL += "&function=retrieveObjects" + "&objects=" + bookmarksString;
			}
		}
		
		/* statistics */
		String merkForStats = filter.get("merk");
		if (merkForStats==null || merkForStats.equals("")) merkForStats = "";
		String priceForStats = filter.get("prijs");
		if (priceForStats==null || priceForStats.equals("")) priceForStats = "";
		else{
			String[] fromToValues = getFilterItemFromToValues(filter.get("prijs")); 
			priceForStats = "";
			if (!fromToValues[0].equals("")) priceForStats += ">"+fromToValues[0];
			if (!fromToValues[1].equals("")) priceForStats += "<"+fromToValues[1];
		}
		String startAtForStats = filter.get("startAt");
		if (startAtForStats==null || startAtForStats.equals("")) startAtForStats = "";
		ObjectContainer.log(this, "Search", "Fields", ObjectContainer.getDealer(this)+":"+merkForStats+priceForStats+"#"+startAtForStats);

		String xmlURL = XMLBaseURL+XMLFilterURL;
		

		findViewById(R.id.errorLayout).setVisibility(View.GONE);
		// A replacing request shows the big progress bar, scrolls to the top and clears all rows.
		// An appending request only shows the loading layout under the list.
		if (removeResults){
			// Keeps the scroll to the top below from asking for a next page of the old list.
			isLoading = true;
			findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
			ObservableScrollView contentScrollView = (ObservableScrollView)findViewById(R.id.contentLayoutObservableScrollView);
			contentScrollView.scrollTo(0, 0);
			LinearLayout resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
			resultLayout.removeAllViews();
		}
		else findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
		
		// The network work runs off the UI thread. ObjectContainer.getXML reports back through
		// onParsingDone or onParsingFailed, and onParsingDone posts its view work to the UI thread
		// itself.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HashMap<String, String>dict = new HashMap<String, String>();
				// In RESULT_TYPE_FS mode the veiling list is fetched only while ObjectContainer
				// holds none. Its answer comes back tagged TAG_VEILING_LIST.
				if ((type&ObjectContainer.RESULT_TYPE_FS)!=0 && ObjectContainer.getVeilingList()==null){
					ObjectContainer.getVeilingList(SearchResultsActivity.this, SearchResultsActivity.this, TAG_VEILING_LIST);
				}
				/* Add account authentication */
				if ((type&ObjectContainer.RESULT_TYPE_FS)!=0) ObjectContainer.addAccountToDict(SearchResultsActivity.this, dict);
				
				/* Add dealer login */
				if ((type&ObjectContainer.RESULT_TYPE_FS)==0 && ObjectContainer.getUserType()==ObjectContainer.USER_TYPE_DEALER){
		        	// Dealer credentials are added only outside the RESULT_TYPE_FS variant, for USER_TYPE_DEALER,
		        	// and only when the stored login flag is set.
		        	SharedPreferences settings = getSharedPreferences("dealerlogin", 0);
		         	if (settings.getBoolean("loggedIn", false)==true){
		         		dict.put("username", settings.getString("username", ""));
		         		dict.put("password", settings.getString("password", ""));
		         	}
		        }
				
				// `dict` carries any account or dealer credentials gathered above along with the
				// request.
				ObjectContainer.getXML(SearchResultsActivity.this, SearchResultsActivity.this, xmlURL, "object", TAG_SEARCH, null, dict);
			}
		});
		thread.start();
	}
	/**
	 * Appends the next page from the current `startResultsAt`. onScrollChanged sets isLoading
	 * before calling this.
	 */
	private void loadNext(){
		this.removeResults = false;
		filter.put("startAt", Integer.toString(startResultsAt));
		getXML(filter);
	}
	@SuppressWarnings("unchecked")
	private void fillList(ArrayList<HashMap<String,Object>>objectList)throws IOException {
		Hashtable<String,Object> fillResults = ObjectContainer.fillScrollView(this, this, R.id.resultLayout, objectList, removeResults, startResultsAt, resultsPerCycle, ObjectContainer.typeIsOnlyRuttchen()?0:R.id.totalTextView, type);
		resultCount = Integer.parseInt((String)fillResults.get("resultCount"));
		startResultsAt = Integer.parseInt((String)fillResults.get("startResultsAt"));
		// On replace the row map starts empty. On append the new rows are merged in, so rows from
		// earlier pages can still receive bid updates.
		if (removeResults || rowHashMap==null) rowHashMap = new HashMap<String, Object>();
		HashMap<String, Object>returnedRowHashMap = (HashMap<String, Object>)fillResults.get("rowHashMap");
		for (String rowKey : returnedRowHashMap.keySet()) {
			rowHashMap.put(rowKey, returnedRowHashMap.get(rowKey));
		}
		// Clears the loading state and resets removeResults, so any later getXML call that does
		// not come through loadNext replaces the list.
		isLoading = false;
		this.removeResults = true;
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressBarBig).setVisibility(View.GONE);
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);
	}

	/**
	 * Resets every sort key to "false", sets the chosen one, and reloads from offset 0, replacing
	 * the list. Clearing the prijs keys also clears the veiling keys, because they share the same
	 * strings.
	 */
	private void sort(String sortKey){
		/* Haal alle andere sorteringen eruit */
		filter.put(FILTER_PRIJS_ASC, "false");
		filter.put(FILTER_PRIJS_DESC, "false");
		filter.put(FILTER_KMSTAND_ASC, "false");
		filter.put(FILTER_KMSTAND_DESC, "false");
		filter.put(FILTER_BOUWJAAR_ASC, "false");
		filter.put(FILTER_BOUWJAAR_DESC, "false");
		filter.put(FILTER_STATIJD_ASC, "false");
		filter.put(FILTER_STATIJD_DESC, "false");
		filter.put("sortMerkAsc", "false");
		filter.put("sortMerkDesc", "false");
		filter.put(FILTER_KENTEKEN_ASC, "false");
		filter.put(FILTER_KENTEKEN_DESC, "false");
		filter.put(FILTER_KAVELNUMMER_ASC, "false");
		filter.put(FILTER_KAVELNUMMER_DESC, "false");
		/* Voeg de actuale sortering toe */
		filter.put(sortKey, "true");
		
		/* Laad de resultaten opnieuw */
		this.removeResults = true;
		startResultsAt = 0;
		filter.put("startAt", "0");
		getXML(filter);
	}
	
	/**
	 * Dispatches on view id. Toolbar buttons carry their action name in the tag. Result cells,
	 * delete buttons and bid buttons carry the object's map in the tag.
	 */
	public void onClick(View v) {
		if (v.getId()==ModuleHelper.BTN_TYPE_BAR){
			String tag = (String) v.getTag();
			if (tag.equals(ModuleHelper.BTN_SORT)){
				ObjectContainer.log(this,"aanbod", "actie", "sorteren");
				// Maps each sort key to its label. Only dealers get the statijd options. The
				// entries are sorted by ItemContainer.compareTo, since HashMap order is
				// unspecified.
				HashMap<String,String> listMap = new HashMap<String,String>();
				listMap.put(FILTER_KMSTAND_ASC, "Kilometerstand van laag naar hoog");
				listMap.put(FILTER_KMSTAND_DESC, "Kilometerstand van hoog naar laag");
				listMap.put(FILTER_BOUWJAAR_ASC, "Bouwjaar van laag naar hoog");
				listMap.put(FILTER_BOUWJAAR_DESC, "Bouwjaar van hoog naar laag");
				if ((type&ObjectContainer.RESULT_TYPE_FS)!=0){
					listMap.put(FILTER_VEILING_ASC, "Eerstvolgende veilingen bovenaan");
					listMap.put(FILTER_VEILING_DESC, "Eerstvolgende veilingen onderaan");
					listMap.put(FILTER_KAVELNUMMER_ASC, "Kavelnummer van laag naar hoog");
					listMap.put(FILTER_KAVELNUMMER_DESC, "Kavelnummer van hoog naar laag");
					listMap.put(FILTER_KENTEKEN_ASC, "Kenteken a-z");
					listMap.put(FILTER_KENTEKEN_DESC, "Kenteken z-a");
				}
				else{
					listMap.put(FILTER_PRIJS_ASC, "Prijs van laag naar hoog");
					listMap.put(FILTER_PRIJS_DESC, "Prijs van hoog naar laag");
					if (ObjectContainer.getUserType()==ObjectContainer.USER_TYPE_DEALER){
						listMap.put(FILTER_STATIJD_ASC, "Statijd van lang naar kort");
						listMap.put(FILTER_STATIJD_DESC, "Statijd van kort naar lang");
					}
				}
				
				ArrayList<ItemContainer> listForDisplay = new ArrayList<ItemContainer>();
				for (String key : listMap.keySet()) {
					Hashtable <String,String>obj = new Hashtable<String, String>();
					obj.put("key", key);
					obj.put("title", listMap.get(key));
					ItemContainer itemContainer = new ItemContainer(obj,"title");
					listForDisplay.add(itemContainer);
				}
				Collections.sort(listForDisplay, new Comparator<ItemContainer>() {
			        @Override
			        public int compare(ItemContainer o1, ItemContainer o2) {
			            return o1.compareTo(o2);
			        }
			    });
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
								
				ArrayAdapter<ItemContainer> adapter = new ArrayAdapter<ItemContainer>(this, R.layout.filter_item_text_view,listForDisplay);
				
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        // The clicked index matches listForDisplay, because the adapter is built
				        // on that same list.
				        ItemContainer value = listForDisplay.get(item);
				        sort(value.getItemToStore().get("key"));
				    }
				});
				
				builder.setTitle("Sorteren op");
				builder.setNegativeButton("Annuleren", null);
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			else if (tag.equals(ModuleHelper.BTN_BOOKMARKS)){
				ObjectContainer.log(this,"aanbod", "navigatie", "favorieten");
				loadBookmarkActivity();
			}
			else if (tag.equals(ModuleHelper.BTN_SEARCH_KENTEKEN)){
				ObjectContainer.log(this,"aanbod", "actie", "zoek op kenteken");
				EditTextDialogBuilder builder = new EditTextDialogBuilder(this);
				// The kenteken search clears every other filter, including the sort flags and
				// startAt, then reloads from scratch.
				builder.onDialogOKListener = new OnDialogOKListener() {
					public void onDialogOK(String value) {
						filter.clear();
						filter.put("kenteken", value);
						removeResults = true;
						startResultsAt = 0;
						getXML(filter);
					}
				};
				builder.setTitle("Kenteken:")
					   .setPositiveButton("Zoeken", null)
					   .setNegativeButton("Annuleren", null);
				builder.createAndShow();
			}
			else if (tag.equals(ModuleHelper.BTN_FILTER)){
				ObjectContainer.log(this,"aanbod", "actie", "filteren");
				// The filter screen is prefilled from the "searchDict" preferences, not from the
				// current filter. The only exception is categorie in typeIsOnlyRuttchen mode. Each
				// stored preference must be a String or the cast throws. The chosen filter comes
				// back as SEARCH_DIRECT in onActivityResult.
				Intent myIntent = new Intent(this, SearchFieldsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path + "/");
				bundle.putInt("type", ((type&ObjectContainer.RESULT_TYPE_FS)!=0)?SearchFieldsActivity.SEARCHFIELD_TYPE_FS:SearchFieldsActivity.SEARCHFIELD_TYPE_SEARCH);
				// This local map hides the field. this.filter below refers to the current search
				// filter.
				HashMap<String, String> filter = new HashMap<String, String>();
				SharedPreferences settings = getSharedPreferences("searchDict",0);
				Map<String,?> prefsMap = settings.getAll();
				for (Iterator<String> itr = prefsMap.keySet().iterator(); itr.hasNext();) { 
					String filterKey = itr.next();         
					filter.put(filterKey, (String) prefsMap.get(filterKey));
				}
				if (this.filter!=null && ObjectContainer.typeIsOnlyRuttchen() && this.filter.containsKey("categorie")){
					filter.put("categorie", this.filter.get("categorie"));
				}
				// The RESULT_TYPE_FS variant has no bouwjaar filter.
				if ((type&ObjectContainer.RESULT_TYPE_FS)!=0) filter.remove("bouwjaar");
				
				bundle.putSerializable("filter", filter);
				bundle.putBoolean("returnFilter", true);
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 0);
			}
			else if (tag.equals(ModuleHelper.BTN_BACK)){
				// Back returns RESULT_OK. Home returns RESULT_GO_HOME, which onActivityResult in
				// the screens of this class passes on upward.
				Intent intent = new Intent();
		        setResult(RESULT_OK, intent);  
		        ObjectContainer.finishAndSetAnimation(this);
			}
			else if (tag.equals(ModuleHelper.BTN_HOME)){
    			Intent intent = new Intent();
    	        setResult(ModuleHelper.RESULT_GO_HOME, intent);  
    	        ObjectContainer.finishAndSetAnimation(this);
    		}
		}
		else if (v.getId()==ObjectContainer.RESULT_CELL_ID){
			loadItemDetailActivity((HashMap<String, Object>)v.getTag());
		}
		else if (v.getId()==ObjectContainer.RESULT_DELETE_BTN_ID){
			// The tagged map must hold an "objectID", which names the bookmark entry to clear.
			final HashMap<String,Object>object = (HashMap<String,Object>)v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Weet u zeker dat u dit object wilt verwijderen?")
	               .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Bookmarks are stored per dealer, or under "autoblox" for the RESULT_TYPE_FS
	                	   // variant. Writing false clears the entry for this objectID.
	                	   SharedPreferences settings = getSharedPreferences("bookmarks_"+((type&ObjectContainer.RESULT_TYPE_FS)!=0 ? "autoblox" : ObjectContainer.getDealer(SearchResultsActivity.this)),0);
	           		 	   SharedPreferences.Editor editor = settings.edit();
	           		 	   editor.putBoolean((String)object.get("objectID"), false);
	           		 	   editor.commit();
	           		 	   Intent intent = new Intent();
	           		 	   // The parent screen answers RELOAD_BOOKMARK_ACITIVTY by opening a fresh bookmark list.
	           		 	   setResult(ActivityResultCodes.RELOAD_BOOKMARK_ACITIVTY, intent);
	           		 	   ObjectContainer.finishAndSetAnimation(SearchResultsActivity.this);
	                   }
	               })
	               .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   return;
	                   }
	               });
	        builder.create().show();
		}
		else if (v.getId()==ObjectContainer.RESULT_BIED_BTN_ID){
			ObjectContainer.log(this,"aanbod", "navigatie", "biedscherm");
			HashMap<String,Object>object = (HashMap<String,Object>)v.getTag();
			// The bid button opens a BiddingView. Its change listener redraws the bid section of
			// the matching row found through rowHashMap. If no row is found, nothing is redrawn.
			BiddingView biddingView = new BiddingView(SearchResultsActivity.this, object);
			biddingView.onBiddingChangedListener = new OnBiddingChangeListener() {
				public void onBiddingChange(HashMap<String, Object> object) {
					if (rowHashMap!=null && object.containsKey("objectID") && rowHashMap.containsKey(object.get("objectID"))) 
						ObjectContainer.addBiedingenLayout(SearchResultsActivity.this, object, (LinearLayout)rowHashMap.get(object.get("objectID")));
				}
			};
			biddingView.showBidding();
			currentBiddingView = biddingView;
		}
		else if (v.getId()==R.id.errorLayout){
			// The retry keeps the current removeResults. After a failed next-page request it is
			// still false, so the retry appends. After a failed first or sorted request it
			// replaces.
			getXML(filter);
		}
	}
	/**
	 * The branch order matters. RESULT_GO_HOME is passed upward first, SEARCH_DIRECT reloads with
	 * the returned filter, and only then do finishOnActivityResult, RELOAD_BOOKMARK_ACITIVTY and a
	 * returned "object" extra apply.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==ModuleHelper.RESULT_GO_HOME){
			Intent intent = new Intent();
	        setResult(ModuleHelper.RESULT_GO_HOME, intent);  
	        ObjectContainer.finishAndSetAnimation(this);
		}
		else if (resultCode==ActivityResultCodes.SEARCH_DIRECT){
			// SEARCH_DIRECT needs a non-null data Intent carrying a "filter" extra. getXML makes
			// that map the current filter, so its own startAt, if any, is what gets sent.
			HashMap<String,String> filter = (HashMap<String, String>)data.getExtras().getSerializable("filter");
			startResultsAt = 0;
			getXML(filter);
		}
		else if (finishOnActivityResult){
			//For the case that a detail screen is the first screen shown
			Intent intent = new Intent();
	        setResult(RESULT_OK, intent);  
	        ObjectContainer.finishAndSetAnimation(this);
		}
        else if (resultCode==ActivityResultCodes.RELOAD_BOOKMARK_ACITIVTY){
        	loadBookmarkActivity();
        }
        else if (data!=null && data.hasExtra("object")){
        	HashMap<String, Object>object = (HashMap<String,Object>)data.getExtras().getSerializable("object");
        	if (object!=null && rowHashMap!=null && object.containsKey("objectID") && rowHashMap.containsKey(object.get("objectID"))) 
				ObjectContainer.addBiedingenLayout(this, object, (LinearLayout)rowHashMap.get(object.get("objectID")));
        }
	}
	/**
	 * Opens another instance of this activity in bookmark mode without a toolbar. The filter holds
	 * only the bookmark flag and the bookmarksString from ObjectContainer.getBookmarksString.
	 */
	private void loadBookmarkActivity(){
		String bookmarksString = ObjectContainer.getBookmarksString(this, type);
		Intent myIntent = new Intent(this, SearchResultsActivity.class);
		Bundle bundle = new Bundle();
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("bookmarks", "true");
		filter.put("bookmarksString", bookmarksString);
		bundle.putSerializable("filter", filter);
		// The bookmark bit, combined with RESULT_TYPE_FS when that is set.
		bundle.putInt("type", ((type&ObjectContainer.RESULT_TYPE_FS)!=0) ? (ObjectContainer.RESULT_TYPE_FS | ObjectContainer.RESULT_TYPE_BOOKMARK) : ObjectContainer.RESULT_TYPE_BOOKMARK);
		bundle.putString("differentPath", path + "/favorieten");
		bundle.putBoolean("noToolBar", true);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}
	/**
	 * Only search failures are handled. The error layout is shown, the progress views are hidden,
	 * and isLoading is cleared so that tapping or scrolling can try again. Veiling list failures
	 * are ignored.
	 */
	public void onParsingFailed(int tag) {
		if (tag==TAG_SEARCH){
			findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
			isLoading = false;
			findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			findViewById(R.id.progressBarBig).setVisibility(View.GONE);
			findViewById(R.id.loadingLayout).setVisibility(View.GONE);
		}
	}
	/**
	 * Opens the detail screen for one object. A copy of its map is changed so that the row's own
	 * map keeps every key.
	 */
	private void loadItemDetailActivity(HashMap<String,Object>object){
		Intent myIntent = new Intent(this, ItemDetailActivity.class);
		Bundle bundle = new Bundle();
		
		HashMap<String,Object>newObject = (HashMap<String,Object>)object.clone();
		if (newObject.containsKey("detailLabelLayout")) newObject.remove("detailLabelLayout");
		HashMap<String, String> biddingList = ObjectContainer.biddingList;
		// When ObjectContainer.biddingList has this carId, userBid and highestBid are dropped from
		// the copy. onParsingDone sets that list to null on every search answer.
		if (biddingList!=null && object.containsKey("carId") && biddingList.containsKey((String)object.get("carId"))){
			if (newObject.containsKey("userBid")) newObject.remove("userBid");
			if (newObject.containsKey("highestBid")) newObject.remove("highestBid");
		}
		// The "dealer" value must be a JSONObject. It is replaced by its JSON text before the copy
		// goes into the Bundle.
		if (newObject.containsKey("dealer")) newObject.put("dealer", ((JSONObject) newObject.get("dealer")).toString());
		bundle.putSerializable("object", newObject);
		bundle.putString("path", path + "/");
		int baseType = ((type&ObjectContainer.RESULT_TYPE_FS)!=0) ? ObjectContainer.RESULT_TYPE_FS : ObjectContainer.RESULT_TYPE_DEFAULT;
		// Keeps RESULT_TYPE_NEW and reduces the rest to RESULT_TYPE_FS or RESULT_TYPE_DEFAULT. For
		// example, type 0x484 becomes 0x480 and type 4 becomes 2.
		bundle.putInt("type", ((type&ObjectContainer.RESULT_TYPE_NEW)!=0) ? baseType | ObjectContainer.RESULT_TYPE_NEW : baseType);
		bundle.putBoolean("showBiddingInDetailView", showBiddingInDetailView);
		bundle.putBoolean("noLabel", noLabel);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}
	/**
	 * For every search answer this clears ObjectContainer.favoriteList and biddingList and posts
	 * the UI work. The veiling list answer is handled on the calling thread.
	 */
	public void onParsingDone(final ArrayList<HashMap<String,Object>>objectList, final int tag) {
		if (tag==TAG_SEARCH){
			ObjectContainer.favoriteList=null;
			ObjectContainer.biddingList=null;
						
			runOnUiThread(new Runnable(){
				public void run(){
					try{
						boolean loadItemDetailActivity = false;
						boolean containsResultCount = false; 
						// The first object may be a header carrying resultCount. With
						// showDetailsIfOneResult, exactly one real object opens the detail screen:
						// a header plus one object is size 2, and index 1 is opened.
						if (objectList.size()>0 && objectList.get(0).containsKey("resultCount")) containsResultCount = true;
						if (showDetailsIfOneResult){
							if (containsResultCount && objectList.size()==2) loadItemDetailActivity= true;
							else if (!containsResultCount && objectList.size()==1) loadItemDetailActivity = true;
						}
						if (loadItemDetailActivity){
							// Set before the detail screen opens so that whatever it returns
							// closes this screen too. onActivityResult tests this flag ahead of
							// the RELOAD_BOOKMARK_ACITIVTY and object branches, so those never run in this case.
							finishOnActivityResult = true;
							loadItemDetailActivity(objectList.get((!containsResultCount)?0:1));
							
						}
						else fillList(objectList);
					}catch(IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else if (tag==TAG_VEILING_LIST){
			HashMap<String,Object>returnedObject = (objectList.get(0));
			// Only a "status" of "ok" leads to the "list" array being parsed into ObjectContainer.
			if (((String)returnedObject.get("status")).equals("ok")){
				JSONArray list = (JSONArray)returnedObject.get("list");
				ObjectContainer.parseVeilingList(list);
			}
    	}
	}
	/**
	 * Both handlers act only in bookmark mode, where the receivers that call them are registered.
	 */
	private void objectAddedToBookmarks(String objectID){
		if ((type&ObjectContainer.RESULT_TYPE_BOOKMARK)!=0){
			objectAddedOrRemovedFromList(objectID,false);
		}
	}
	private void objectRemovedFromBookmarks(String objectID){
		if ((type&ObjectContainer.RESULT_TYPE_BOOKMARK)!=0){
			objectAddedOrRemovedFromList(objectID,true);
		}
	}
	/**
	 * Finds the first cell whose tagged objectID matches and hides or shows it. Rows are never
	 * removed, so a re-added object reappears in place. The counts move by one: with 5 rows
	 * loaded, a removal leaves resultCount and startResultsAt at 4, and startResultsAt never goes
	 * below 0.
	 */
	private void objectAddedOrRemovedFromList(String objectID, boolean isRemoved){
		LinearLayout resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
		for (int i=0;i<resultLayout.getChildCount();i++) {
			View child = resultLayout.getChildAt(i);
			if (child.getId() == ObjectContainer.RESULT_CELL_ID) {
				ViewGroup row = (ViewGroup) child;
				if (objectID.equals(((HashMap<String, Object>)row.getTag()).get("objectID"))){
					child.setVisibility(isRemoved?View.GONE:View.VISIBLE);
					break;
				}
			}
		}
		if (isRemoved){
			resultCount--;
			if (startResultsAt>0) startResultsAt--;
			
		}
		else{
			resultCount++;
			startResultsAt++;
		}
		// The bookmarksString is refreshed only when the filter already has one, so a retry or
		// reload asks for the current bookmarks.
		String bookmarksString = filter.get("bookmarksString");
		if (bookmarksString!=null){
			filter.put("bookmarksString", ObjectContainer.getBookmarksString(this, type));
		}
	}
	/**
	 * Loads more when there are results left, nothing is loading, and the view is within 800 px of
	 * the bottom. For content 3000 high in a 1000 high view, this fires at y >= 1200. isLoading is
	 * set first so that further scroll events do not request the same page again.
	 */
	public void onScrollChanged(ObservableScrollView scrollView,int x, int y, int oldx, int oldy) {
		// Load the next batch when the scroll position gets close to the bottom
		if (startResultsAt<resultCount && !isLoading && y >= (scrollView.getChildAt(0).getHeight()-scrollView.getHeight()-800)) {
		    isLoading = true;
		    loadNext();
		}
	}
	/**
	 * Called only for configuration changes the activity handles itself. The content view is set
	 * up again through ModuleHelper.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ModuleHelper.initContentView(this);
	}
	/**
	 * The animation is set only after the default back handling has run.
	 */
	public void onBackPressed() {
		super.onBackPressed();
        ObjectContainer.setAnimation(SearchResultsActivity.this, true);
	}
}
