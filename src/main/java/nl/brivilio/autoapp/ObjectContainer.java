/*
 * Holds the app's shared static state and the helpers that use it: display metrics, the dealer,
 * the user type, the dealer profile, the auction list and the analytics session. getXML and
 * sendRequest send request parameters as one JSON form field to URLs taken from configUrlMap. They
 * parse the reply into a list of maps, can cache the raw bytes and fall back to that cache, and
 * then report to an OnParsingDoneListener on the UI thread. fillScrollView, fillRows,
 * addFilterItem and loadVestiging build views in code from those maps and from the dealer profile.
 * init must run first in each process, because dpiToPx, isTablet, isSmallPhone and isSmallScreen
 * read the fields it sets. Smaller helpers keep JSON arrays, JSON objects and SharedPreferences
 * entries for bookmarks, garage cars, reminders and viewed markers.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every member is static, so all of this state is shared by every activity in the process and is
 * lost together when the process is recreated.
 */
public class ObjectContainer {
	
	protected static final boolean quickStartInDevMode = false;
	protected static final boolean trackerEnabledInDevMode = true;
	/**
	 * When true, request URLs, request JSON and response bodies are written with Log.e. It also
	 * gates tracking, but tracking is skipped only when trackerEnabledInDevMode is false.
	 */
	protected static boolean devModeEnabled = false;
	/**
	 * When true, each request built from a dict by getXML, and each request built by sendRequest,
	 * carries useTestServer=true.
	 */
	protected static boolean useTestServer = false; //default false
	protected static String devModeVersion = "42";
	/**
	 * Sent with every request as the version parameter. getXML sends it as a string and the
	 * JSONObject form of sendRequest sends it as a number.
	 */
	protected static int serverVersion = 8;
	
	protected static boolean showPromotionUpdate = false; //default false

	//used for keeping json results from server
	protected static JSONObject fsLookupValues;
	protected static final String NO_DEALER = "autoapp";

	/**
	 * View ids given to parts of each result row built by fillScrollView. One shared
	 * OnClickListener can tell a row tap (RESULT_CELL_ID) from the BIED button
	 * (RESULT_BIED_BTN_ID), and both views carry their object map as tag.
	 */
	protected static final int RESULT_ALERT_BTN_ID = 803;
	protected static final int RESULT_IMAGE_ID = 802;
	protected static final int RESULT_BIED_BTN_ID = 804;
	protected static final int RESULT_DELETE_BTN_ID = 801;
	protected static final int RESULT_CELL_ID = 800;
	
	//used to keep config and function urls from server
	protected static HashMap<String, String> configUrlMap; //all requests are sent to one of these urls
	/**
	 * Keys into configUrlMap. Request helpers look up their target URL by these keys, so the map
	 * must be filled before any of them runs, and a key missing from the map yields a null URL.
	 */
	protected static final String CONFIG_URL_SEARCH = "search"; 
	protected static final String CONFIG_URL_SEARCH_FS = "searchFS"; 
	protected static final String CONFIG_URL_FUNCTIONS = "functions";
	protected static final String CONFIG_URL_FUNCTIONS_AUTO_LOAD = "functionsAutoLoad";
	protected static final String CONFIG_URL_FUNCTIONS_FS = "functionsFS";
	protected static final String CONFIG_URL_FS_VERSION = "fsVersion";
	protected static final String CONFIG_URL_PROMOTION = "promotion";
	protected static final String CONFIG_URL_PHOTOS = "photos";
	protected static final String CONFIG_URL_BRAND_MODEL = "brandModel";
	protected static final String CONFIG_URL_ACCESSORIES = "accessories";
	protected static final String CONFIG_URL_MAX_RDW_REQUESTS = "max_rdw_requests";
	protected static final String CONFIG_URL_MATCH_CUSTOMER = "matchCustomer";
	protected static final String CONFIG_URL_CONFIG_DEALER = "configDealer"; //server is addressed with deviceID and dealer and response is a configDict
	protected static final String CONFIG_URL_FS_LOOKUP_VALUES = "fs_lookup_values";
	protected static final String CONFIG_URL_RESIZE = "resize";
	protected static final String CONFIG_URL_SEARCH_PROFILE = "searchProfile";
	
	protected static ArrayList<HashMap<String, Object>> brandModelList;
	protected static ArrayList<HashMap<String, Object>> accessoryList;
	
	/**
	 * Each result type is a separate bit; callers combine them with | and test them with &. For
	 * example RESULT_TYPE_FS | RESULT_TYPE_MATCHES is 128 + 512 = 640, and (640 & RESULT_TYPE_FS)
	 * != 0 selects the FS layout in fillScrollView.
	 */
	protected static final int RESULT_TYPE_DEFAULT = 2;
	protected static final int RESULT_TYPE_NEW = 1024;
	protected static final int RESULT_TYPE_FS = 128;
	protected static final int RESULT_TYPE_ITEM_DETAIL = 8;
	protected static final int RESULT_TYPE_BOOKMARK = 4;
	protected static final int RESULT_TYPE_MATCHES = 512;
	protected static final int RESULT_TYPE_MATCH_DEALERS = 64;
	protected static final int RESULT_TYPE_MATCH_CUSTOMER = 32;
	protected static final int RESULT_TYPE_GARAGE = 256;
	
	/**
	 * Returned by getSizeVersion. The values rise from small to extra large, so they can be
	 * compared numerically.
	 */
	protected static final int SIZE_SMALL = 1;
	protected static final int SIZE_LARGE = 2;
	protected static final int SIZE_EXTRA_LARGE = 3;
	
	/**
	 * Set by init and read by isAppStateValid. Being static, it starts as false again whenever the
	 * process is recreated.
	 */
	private static boolean objectContainerInitialized = false;
	
	protected final static int USER_TYPE_CUSTOMER = 1;
	protected final static int USER_TYPE_DEALER = 2;
	protected final static int USER_TYPE_FLEETSELECT = 3;
	/**
	 * One of the USER_TYPE_* values. It is held in memory and also written to settings/userType by
	 * setUserType, and it is 0 until set.
	 */
	private static int userType;
	
    /**
     * Created lazily by getImageLoader and shared by all result lists.
     */
    protected static ImageLoader imageLoader; 
	/**
	 * Display density from init. Before init it is 0, so dpiToPx returns 0 for every input.
	 */
	private static float density;
	/**
	 * Density bucket from init, read by isSmallScreen.
	 */
	private static int densityDpi;
	/**
	 * versionName of the installed package, filled by init.
	 */
	protected static String appVersion;
	/**
	 * Manifest meta-data value appStyle read by init. It stays null when the application has no
	 * meta-data bundle.
	 */
	private static String appStyle;
	/**
	 * In-memory dealer code. getDealer fills it from settings on first use and setDealer replaces
	 * it.
	 */
	private static String dealer;
	/**
	 * Typefaces are loaded from assets once and then reused by every setFont call.
	 */
	private static Typeface robotoLightTTF;
	private static Typeface robotoRegularTTF;
	protected static HashMap<String, String> favoriteList;
	protected static HashMap<String, String> biddingList;
	/**
	 * Set by setIsTablet. Only devices whose smaller side exceeds 720 dp count as tablets.
	 */
	private static boolean isTablet;
	private static boolean isSmallPhone;
	/**
	 * Dealer configuration JSON set through setDealerProfile. Colours, icon style, contact
	 * locations and recentlyAddedDays are read from it. fillRows, loadVestiging and the
	 * new-arrival label in fillScrollView call it without a null check, so it must be set before
	 * they run.
	 */
	private static JSONObject dealerProfile;	
	/**
	 * Auction list, replaced as a whole by parseVeilingList. Each entry maps field names to string
	 * values and is found by its id in setAuctionReminder.
	 */
	private static ArrayList<Hashtable<String, String>> veilingList;
	/**
	 * Shared analytics tracker. Null means no session is running, so the next log or trackPage
	 * call starts one.
	 */
	private static GoogleAnalyticsTracker tracker;

	/* 
	 * create tracker if needed and log an event
	 */
	protected static void log(Context context, String event, String action, String label) {
		
        // Returns early only when dev mode is on and dev-mode tracking is off. With
        // trackerEnabledInDevMode true as declared, events are also sent in dev mode.
        if (devModeEnabled && !trackerEnabledInDevMode)
            return;
        
        // Parentheses and asterisks are removed from the label before sending; for example 'a
        // (b)*' becomes 'a b'.
        String sanitizedLabel = label.replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("[*]", "");
        
		// The first call in a session creates the tracker, starts the session and records a /start
		// page view. /start therefore appears once per session, however many events follow.
		if (tracker == null) {
			
			tracker = GoogleAnalyticsTracker.getInstance();

			//tracker id depends on app type
			String trackerId = typeIsOnlyFS() ? "UA-00000000-21" : "UA-00000000-18";
			trackerId = typeIsOnlyRuttchen() ? "UA-00000000-39" : trackerId;
			tracker.startNewSession(trackerId, context);
	        
			tracker.trackPageView("/start");
			// dispatch sends the queued hits at once instead of leaving them for a later batch.
			tracker.dispatch();
		}

		// Every event is sent with the value 1.
		tracker.trackEvent(event, action, sanitizedLabel, 1);
		tracker.dispatch();
	}
	
	/* 
	 * create tracker if needed and track a page view
	 */
	protected static void trackPage(Context context, String page) {

        if (devModeEnabled && !trackerEnabledInDevMode)
            return;

        // Removes the same characters as log. The cleaned name is tracked with a leading slash, so
        // 'detail (x)' is tracked as '/detail x'.
        page = page.replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("[*]", "");
		
		if (tracker == null) {
			
			tracker = GoogleAnalyticsTracker.getInstance();
			
			tracker.startNewSession(typeIsOnlyFS() ? "UA-00000000-21" : "UA-00000000-18", context);
	        tracker.trackPageView("/start");
			tracker.dispatch();
		}

		tracker.trackPageView("/" + page);
		tracker.dispatch();
	}
	
	protected static void stopTracker(Context context) {

		// Records an /exit page, sends it, ends the session and clears the field. A later log or
		// trackPage call then begins a fresh session with a new /start.
		if (tracker != null) {
			tracker.trackPageView("/exit");
			tracker.dispatch();
			tracker.stopSession();
			tracker = null;
		}
	}
	
	static {

		if (devModeEnabled) {
		}
	}
	
	protected static void setFontWithSize(Context context, TextView textView, float fontSize, boolean bold) {
		
		// The size is set in sp, so it follows the user's font-size preference. bold selects the
		// Roboto Regular weight rather than a synthetic bold style.
		ObjectContainer.setFontSize(textView, fontSize);
		ObjectContainer.setFont(context, textView, bold);
	}
	
	protected static void setFontWithSize(Context context, TextView textView, float fontSize) {
		
		// Same as the bold overload with bold false, which gives Roboto Light.
		ObjectContainer.setFontSize(textView, fontSize);
		ObjectContainer.setFont(context, textView, false);
	}
	
	/*
	 * Set font size
	 */
	protected static void setFontSize(TextView textView, float fontSize) {
	
		// COMPLEX_UNIT_SP scales with both the screen density and the user's font-scale setting.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	}
	
	/*
	 * Set font to Roboto Light
	 */
	protected static void setFont(Context context, TextView textView) {
		
		setFont(context, textView, false);
	}
	
	/*
	 * Set font to Roboto Light, or Roboto Regular when bold
	 */
	protected static void setFont(Context context, TextView textView, boolean bold) {
		
		//subpixel text rendering
		textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		// The subpixel flag above is OR-ed in, so paint flags already on the view are kept. Bold
		// maps to the Regular weight and non-bold to Light, with no synthetic bold.
		textView.setTypeface(bold ? getTypeFaceRobotoRegular(context) : getTypeFaceRobotoLight(context));
	}
	
	protected static Typeface getTypeFaceRobotoLight(Context context) {
		
		// Created from the application context's assets on the first call and returned from the
		// static field afterwards. If the field is cleared, the next call loads it again.
		if (robotoLightTTF == null) {
			
			//Note, if ObjectContainer is completely removed from Memory, the Typeface variable is lost
			robotoLightTTF = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Roboto-Light.ttf");
		}
		
		return robotoLightTTF;
	}
	
	protected static Typeface getTypeFaceRobotoRegular(Context context) {
		
		// Same lazy caching as getTypeFaceRobotoLight, for the Regular weight.
		if (robotoRegularTTF == null) {
			
			//Note, if ObjectContainer is completely removed from Memory, the Typeface variable is lost
			robotoRegularTTF = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Roboto-Regular.ttf");
		}
		
		return robotoRegularTTF;
	}

	protected static void finishAndSetAnimation(Activity activity) {
		
		// overridePendingTransition takes effect only right after finish or startActivity, so
		// finish comes first and the reversed transition then applies to this closing screen.
		activity.finish();
		setAnimation(activity, true);
	}
	
	protected static void setAnimation(Activity activity) {
		
		// Forward transition, for use right after starting an activity.
		setAnimation(activity, false);
	}

	protected static String getFullAppTitle(Context context) {
				
		// Reads this package's label and always returns text containing 'app'. A label without the
		// lowercase substring 'app' gets ' app' appended, so 'Garage' becomes 'Garage app' while
		// 'Myapp' stays as it is. The check is case-sensitive, so 'Mijn App' becomes 'Mijn App
		// app'.
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInformation;
		try {
			applicationInformation = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// A missing package info leaves the name null, which falls through to the plain 'app'
			// default below.
			applicationInformation = null;
		}
		String applicationName = null;
		if (applicationInformation != null) {
			applicationName = (String) packageManager.getApplicationLabel(applicationInformation);
			if (!applicationName.contains("app")) {
				applicationName = applicationName + " app";
			}
		}
		if (applicationName == null) {
			applicationName = "app";
		}
		return applicationName;
	}

	protected static String getContactFromAppTitle(Context context) {
				
		// Prefixes the full title; for example 'Garage app' gives 'Contact vanuit Garage app'.
		// loadVestiging uses this as the subject of contact e-mails.
		String applicationName = getFullAppTitle(context);
		return "Contact vanuit " + applicationName;
	}

	/*
	 * return a standard formated string containing all bookmarks, format: id1,id2,id3
	 */
	protected static String getBookmarksString(Activity activity, int type) {
		
		// FS results read the shared bookmarks_autoblox file. Every other type reads a per-dealer
		// file named bookmarks_ plus the dealer code, so each dealer keeps its own bookmarks. With
		// no saved dealer, getDealer returns null and string concatenation makes the name
		// bookmarks_null.
		SharedPreferences prefs = activity.getSharedPreferences(((type & RESULT_TYPE_FS) != 0 ? "bookmarks_autoblox" : "bookmarks_" + getDealer(activity)), Context.MODE_PRIVATE);
		// Every value in this file must be a Boolean; the cast in the loop throws
		// ClassCastException for any other type.
		Map<String, ?> bookmarksMap = prefs.getAll();
		Collection<String> c = bookmarksMap.keySet();
		Iterator<String> itr = c.iterator();

		String bookmarksString = "";
		int counter = 0;
		// Only entries set to true are joined, with commas between them. For example a=true,
		// b=false, c=true gives 'a,c', in the order of the map's key set. With no enabled entries
		// the result is an empty string.
		while (itr.hasNext()) {
			
			String objectID = itr.next();
			boolean bookmarkEnabled = (Boolean)bookmarksMap.get(objectID); 

			if (bookmarkEnabled) {
				
				if (counter != 0) {
					bookmarksString += ",";
				}
				bookmarksString = bookmarksString + objectID;
				counter++;
			}
		}
		
		return bookmarksString;
	}
	
	protected static void setAnimation(Activity activity, boolean reversed) {
		// Forward: the new screen slides in while the current one holds. Reversed: the screen
		// underneath holds while the closing one slides out.
		activity.overridePendingTransition(reversed ? R.anim.hold : R.anim.slide_in, reversed ? R.anim.slide_out : R.anim.hold);
	}

	/**
	 * Fixed app-type flags. This build is neither the Ruttchen nor the FS-only variant but the
	 * auto app, so every check on these flags takes its non-variant branch.
	 */
	protected static boolean typeIsOnlyRuttchen() {
		
		return false;
	}
	
	protected static boolean typeIsOnlyFS() {
		
		return false;
	}
	
	protected static boolean typeIsAutoApp() {
		return true;
	}


	protected static ArrayList<Hashtable<String, String>> getVeilingList() {
	
		return veilingList;
	}
	
	protected static void setVeilingList(ArrayList<Hashtable<String, String>> list) {
		
		veilingList = list;
	}

	protected static JSONObject getDealerProfile() {
		
		return dealerProfile;
	}

	protected static void setDealerProfile(JSONObject profile) {
		
		dealerProfile = profile;
	}
	
	protected static int getUserType() {
		
		return userType;
	}
	
	protected static void setUserType(Activity activity, int type) {

		// Persists by default. Use the three-argument form with false to change the type for this
		// process only.
		setUserType(activity, type, true);
	}
	
	protected static void setUserType(Activity activity, int type, boolean saveType) {
	
		// The in-memory value changes even when saveType is false. commit writes synchronously, so
		// the new type is stored before this method returns.
		userType = type;
		
		if (saveType) {
		
			SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("userType", type);
			editor.commit();
		}
	}
	
	protected static boolean isObjectContainerInitialized() {
		
		return objectContainerInitialized;
	}
	
	protected static void setObjectContainerInitialized(boolean initialized) {
		
		objectContainerInitialized = initialized;
	}
	
	protected static int getSizeVersion(Activity activity, int substractWidth, int substractHeight) {
		
		// Works in raw pixels of the default display. The amounts to subtract are in dp and are
		// converted with dpiToPx, so without init nothing is actually subtracted.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		
		//substract width and height if supplied
		if (substractWidth != 0)
			width -= ObjectContainer.dpiToPx(substractWidth);
		if (substractHeight != 0)
			height -= ObjectContainer.dpiToPx(substractHeight);

		//choose size version
		int sizeVersion;
		// Both dimensions must fit a class, and the classes are checked from small to large. A
		// 480x800 px display with nothing subtracted fails the small test (800 > 607) but passes
		// the large test, giving SIZE_LARGE; 1080x1920 gives SIZE_EXTRA_LARGE.
		if (width <= 480 && height <= 607) {
			sizeVersion = SIZE_SMALL;
		} else if (width <= 800 && height <= 1012) {
			sizeVersion = SIZE_LARGE;
		} else {
			sizeVersion = SIZE_EXTRA_LARGE;
		}
		
		return sizeVersion;
	}
	
	protected static ImageLoader getImageLoader(Context context) {
		
		// One loader per process, built on the application context. Its file cache is cleaned
		// once, when the loader is created, not on later calls.
		if (imageLoader == null) {
			
		    imageLoader = new ImageLoader(context.getApplicationContext()); 
		    imageLoader.fileCache.cleanup();
		}
	    return imageLoader; 
	}
	
	/*
	 * Convert dpi to pixels
	 */
	protected static int dpiToPx(int dpi) {
		
	     // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 7 dp is 10.5,
	     // plus 0.5 is 11.0, so the result is 11 px.
	     return (int)(dpi * density + 0.5f);
	}
	
	/*
	 * Returns true on a non-tablet with medium or lower density
	 */
	protected static boolean isSmallScreen() {
		
		// Depends on init through both isTablet and densityDpi. A non-tablet at DENSITY_MEDIUM
		// (160) or lower counts as small, and a tablet never does.
		if (!isTablet() && densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return true;
		}
		return false;
	}

	/*
	 * Returns true if the smallest screen width is below 400dp
	 */
	protected static boolean isSmallPhone() {
		
		return isSmallPhone;			
	}
	
	/*
	 * Set values of static vars
	 */
	protected static void init(Activity activity) {
		
		// The flag is set before anything else, so it is true even when the package lookup below
		// fails.
		setObjectContainerInitialized(true);
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//set app version and style
		try {
			
			// versionName and the manifest meta-data come from this app's own package. A
			// NameNotFoundException is only printed, and appVersion and appStyle keep their
			// previous values.
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appVersion = pi.versionName;
		
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			if (aBundle != null) {
				appStyle = aBundle.getString("appStyle");
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// These two values feed dpiToPx, pxToDpi and isSmallScreen for the rest of the process.
		density = metrics.density;
		densityDpi = metrics.densityDpi;
		
		// Requests a 32-bit RGBA window format. checkOrientation sets the same format for each
		// activity that calls it.
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Derives isTablet and isSmallPhone from the same default display.
		ObjectContainer.setIsTablet(activity);
	}
	
	protected static String getSavedDealer(Activity activity) {
		
		// Reads the settings file directly without touching the cached dealer, and returns an
		// empty string when nothing is saved.
		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String savedDealer = prefs.getString("dealer", "");
		return savedDealer;
	}
	
	protected static String getSavedDealerForDisplay(Activity activity) {
		
		// Human-readable dealer name written by setDealer; an empty string when unset.
		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String savedDealer = prefs.getString("dealerForDisplay", "");
		return savedDealer;
	}
	
	protected static String getDealer(Activity activity) {
		
		// Returns the cached dealer when there is one; otherwise loads it from settings and caches
		// it. An empty saved value is not cached and yields null, so settings are read again on
		// the next call.
		String returnDealer = null;
		
		if (dealer == null) {
			
			SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
			String savedDealer = prefs.getString("dealer", "");
			if (!savedDealer.equals("")) {
				dealer = savedDealer;
				returnDealer = dealer;
			}
		} else {
			returnDealer = dealer;
		}

		return returnDealer;
	}
	
	protected static void setDealer(Activity activity, String newDealer, boolean saveDealer, String dealerForDisplay) {
		
		// The cache changes even when saveDealer is false, so getDealer returns the new code for
		// the rest of the process. With saveDealer true, both the code and its display name are
		// committed to settings.
		dealer = newDealer;

		//save dealer
		if (saveDealer) {
			
			SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dealer", dealer);
			editor.putString("dealerForDisplay", dealerForDisplay);
			editor.commit();
		}
	}

	private static ArrayList<HashMap<String, Object>> parseXML(String data, String tagForItem) throws SAXException, ParserConfigurationException, IOException {
		
		// Builds a namespace-aware SAX reader whose DataHandler collects the elements named
		// tagForItem into a list of maps. The whole document is parsed from the in-memory string.
		javax.xml.parsers.SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		javax.xml.parsers.SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();

		//do not resolve external entities
		try {
			// Switches off external general and parameter entities. If the reader rejects either
			// feature, the exception is only printed and parsing goes ahead.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		DataHandler dataHandler = new DataHandler();	
		dataHandler.tagForItem = tagForItem;
		
		xr.setContentHandler(dataHandler);
		xr.parse(new InputSource(new StringReader(data)));

		// The list is taken from the handler after parse returns. Malformed XML escapes as
		// SAXException, which getXML treats as a failed attempt.
		ArrayList<HashMap<String, Object>> objectList = dataHandler.getObjectList();

		return objectList;
	}
	
	protected static void getXML(final Activity activity, final OnParsingDoneListener onParsingDoneListener, String urlString, String tagForItem, final int tag) {

		// Convenience overload with no cache file and no parameters, so it always issues a plain
		// GET.
		getXML(activity, onParsingDoneListener, urlString, tagForItem, tag, null);
	}
	
	protected static void getXML(final Activity activity, final OnParsingDoneListener onParsingDoneListener, String urlString, String tagForItem, final int tag, String backupFileName) {
		
		// No request parameters, so this is a GET, but the reply can still be cached under
		// backupFileName for offline reuse.
		getXML(activity, onParsingDoneListener, urlString, tagForItem, tag, backupFileName, null);
	}

	protected static void getXML(final Activity activity, final OnParsingDoneListener onParsingDoneListener, String urlString, String tagForItem, final int tag, String backupFileName, HashMap<String, String> dict) {

		// Runs the HTTP exchange synchronously on the calling thread and delivers results through
		// runOnUiThread, so it is meant to run on a worker thread. success records whether a list
		// was obtained from the network or from the cache.
		boolean success = false;

		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

       	//check device id
       	String deviceID = prefs.getString("deviceID", null); 
       	
       	if (devModeEnabled) {
        	Log.e("AppLog", "request url:" + urlString);
        }
       	
       	String jsonString = null;
       	// With a dict the request becomes a POST of the single form field json; without one it is
       	// a GET of urlString as given. The dict is changed in place, so the caller sees the added
       	// keys afterwards.
       	if (dict != null) {
       		if (deviceID != null)
       			dict.put("deviceID", deviceID);
       		// A dealer set by the caller is kept; otherwise the cached dealer is used, which may
       		// be null.
       		if (!dict.containsKey("dealer"))
       			dict.put("dealer", getDealer(activity));
       		dict.put("os", "android");
       		if (useTestServer)
       			dict.put("useTestServer", "true");
       		dict.put("version", String.valueOf(serverVersion));

       		JSONObject jsonObject = new JSONObject();
       		Collection<String> c = dict.keySet();
       		Iterator<String> itr = c.iterator();
       		while (itr.hasNext()) {
       			String key = itr.next();
       			try {
					jsonObject.put(key, dict.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
       		}
       		// Replacements run on the serialized text, so every occurrence in keys or values is
       		// sent as a word: '+' becomes plussign, 'm²' becomes m2value and the euro sign becomes
       		// eurosign. For example 'a+b' is sent as 'aplussignb'.
       		jsonString = jsonObject.toString();
       		//replace plus to plussign
       		jsonString = jsonString.replaceAll("\\+", "plussign");
       		jsonString = jsonString.replaceAll("m\u00b2", "m2value");
       		jsonString = jsonString.replaceAll("\u20ac", "eurosign");
       	}

		try {
			
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30 * 1000;
			// The connect timeout and the read timeout are both 30 seconds. A stalled server ends
			// the attempt with an IOException, and the cache fallback below then runs.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30 * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response;
			if (jsonString != null) {

				HttpPost request = new HttpPost(urlString);
				
		        List<BasicNameValuePair> nameValuePairs;
		        nameValuePairs = new ArrayList<BasicNameValuePair>(1);

		        // Always use the same variable name for posting i.e the android side variable name and php side variable name should be similar, 
		        nameValuePairs.add(new BasicNameValuePair("json", jsonString));		     

		        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        response = client.execute(request);
			} else {
				
				HttpGet request = new HttpGet(urlString);
				
				response = client.execute(request);	     
			}
		    
            StatusLine status = response.getStatusLine();
            // Any status other than 200 is treated like a network failure: the IOException is
            // caught below and the cache fallback takes over.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Invalid response from server: " + status.toString() + " for url:" + urlString);
            }
            
            InputStream inputStream = response.getEntity().getContent();

		    // The body is copied into memory in 512-byte chunks so the same bytes can be parsed
		    // and also written to the cache file.
		    ByteArrayOutputStream content = new ByteArrayOutputStream();
		    
		    int readBytes = 0;
		    byte[] sBuffer = new byte[512];
		    while ((readBytes = inputStream.read(sBuffer)) != -1) {
		        content.write(sBuffer, 0, readBytes);
		    }
		    byte[] contentBytesArray = content.toByteArray();
		    
		    // new String(bytes) decodes with the platform default charset, while the cache
		    // fallback below reads the file as UTF-8.
		    final String returnXML = new String(contentBytesArray);
		    
		    inputStream.close();

			// A parse failure throws here and skips both caching and the callback, so a malformed
			// reply never overwrites an earlier good cache file.
			final ArrayList<HashMap<String, Object>> objectList = parseXML(returnXML, tagForItem);

			if (objectList != null) {
				success = true;
				
				// The raw response bytes are saved, not the parsed list, so the fallback reparses
				// them exactly like a live reply.
				if (backupFileName != null) {
					File backupFile = getCacheFile(activity, backupFileName);
					backupFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(backupFile);
					fos.write(contentBytesArray);
					fos.flush();
					fos.close();
				}

				// No callback is posted when there is no listener or the activity is finishing.
				// success is still true, so onParsingFailed is not sent either.
				if ((onParsingDoneListener != null) && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
					    public void run() {
							
							onParsingDoneListener.onParsingDone(objectList, tag);
					    }
					});
				}
			}
			
		} catch (final MalformedURLException e) {
			// Every failure is only printed; control goes on to the cache fallback.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Fallback: reparse the last cached reply for this backup name. getCacheFile never returns
		// null, so a missing file shows up as FileNotFoundException, is caught as an IOException,
		// and leads to onParsingFailed.
		if (!success) {
			try {
				
				//open back up file
				if (backupFileName != null) {
					
					File cacheFile = getCacheFile(activity, backupFileName);
					if (cacheFile != null) {
						
						StringBuilder fileContent = new StringBuilder();
						FileInputStream fis = new FileInputStream(cacheFile);
						// Lines are joined again with \n, so any \r\n line endings in the cached
						// file become \n before parsing.
						BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
					    String line = null;
					    while ((line = reader.readLine()) != null) {
					        fileContent.append(line).append("\n");
					    }
					    reader.close();
						final String returnXML = fileContent.toString(); 

						final ArrayList<HashMap<String, Object>> objectList = parseXML(returnXML, tagForItem);

						if (objectList != null) {
							success = true;

							if ((onParsingDoneListener != null) && !activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {
									
									@Override
								    public void run() {
										
										onParsingDoneListener.onParsingDone(objectList, tag);
								    }
								});
							}
						}
					} 
				}
				
			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		// Failure is reported only when neither the network nor the cache produced a list, and
		// again only to an activity that is not finishing.
		if (!success) {

			if ((onParsingDoneListener != null) && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
				    public void run() {
						
						onParsingDoneListener.onParsingFailed(tag);
				    }
				});
			}
		}
	}
	
	/**
	 * Prefers a cache folder under the app's external files directory and falls back to the
	 * internal files directory when external storage is unavailable. The folder is created when
	 * needed but the file is not; callers create or read it.
	 */
	protected static File getCacheFile(Context context, String fileName) {
		
		File file = null;
		File cacheDir;
		//always try to use external directory first
		File externalFileDir = context.getExternalFilesDir(null);
		if (externalFileDir != null) {
			cacheDir = new File(externalFileDir, "cache");
		} else { //else use internal
			
			File internalFileDir = context.getFilesDir();
			cacheDir = new File(internalFileDir, "cache");
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		file = new File(cacheDir, fileName);
		return file;
	}
	
	private static void addDetailLabel(Activity activity, TableLayout detailLabelLayout, String indexText, String valueText) {
		
		// Plain detail row in the default dark grey, with no bold.
		addDetailLabel(activity, detailLabelLayout, indexText, valueText, false, 0);
	}
	/*
	 * @return the added row
	 */
	private static View addDetailLabel(Activity activity, TableLayout detailLabelLayout, String indexText, String valueText, int detailColor) {
	
		// A detailColor of 0 means default dark grey; fillScrollView passes Color.RED for customer
		// counts.
		return addDetailLabel(activity, detailLabelLayout, indexText, valueText, false, detailColor);
	}
	
	/*
	 * @return the added row
	 */
	private static View addDetailLabel(Activity activity, TableLayout detailLabelLayout, String indexText, String valueText, boolean inBold, int textColor) {
		
		// Adds one TableRow with two cells: a 13 sp key at least 75 dp wide with a 5 dp gap, then
		// a multi-line value. A textColor of 0 selects Color.DKGRAY for both cells, so fully
		// transparent black cannot be requested.
		TableRow detailLabelRow = new TableRow(activity);
		// Define the layout of the TableRow
		TableLayout.LayoutParams detailLabelRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
		// The row is attached before its cells are added. The columns fillScrollView marks as
		// shrinkable let long values wrap inside the row.
		detailLabelLayout.addView(detailLabelRow, detailLabelRowParams);
		
		TextView indexTextView = new TextView(activity);
		indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); 
		indexTextView.setText(indexText);
		indexTextView.setIncludeFontPadding(false);
		indexTextView.setTextColor(textColor == 0 ? Color.DKGRAY : textColor);
		indexTextView.setMinWidth(dpiToPx(75));
		TableRow.LayoutParams indexTextViewParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		indexTextViewParams.rightMargin = dpiToPx(5);
		
		detailLabelRow.addView(indexTextView, indexTextViewParams);
		
		TextView valueTextView = new TextView(activity);
		valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); 
		valueTextView.setText(valueText);
		valueTextView.setSingleLine(false);
		valueTextView.setTextColor(textColor == 0 ? Color.DKGRAY : textColor);
		valueTextView.setIncludeFontPadding(false);
		// Bold applies to the value cell only; fillScrollView uses it for the price row.
		if (inBold) {
			valueTextView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		TableRow.LayoutParams valueTextViewParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		detailLabelRow.addView(valueTextView, valueTextViewParams);
		
		return detailLabelRow;
	}

	protected static String getDeepLink(Activity activity, HashMap<String, Object> object) {
		
		// Returns the server-supplied deeplinkurl field as it is; the activity argument plays no
		// part.
		return (String)object.get("deeplinkurl");
	}

	protected static String getTitleForSharing(HashMap<String, Object> object) {
		
		return (String)object.get("titleForSharing");
	}
	
	protected static String getTitleForDisplay(HashMap<String, Object> object, boolean includeMerkAndModel, boolean includeUitvoering) {
		
		// With merk and model requested, the optional title is put first with no separator, then
		// 'merk model', then optionally ' uitvoering'. Merk M, model N and uitvoering U give 'M N
		// U'. A missing field appears as the text null through string concatenation.
		String returnString = "";
		if (includeMerkAndModel) {
			
			if (object.get("title") != null) {
				
				returnString = (String)object.get("title");
			}
			returnString = returnString + ((String)object.get("merk") + " " + (String)object.get("model"));
			if (includeUitvoering)
				returnString = returnString + " " + (String)object.get("uitvoering");
		} else if (includeUitvoering) {
			returnString = returnString + (String)object.get("uitvoering");
		}

		return returnString;
	}
	
	private static String capitalizedString(String input) {
		
		// null gives an empty string. A single character is upper-cased whole, and longer input
		// has only its first character upper-cased, so 'diesel' becomes 'Diesel'.
		String finalString;
		
		if (input == null) {
			finalString = "";
		} else if (input.length() < 2) {
			finalString = input.toUpperCase();
		} else {
			finalString = input.substring(0, 1).toUpperCase() + input.substring(1);
		} 

		return finalString;
	}
	
	protected static String euroSign(String inputString) {
		
		// Defaults to two fraction digits.
		return euroSign(inputString, 2);
	}

	protected static String euroSign(String inputString, int fractionDigits) {
		
		return euroSign(inputString, fractionDigits, false);
	}
	
	protected static String euroSign(String inputString, int fractionDigits, boolean fromServer) {
		
		// Commas become dots before parsing, so '12,5' parses as 12.5. Text that still fails, such
		// as '1.234,5' which becomes '1.234.5', formats as zero. inputString must not be null,
		// because only NumberFormatException is caught.
		double inputDouble = 0;
		try {
			
			inputDouble = Double.parseDouble(inputString.replace(",", "."));
			
		} catch (NumberFormatException e) {

		}
		
		return euroSign(inputDouble, fractionDigits);
	}
	
	/*
	 * Format a number as euro currency
	 */
	protected static String euroSign(Double inputDouble) {
		
		return euroSign(inputDouble, 2);
	}
	
	/*
	 * Format a number as euro currency
	 */
	protected static String euroSign(Double inputDouble, int fractionDigits) {
		
		// Uses the device locale's currency format with the currency forced to EUR. Symbol
		// placement and the grouping and decimal separators therefore follow the locale.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		// -1 means no practical limit on decimals; any other value caps the number of decimals
		// shown.
		if (fractionDigits == -1)
			nf.setMaximumFractionDigits(1000); // arbitrary value that is high
		else
			nf.setMaximumFractionDigits(fractionDigits);
		
		// With a minimum of zero, trailing zeros are dropped: 1500.0 shows no decimals, and 12.5
		// shows one decimal even when two are allowed.
		nf.setMinimumFractionDigits(0);
		Currency euro = Currency.getInstance("EUR");
		nf.setCurrency(euro);
		
		return nf.format(inputDouble);
	}

	protected static String parsePriceTag(String string) {
		
		// Replaces each <price>amount</price> pair, first to last, with the formatted amount. For
		// example 'vanaf <price>1500</price>' becomes 'vanaf ' followed by euroSign('1500', 2).
		// Each pass works on the first opening and first closing tag, so the tags must appear in
		// order and not nested.
		while (string.contains("<price>") && string.contains("</price>")) {
			
			int priceStart = string.indexOf("<price>"); 
			int priceEnd = string.indexOf("</price>"); 
			String price = euroSign(string.substring(priceStart + "<price>".length(), priceEnd), 2);
			string = string.substring(0, priceStart) + price + string.substring(priceEnd + "</price>".length());
		}
		return string;
	}
	
	protected static String getPriceForDisplay(HashMap<String, Object> object) {
		
		// Always starts with 'Prijs: ', and fillScrollView relies on that when it splits at ': '
		// into a key and a value. ' excl. BTW' is added when prijs_btw equals exclusief, ignoring
		// case. prijs must be present, because euroSign does not accept null.
		String priceString = "Prijs: " + ObjectContainer.euroSign((String)object.get("prijs"), 2, true);
		if (object.containsKey("prijs_btw") && ((String)object.get("prijs_btw")).equalsIgnoreCase("exclusief")) {
			priceString = priceString + " excl. BTW";
		}
		return priceString;
	}

	protected static int getPriceStripped(String inputPrice) {

		// Reverses a formatted price made of the euro sign, a space and digits with dot grouping.
		// '€ 12.500' loses its two-character prefix and its dots, giving 12500. Null, or input no
		// longer than the prefix, gives 0; any other character such as a comma makes
		// Integer.parseInt throw.
		int priceStripped = 0;
		if (inputPrice != null) {
			int euroSignPlusSpaceLength = "\u20AC ".length();
			if ((inputPrice.length() > euroSignPlusSpaceLength)) {
				priceStripped = Integer.parseInt(inputPrice.substring(euroSignPlusSpaceLength).replaceAll("\\.", ""));
			}
		}
		
		return priceStripped;
	}
	
	protected static Hashtable<String, Object> fillScrollView(final Activity activity, final View.OnClickListener onClickListener, int resultLayoutId, final ArrayList<HashMap<String, Object>> objectList, boolean removeResults, int newlyLoadedFrom, int newlyLoaded, int totalTextViewId, int type) {
		// Same as the full form with a separator added after each row.
		return fillScrollView(activity, onClickListener, resultLayoutId, objectList, removeResults, newlyLoadedFrom, newlyLoaded, totalTextViewId, type, false);
	}
	
	private static LinearLayout getTotalLabelLayout(Context context, TextView textView) {
		
		// Puts a 3x3 dp coloured square 5 dp to the left of the label, centred vertically. The
		// square uses a fixed colour for the Ruttchen variant and getNonWhiteColor otherwise.
		LinearLayout totalLabelLayout = new LinearLayout(context);
		totalLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
		View blockView = new View(context);
		blockView.setBackgroundColor(ObjectContainer.typeIsOnlyRuttchen() ? Color.parseColor("#0798b7") : ObjectContainer.getNonWhiteColor());
		LinearLayout.LayoutParams blockViewParams = new LinearLayout.LayoutParams(ObjectContainer.dpiToPx(3), ObjectContainer.dpiToPx(3));
		blockViewParams.rightMargin = ObjectContainer.dpiToPx(5);
		blockViewParams.gravity = Gravity.CENTER_VERTICAL;
		totalLabelLayout.addView(blockView, blockViewParams);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		totalLabelLayout.addView(textView, textViewParams);
		return totalLabelLayout;
	}
	
	/*
	 * This fills the scrollview with rows.
	 * @return Returns a hashtable with added result count and start results at position
	 */
	protected static Hashtable<String, Object> fillScrollView(final Activity activity, final View.OnClickListener onClickListener, int resultLayoutId, final ArrayList<HashMap<String, Object>> objectList, boolean removeResults, int newlyLoadedFrom, int newlyLoaded, int totalTextViewId, int type, boolean dontAddSeperator) {
		
		// The returned table holds rowHashMap (objectID to bid layout, filled only for FS rows),
		// resultCount and startResultsAt, the last two as strings.
		Hashtable<String, Object> returnValues = new Hashtable<String, Object>();
		HashMap<String, Object> rowHashMap = new HashMap<String, Object>();
		returnValues.put("rowHashMap", rowHashMap);

		// The container must be a LinearLayout in the activity's current content view.
		final LinearLayout resultLayout = (LinearLayout)activity.findViewById(resultLayoutId); 
		
		//remove all previous results
		if (removeResults)
			resultLayout.removeAllViews();
		
		
		// With removeResults false, new rows are added below the existing ones, which is how later
		// pages extend the list.
		int resultCount = 0; 
		int counter = 0;
		
		//get the objects count or retract one object with type = "resultCount"
		boolean containsResultCount = false;
		// The first map may be a header that carries resultCount. When it does, it is skipped as a
		// row and its count drives the total label; otherwise the number of maps is the count.
		if (objectList.size() > 0) {
		
			HashMap<String, Object> object = objectList.get(0);
			
			//result count
			if (object.containsKey("resultCount")) {
				
				containsResultCount = true;
				
				//if resultcount and totaltextviewid not 0
				String totalText = "";
				// resultCount arrives as a string and must be an integer, or Integer.parseInt
				// throws.
				resultCount = Integer.parseInt((String)object.get("resultCount"));
				if (totalTextViewId != 0) {

					TextView totalTextView = (TextView)activity.findViewById(totalTextViewId);
					totalTextView.setVisibility(View.VISIBLE);
					// Zero hides the total label, one uses singular wording and more use the
					// count; for example 3 FS results read '3 kavels gevonden'. Match-customer
					// wording is checked before FS wording.
					if (resultCount == 0) {

						totalText = (type & RESULT_TYPE_FS) != 0 ? "geen kavels gevonden" : "geen auto's gevonden";
						
						totalTextView.setVisibility(View.INVISIBLE);
					} else if (resultCount == 1) {

						if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
							totalText = "1 zoekmelder gevonden";
						} else {
							totalText = (type & RESULT_TYPE_FS) != 0 ? "1 kavel gevonden" : "1 auto gevonden";
						}
					} else {

						if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
							totalText = resultCount + " zoekmelders gevonden";
						} else {
							totalText = (type & RESULT_TYPE_FS) != 0 ? resultCount + " kavels gevonden" : resultCount + " auto's gevonden";
						}
					}
					totalTextView.setText(totalText);
				}
			} else {
				
				resultCount = objectList.size();
			}
		}

		//add rows
		for (int i = 0; i < objectList.size(); i++) {

			// counter is 0 only on the first pass, so with a header the first element is skipped
			// without adding a row.
			if (containsResultCount && counter == 0) {
				
				counter++;
				continue;
			}
			
			HashMap<String, Object> object = objectList.get(i);

			// Every row gets its map as tag and RESULT_CELL_ID as id, so the shared click listener
			// can read the tapped object from the view.
			final LinearLayout row = new LinearLayout(activity);
			row.setBackgroundColor(Color.WHITE);
			row.setTag(object);
			row.setId(RESULT_CELL_ID);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setOnClickListener(onClickListener);
			
			row.setPadding(0, ObjectContainer.dpiToPx(4), 0, ObjectContainer.dpiToPx(4));

			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Ruttchen rows outside item-detail views get 12 dp side margins and 5 dp top and
			// bottom margins.
			if (typeIsOnlyRuttchen() && (type & RESULT_TYPE_ITEM_DETAIL) == 0)
				rowParams.setMargins(ObjectContainer.dpiToPx(12), ObjectContainer.dpiToPx(5), ObjectContainer.dpiToPx(12), ObjectContainer.dpiToPx(5));
			resultLayout.addView(row, rowParams);

			//add header (ruttchen only)
			if (typeIsOnlyRuttchen() && object.containsKey("titleForDisplayArray")) {
				
				// titleForDisplayArray must hold strings; each one is rendered from HTML in bold
				// 13 sp in the non-white colour.
				ArrayList<String> titleForDisplayArray = (ArrayList<String>)object.get("titleForDisplayArray");
				for (String titleForDisplay : titleForDisplayArray) {
					
					TextView headerText = new TextView(activity);
					headerText.setText(Html.fromHtml(titleForDisplay));
					ObjectContainer.setFontWithSize(activity, headerText, 13, true);
					headerText.setTextColor(getNonWhiteColor());
					LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					headerTextParams.leftMargin = ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(12) : ObjectContainer.dpiToPx(7);
					headerTextParams.rightMargin = headerTextParams.leftMargin;

					row.addView(headerText, headerTextParams);
				}
			}
			
			//add image and labellayout
			LinearLayout imageAndLabelsLinearLayout = new LinearLayout(activity);
			imageAndLabelsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams imageAndLabelsLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			row.addView(imageAndLabelsLinearLayout, imageAndLabelsLinearLayoutParams);

			//Get the first image and load it
			ArrayList<String> imageList = (ArrayList<String>)object.get("images");
			// Only the first image URL is shown, requested by urlForImage at 264x198.
			// Match-customer rows replace it with a fixed avatar under the image base.
			ImageView imageView = new ImageView(activity);
			imageView.setId(RESULT_IMAGE_ID);
			if (imageList != null && imageList.size() > 0) {
				
				String imageUrl = imageList.get(0);
				String imageFullUrl = urlForImage(imageUrl, object, 264, 198, type);
				if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
					imageFullUrl = getImageBase(object) + "match_avatar.png";
				}
				// The URL and target view are handed to the shared ImageLoader.
				ImageLoader imageLoader = getImageLoader(activity);
			    imageLoader.DisplayImage(imageFullUrl, imageView);
			} else {
				
				// Without images, garage rows get a car thumbnail and other rows get a placeholder
				// sized for the screen class.
				if ((type & RESULT_TYPE_GARAGE) != 0) {
					
					imageView.setImageResource(R.drawable.auto_thumb);
				} else {
					imageView.setImageResource(ObjectContainer.isSmallPhone() ? R.drawable.no_image_132x99 : R.drawable.no_image_264x198);
				}
			}
			
			imageView.setAdjustViewBounds(true);
			// The widths are raw pixels, not dp: 264, or 132 on small phones, and 117 for
			// match-customer avatars. adjustViewBounds lets the height follow the image's aspect
			// ratio.
			int imageViewWidth = ObjectContainer.isSmallPhone() ? 132 : 264;
			if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
				imageViewWidth = 117;
			}
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(imageViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			imageViewParams.leftMargin = ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(12) : ObjectContainer.dpiToPx(7);
			imageViewParams.topMargin = ObjectContainer.typeIsOnlyRuttchen() ? 0 : ObjectContainer.dpiToPx(5);
			imageViewParams.rightMargin = ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(12) : ObjectContainer.dpiToPx(20);
			imageViewParams.bottomMargin = ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(2) : ObjectContainer.dpiToPx(5);
			imageAndLabelsLinearLayout.addView(imageView, imageViewParams);

			LinearLayout totalTextLayout = new LinearLayout(activity);
			totalTextLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams totalTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageAndLabelsLinearLayout.addView(totalTextLayout, totalTextLayoutParams);

			LinearLayout textLayout = new LinearLayout(activity);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setPadding(0, ObjectContainer.dpiToPx(5), ObjectContainer.dpiToPx(2), ObjectContainer.dpiToPx(5));
			// Zero width with weight 1 gives the text column all horizontal space left beside the
			// image.
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.weight = 1;
			totalTextLayout.addView(textLayout, textLayoutParams);
			
			//add into second linearlayout when ruttchen
			if (typeIsOnlyRuttchen()) {
				
				// Ruttchen rows show a 1 px divider followed by a second text column of equal
				// weight.
				View borderSplitView = new View(activity);
				borderSplitView.setBackgroundColor(Color.parseColor("#dedede"));
				LinearLayout.LayoutParams borderSplitViewParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
				borderSplitViewParams.setMargins(dpiToPx(5), dpiToPx(5), dpiToPx(10), dpiToPx(5));
				totalTextLayout.addView(borderSplitView, borderSplitViewParams);
				
				LinearLayout textLayout2 = new LinearLayout(activity);
				textLayout2.setOrientation(LinearLayout.VERTICAL);
				textLayout2.setPadding(0, ObjectContainer.dpiToPx(5), ObjectContainer.dpiToPx(2), ObjectContainer.dpiToPx(5));
				LinearLayout.LayoutParams textLayout2Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				textLayout2Params.weight = 1;
				totalTextLayout.addView(textLayout2, textLayout2Params);
				
				// Price lines come first, then the other labels; the combined list is then split
				// over the two columns.
				ArrayList<String> totalLabelList = new ArrayList<String>();
				if (object.containsKey("prijsForDisplayArray")) {
					ArrayList<String> prijsForDisplayArray = (ArrayList<String>)object.get("prijsForDisplayArray");
					totalLabelList.addAll(prijsForDisplayArray);
				}
				if (object.containsKey("labelForDisplayArray")) {
					ArrayList<String> labelForDisplayArray = (ArrayList<String>)object.get("labelForDisplayArray");
					totalLabelList.addAll(labelForDisplayArray);
				}
				
				ArrayList<String> labelList1 = new ArrayList<String>();
				ArrayList<String> labelList2 = new ArrayList<String>();
				// Index j goes to the left column while j <= size / 2, so the left column receives
				// the extra items: 5 labels split 3 and 2, and 4 labels split 3 and 1.
				for (int j = 0; j < totalLabelList.size(); j++) {
					
					if (j <= totalLabelList.size() / 2) {
						labelList1.add(totalLabelList.get(j));
					} else {
						labelList2.add(totalLabelList.get(j));
					}
				}

				for (String labelText : labelList1) {

					// Labels may contain <price> tags, which parsePriceTag turns into euro
					// amounts.
					String labelForDisplay = parsePriceTag(labelText);
					
					TextView headerText = new TextView(activity);
					headerText.setText(labelForDisplay);
					ObjectContainer.setFontWithSize(activity, headerText, 13);
					headerText.setTextColor(Color.parseColor("#333333"));
					LinearLayout totalLabelLayout = getTotalLabelLayout(activity, headerText);
					LinearLayout.LayoutParams totalLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textLayout.addView(totalLabelLayout, totalLabelLayoutParams);
				}
				
				for (String labelText : labelList2) {

					String labelForDisplay = parsePriceTag(labelText);
					
					TextView headerText = new TextView(activity);
					headerText.setText(labelForDisplay);
					ObjectContainer.setFontWithSize(activity, headerText, 13);
					headerText.setTextColor(Color.parseColor("#333333"));
					LinearLayout totalLabelLayout = getTotalLabelLayout(activity, headerText);
					LinearLayout.LayoutParams totalLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textLayout2.addView(totalLabelLayout, totalLabelLayoutParams);
				}
			} else {

				// The header source follows the type bits, checked in this order: customer name,
				// FS title, garage merk plus handelsbenaming, and otherwise merk and model through
				// getTitleForDisplay.
				TextView headerText = new TextView(activity);
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); 

				if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
					headerText.setText((String)object.get("name"));
				} else if ((type & RESULT_TYPE_FS) != 0) {

					headerText.setText((String)object.get("title"));
				} else if ((type & RESULT_TYPE_GARAGE) != 0) {

					String title = "";
					if (object.containsKey("merk")) {
						title += (String)object.get("merk");
					}
					if (object.containsKey("handelsbenaming")) {
						title += (" " + (String)object.get("handelsbenaming"));
					}
					headerText.setText(title);
					
				} else  {

					headerText.setText(getTitleForDisplay(object, true, false));
				}
				headerText.setTextColor(Color.DKGRAY);
				headerText.setIncludeFontPadding(false);
				headerText.setTypeface(Typeface.DEFAULT_BOLD);
				LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				headerTextParams.rightMargin = ObjectContainer.dpiToPx(2);

				textLayout.addView(headerText, headerTextParams);

				// Ordinary car results, not customer, FS or garage, add a second bold line with
				// the uitvoering.
				if (((type & RESULT_TYPE_MATCH_CUSTOMER) == 0) && ((type & RESULT_TYPE_FS) == 0) && ((type & RESULT_TYPE_GARAGE) == 0)) {
					
					TextView headerCityText = new TextView(activity);
					headerCityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					headerCityText.setText(getTitleForDisplay(object, false, true));
					headerCityText.setTextColor(Color.DKGRAY);
					headerCityText.setTypeface(Typeface.DEFAULT_BOLD);
					headerCityText.setIncludeFontPadding(false);
					LinearLayout.LayoutParams headerCityTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					headerCityTextParams.rightMargin = ObjectContainer.dpiToPx(2);
					headerCityTextParams.topMargin = ObjectContainer.dpiToPx(2);

					textLayout.addView(headerCityText, headerCityTextParams);
				}

				// Both columns may shrink, so long keys or values wrap instead of pushing the
				// table wider than the row.
				TableLayout detailLabelLayout = new TableLayout(activity);
				detailLabelLayout.setColumnShrinkable(0, true);
				detailLabelLayout.setColumnShrinkable(1, true);
				LinearLayout.LayoutParams detailLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				detailLabelLayoutParams.topMargin = dpiToPx(5);

				textLayout.addView(detailLabelLayout, detailLabelLayoutParams);

				//add price when not zoekmelder, FS or garage
				if (((type & RESULT_TYPE_MATCH_CUSTOMER) == 0) && ((type & RESULT_TYPE_FS) == 0) && ((type & RESULT_TYPE_GARAGE) == 0)) {
					// getPriceForDisplay returns 'Prijs: amount', optionally followed by ' excl.
					// BTW'. Splitting at ': ' yields the lower-cased key 'prijs' and the amount as
					// the bold value.
					String priceForDisplay = ObjectContainer.getPriceForDisplay(object);
					String[] splitPrice = priceForDisplay.split(": ");
					String priceType = splitPrice[0].toLowerCase();
					String priceValue = splitPrice[1];

					addDetailLabel(activity, detailLabelLayout, priceType, priceValue, true, 0);
				}

				//add merk for zoekmelder, otherwise kilometerstand when not FS
				String kmstand = (String)object.get("kmstand");
				// Customer rows show the merk; other non-FS rows show the mileage only when it is
				// present and not empty.
				if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
					addDetailLabel(activity, detailLabelLayout, "merk", getTitleForDisplay(object, true, false));
				} else if (((type & RESULT_TYPE_FS) == 0) && (kmstand != null && !kmstand.equals(""))) {
					addDetailLabel(activity, detailLabelLayout, "kilometerstand", kmstand);
				} 

				//kenteken van garage
				if ((type & RESULT_TYPE_GARAGE) != 0) {
					
					// A kenteken that is present but empty is shown as onbekend; an absent one
					// adds no row.
					if (object.get("kenteken") != null) {
						String kenteken = (String)object.get("kenteken");
						if (kenteken == null || kenteken.equals(""))
							kenteken = "onbekend";
						addDetailLabel(activity, detailLabelLayout, "kenteken", kenteken);
					}
				}
				
				//add FS specific layout (status and bied btn)
				if ((type & RESULT_TYPE_FS) != 0) {

					// FS match results flagged new=true get a bold NIEUW line first.
					if ((type & RESULT_TYPE_MATCHES) != 0 && object.get("new") != null && object.get("new").equals("true")) {
						
						TextView indexTextView = new TextView(activity);
						indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); 
						indexTextView.setTypeface(Typeface.DEFAULT_BOLD);
						indexTextView.setText("NIEUW");
						indexTextView.setIncludeFontPadding(false);
						indexTextView.setTextColor(getNonWhiteColor());
						indexTextView.setMinWidth(dpiToPx(75));
						LinearLayout.LayoutParams indexTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						textLayout.addView(indexTextView, indexTextViewParams);
					}

					TextView indexTextView = new TextView(activity);
					indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); 
					// String concatenation shows a missing CarSlotIndex or licence number as the
					// text null.
					indexTextView.setText("Kavel: " + object.get("CarSlotIndex") + ", " + object.get("licenceNrForDisplay"));
					indexTextView.setIncludeFontPadding(false);
					indexTextView.setTextColor(Color.DKGRAY);
					indexTextView.setMinWidth(dpiToPx(75));
					LinearLayout.LayoutParams indexTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					textLayout.addView(indexTextView, indexTextViewParams);
					
					TextView indexTextView1 = new TextView(activity);
					indexTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); 
					indexTextView1.setText((String)object.get("shortDescription"));
					indexTextView1.setIncludeFontPadding(false);
					indexTextView1.setTextColor(Color.DKGRAY);
					indexTextView1.setMinWidth(dpiToPx(75));
					LinearLayout.LayoutParams indexTextViewParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					textLayout.addView(indexTextView1, indexTextViewParams1);

					LinearLayout biedingenLayout = new LinearLayout(activity);
					biedingenLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams biedingenLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textLayout.addView(biedingenLayout, biedingenLayoutParams);
					
					// The BIED button carries the object as tag and RESULT_BIED_BTN_ID as id, so
					// the shared listener can start a bid for this lot.
					TextView headerText1 = new TextView(activity);
					headerText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); 
					headerText1.setText("BIED");
					headerText1.setId(RESULT_BIED_BTN_ID);
					headerText1.setTag(object);
					headerText1.setOnClickListener(onClickListener);
					headerText1.setTextColor(Color.WHITE);
					headerText1.setBackgroundResource(R.drawable.btn_orange_background);
					headerText1.setIncludeFontPadding(false);
					headerText1.setGravity(Gravity.CENTER);
					headerText1.setTypeface(Typeface.DEFAULT_BOLD);
					headerText1.setPadding(dpiToPx(25), dpiToPx(0), dpiToPx(25), dpiToPx(0));
					LinearLayout.LayoutParams headerTextParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					headerTextParams1.topMargin = dpiToPx(5);
					headerTextParams1.rightMargin = dpiToPx(10);
					biedingenLayout.addView(headerText1, headerTextParams1);

					// addBiedingenLayout fills the rest of this container, next to the button,
					// with the current bid.
					ObjectContainer.addBiedingenLayout(activity, object, biedingenLayout);

					// Keeping the bid container by objectID lets a caller redraw one row's bid
					// with addBiedingenLayout without rebuilding the list.
					rowHashMap.put((String)object.get("objectID"), biedingenLayout);
				}
				
				//Brandstof when not FS
				if ((type & RESULT_TYPE_FS) == 0) {
					
					String brandstof = (String)object.get("brandstof");
					if (brandstof != null && !brandstof.equals("")) {
						addDetailLabel(activity, detailLabelLayout, "brandstof", brandstof);
					}
				}

				//add "bijgewerkt" when zoekmelder
				if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
					addDetailLabel(activity, detailLabelLayout, "bijgewerkt", (String)object.get("updated"));
				}
				
				//matches - add number of customers
				if (((type & RESULT_TYPE_MATCHES) != 0) && ((type & (RESULT_TYPE_MATCH_DEALERS)) != 0 || (type & RESULT_TYPE_FS) != 0)) {
					// Match results for dealers or FS list how many customers match, in red; a
					// null list adds nothing.
					ArrayList<String> customerList = (ArrayList<String>)object.get("customers");
					if (customerList != null) {
						String customers;
						if (customerList.size() == 1)
							customers = "1 klant";
						else
							customers = (customerList.size()) + " klanten";
						
						addDetailLabel(activity, detailLabelLayout, "", customers, Color.RED);
					}
				}
				
				// Dealers see the stock age of ordinary results as the day count followed by '
				// dagen'.
				if (((type & RESULT_TYPE_FS) == 0) && ((type & RESULT_TYPE_MATCHES) == 0) && ((type & RESULT_TYPE_MATCH_CUSTOMER) == 0) && ((type & RESULT_TYPE_GARAGE) == 0) && (getUserType() == USER_TYPE_DEALER)) {
					
					//add "statijd" when dealer
					String addedDaysAgo = (String)object.get("added_days_ago") + " dagen";
					addDetailLabel(activity, detailLabelLayout, "statijd", addedDaysAgo);
				} 
				
				//show label when new (keep in storage) 
				if (((type & RESULT_TYPE_FS) == 0) && ((type & RESULT_TYPE_MATCHES) == 0) && (object.get("added_to_app_days_ago") != null && (getDealerProfile().optInt("recentlyAddedDays", -1) >= Integer.parseInt((String)object.get("added_to_app_days_ago"))))) {
					
					//create an sp for storing cars that have been viewed
					SharedPreferences prefs = activity.getSharedPreferences("carViewedV2", Context.MODE_PRIVATE);

					// The new-arrival label applies when added_to_app_days_ago is at most the
					// profile's recentlyAddedDays. A profile without that key gives -1, which no
					// non-negative day count passes. The day count must parse as an integer.
					String key = (String)object.get("objectID");
					long dateNow = new GregorianCalendar().getTimeInMillis();
					long oneDayTimeInterval = 1000 * 60 * 60 * 24;
					// Viewed state lives in carViewedV2, keyed by objectID with the time of first
					// display. The label shows when the car was never displayed or was first
					// displayed less than 86,400,000 ms (one day) ago. A car first shown 30 hours
					// ago no longer gets it.
					if (!prefs.contains(key) || (dateNow - prefs.getLong(key, 0) < oneDayTimeInterval) ) {

						//not for RESULT_TYPE_NEW results
						if ((type & RESULT_TYPE_NEW) == 0) {
							addDetailLabel(activity, detailLabelLayout, "", "NIEUW BINNEN", true, getNonWhiteColor());
						}
						
	    			    // Only the first display is recorded, so later views never extend the
	    			    // one-day window.
	    			    if (!prefs.contains(key)) {
	    			    	
		    			    SharedPreferences.Editor editor = prefs.edit();
		   					editor.putLong(key, dateNow);
		    			    editor.commit();
	    			    }
					} 
				}
				
				//separator
				if (((type & RESULT_TYPE_ITEM_DETAIL) == 0) && !dontAddSeperator) {
					// Item-detail views, and callers passing dontAddSeperator, get no 1 dp grey
					// line after the row.
					View seperatorView = new View(activity);
					seperatorView.setBackgroundColor(Color.parseColor("#999999"));
					LinearLayout.LayoutParams seperatorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ObjectContainer.dpiToPx(1));
	
					resultLayout.addView(seperatorView, seperatorViewParams);
				}
			}
			
			// counter counts every element, including the skipped header.
			counter++;
		}
		
		// With a header, counter - 1 equals the number of rows added. For example a header plus 20
		// objects moves startResultsAt from 40 to 40 + 21 - 1 = 60. Without a header the value is
		// returned unchanged.
		if (containsResultCount)
			newlyLoadedFrom = newlyLoadedFrom + counter - 1;

		// Zero results, from a header count of 0 or from an empty list, add one message cell. Its
		// wording follows the first matching type bit, with DEFAULT checked first.
		if (resultCount == 0) {

			LinearLayout cell = new LinearLayout(activity);
			cell.setOrientation(LinearLayout.HORIZONTAL);
			cell.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			resultLayout.addView(cell, cellParams);

			TextView notFoundTextView = new TextView(activity);
			// setTextSize with only a float is interpreted in sp.
			notFoundTextView.setTextSize(14);
			notFoundTextView.setTextColor(Color.DKGRAY);
			notFoundTextView.setPadding(ObjectContainer.dpiToPx(10), 0, 0, 0);
			if ((type & RESULT_TYPE_DEFAULT) != 0) {

				if ((type & RESULT_TYPE_FS) != 0) {
					notFoundTextView.setText("Er zijn geen kavels gevonden.");
				} else {
					notFoundTextView.setText("Er zijn geen auto's gevonden.");
				}
			} else if ((type & RESULT_TYPE_GARAGE) != 0) {
				notFoundTextView.setText("Er zijn nog geen auto's toegevoegd aan de garage.");
			} else if ((type & RESULT_TYPE_BOOKMARK) != 0) {
				notFoundTextView.setText("U heeft nog geen favorieten.");
			} else if ((type & RESULT_TYPE_MATCH_CUSTOMER) != 0) {
				notFoundTextView.setText("Er zijn geen zoekmelders gevonden.");
			} else if ((type & RESULT_TYPE_FS) != 0) {
				notFoundTextView.setText("Er zijn geen kavels gevonden.");
			} else {
				notFoundTextView.setText("Er zijn geen auto's gevonden.");
			}
			
			LinearLayout.LayoutParams notFoundTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			notFoundTextViewParams.topMargin = ObjectContainer.dpiToPx(15);
			notFoundTextViewParams.bottomMargin = ObjectContainer.dpiToPx(15);
			cell.addView(notFoundTextView, notFoundTextViewParams);
		}

		returnValues.put("resultCount", Integer.toString(resultCount));
		returnValues.put("startResultsAt", Integer.toString(newlyLoadedFrom));
		
		return returnValues;
	}
	
	protected static String urlForImage(String urlOnly, HashMap<String, Object> object, int width, int height, int type) {
		
		// Two modes. With useDirectImageURLS set to "1", urlOnly is a JSON object whose
		// sizesFormatURL holds <width> and <height> placeholders, which are filled with the
		// requested size. If either placeholder is missing or the JSON is invalid, the result is
		// null.
		String customUrl = null;
		if (object.containsKey("useDirectImageURLS") && object.get("useDirectImageURLS").equals("1")) {

			try {
				JSONObject jsonObject = new JSONObject(urlOnly);
				String sizesFormatURL = jsonObject.optString("sizesFormatURL");
				if (!sizesFormatURL.equals("") && sizesFormatURL.contains("<height>") && sizesFormatURL.contains("<width>")) {
					
					sizesFormatURL = sizesFormatURL.replaceAll("<height>", String.valueOf(height));
					sizesFormatURL = sizesFormatURL.replaceAll("<width>", String.valueOf(width));
					customUrl = sizesFormatURL;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
		
			// For example image base B/, objectID 7, size 264x198 and image a.jpg give
			// 'B/7/264x198/a.jpg'. FS results instead add &width and &height to urlOnly, which
			// therefore is expected to carry a query string already.
			customUrl = getImageBase(object) + (String)object.get("objectID") + "/" + width + "x" + height + "/" + urlOnly;
			
			//fs cars use the url with size parameters
			if ((type & (RESULT_TYPE_FS)) != 0) {

				customUrl = urlOnly + "&width=" + width + "&height=" + height;
			}
		}
		return customUrl;
	}
	
	/*
	 * @return true if the alert was switched on or off, false if the auction could not be found
	 */
	protected static boolean setAuctionReminder(Activity activity, String veilingId, boolean askForConfirmation) {
		
		// Works as a toggle on this auction's alertsAgenda entry: a stored value other than "0"
		// switches the alert off, and anything else schedules one. The veiling list must be
		// loaded, and each entry needs an id.
		boolean success = false;
		
		Hashtable<String, String> veiling = null;
		ArrayList<Hashtable<String, String>> list = getVeilingList();
		for (Hashtable<String, String> currentVeiling : list) {
			
			if (currentVeiling.get("id").equals(veilingId)) {
				
				veiling = currentVeiling;
				break;
			}
		}
		
		// Auctions without a date cannot be scheduled and are reported as not found.
		if (veiling != null && veiling.containsKey("date")) {

			SharedPreferences prefs = activity.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Off is recorded by writing "0"; the entry itself stays in the file.
			if (prefs.contains(veilingId) && !prefs.getString(veilingId, "").equals("0")) {
				
				editor.putString(veilingId, "0");
				if (askForConfirmation) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("De alert is uitgeschakeld.").setTitle("").setPositiveButton("OK", null);
					
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				success = true;
			} else {
			
				String veilingStart = veiling.get("date");
				// Only the first 16 characters, laid out as dd-mm-yyyy HH:mm, are read at fixed
				// positions: day 0-1, month 3-4, year 6-9, hour 11-12 and minute 14-15.
				veilingStart = veilingStart.substring(0, "dd-mm-yyyy HH:mm".length());
				int day = Integer.valueOf(veilingStart.substring(0, "dd".length()));
				int month = Integer.valueOf(veilingStart.substring("dd-".length(), "dd-mm".length()));
				int year = Integer.valueOf(veilingStart.substring("dd-mm-".length(), "dd-mm-yyyy".length()));
				int hour = Integer.valueOf(veilingStart.substring("dd-mm-yyyy ".length(), "dd-mm-yyyy HH".length()));
				int minute = Integer.valueOf(veilingStart.substring("dd-mm-yyyy HH:".length(), "dd-mm-yyyy HH:mm".length()));

				// GregorianCalendar counts months from zero, hence month - 1. The time is taken in
				// the device's default time zone.
				GregorianCalendar veilingStartCalendar = new GregorianCalendar(year, month - 1, day, hour, minute);
				
				SharedPreferences prefsSettings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
				// The alarm is moved earlier by pushAuctionsBefore minutes, 10 unless settings say
				// otherwise, so an auction at 20:00 alarms at 19:50.
				int pushAuctionsBefore = prefsSettings.getInt("pushAuctionsBefore", 10);
				veilingStartCalendar.add(GregorianCalendar.MINUTE, -pushAuctionsBefore);
				
				//set intent and pending intent
				Intent intent = new Intent("ReminderBroadcastReceiver");
				intent.putExtra("function", ReminderBroadcastReceiver.FUNCTION_AGENDA);
				intent.putExtra("title", "Start veiling");
				intent.putExtra("veilingId", veilingId);
				intent.putExtra("type", "veiling");
				String message = veiling.get("name") + " start over " + pushAuctionsBefore + " minuten!";
				intent.putExtra("message", message);
				intent.setPackage(activity.getPackageName());
				// The auction id, parsed as an int, is the request code, so each auction has its
				// own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one,
				// and setting an alarm with an equal PendingIntent replaces the earlier alarm. Ids
				// must be numeric.
				PendingIntent sender = PendingIntent.getBroadcast(activity, Integer.parseInt(veilingId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Schedule the alarm!
				AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
				am.set(AlarmManager.RTC_WAKEUP, veilingStartCalendar.getTimeInMillis(), sender);

				// Stored as the message, a semicolon and the alarm time in milliseconds.
				editor.putString(veilingId, message + ";" + veilingStartCalendar.getTimeInMillis());
				
				if (askForConfirmation) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("De alert is ingeschakeld. U ontvangt " + pushAuctionsBefore + " minuten voor aanvang een melding.").setTitle("").setPositiveButton("OK", null);
					
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				success = true;
			}
			
			// A single commit covers both the off branch and the schedule branch.
			editor.commit();
			
		} else if (askForConfirmation) {
			
			// Shown only when confirmation was requested; otherwise the caller just receives
			// false.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("De veiling kon niet worden opgezocht. Probeer het later nog eens.").setTitle("").setPositiveButton("OK", null);
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		return success;
	}

	protected static void addBiedingenLayout(Activity activity, HashMap<String, Object> object, LinearLayout detailLabelLayout) {

		//remove current views
		for (int i = detailLabelLayout.getChildCount() - 1; i >= 0; i--) {
			// Walks the children from last to first, so removing one does not shift the indices
			// still to visit. Everything except the BIED button is removed.
			View view = detailLabelLayout.getChildAt(i);
			if (view.getId() != RESULT_BIED_BTN_ID) {
				detailLabelLayout.removeViewAt(i);
			}
		}

		//get current bids from object
		String userBid = (String)object.get("userBid");
		String highestBid = (String)object.get("highestBid");

		int userBidInt = 0;
		int highestBidInt = 0;
		// An empty string, "0" and "-1" all mean no bid and count as 0; any other value must be an
		// integer.
		if (userBid != null && !userBid.equals("") && !userBid.equals("0") && !userBid.equals("-1")) {
			userBidInt = Integer.parseInt(userBid);
		}
		if (highestBid != null && !highestBid.equals("") && !highestBid.equals("0") && !highestBid.equals("-1")) {
			highestBidInt = Integer.parseInt(highestBid);
		}

		String bidLabelValue = "";
		int textColor = Color.BLACK;

		//get tender, check if tender
		boolean isTender = false;
		// Only the exact string "1" marks a tender.
		if ((object.containsKey("isTender") && ((String)object.get("isTender")).equals("1"))) {
			
			isTender = true;
		} 

		if (isTender) {
			
			// For tenders the colour compares the bids: green when the user's bid is at least the
			// highest, red otherwise. This includes red when the user has not bid (0) and someone
			// else has.
			if (userBidInt >= highestBidInt) {
				textColor = Color.parseColor("#007f0e");
			} else {
				textColor = Color.RED;
			}
		}

		// Non-tenders with an own bid show 'uw bod' and that amount; otherwise the highest bid is
		// shown, and with neither the label stays empty. Tenders never show the 'uw bod' text.
		if (userBidInt != 0 && !isTender) {
			
			bidLabelValue = "uw bod\n" + ObjectContainer.euroSign(userBid, 2, true);
		} else if (highestBidInt != 0) {
			
			bidLabelValue = ObjectContainer.euroSign(highestBid, 2, true);
		} 
		
		//add arrow when tender
        if (isTender && highestBidInt != 0) {
			
			ImageView imageView = new ImageView(activity);
			
			// Up arrow when the user's bid equals the highest, down arrow otherwise, tinted in the
			// bid colour. A tender with userBid 1500 and highestBid 1500 shows green text and an
			// up arrow; 1200 against 1500 shows red and a down arrow.
			if (userBidInt != 0 && highestBidInt == userBidInt) {
				imageView.setImageResource(R.drawable.triangle_up);
			} else {
				imageView.setImageResource(R.drawable.triangle_down);
			}
			
			if (highestBidInt == 0) {
				imageView.setVisibility(View.INVISIBLE);
			}
			
			imageView.setColorFilter(textColor);
			imageView.setPadding(0, dpiToPx(2), 0, 0);
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageViewParams.gravity = Gravity.CENTER_VERTICAL;
			imageViewParams.rightMargin = dpiToPx(3);
			detailLabelLayout.addView(imageView, imageViewParams);
        }
        
		TextView valueTextView = new TextView(activity);
		valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); 
		valueTextView.setText(bidLabelValue);
		valueTextView.setSingleLine(false);
		valueTextView.setTextColor(textColor);
		valueTextView.setIncludeFontPadding(false);
		valueTextView.setPadding(0, dpiToPx(2), 0, 0);
		// Reserves at least 110 dp for the amount, so amounts of different lengths take the same
		// column width.
		valueTextView.setMinWidth(dpiToPx(110));
		LinearLayout.LayoutParams valueTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueTextViewParams.gravity = Gravity.CENTER_VERTICAL;
		detailLabelLayout.addView(valueTextView, valueTextViewParams);
	}
	
	protected static boolean isTablet() {
		
		return isTablet;
	}
	
	protected static int getScreenWidth(Activity activity) {
		
		// Returns the longer display side in pixels in either orientation, so a 720x1280 screen
		// gives 1280 in both portrait and landscape.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int x = metrics.widthPixels;
		int y = metrics.heightPixels;
		
		return x > y ? x : y;
	}
	
	protected static void setIsTablet(Activity activity) {
		
		// Compute screen size
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Classifies the device by its smaller side in dp. 1080x1920 px at density 3.0 is 360x640
		// dp, smallest 360, so isSmallPhone; 800x1280 px at density 1.0 gives 800 dp and isTablet.
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		// Both flags are reset first. Devices from 600 to 720 dp and phones from 400 to 600 dp
		// leave both false, so only devices above 720 dp count as tablets for checkOrientation.
		ObjectContainer.isTablet = false;
		ObjectContainer.isSmallPhone = false;
		if (smallestWidth > 720) {
			//Device is a 10" tablet
			
			ObjectContainer.isTablet = true;
		}
		else if (smallestWidth > 600) {
			//Device is a 7" tablet
			
		}
		else if (smallestWidth < 400) { 
			//Device is a small phone
			
			ObjectContainer.isSmallPhone = true;
		}
		else {
			//Device is a 5" phone
			
		}
	}
	
	protected static String getImageBase(HashMap<String, Object> object) {
		
		String imagePhotoURL;
		// configUrlMap must already hold the photos URL. With an imageBase field the result is the
		// photos URL, then imageBase, then '/'; otherwise it is the photos URL alone. urlForImage
		// and fillScrollView use it as a prefix.
		if (object.containsKey("imageBase")) {
			
			imagePhotoURL = ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_PHOTOS) + 
					(String)object.get("imageBase") + "/";
		} else {
			
			imagePhotoURL = ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_PHOTOS);
		}

		return imagePhotoURL;
	}
	
	protected static boolean isAppStateValid(Activity activity) {

		// Static state is lost when the process is recreated. An activity started then sees the
		// flag false and finishes itself, and the false result tells the caller to skip its own
		// setup.
		boolean isValid = true;
		if (!ObjectContainer.isObjectContainerInitialized()) {
			
			activity.finish();
			isValid = false;
		}
		
		return isValid;
	}

	protected static void checkOrientation(Activity activity) {
		
		// Non-tablets, which by setIsTablet include devices up to 720 dp, are locked to portrait;
		// tablets keep their default orientation.
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);

		if (!isTablet()) {

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}
	
	protected static int getTextColor() {
		
		// Defaults to white. A profile value is used only when it is '#' followed by exactly six
		// hex digits, so '#1A2B3C' is accepted while '#FFF' or an eight-digit ARGB value falls
		// back to white.
		String textColorString = "#FFFFFF";

		if (ObjectContainer.getDealerProfile() != null && ObjectContainer.getDealerProfile().has("textColor")) {
			
    		String configString = ObjectContainer.getDealerProfile().optString("textColor");
    		if ((configString != null) && (configString.matches("#([abcdefABCDEF]|\\d){6}"))) {
    			
    			textColorString = configString;
    		}
		}
		
		int textColor = Color.parseColor(textColorString);
		return textColor;
	}
	
	protected static int getIconColor() {
		
		// Same six-digit check as getTextColor, applied to btnIconColor, with white as the
		// default.
		String iconColorString = "#FFFFFF";

		if (ObjectContainer.getDealerProfile() != null && ObjectContainer.getDealerProfile().has("btnIconColor")) {
			
    		String configString = ObjectContainer.getDealerProfile().optString("btnIconColor");
    		if ((configString != null) && (configString.matches("#([abcdefABCDEF]|\\d){6}"))) {
    			
    			iconColorString = configString;
    		}
		}
		
		int iconColor = Color.parseColor(iconColorString);
		return iconColor;
	}
	
	protected static int getNonWhiteColor() {
		
		// Returns the icon colour unless it is pure white, in which case the button colour is
		// used. With no profile both defaults apply, so the result is the default button colour.
		int iconColor = ObjectContainer.getIconColor();
		return iconColor == Color.WHITE ? ObjectContainer.getBtnColor() : iconColor;
	}

	/*
	 * @return color of button
	 */
	protected static int getBtnColor() {
	
		// Default button colour unless the profile's btnColor passes the same six-digit check.
		String themeColorString = "#196493";
		if (ObjectContainer.getDealerProfile() != null && ObjectContainer.getDealerProfile().has("btnColor")) {
			
    		String configString = ObjectContainer.getDealerProfile().optString("btnColor");
    		if ((configString != null) && (configString.matches("#([abcdefABCDEF]|\\d){6}"))) {
    			
    			themeColorString = configString;
    		}
		}
		
		int themeColor = Color.parseColor(themeColorString);
		return themeColor;
	}
	/*
	 * Fill multiple rows with a imagebackground and text
	 */
	protected static void fillRows(Activity activity, View.OnClickListener onClickListener, ArrayList<HashMap<String, Object>> iconList) {
		
		// Each icon map needs id and row (view ids) and icon (a drawable); optional keys override
		// colours or add extras. The profile colours are read once before the loop.
		// getDealerProfile must not be null, because iconStyle is read from it directly.
		int textColor = ObjectContainer.getTextColor();
		int iconColor = ObjectContainer.getIconColor();
		int btnIconColor = ObjectContainer.getBtnColor();

		for (final HashMap<String, Object> iconMapInstance : iconList) {
			
			RelativeLayout iconLayout = new RelativeLayout(activity);
			iconLayout.setId((Integer)iconMapInstance.get("id"));
			iconLayout.setOnClickListener(onClickListener);
			
			// iconStyle "1" adds a shadow under the background and uses the glossy background. Any
			// other value uses the flat style.
			if (ObjectContainer.getDealerProfile().optString("iconStyle").equals("1")) {
				
	     		ImageView bgShadowImageView = new ImageView(activity);
	     		bgShadowImageView.setImageResource(R.drawable.hoofmenu_btn_bg_shadow);
	     		RelativeLayout.LayoutParams bgShadowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	     		bgShadowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	     		iconLayout.addView(bgShadowImageView, bgShadowParams);
			}
     		
     		// A fixed id is enough because RelativeLayout resolves BELOW against siblings in the
     		// same icon layout. The extra text uses it to sit under the background.
     		int bgImageViewId = 10;
     		
     		ImageView bgImageView = new ImageView(activity);
			bgImageView.setId(bgImageViewId);
			if (ObjectContainer.getDealerProfile().optString("iconStyle").equals("1")) {
				bgImageView.setImageResource(R.drawable.hoofmenu_btn_bg);
			} else {
				bgImageView.setImageResource(R.drawable.hoofmenu_btn_bg_style2);
			}
			// Per-icon bgColor, iconColor and textColor override the profile colours, and
			// dontChangeIconColor leaves the icon untinted.
			int btnIconColorInstance = btnIconColor;
			if (iconMapInstance.containsKey("bgColor")) {
				
				btnIconColorInstance = (Integer)iconMapInstance.get("bgColor");
			}
			bgImageView.setColorFilter(btnIconColorInstance);
			RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			iconLayout.addView(bgImageView, bgParams);

			ImageView iconImageView = new ImageView(activity);
			iconImageView.setImageResource((Integer)iconMapInstance.get("icon"));
			if (!(iconMapInstance.containsKey("dontChangeIconColor") && (Boolean)iconMapInstance.get("dontChangeIconColor"))) {

				int iconColorForInstance = iconColor;
				if (iconMapInstance.containsKey("iconColor")) {
					
					iconColorForInstance = (Integer)iconMapInstance.get("iconColor");
				}
				iconImageView.setColorFilter(iconColorForInstance);
			}
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			iconLayout.addView(iconImageView, iconParams);
     		
			// Gloss is drawn only in iconStyle "1", and only when the map does not set
			// dontAddGloss.
			boolean dontAddGloss = false;

			if (iconMapInstance.containsKey("dontAddGloss")) {
				
				dontAddGloss = (Boolean)iconMapInstance.get("dontAddGloss"); 
			}
			
			if ((ObjectContainer.getDealerProfile().optString("iconStyle").equals("1")) == false) {
				dontAddGloss = true;
			}
			
			if (!dontAddGloss) {
				
				ImageView glossImageView = new ImageView(activity);
	     		glossImageView.setImageResource(R.drawable.icon_gloss);
	     		RelativeLayout.LayoutParams glossParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	     		glossParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				iconLayout.addView(glossImageView, glossParams);
			}

			TextView textView = new TextView(activity);
			int textColorInstance = textColor;
			if (iconMapInstance.containsKey("textColor")) {
				
				textColorInstance = (Integer)iconMapInstance.get("textColor");
			}
			textView.setTextColor(textColorInstance);
			String text = (String)iconMapInstance.get("text");
			// Both branches set the same text; textExtra is drawn as a separate view further down.
			if (iconMapInstance.containsKey("textExtra")) {
				textView.setText(text);
			} else {
				textView.setText(text);
			}
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ObjectContainer.dpiToPx(90), LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// The title sits 66 dp from the top, in a centred box 90 dp wide.
			textParams.topMargin = ObjectContainer.dpiToPx(66);
			iconLayout.addView(textView, textParams);

			// Additional labels below the buttons
			if (iconMapInstance.containsKey("textExtra")) {
				TextView extraTextView = new TextView(activity);
				extraTextView.setTextColor(textColor);
				String textExtra = (String)iconMapInstance.get("textExtra");
				// textExtraColor is required whenever textExtra is present, because it is unboxed
				// to an int. 1 selects red and any other value grey #666666.
				int textExtraColor = (Integer)iconMapInstance.get("textExtraColor");
				extraTextView.setText(textExtra);
				extraTextView.setTextColor(textExtraColor == 1 ? Color.RED : Color.parseColor("#666666"));
				extraTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				extraTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				RelativeLayout.LayoutParams extraTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				extraTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				extraTextViewParams.addRule(RelativeLayout.BELOW, bgImageViewId);
				iconLayout.addView(extraTextView, extraTextViewParams);
			}
			// Grayed out (not-available)
			if (iconMapInstance.containsKey("isGrayedOut") && (Boolean)iconMapInstance.get("isGrayedOut")) {
				
				// Greyed-out entries draw the icon and title at alpha 100 out of 255, about 39%
				// opacity.
				iconImageView.setAlpha(100);
				textView.setTextColor(textView.getTextColors().withAlpha(100));
			}
			
			// An optional label drawable is pinned to the top-left corner of the icon.
			if (iconMapInstance.containsKey("label")) {
				ImageView labelImageView = new ImageView(activity);
				labelImageView.setImageResource((Integer)iconMapInstance.get("label"));
				RelativeLayout.LayoutParams labelImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				labelImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				labelImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				iconLayout.addView(labelImageView, labelImageViewParams);
			}
			// Each icon is added to the ViewGroup whose id is given under row, so maps that share
			// a row id end up side by side in it.
			ViewGroup row = (ViewGroup)activity.findViewById((Integer)iconMapInstance.get("row"));
			row.addView(iconLayout);
		}
	}
	
	/*
	 * @return json array of vestigingen
	 */
	protected static JSONArray getVestigingenArray() {

		// Returns the profile's contact array, or null when there is no profile or no such key.
		if (ObjectContainer.getDealerProfile() != null) {
			return ObjectContainer.getDealerProfile().optJSONArray("contact");
		} else {
			return null;
		}
	}
	
	/*
	 * Load vestiging from vestigingen array of dealerProfile
	 */
	protected static void loadVestiging(Activity activity, String vestigingId, View layout, boolean filterOnContentType) {

		// Fills the classic layout: not V2, no object and type 0, so the e-mail text has no object
		// context. filterOnContentType plays no part.
		loadVestiging(activity, vestigingId, layout, false, null, 0);
	}
	
	/*
	 * Load vestiging from vestigingen array of dealerProfile
	 * @param type : RESULT_TYPE
	 */
	protected static void loadVestiging(final Activity activity, final String vestigingId, View layout, boolean isV2, final HashMap<String, Object> object, int type) {
		
		// In V2 the header fonts are set even when no location matches.
		if (isV2) {
			
			TextView popupWindowAddressHeaderTextView = ((TextView)layout.findViewById(R.id.popupWindowAddressHeaderTextView));
			TextView popupWindowAddressTextView = ((TextView)layout.findViewById(R.id.popupWindowAddressTextView));

			TextView popupWindowOpeningstijdenHeaderTextView = ((TextView)layout.findViewById(R.id.popupWindowOpeningstijdenHeaderTextView));
			TextView popupWindowOpeningstijdenTextView = ((TextView)layout.findViewById(R.id.popupWindowOpeningstijdenTextView));

			//set fonts
			setFont(activity, popupWindowAddressHeaderTextView, true);
			setFont(activity, popupWindowAddressTextView);
			setFont(activity, popupWindowOpeningstijdenHeaderTextView, true);
			setFont(activity, popupWindowOpeningstijdenTextView);
		}

		JSONObject vestiging = null;
		JSONArray vestigingenArray = getVestigingenArray();
		// getVestigingenArray must not return null here. Ids are compared ignoring case, so 'Abc',
		// the capitalised name from showContact, still finds the entry 'abc'.
		for (int i = 0; i < vestigingenArray.length(); i++) {

			JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
    		String id = vestigingForLoop.optString("id");
    		if (id.toLowerCase().equals(vestigingId.toLowerCase())) {
    			
    			vestiging = vestigingForLoop;
    			break;
    		}
		}
		if (vestiging != null) {
			
			final String tel = vestiging.optString("tel");
			final String fax = vestiging.optString("fax");
			final String email = vestiging.optString("email");
			final String telForDisplay = vestiging.optString("telForDisplay");

			// The address is built once, ends with ', NL', and becomes the query of the maps link.
			final String address = vestiging.optString("straat") + " " + vestiging.optString("huisnummer") + " " + vestiging.optString("postcode") + " " + vestiging.optString("plaats") + ", NL";
			
			if (isV2) {
				
				TextView popupWindowAddressTextView = ((TextView)layout.findViewById(R.id.popupWindowAddressTextView));
				TextView popupWindowOpeningstijdenHeaderTextView = ((TextView)layout.findViewById(R.id.popupWindowOpeningstijdenHeaderTextView));
				TextView popupWindowOpeningstijdenTextView = ((TextView)layout.findViewById(R.id.popupWindowOpeningstijdenTextView));
				
				TextView popupWindowVestigingHeaderTextView = ((TextView)layout.findViewById(R.id.popupWindowVestigingHeaderTextView));
				setFont(activity, popupWindowVestigingHeaderTextView, true);
				popupWindowVestigingHeaderTextView.setText(vestiging.optString("naam"));
				
				TextView emailTextView = ((TextView)layout.findViewById(R.id.emailTextView));
				setFont(activity, emailTextView);
				emailTextView.setBackgroundColor(Color.WHITE);
				emailTextView.setTextColor(ObjectContainer.getNonWhiteColor());
				
				TextView telTextView = ((TextView)layout.findViewById(R.id.telTextView));
				telTextView.setBackgroundColor(Color.WHITE);
				setFont(activity, telTextView);
				telTextView.setTextColor(ObjectContainer.getNonWhiteColor());
				// The phone button is shown only when a tel value exists.
				if (tel != null && !tel.equals("")) {
					
					telTextView.setVisibility(View.VISIBLE);
				} else {
					telTextView.setVisibility(View.GONE);
				}
				
				// Street and number on one line, postcode and city on the next, then optional Tel
				// and Fax lines.
				String vestigingText = vestiging.optString("straat") + " " + vestiging.optString("huisnummer") + "\n" + vestiging.optString("postcode") + " " + vestiging.optString("plaats");
				if (telForDisplay != null && !telForDisplay.equals("")) {
					
					vestigingText += "\n" + "Tel: " + telForDisplay;
				}
				if (fax != null && !fax.equals("")) {
					
					vestigingText += "\n" + "Fax: " + fax;
				}
				popupWindowAddressTextView.setText(vestigingText);

				// Opening hours are listed as 'title: value' lines; without an array both
				// opening-hour views are hidden.
				JSONArray openingstijden = vestiging.optJSONArray("openingstijden");
				if (openingstijden != null) {
				
					popupWindowOpeningstijdenHeaderTextView.setVisibility(View.VISIBLE);
					popupWindowOpeningstijdenTextView.setVisibility(View.VISIBLE);
					
					String openingstijdenText = "";
					for (int i = 0; i < openingstijden.length(); i++) {
						
						JSONObject openingstijd = openingstijden.optJSONObject(i);
						if (openingstijd != null) {
							
							openingstijdenText += (openingstijd.optString("title") + ": " + openingstijd.optString("value") + "\n");
						}
					}
					popupWindowOpeningstijdenTextView.setText(openingstijdenText);
				} else {
					popupWindowOpeningstijdenHeaderTextView.setVisibility(View.GONE);
					popupWindowOpeningstijdenTextView.setVisibility(View.GONE);
				}
				
				//twitter
				TextView twitterTextView = ((TextView)layout.findViewById(R.id.twitterTextView));
				twitterTextView.setTextColor(ObjectContainer.getNonWhiteColor());
				twitterTextView.setBackgroundColor(Color.WHITE);
				setFont(activity, twitterTextView);
				final String twitter = vestiging.optString("twitter");
				// Twitter and Facebook open their profile value in WebViewActivity. Each button is
				// hidden when its value is empty, which is also what optString returns for a
				// missing key.
				twitterTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//open in web view
						Intent myIntent = new Intent(activity, WebViewActivity.class);
				        Bundle b = new Bundle();
				        b.putString("urlToLoad", twitter);
				        b.putInt("type", WebViewActivity.TYPE_WEBSITE);
				        myIntent.putExtras(b);
				        activity.startActivityForResult(myIntent, 0);

				        ObjectContainer.log(activity, "home", "actie", "twitter");
					}
				});
				if (!twitter.equals("")) {

					twitterTextView.setVisibility(View.VISIBLE);
				} else {
					
					twitterTextView.setVisibility(View.GONE);
				}
				
				//facebook
				TextView facebookTextView = ((TextView)layout.findViewById(R.id.facebookTextView));
				facebookTextView.setTextColor(ObjectContainer.getNonWhiteColor());
				facebookTextView.setBackgroundColor(Color.WHITE);
				setFont(activity, facebookTextView);
				final String facebook = vestiging.optString("facebook");
				facebookTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//open in web view
						Intent myIntent = new Intent(activity, WebViewActivity.class);
				        Bundle b = new Bundle();
				        b.putString("urlToLoad", facebook);
				        b.putInt("type", WebViewActivity.TYPE_WEBSITE);
				        myIntent.putExtras(b);
				        activity.startActivityForResult(myIntent, 0);

				        ObjectContainer.log(activity, "home", "actie", "facebook");
					}
				});
				if (!facebook.equals("")) {

					facebookTextView.setVisibility(View.VISIBLE);
				} else {
					
					facebookTextView.setVisibility(View.GONE);
				}
				
				//mail or social
				if (object != null) {
					
					// With an object the social buttons are hidden; without one the contact-me
					// block is hidden.
					layout.findViewById(R.id.socialBtnsLayout).setVisibility(View.GONE);

				} else {
					
					layout.findViewById(R.id.neemContactMetMijOpLayout).setVisibility(View.GONE);
				}

				//maps
				TextView mapsTextView = ((TextView)layout.findViewById(R.id.mapsTextView));
				mapsTextView.setTextColor(ObjectContainer.getNonWhiteColor());
				mapsTextView.setBackgroundColor(Color.WHITE);
				setFont(activity, mapsTextView);
				// Opens the address in the Maps app by class name. On a device without that app,
				// ActivityNotFoundException leads to an alert.
				mapsTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String directionweburl = "http://maps.google.com/maps?f=q&source=s_q&hl=nl&q=" + address;

						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionweburl));
							intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage("De Google Maps app is niet gevonden op dit apparaat.").setPositiveButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
						}

						// Taps are logged with the location id and, on detail screens, also with
						// the object title.
						if (object != null) {
							
					        ObjectContainer.log(activity, "ObjectDetailView", "Tapped maps button", vestigingId + " " + ObjectContainer.getTitleForDisplay(object, true, true));
					        ObjectContainer.log(activity, "detailscherm", "actie", "maps");
						} else {
							
					        ObjectContainer.log(activity, "Contact", "Tapped maps button", vestigingId);
						}
					}
				});

				TextView neemContactMetMijOpTextView = (TextView)layout.findViewById(R.id.neemContactMetMijOpTextView);
				setFont(activity, neemContactMetMijOpTextView);
				neemContactMetMijOpTextView.setBackgroundColor(Color.WHITE);
				neemContactMetMijOpTextView.setTextColor(ObjectContainer.getNonWhiteColor());
				// The contact-me link is shown only together with an object, and opens that
				// object's neemContactOpURL in WebViewActivity.
				if (object == null) {

					neemContactMetMijOpTextView.setVisibility(View.GONE);
				} else {
					
					neemContactMetMijOpTextView.setVisibility(View.VISIBLE);
					neemContactMetMijOpTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							//open in web view
							Intent myIntent = new Intent(activity, WebViewActivity.class);
					        Bundle b = new Bundle();
					        b.putString("urlToLoad", (String)object.get("neemContactOpURL"));
					        b.putInt("type", WebViewActivity.TYPE_WEBSITE);
					        myIntent.putExtras(b);
					        activity.startActivityForResult(myIntent, 0);
						}
					});
				}
			} else {
				

				// Classic layout: the e-mail address as text, telForDisplay on the phone button,
				// and the address plus an optional fax.
				TextView emailTextView = ((TextView)layout.findViewById(R.id.emailTextView));
				emailTextView.setText(email);
				TextView telTextView = ((TextView)layout.findViewById(R.id.telTextView));
				if (tel != null && !tel.equals("")) {
					
					telTextView.setText(telForDisplay);
					telTextView.setVisibility(View.VISIBLE);
				} else {
					telTextView.setVisibility(View.GONE);
				}
				TextView popupWindowTextView = ((TextView)layout.findViewById(R.id.popupWindowTextView));
				String vestigingText = vestiging.optString("straat") + " " + vestiging.optString("huisnummer") + "\n" + vestiging.optString("postcode") + " " + vestiging.optString("plaats");
				if (fax != null && !fax.equals("")) {
					
					vestigingText += "\n" + "Fax: " + fax;
				}
				popupWindowTextView.setText(vestigingText);

				// Same maps handling as in V2, attached to the mapsLayout container instead of a
				// text view.
				layout.findViewById(R.id.mapsLayout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String directionweburl = "http://maps.google.com/maps?f=q&source=s_q&hl=nl&q=" + address;

						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionweburl));
							intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage("De Google Maps app is niet gevonden op dit apparaat.").setPositiveButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
						}

						if (object != null) {
							
					        ObjectContainer.log(activity, "ObjectDetailView", "Tapped maps button", vestigingId + " " + ObjectContainer.getTitleForDisplay(object, true, true));
					        ObjectContainer.log(activity, "detailscherm", "actie", "maps");
						} else {
							
					        ObjectContainer.log(activity, "Contact", "Tapped maps button", vestigingId);
						}
					}
				});
			}

			// Shared by both layouts. ACTION_DIAL opens the dialer with the number filled in but
			// does not place the call.
			layout.findViewById(R.id.telTextView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + tel));
						activity.startActivity(callIntent);
					} catch(ActivityNotFoundException ae) {
						ObjectContainer.showAlertDialog(activity, "Er is geen telefoon-app gevonden");
					}

					if (object != null) {
					
				        ObjectContainer.log(activity, "ObjectDetailView", "Tapped tel button", vestigingId + " " + ObjectContainer.getTitleForDisplay(object, true, true));
				        ObjectContainer.log(activity, "detailscherm", "actie", "telefoon");
					} else {
						
				        ObjectContainer.log(activity, "Contact", "Tapped tel button", vestigingId);
					}
				}
			});

			// Captured as a final local because the e-mail click handler reads it after this
			// method has returned.
			final boolean isFS = ((type & RESULT_TYPE_FS) != 0); 
			layout.findViewById(R.id.emailTextView).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Builds a mailto link whose subject is the message. For FS objects the
					// message starts with 'Aanvraag contact&body=', so the text after &body=
					// becomes the mail body. Other objects get a plain text with the title, an
					// optional kenteken and, for non-dealers, a request for a phone number.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
					String message;
					if (object != null) {

						String kentekenText = "";
						if (object.containsKey("kenteken") && !object.get("kenteken").equals("")) {
							kentekenText = " met kenteken " + object.get("kenteken");
						}
						message = ObjectContainer.getContactFromAppTitle(activity) + " heb ik een '" + getTitleForDisplay(object, true, true) + "' gevonden" + kentekenText + ".\n\nKunt u hierover met mij contact opnemen?" + "\n" + ((getUserType() == USER_TYPE_DEALER) ? "" : "Mijn telefoonnummer is: ");
						if (isFS) {
							
				            String kenteken = (String)object.get("licenceNrForDisplay");
				            if (kenteken == null || kenteken.equals(""))
				            	kenteken = "onbekend";
							message = "Aanvraag contact&body=" + "Wilt u contact met mij opnemen over onderstaande auto:" + "\n\n" + (String)object.get("title") + "\n" + "Kenteken: " + kenteken + "\n" + ObjectContainer.getDeepLink(activity, object) + "\n";
						}
						// Dealers sign the message with the first location's name, address, e-mail
						// and optional tel and fax.
						if (getUserType() == USER_TYPE_DEALER) {
							
							JSONObject vestiging = getVestigingenArray().optJSONObject(0);
							if (vestiging != null) {

								String tel = vestiging.optString("tel");
								String fax = vestiging.optString("fax");
								String email = vestiging.optString("email");

								String vestigingText = vestiging.optString("naam") + "\n\n" + vestiging.optString("straat") + " " + vestiging.optString("huisnummer") + "\n" + vestiging.optString("postcode") + " " + vestiging.optString("plaats") + "\n" + "E-mail: " + email;
								if (tel != null && !tel.equals("")) {
									
									vestigingText += "\n" + "Tel: " + tel;
								}
								if (fax != null && !fax.equals("")) {
									
									vestigingText += "\n" + "Fax: " + fax;
								}
								
								message += ("\n\nMet vriendelijke groet,\n\n" + vestigingText);
							}
						}
					} else {
						// Without an object, only the 'Contact vanuit ...' line is used.
						message = ObjectContainer.getContactFromAppTitle(activity);
					}

					Uri data = Uri.parse("mailto:" + email + "?subject=" + message);
					emailIntent.setData(data);
					activity.startActivity(emailIntent);

					//Log
					if (object != null) {
						
				        ObjectContainer.log(activity, "ObjectDetailView", "Request contact by email", vestigingId + " " + ObjectContainer.getTitleForDisplay(object, true, true));
				        ObjectContainer.log(activity, "detailscherm", "actie", "email");
					} else {
						
				        ObjectContainer.log(activity, "Contact", "Tapped email button", vestigingId);
					}
				}
			});
		}
	}

	/*
	 * Show vestigingen
	 */
	protected static void showContact(final Activity activity, final int headLayoutId, final boolean filterOnContentType) {

		// Lists the profile locations whose dealer field equals the current dealer. At least one
		// must match, because the first match is loaded straight away.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		final View layout = inflater.inflate(R.layout.contact, null);
		
		ArrayList<String> adapterList = new ArrayList<String>();
		
		JSONArray vestigingenArray = getVestigingenArray();
		String firstVestiging = null;
		for (int i = 0; i < vestigingenArray.length(); i++) {

			JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
			String dealer = vestigingForLoop.optString("dealer");
			if (ObjectContainer.getDealer(activity).equals(dealer)) {
			
				String vestigingName = vestigingForLoop.optString("id");
				if (firstVestiging == null) {
					
					firstVestiging = vestigingName;
				}
				// Ids are shown with the first letter upper-cased; loadVestiging compares ignoring
				// case, so the shown name still finds its entry.
				adapterList.add(vestigingName.substring(0, 1).toUpperCase() + vestigingName.substring(1));
			}
		}

		final RelativeLayout filterItemVestiging = (RelativeLayout)layout.findViewById(R.id.filterItemVestiging);
		// A FilterItem without an empty choice lets the user switch location, and each pick
		// reloads the same popup layout.
		FilterItem filterItem = new FilterItem();
		filterItem.setFilterItemLayout(filterItemVestiging);
		filterItem.setItemList(adapterList);
		filterItem.setAddEmptyChoice(false);
		filterItem.setItemObjectList(null);
		filterItem.setItemSelectedTextView((TextView)layout.findViewById(R.id.filterItemVestigingValueTextView));
		filterItem.setActivity(activity);
		filterItem.setFilterItemListener(new FilterItemListener() {
			
			@Override
			public void itemPicked(FilterItem filterItem, String item) {
				
				ObjectContainer.loadVestiging(activity, item, layout, filterOnContentType);
			}
		});
		filterItem.setTitle("Vestiging");
		filterItemVestiging.setOnClickListener(filterItem);

		firstVestiging = firstVestiging.substring(0, 1).toUpperCase() + firstVestiging.substring(1);
		
		loadVestiging(activity, firstVestiging, layout, filterOnContentType);
		filterItem.getItemSelectedTextView().setText(firstVestiging);

		// focusable true lets the popup take input. The background drawable makes outside touches
		// and the back key dismiss it.
		PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
        popupWindow.setBackgroundDrawable(new BitmapDrawable());  
        popupWindow.showAtLocation((View) activity.findViewById(headLayoutId), Gravity.CENTER, 0, 0); 

        popupWindow.update();
	}
	
	protected static HashMap<String, String> parseQRCode(String scannedText, Activity activity) {

		// QR codes and URL codes go through the same parser.
		return parseCode(scannedText, activity);
	}
	
	protected static HashMap<String, String> parseURLCode(String scannedText, Activity activity) {

		return parseCode(scannedText, activity);
	}
	
	protected static void addInfoRow(Activity activity, HashMap<String, Object> object, String indexText, String valueText) {
		
		// No suffix, and the value is not treated as a price.
		addInfoRow(activity, object, indexText, valueText, "", false);
	}
	
	protected static void addInfoRow(Activity activity, HashMap<String, Object> object, String indexText, String valueText, String suffix) {
		
		addInfoRow(activity, object, indexText, valueText, suffix, false);
	}
	
	/*
	 * object is pick from which object the key valueText is stored and showed as capitalized
	 */
	protected static void addInfoRow(Activity activity, HashMap<String, Object> object, String indexText, String valueText, String suffix, boolean isPrice) {
		
		// valueText is a key into object, not the text itself. A missing or empty value adds no
		// row.
		String valueTextFromObject = (String)object.get(valueText);
		if (valueTextFromObject == null || valueTextFromObject.equals(""))
			return;

		String newValueTextFromObject;
		if (isPrice) {
			
			// Prices are formatted as euros except the literal n/a. Other values get their first
			// letter upper-cased, so 'diesel' becomes 'Diesel'. The suffix is added after
			// formatting.
			newValueTextFromObject = valueTextFromObject.equals("n/a") ? valueTextFromObject : ObjectContainer.euroSign(valueTextFromObject, 2, true);
			valueTextFromObject = newValueTextFromObject;
		} else {
			//capitalize first letter
			String firstLetter = valueTextFromObject.substring(0, 1).toUpperCase();
			newValueTextFromObject = valueTextFromObject.length() > 1 ? firstLetter + valueTextFromObject.substring(1) : firstLetter;
			valueTextFromObject = newValueTextFromObject;
		}
		
		addInfoRow(activity, indexText, valueTextFromObject + suffix);
	}
	
	protected static void addInfoRow(Activity activity, String indexText, String valueText) {
		
		// Rows go into kenmerkenLayout, which must exist in the current layout. A weight sum of 2
		// with weight 1 per cell gives two equal columns, and the key keeps at least 170 dp.
		LinearLayout kenmerkenLayout = (LinearLayout)activity.findViewById(R.id.kenmerkenLayout);

		//outside layout
		LinearLayout tableRow = new LinearLayout(activity);
		tableRow.setOrientation(LinearLayout.HORIZONTAL);
		tableRow.setWeightSum(2);
		LinearLayout.LayoutParams tableRowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		kenmerkenLayout.addView(tableRow, tableRowLayoutParams);

		TextView indexTextView = new TextView(activity);
		indexTextView.setText(indexText);
		ObjectContainer.setFontWithSize(activity, indexTextView, 13, true);
		indexTextView.setTextColor(ObjectContainer.typeIsOnlyRuttchen() ? Color.parseColor("#333333") : Color.parseColor("#555555"));
		indexTextView.setSingleLine(false);
		indexTextView.setMinimumWidth(ObjectContainer.dpiToPx(170));
		LinearLayout.LayoutParams indexTextViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		indexTextViewLayoutParams.weight = 1;
		tableRow.addView(indexTextView, indexTextViewLayoutParams);

		TextView valueTextView = new TextView(activity);
		valueTextView.setText(valueText);
		valueTextView.setTextColor(ObjectContainer.typeIsOnlyRuttchen() ? Color.parseColor("#555555") : Color.parseColor("#555555"));
		ObjectContainer.setFontWithSize(activity, valueTextView, 13, false);
		valueTextView.setSingleLine(false);
		LinearLayout.LayoutParams valueTextViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueTextViewLayoutParams.leftMargin = ObjectContainer.dpiToPx(20);
		valueTextViewLayoutParams.weight = 1;
		tableRow.addView(valueTextView, valueTextViewLayoutParams);

		// Ruttchen adds a 1 px divider under each row.
		if (typeIsOnlyRuttchen()) {
			
			View borderView = new View(activity);
			borderView.setBackgroundColor(Color.parseColor("#d4d4d4"));
			LinearLayout.LayoutParams borderViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			kenmerkenLayout.addView(borderView, borderViewParams);
		}
	}
	
	protected static HashMap<String, String> parseCode(String scannedText, Activity activity) {

		HashMap<String, String> returnMap = new HashMap<String, String>();
		
		if (scannedText.contains("//www.")) {
			
			scannedText = scannedText.replace("//www.", "//");
		}
		
		// Prefixes are tried in order, and the first one that leads to a valid code wins.
		String[] appPrefix = new String[] {"fleetselect://", "autoapp://", "http://"};
		String[] validHosts = new String[] {".scanhost.example", ".dealerhost.example"};
		
		boolean codeValid = true;
		for (int i = 0; i < appPrefix.length; i++) {
			
			codeValid = true;
			
			//validate scannedText
			if (scannedText.equals(appPrefix[i])) {
				
				// A bare prefix with nothing after it counts as valid and returns an empty map.
				break;
			}
			if ((scannedText.length() > appPrefix[i].length()) && 
					scannedText.substring(0, appPrefix[i].length()).equals(appPrefix[i])) {

				//app specific prefix
				String appSpecificCode = scannedText.substring(appPrefix[i].length());
				// One fixed direct.php path maps to the default dealer code.
				if (appSpecificCode.equals("dealerhost.example/direct.php")) {
					
					returnMap.put("appSpecificType", "dealer");
					returnMap.put("dealer", "autoapp");
					break;
				}

				//check if code is valid using valid hosts
				boolean codeValidHostsValid = true;
				for (int j = 0; j < validHosts.length; j++) {
					
					codeValidHostsValid = true;
					
					if (!appSpecificCode.contains(validHosts[j])) {
						codeValidHostsValid = false;
					} else {

						//get dealer 
						String dealer = appSpecificCode.substring(0, appSpecificCode.indexOf(validHosts[j]));

						//replace autoblox
						if (dealer.equalsIgnoreCase("autoblox")) {
							// Everything before the host is the dealer code; autoblox, in any
							// letter case, is renamed to fleetselect.
							dealer = "fleetselect";
						}
						
						//check if FS
						if (ObjectContainer.typeIsOnlyFS() && !dealer.equalsIgnoreCase("fleetselect")) {
							// FS-only builds accept only fleetselect codes; other dealers make
							// this host fail.
							codeValidHostsValid = false;
						} else {
						
							// The dealer is stored before the path is checked, so a code rejected
							// later for this host can still leave dealer in the returned map.
							returnMap.put("dealer", dealer);
							
							//keep type and id some scenarios
							if (appSpecificCode.indexOf(validHosts[j] + "/direct.php?id=") != -1) {
								
								// direct.php?id= and direct.php are removed, so such links reduce
								// to host/type/id or to the host alone.
								appSpecificCode = appSpecificCode.replace("direct.php?id=", "");
							}
							if (appSpecificCode.indexOf(validHosts[j] + "/direct.php") != -1) {
								
								appSpecificCode = appSpecificCode.replaceAll("direct.php", "");
							}
							
							//keep type and object id
							if ((appSpecificCode.length() == (appSpecificCode.indexOf(validHosts[j] + "/") + (validHosts[j] + "/").length())) ||
									appSpecificCode.length() == appSpecificCode.indexOf(validHosts[j]) + validHosts[j].length()) {
								
								// Nothing after the host, with or without a trailing slash, means
								// a plain dealer link.
								returnMap.put("appSpecificType", "dealer");

							} else if (!appSpecificCode.contains(validHosts[j] + "/")) {

								codeValidHostsValid = false;
							} else {
							
								appSpecificCode = appSpecificCode.substring(appSpecificCode.indexOf(validHosts[j] + "/") + (validHosts[j] + "/").length());

								String appSpecificType;
								String appSpecificId;
								// The part after 'host/' splits at its first slash into type and
								// id; without a slash the type defaults to object.
								// '<prefix>abc<host>/auto/12' gives dealer abc, type auto and id
								// 12, while '<prefix>abc<host>/12' gives type object and id 12.
								if (appSpecificCode.contains("/")) {
									
									appSpecificType = appSpecificCode.substring(0, appSpecificCode.indexOf("/"));
									appSpecificId = appSpecificCode.substring(appSpecificCode.indexOf("/") + 1);
								} else {
									
									appSpecificType = "object";
									appSpecificId = appSpecificCode;
								}
								
								returnMap.put("appSpecificType", appSpecificType);
								returnMap.put("appSpecificId", appSpecificId);
							}
						}
					}
					
					//break if valid
					if (codeValidHostsValid) {
						// The first host that validates ends the host search.
						break;
					}
				}

				//code is valid if at this point one of the hosts matches
				if (!codeValidHostsValid) {
					codeValid = false;
				} 
			} else {
				
				codeValid = false;
			}
			
			//break if valid
			if (codeValid) {
				break;
			}
		}

		//show alert if the code is not valid
		if (!codeValid) {

			// Invalid codes show an alert naming the app. The map is still returned and may be
			// empty or hold only a dealer.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("De code is geen " + getFullAppTitle(activity) + " code").setTitle("Onbekende code").setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		return returnMap;
	}
	
	protected static void displayCodeNotRecognized(final Activity activity) {
		
		// Offers to open the store page, with the package id chosen by the app-type flags. A
		// device without a store app gets a second dialog instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Voor gebruik van de code is een update van de app vereist")
		.setTitle("Onbekende code")
		.setPositiveButton("Updaten", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

            	//open app in Google play store
				try {
					
					String marketUrl = ObjectContainer.typeIsOnlyFS() ? "market://details?id=com.example.app1" : "market://details?id=com.example.app2";
					marketUrl = ObjectContainer.typeIsOnlyRuttchen() ? "market://details?id=com.example.app3" : marketUrl;
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
					
				} catch (ActivityNotFoundException e) {
					
					AlertDialog.Builder updateDialog = new AlertDialog.Builder(activity);
					updateDialog.setTitle("Geen mogelijkheid tot updaten");
					updateDialog.setMessage("Automatisch updaten is niet mogelijk. U kunt de app zelf updaten in Google Play.");
					updateDialog.setNegativeButton("OK", null);
					updateDialog.show();
				}				
			}
		});
		builder.setNegativeButton("Annuleren", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected static void sendRequest(Activity activity, OnParsingDoneListener onParsingDoneListener, HashMap<String, String> dict, int tag, String cacheFileName) {

		// Sends to the functions URL, so configUrlMap must be loaded.
		String url = ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS);

		sendRequest(activity, onParsingDoneListener, dict, tag, url, cacheFileName);
	}

	protected static boolean isPushTokenRegistered(Activity activity) {

		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
       	// A missing or empty token counts as not registered.
       	String pushToken = prefs.getString("pushToken", "");

       	return !pushToken.equals("");
	}
	
	protected static int pxToDpi(int px) {
		
	     // Inverse of dpiToPx with the same rounding: 45 px at density 1.5 is 30.0, plus 0.5 is
	     // 30.5, truncated to 30.
	     return (int)((px / density) + 0.5f);
	}
	
	protected static void getLocation(Activity activity, OnParsingDoneListener onParsingDoneListener, double latitude, double longitude, double accuracy, int tag) {
		
		// Coordinates and accuracy are sent as decimal strings under the getLocation function
		// name, without a cache file.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("latitude", String.valueOf(latitude));
		hashMap.put("longitude", String.valueOf(longitude));
		hashMap.put("accuracy", String.valueOf(accuracy));
		hashMap.put("function", "getLocation");
		sendRequest(activity, onParsingDoneListener, hashMap, tag, null);
	}
	
	protected static void retrieveDealerInfo(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String dealer, String cacheFileName) {

		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Posts to the configDealer URL. A cache name lets the last reply be reparsed when the
		// request fails.
		hashMap.put("dealer", dealer);
		
		sendRequest(activity, onParsingDoneListener, hashMap, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_CONFIG_DEALER),  cacheFileName);
	}

	protected static void verifyDealer(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String dealer) {
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("function", "verifyDealer");
		hashMap.put("dealer", dealer);
		
		sendRequest(activity, onParsingDoneListener, hashMap, tag, null);
	}
	
	protected static void submitLogin(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String userName, String password, File backupFile, boolean restoreFromCacheIfFailed) {
		
		// Credentials are sent as given to the functions URL, without a cache file.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", userName);
		hashMap.put("password", password);
		hashMap.put("function", "login");
		
		sendRequest(activity, onParsingDoneListener, hashMap, tag, null);
	}

	protected static String getMD5(String password) {
		
		// Hashes the default-charset bytes, reads the digest as a positive BigInteger and prints
		// it as upper-case hex, left-padded with zeros to 32 characters. A digest starting with a
		// zero byte therefore still yields 32 characters. If MD5 is unavailable, an empty string
		// is returned.
		String hashedPassword = ""; //default set to empty string
		try {
			
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes()); 
			byte[] hash = md.digest(); 
			BigInteger hashInt = new BigInteger(1, hash);
			hashedPassword = String.format("%1$032X", hashInt); // Pad to length of 32
		} catch (NoSuchAlgorithmException e) {

		}
		return hashedPassword;
	}
	
	protected static void saveObjects(JSONArray jsonArray, Context context, String carId, String fileName) {
		
		try {
			
			// The array's JSON text replaces any earlier content of files/carId/fileName.
			File file = getCarFile(context, carId, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}

			BufferedWriter buf = new BufferedWriter(new FileWriter(file, false));
			buf.append(jsonArray.toString());
			buf.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected static void saveLocations(JSONArray jsonArray, Context context) {

		try {

			// Overwrites files/savedLocations with the array's JSON text, creating the file first
			// if needed.
			File filesDir = getFilesDir(context);
			File file = new File(filesDir, "savedLocations");
			if (!file.exists()) {
				file.createNewFile();
			}

			BufferedWriter buf = new BufferedWriter(new FileWriter(file, false));
			buf.append(jsonArray.toString());
			buf.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected static void saveMijnGarageArray(JSONArray jsonArray, Context context) {

		try {

			// Overwrites the garage file. Its content is JSON text even though the file name ends
			// in .xml.
			File file = getMijnGarageFile(context);

			BufferedWriter buf = new BufferedWriter(new FileWriter(file, false));
			buf.append(jsonArray.toString());
			buf.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static File getFilesDir(Context context) {
		
		// Creates the directory when it is missing; a null directory is passed through unchanged.
		File filesDir = context.getFilesDir();
		if (filesDir != null && !filesDir.exists()) {
			filesDir.mkdirs();
		}
		return filesDir;
	}
	
	private static File getFile(Context context, String fileName) throws IOException {
	
		// Creates the named file when it is absent, so callers receive an existing file or an
		// IOException.
		File filesDir = getFilesDir(context);
		File file = new File(filesDir, fileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}
	protected static File getMijnGarageFile(Context context) throws IOException {
		
		return getFile(context, "mijn_garage.xml");
	}
	
	protected static JSONArray getMijnGarageArray(Context context) {
		
		File file;
		try {
			// Returns null only when the file cannot be created. An empty or unreadable file gives
			// an empty array through getJSONFromFile.
			file = getMijnGarageFile(context);
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return getJSONFromFile(context, file);
	}
	
	protected static void removeSavedObjects(Context context, String carID) {

		// Deletes the direct children of files/carID. The directory itself stays, and
		// subdirectories that are not empty are not removed.
		File filesDir = context.getFilesDir();
		if (filesDir != null && filesDir.exists()) {
			
			File carDir = new File(filesDir, carID);
			if (carDir.exists() && carDir.isDirectory()) {

				String[] children = carDir.list();
				for (int i = 0; i < children.length; i++) {

					File file = new File(carDir, children[i]);
					file.delete();
				}
			}
		}
	}

	protected static File getCarFile(Context context, String carId, String fileName) {
		
		File filesDir = getFilesDir(context);
		File carDir = new File(filesDir, carId);
		// mkdirs makes sure the car folder exists and does nothing when it already does. The file
		// is created empty if needed, and null is returned if that fails.
		carDir.mkdirs();
		File file = new File(carDir, fileName); 
		try {
			if (!file.exists()) {

				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}
	
	protected static JSONArray getSavedLocations(Context context) {
		
		// Creates an empty file on first use, which reads back as an empty array.
		File filesDir = getFilesDir(context);
		File file = new File(filesDir, "savedLocations");
		try {
			if (!file.exists()) {
				
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getJSONFromFile(context, file);
	}
	
	protected static JSONArray getSavedObjects(Context context, String carId, String fileName) {
		
		File file = getCarFile(context, carId, fileName);
		// A file that cannot be created gives an empty array rather than null.
		if (file == null)
			return new JSONArray();
		return getJSONFromFile(context, file);
	}
	
	private static JSONArray getJSONFromFile(Context context, File file) {
	
		// Never returns null: a missing, empty or invalid file gives an empty JSONArray. Read
		// errors are printed, and whatever text was read before the error is still parsed.
		JSONArray returnJSONArray = null;
		if (file.exists()) {
			
			StringBuilder fileContent = new StringBuilder();
			try {
				
				FileInputStream fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			        fileContent.append(line).append("\n");
			    }
			    reader.close();
			    
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			if (fileContent.length() != 0) {
				try {
					returnJSONArray = new JSONArray(fileContent.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (returnJSONArray == null)
			returnJSONArray = new JSONArray();
		return returnJSONArray;
	}
	
	protected static void saveUnfinishedRit(JSONObject jsonObject, Context context, String carId) {

		try {
			
			// One unfinished trip per car, stored as JSON in unfinishedRit.xml and overwritten on
			// each save.
			File file = getUnfinishedRitFile(context, carId);

			BufferedWriter buf = new BufferedWriter(new FileWriter(file, false));
			buf.append(jsonObject.toString());
			buf.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected static File getUnfinishedRitFile(Context context, String carId) throws IOException {
		
		// getCarFile creates the file when it is missing, so callers receive an existing, possibly
		// empty file, or null.
		File file = getCarFile(context, carId, "unfinishedRit.xml");
		return file;
	}
	
	protected static void deleteUnfinishedRit(Context context, String carId) {
		
		try {
			
			// Looking up the file may first create it empty, right before it is deleted.
			File file = getUnfinishedRitFile(context, carId);
			if (file != null) {
				file.delete();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected static JSONObject getUnfinishedRit(Context context, String carId) {
		
		// Returns null when there is no saved trip: a newly created file reads as nothing, and
		// invalid JSON also gives null.
		StringBuilder fileContent = new StringBuilder();
		try {
			File file = getUnfinishedRitFile(context, carId);
			FileInputStream fis = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        fileContent.append(line).append("\n");
		    }
		    reader.close();
		    
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		JSONObject returnJSONObject = null;
		if (fileContent.length() != 0) {
			try {
				returnJSONObject = new JSONObject(fileContent.toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return returnJSONObject;
	}
	
	protected static void sendRequest(Activity activity, OnParsingDoneListener onParsingDoneListener, HashMap<String, String> dict, int tag, String url, String cacheFileName) {
		
		 // Copies each map entry into a JSONObject so the JSONObject overload can add the common
		 // fields. The caller's map is left unchanged.
		 JSONObject dictJSONObject = new JSONObject();
		 Set<String> keySet = dict.keySet();
		 for (String key : keySet) {
			 try {
				dictJSONObject.put(key, dict.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		
		sendRequest(activity, onParsingDoneListener, dictJSONObject, tag, url, cacheFileName);
	}
	
	protected static JSONObject getJsonFromFile(File file) {
		
		// Returns null on any read or parse failure, including a missing file.
		StringBuilder fileContent = new StringBuilder();
		try {
			
			FileInputStream fis = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        fileContent.append(line).append("\n");
		    }
		    reader.close();

			String jsonString = fileContent.toString();
			JSONObject jsonObject = new JSONObject(jsonString);
			
			return jsonObject;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected static JSONObject cacheFileToJSON(Activity activity, String cacheFileName) {
		
		// Reads a cached reply as a JSON object. Any exception, including a missing file, gives
		// null.
		JSONObject newJSONObject = null;
		try {
			
			File cacheFile = getCacheFile(activity, cacheFileName);
			if (cacheFile != null) {
				
				StringBuilder fileContent = new StringBuilder();
				FileInputStream fis = new FileInputStream(cacheFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			        fileContent.append(line).append("\n");
			    }
			    reader.close();
				newJSONObject = new JSONObject(fileContent.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return newJSONObject;
	}
	
	protected static void sendRequest(final Activity activity, final OnParsingDoneListener onParsingDoneListener, JSONObject dict, final int tag, String url, String cacheFileName) {
		
		// Same flow as getXML but for JSON: always a POST of one json form field, the reply parsed
		// by parseJSON, raw bytes cached on success and the cache reparsed on failure. At most one
		// of onParsingDone or onParsingFailed is posted, on the UI thread of an activity that is
		// not finishing.
		boolean success = false;
		
		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String deviceID = prefs.getString("deviceID", null);

       	try {
       		// deviceID is added when one is saved, and dealer only when the caller did not set it.
       		// os and version are always written, overwriting any caller value.
       		if (deviceID != null)
       			dict.put("deviceID", deviceID);
       		if (!dict.has("dealer")) {
       			dict.put("dealer", getDealer(activity));
       		}
       		if (useTestServer)
       			dict.put("useTestServer", "true");
       		dict.put("os", "android");
       		dict.put("version", serverVersion);
       	} catch (JSONException e1) {
       		e1.printStackTrace();
       	}

       	// Same word substitutions as getXML, applied to the whole serialized text.
       	String jsonString = dict.toString();
       	
       	//replace plus to plussign
       	jsonString = jsonString.replaceAll("\\+", "plussign");
   		jsonString = jsonString.replaceAll("m\u00b2", "m2value");
   		jsonString = jsonString.replaceAll("\u20ac", "eurosign");
   		
        if (devModeEnabled) {
        	Log.e("AppLog", "request:" + jsonString);
        }
        
		try {

			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30 * 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30 * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);

			HttpPost request = new HttpPost(url);

		    List<BasicNameValuePair> nameValuePairs;
	        nameValuePairs = new ArrayList<BasicNameValuePair>(1);
	        // Always use the same variable name for posting i.e the android side variable name and php side variable name should be similar, 
	        nameValuePairs.add(new BasicNameValuePair("json", jsonString));
	        // The form entity is encoded as UTF-8, so non-ASCII text other than the substituted
	        // characters arrives as percent-encoded UTF-8.
	        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

	        HttpResponse response = client.execute(request);	     
		    
            StatusLine status = response.getStatusLine();
            // Replies other than 200 are treated as failures and lead to the cache fallback.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Invalid response from server: " + status.toString());
            }
            
            InputStream inputStream = response.getEntity().getContent();

		    ByteArrayOutputStream content = new ByteArrayOutputStream();
		    
		    int readBytes = 0;
		    byte[] sBuffer = new byte[512];
		    while ((readBytes = inputStream.read(sBuffer)) != -1) {
		        content.write(sBuffer, 0, readBytes);
		    }
		    byte[] contentBytesArray = content.toByteArray();
		    final String returnJSON = new String(contentBytesArray);
		    
		    if (devModeEnabled) {
		    	Log.e("AppLog", "returnJSON:" + returnJSON);
		    }
		    
		    // A reply that is not a JSON object throws JSONException here, so nothing is cached
		    // and the fallback runs.
		    final ArrayList<HashMap<String, Object>> objectListFinal = parseJSON(returnJSON);

			if (objectListFinal != null) {
				
				success = true;
				if (cacheFileName != null) {
					File backupFile = getCacheFile(activity, cacheFileName);
					backupFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(backupFile);
					fos.write(contentBytesArray);
					fos.flush();
					fos.close();
				}

				if ((onParsingDoneListener != null) && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
					    public void run() {
							
							onParsingDoneListener.onParsingDone(objectListFinal, tag);
					    }
					});
				}

			} 
			
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// The last catch takes any other exception as well, so a runtime error during the
			// exchange also leads to the cache fallback instead of propagating.
			e.printStackTrace();
		}

		// The cache is reparsed exactly like a live reply; a missing file throws
		// FileNotFoundException, which is caught as an IOException.
		if (!success) {
			try {
				
				//open back up file
				if (cacheFileName != null) {
					File cacheFile = getCacheFile(activity, cacheFileName);
					if (cacheFile != null) {
						
						StringBuilder fileContent = new StringBuilder();
						FileInputStream fis = new FileInputStream(cacheFile);
						BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
					    String line = null;
					    while ((line = reader.readLine()) != null) {
					        fileContent.append(line).append("\n");
					    }
					    reader.close();
						final String returnJSON = fileContent.toString();

						final ArrayList<HashMap<String, Object>> objectListFinal = parseJSON(returnJSON);

						if (objectListFinal != null) {
							success = true;

							if ((onParsingDoneListener != null) && !activity.isFinishing()) {
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
								    public void run() {
										
										onParsingDoneListener.onParsingDone(objectListFinal, tag);
								    }
								});
							}
						}
					} 
				}
				
			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Failure is reported only when neither the network nor the cache produced a list.
		if (!success) {

			if ((onParsingDoneListener != null) && !activity.isFinishing()) {
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
				    public void run() {
						
						onParsingDoneListener.onParsingFailed(tag);
				    }
				});
			}
		}
	}

	private static ArrayList<HashMap<String, Object>> parseJSON(String returnJSON) throws JSONException {
		
		// Wraps the top-level object as one map in a one-element list, matching the list shape
		// that getXML delivers. Values keep their JSON types: nested objects stay JSONObject,
		// arrays stay JSONArray, and numbers and booleans keep their boxed types.
		JSONObject returnJSONObject = new JSONObject(returnJSON);
		ArrayList<HashMap<String, Object>> objectList = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> returnedObject = new HashMap<String, Object>();
		Iterator<String> itrJSON = returnJSONObject.keys();
		while (itrJSON.hasNext()) {

			String key = itrJSON.next();
			Object jsonObjectValue = returnJSONObject.get(key);

			returnedObject.put(key, jsonObjectValue);

		}
		objectList.add(returnedObject);
		return objectList;
	}
	

	/*
	 * Add FS account information to dict
	 */
	protected static void addAccountToDict(Activity activity, HashMap<String, String> dict) {
		
		// The stored FS credentials, or empty strings when absent, are added to the request map
		// and so are sent with it.
		SharedPreferences prefs = activity.getSharedPreferences("fslogin", Context.MODE_PRIVATE);
		dict.put("username", prefs.getString("username", ""));
		dict.put("password", prefs.getString("password", ""));
	}
	
	/*
	 * Add FS account information to dict
	 */
	protected static void addAccountToDict(Activity activity, JSONObject dict) {
		
		// Same as the map overload, for JSONObject requests. A JSONException is only printed.
		SharedPreferences prefs = activity.getSharedPreferences("fslogin", Context.MODE_PRIVATE);
		try {
			dict.put("username", prefs.getString("username", ""));
			dict.put("password", prefs.getString("password", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected static void getCurrentBids(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String carSaleStatusID) {

		// Posts to the FS functions URL with the stored FS account added, without a cache file.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "getCurrentBids");
		dict.put("carSaleStatusID", carSaleStatusID);
		addAccountToDict(activity, dict);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_FS), null);
	}

	protected static void setBidAgent(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String carSaleStatusID, String maxBid, String carID) {
		
		HashMap<String, String> dict = new HashMap<String, String>();
		// maxBid is sent exactly as the caller's string, together with the stored FS account.
		dict.put("function", "setBidAgent");
		dict.put("carSaleStatusID", carSaleStatusID);
		dict.put("carID", carID);
		dict.put("maxBid", maxBid);
		addAccountToDict(activity, dict);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_FS), null);
	}

	protected static void setBid(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String carSaleStatusID, String bid, String carID) {
		
		// The bid is sent exactly as the caller's string, together with the stored FS account.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "setBid");
		dict.put("carSaleStatusID", carSaleStatusID);
		dict.put("carID", carID);
		dict.put("bid", bid);
		addAccountToDict(activity, dict);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_FS), null);
	}
	
	protected static void getVeilingList(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag) {

		// The reply goes to the listener; parseVeilingList can turn its list into the stored
		// auction list.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "getVeilingList");
		addAccountToDict(activity, dict);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_FS), null);
	}
	
	protected static void getSettings(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag) {
		
		// Sent to the general functions URL without a cache file.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "getSettings");
		sendRequest(activity, onParsingDoneListener, dict, tag, null);
	}
	
	protected static void setSettings(Activity activity, OnParsingDoneListener onParsingDoneListener, HashMap<String, String> dict, int tag) {
		
		// Adds function to the caller's map itself before sending it.
		dict.put("function", "setSettings");
		sendRequest(activity, onParsingDoneListener, dict, tag, null);
	}
	
	protected static void loginFS(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String userName, String password) {
		
		// The credentials come from the arguments, not from the stored fslogin values.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "loginFS");
		dict.put("username", userName);
		dict.put("password", password);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_FS), null);
	}

	protected static void sendRequestFS(Activity activity, OnParsingDoneListener onParsingDoneListener, HashMap<String, String> dict, int tag) {
		
		// Adds the stored FS credentials to the caller's map, then posts it to the FS functions
		// URL.
		addAccountToDict(activity, dict);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_FS), null);
	}

	protected static void getSearchProfile(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag, String cacheFileName) {
		
		// Posts to the search-profile URL; a cache name lets the last profile list be reparsed
		// offline.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "getSearchProfile");
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_SEARCH_PROFILE), cacheFileName);
	}

	protected static void removeSearchProfile(Activity activity, OnParsingDoneListener onParsingDoneListener, int position, int tag, String dealer) {
		// position is sent as a decimal string, and the explicit dealer is kept because
		// sendRequest adds a dealer only when none is set.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("function", "removeSearchProfile");
		dict.put("position", String.valueOf(position));
		dict.put("dealer", dealer);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_SEARCH_PROFILE), null);
	}
	
	protected static void storeSearchProfile(Activity activity, OnParsingDoneListener onParsingDoneListener, HashMap<String, String> filter, int tag, int dictPosition) {
		
		// Works on a shallow copy, so the filter map the caller keeps does not receive the
		// function and position keys.
		HashMap<String, String> dict = (HashMap<String, String>)filter.clone();
		dict.put("function", "setSearchProfile");
		dict.put("position", String.valueOf(dictPosition));
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_SEARCH_PROFILE), null);
	}
	
	protected static void getShouldAutoLoad(Activity activity, OnParsingDoneListener onParsingDoneListener, int tag) {
		
		HashMap<String, String> dict = new HashMap<String, String>();
		// Sends the OS name and the release string to the auto-load URL.
		dict.put("function", "getShouldAutoLoad");
		dict.put("os_name", "Android");
		dict.put("os_version", Build.VERSION.RELEASE);
		sendRequest(activity, onParsingDoneListener, dict, tag, ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_FUNCTIONS_AUTO_LOAD), null);
	}

	protected static void parseVeilingList(JSONArray list) {
		
		// Builds a fresh list and replaces the stored one at the end. Elements that are not
		// objects are skipped. Every value must be a string, because the cast throws
		// ClassCastException, which is not caught.
		ArrayList<Hashtable<String, String>> veilingList = new ArrayList<Hashtable<String, String>>();
		for (int i = 0; i < list.length(); i++) {
			
			JSONObject listObject;
			try {
				
				listObject = list.getJSONObject(i);
				Hashtable<String, String> veiling = new Hashtable<String, String>();
				
				Iterator<String> itrJSON = listObject.keys();
				while (itrJSON.hasNext()) {

					String key = itrJSON.next();
					Object jsonObjectValue = listObject.get(key);
					veiling.put(key, (String)jsonObjectValue);
				}

				veilingList.add(veiling);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		setVeilingList(veilingList);
	}
	
	protected static AlertDialog showAlertDialog(Activity activity, String message) {
		
		// Shows the dialog at once and returns it, so callers can dismiss it.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setMessage(message);
		alert.setPositiveButton("OK", null);
		AlertDialog ad = alert.show();  
		return ad;
	}
	
	protected static AlertDialog showLoadingDialog(Activity activity, String title, String message, DialogInterface.OnClickListener clickListener) {
		
		// Back presses and outside touches do not close it. Without a listener it has no button,
		// so the caller must dismiss the returned dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setView(activity.getLayoutInflater().inflate(R.layout.dialog, null));
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		
		if (clickListener != null) {
			alert.setNegativeButton("Annuleren", clickListener);	
		}
		
		AlertDialog ad = alert.show();
		return ad;
	}

	protected static FilterItem addFilterItem(final int filterItemsLayoutId, final Activity activity, FilterItemListener filterItemListener, HashMap<String, String> filter, ArrayList<FilterItem> filterItemList, String title, int tag, int below, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup, boolean isFromTo, boolean isFreeInput, boolean listIsDescending, boolean isMultiSelect) {

		// Uses a RelativeLayout parent by default.
		return addFilterItem(filterItemsLayoutId, activity, filterItemListener, filter, filterItemList, title, tag, below, itemList, itemObjectList, backgroundId, key, startOfAGroup, isFromTo, isFreeInput, listIsDescending, isMultiSelect, true);
	}
	
	protected static FilterItem addFilterItem(final int filterItemsLayoutId, final Activity activity, FilterItemListener filterItemListener, HashMap<String, String> filter, ArrayList<FilterItem> filterItemList, String title, int tag, int below, ArrayList<String> itemList, JSONArray itemObjectList, int backgroundId, String key, boolean startOfAGroup, boolean isFromTo, boolean isFreeInput, boolean listIsDescending, boolean isMultiSelect, boolean useRelativeLayout) {
		
		// The parent's layout type must match useRelativeLayout, because the params class differs.
		// Each item is 274 dp wide, and tag serves as both the view id and the FilterItem tag, so
		// a later item can be placed below it.
		ViewGroup searchFieldsLayout = (ViewGroup)activity.findViewById(filterItemsLayoutId);
		RelativeLayout filterItemLayout = new RelativeLayout(activity);
		filterItemLayout.setId(tag);

		if (useRelativeLayout) {

			RelativeLayout.LayoutParams filterItemLayoutParams = new RelativeLayout.LayoutParams(ObjectContainer.dpiToPx(274), LayoutParams.WRAP_CONTENT);
			// below 0 marks the first item; later items sit below the view with that id. Every
			// item is centred horizontally.
			if (below == 0) {
				filterItemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			} else {
				filterItemLayoutParams.addRule(RelativeLayout.BELOW, below);
			}
			filterItemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// Group starts get an 8 dp gap, except the very first item.
			if (startOfAGroup) {
				filterItemLayoutParams.topMargin = ObjectContainer.dpiToPx(below == 0 ? 0 : 8);
			}
			searchFieldsLayout.addView(filterItemLayout, filterItemLayoutParams);
		} else {

			LinearLayout.LayoutParams filterItemLayoutParams = new LinearLayout.LayoutParams(ObjectContainer.dpiToPx(274), LinearLayout.LayoutParams.WRAP_CONTENT);
			filterItemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			if (startOfAGroup) {
				filterItemLayoutParams.topMargin = ObjectContainer.dpiToPx(below == 0 ? 0 : 8);
			}
			searchFieldsLayout.addView(filterItemLayout, filterItemLayoutParams);
		}

		//add background image
		ImageView imageView = new ImageView(activity);
		int bgResId = 0;
		// backgroundId picks the top, middle, bottom or single row image. Any other value leaves
		// resource 0, which shows no image.
		if (backgroundId == SearchFieldsActivity.FILTER_ITEM_BACKGROUND_TOP) {
			
			bgResId = R.drawable.table_row_up;
		} else if (backgroundId == SearchFieldsActivity.FILTER_ITEM_BACKGROUND_MID) {
			
			bgResId = R.drawable.table_row_mid;
		} else if (backgroundId == SearchFieldsActivity.FILTER_ITEM_BACKGROUND_BOTTOM) {
			
			bgResId = R.drawable.table_row_down;
		} else if (backgroundId == SearchFieldsActivity.FILTER_ITEM_BACKGROUND_SINGLE) {
			
			bgResId = R.drawable.table_row_single;
		}
		
		imageView.setImageResource(bgResId);
		RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		filterItemLayout.addView(imageView, imageViewLayoutParams);
		
		// Fixed child ids are enough because the RIGHT_OF rule is resolved among siblings inside
		// each item's own RelativeLayout.
		int itemTitleTextViewId = 378;
		int itemSelectedTextViewId = 379;

		//item title
		TextView itemTitleTextView = new TextView(activity);
		itemTitleTextView.setText(title);
		itemTitleTextView.setId(itemTitleTextViewId);
		itemTitleTextView.setTextColor(Color.parseColor("#333333"));
		setFont(activity, itemTitleTextView, true);
		RelativeLayout.LayoutParams itemTitleTextViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemTitleTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		itemTitleTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		itemTitleTextViewLayoutParams.leftMargin = ObjectContainer.dpiToPx(15);
		filterItemLayout.addView(itemTitleTextView, itemTitleTextViewLayoutParams);

		//selected item 
		TextView itemSelectedTextView = new TextView(activity);
		itemSelectedTextView.setId(itemSelectedTextViewId);
		itemSelectedTextView.setText("");
		int iconColor = ObjectContainer.getNonWhiteColor();
		itemSelectedTextView.setTextColor(iconColor);
		itemSelectedTextView.setSingleLine();
		setFont(activity, itemSelectedTextView, false);
		// The selected value stays on one line, at most 120 dp wide, right-aligned and cut off
		// with an ellipsis at the end.
		itemSelectedTextView.setMaxWidth(ObjectContainer.dpiToPx(120));
		itemSelectedTextView.setGravity(Gravity.RIGHT);
		itemSelectedTextView.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams itemSelectedTextViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemSelectedTextViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, itemTitleTextViewId);
		itemSelectedTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		itemSelectedTextViewLayoutParams.leftMargin = ObjectContainer.dpiToPx(5);
		itemSelectedTextViewLayoutParams.rightMargin = ObjectContainer.dpiToPx(25);
		filterItemLayout.addView(itemSelectedTextView, itemSelectedTextViewLayoutParams);
		
		FilterItem filterItem = new FilterItem();
		filterItem.setFilterItemLayout(filterItemLayout);
		filterItem.setItemList(itemList);
		filterItem.setItemObjectList(itemObjectList);
		filterItem.isFromTo = isFromTo;
		filterItem.listIsDescending = listIsDescending;
		filterItem.setItemSelectedTextView(itemSelectedTextView);
		filterItem.isFreeInput = isFreeInput;
		if (isFreeInput && filter != null && filter.containsKey(key)) {
		}
		filterItem.setMultiSelect(isMultiSelect);
		filterItem.setActivity(activity);
		filterItem.setFilterItemListener(filterItemListener);
		filterItem.setTag(tag);
		filterItem.setKey(key);
		filterItem.setTitle(title);

		// The FilterItem handles taps on its own row and is also added to filterItemList.
		filterItemLayout.setOnClickListener(filterItem);
		filterItemList.add(filterItem);

		return filterItem;
	}
	
	protected static void fillFilterItem(HashMap<String, String> filter, FilterItem filterItem, String key, boolean addZeroValue) {

		// Fills an item's value text from filter[key].
		String valueFromFilter = filter.get(key);

		// veiling and vestiging store an id. The title of the matching entry in itemObjectList is
		// shown, or nothing when no id matches, so itemObjectList must be set for these keys.
		if (key.equals("veiling") || key.equals("vestiging")) { //id and title

			filterItem.getItemSelectedTextView().setText(""); //empty unless an id matches
			JSONArray itemObjectList = filterItem.getItemObjectList();
			for (int i = 0; i < itemObjectList.length(); i++) {
				
				JSONObject itemObject = itemObjectList.optJSONObject(i);
				if (itemObject.optString("id").equals(valueFromFilter)) {
					
					filterItem.getItemSelectedTextView().setText(itemObject.optString("title"));
					break;
				}
			}
		} else if (valueFromFilter != null && (addZeroValue || !valueFromFilter.equals("0"))) {
			
			// "0" counts as unset unless addZeroValue is true.
			if (filterItem.isDate) {

				try {
					
					long dateLong = Long.parseLong(valueFromFilter);
					// Date values are milliseconds, and anything below 10000 counts as unset.
					// Other values show as day-month-year without zero padding; the month gets + 1
					// because calendar months start at 0.
					if (dateLong < 10000) {
						
						filterItem.getItemSelectedTextView().setText("");
					} else {

						GregorianCalendar gregorianCalendar = new GregorianCalendar();
						gregorianCalendar.setTimeInMillis(dateLong);
						filterItem.getItemSelectedTextView().setText(gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH) + "-" + (gregorianCalendar.get(GregorianCalendar.MONTH) + 1) + "-" + gregorianCalendar.get(GregorianCalendar.YEAR));
					}
				} catch (NumberFormatException e) {
					
					e.printStackTrace();
					// A date value that is not numeric is shown as it is.
					filterItem.getItemSelectedTextView().setText(valueFromFilter);
				}
			} else {
				
				filterItem.getItemSelectedTextView().setText(valueFromFilter);
			}
		} else {

			filterItem.getItemSelectedTextView().setText(""); //still set empty value
		}
	}
	
	protected static String getLocation(String city, String street, String houseNumber, String naam) {
		
		// Null parts count as empty. City C, street S, number 5 and naam N give 'N (C, S 5)'. A
		// number alone gives ' 5' with a leading space, and naam alone gives just naam.
		if (city == null)
			city = "";
		if (street == null)
			street = "";
		if (houseNumber == null)
			houseNumber = "";
		
		String location;
		if (city.equals("") == false && street.equals("")) {
			
			location = city;
		} else if (city.equals("") && street.equals("") == false) {
			
			location = street;
		} else if (city.equals("") == false && street.equals("") == false) {
			
			location = city + ", " + street;
		} else {
		
			location = "";
		}
		
		if (houseNumber.equals("") == false) {
			
			location = location + " " + houseNumber;
		}
		
		if (naam != null && !naam.equals("")) {
			
			if (location.equals("")) {
				location = naam;
			} else {
				location = naam + " (" + location + ")";
			}
		}
		
		return location;
	}
	
	protected static void removeAPKReminder(Activity activity, HashMap<String, Object> object) {
		
		//Delete from sharedpreferences
		SharedPreferences prefs = activity.getSharedPreferences("alertsMijnGarage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes both the reminder and its _setting entry, but only when the reminder key exists.
		String id = (String)object.get("id");
		if (prefs.contains(id)) {
		
			editor.remove(id);
			editor.remove(id + "_setting");
			editor.commit();
		}
		
		// Unregister the previous alarm thats set up
    	AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Cancels by rebuilding an equal PendingIntent: the same request code (the parsed id) and
		// an intent with the same action and package. Extras play no part in the match. The id
		// must be numeric.
		Intent intent = new Intent("ReminderBroadcastReceiver");
		intent.setPackage(activity.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, Integer.parseInt((String)object.get("id")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}

	/*
	 * Declare an edit text field to show the keyboard when selected
	 */
	protected static void setKeyboardHandlerEditText(EditText editText, final Activity activity) {
		
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View view, boolean isFocused) {
				// On focus the soft keyboard is requested implicitly; on losing focus it is hidden
				// only if it was shown implicitly.
				InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (isFocused){
				    mgr.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
				} else {
				    mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}};
		editText.setOnFocusChangeListener(onFocusChangeListener);
	}
	
	/*
	 * Declare an edit text field to show the keyboard when selected
	 */
	protected static void setKeyboardHandler(Activity activity, int editTextResId) {

		// The id must name an EditText in the current layout.
		EditText editText = (EditText)activity.findViewById(editTextResId);
		ObjectContainer.setKeyboardHandlerEditText(editText, activity);
	}

	protected static JSONObject getPickedCar(Activity activity) {
		
		SharedPreferences prefs = activity.getSharedPreferences("garage", Context.MODE_PRIVATE);
		// Looks up the stored pickedCar id among the garage entries by their id field. Returns
		// null when nothing is picked or no entry matches; entries without an id are printed and
		// skipped.
		String pickedCar = prefs.getString("pickedCar", "");
		if (!pickedCar.equals("")) {

			JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(activity);
			for (int i = 0; i < mijnGarageArray.length(); i++) {
				
				try {
					JSONObject jsonObject = mijnGarageArray.getJSONObject(i);
					if (jsonObject.getString("id").equals(pickedCar)) {
						
						return jsonObject;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	protected static String getCarTitle(JSONObject jsonObject) {

		return getCarTitle(jsonObject, false);
	}

	protected static String getCarTitle(JSONObject jsonObject, boolean returnNullIfEmpty) {
		
		return getCarTitle(jsonObject, returnNullIfEmpty, false);
	}
	
	protected static String getCarTitle(JSONObject jsonObject, boolean returnNullIfEmpty, boolean getFullTitle) {

		// Missing fields read as empty strings. Without getFullTitle only merk is used, so merk M,
		// handelsbenaming H and kenteken K give 'M K'; with it they give 'M H K'. With nothing
		// known the result is 'onbekende auto', or null when returnNullIfEmpty is set.
		String merk = jsonObject.optString("merk", "");
		String handelsbenaming = jsonObject.optString("handelsbenaming", "");

		String merkModel = "";
		if (!getFullTitle) {
			merkModel = merk;
		} else {
			if (merk.equals("") == false && handelsbenaming.equals("")) {
				
				merkModel = merk;
			} else if (merk.equals("") && handelsbenaming.equals("") == false) {
				
				merkModel = handelsbenaming;
			} else if (merk.equals("") == false && handelsbenaming.equals("") == false) {
				
				merkModel = merk + " " + handelsbenaming;
			}
		}
		String kenteken = jsonObject.optString("kenteken", "");
		String carText;
		if (merkModel.equals("") == false && kenteken.equals("")) {
			
			carText = merkModel;
		} else if (merkModel.equals("") == false && kenteken.equals("") == false) {
			
			carText = merkModel + " " + kenteken;
		} else if (merkModel.equals("") && kenteken.equals("") == false) {
			
			carText = kenteken;
		} else {
			if (returnNullIfEmpty) {
				
				carText = null;
			} else {

				carText = "onbekende auto";
			}
		}
		
		return carText;
	}
	
	//Methods for adding incidents
	protected static void addIncidentHeader(Activity context, int linearLayoutTotalRef, String incidentNo, int imageCount, View.OnClickListener layoutOnClickListener) {
		
		// Adds a grey bar with '#' and the incident number on the left and, when images exist, an
		// underlined photo count on the right: 1 gives '1 foto' and 3 gives '3 foto's'. A given
		// click listener covers the whole bar.
		LinearLayout linearLayoutTotal = (LinearLayout)context.findViewById(linearLayoutTotalRef); 
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setWeightSum(2);
		linearLayout.setBackgroundColor(Color.parseColor("#eaeaea"));
		if (layoutOnClickListener != null)
			linearLayout.setOnClickListener(layoutOnClickListener); 
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.setMargins(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(2), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(0));
		linearLayoutTotal.addView(linearLayout, linearLayoutParams);

		//textViewHead
		TextView textViewHead = new TextView(context);
		textViewHead.setTextColor(Color.parseColor("#666666"));
		textViewHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textViewHead.setText("#" + incidentNo);
		textViewHead.setPadding(ObjectContainer.dpiToPx(8), 0, ObjectContainer.dpiToPx(2), ObjectContainer.dpiToPx(5));
		LinearLayout.LayoutParams linearParamsTextViewHead = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParamsTextViewHead.weight = 1;
		linearLayout.addView(textViewHead, linearParamsTextViewHead);

		//align right
		if (imageCount > 0) {
			
			TextView textViewHead1 = new TextView(context);
			textViewHead1.setTextColor(Color.parseColor("#666666"));
			textViewHead1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textViewHead1.setGravity(Gravity.RIGHT);
			SpannableString content = new SpannableString(imageCount == 1 ? "1 foto" : imageCount + " foto's");
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			textViewHead1.setText(content);
			textViewHead1.setPadding(ObjectContainer.dpiToPx(2), 0, ObjectContainer.dpiToPx(8), 0);
			LinearLayout.LayoutParams linearParamsTextViewHead1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearParamsTextViewHead1.weight = 1;
			linearLayout.addView(textViewHead1, linearParamsTextViewHead1);
		}
	}

	protected static void addTechnicalRow(Activity context, int linearLayoutTotalRef, String indextText, String valueText, String remarks) {
		
		String newValueText = valueText;
		// Remarks are added after a comma, except when the value is exactly 'Anders, zie
		// opmerking', which is replaced by the remarks alone.
		if (remarks != null && !remarks.equals("")) {
			
			//when displaying remarks only but value is "Anders, zie opmerking" show the remark only as the value
			if (newValueText.equals("Anders, zie opmerking")) {
				
				newValueText = remarks;
			} else {
				
				newValueText += (", " + remarks);
			}
		}
		
		addTextRow(context, linearLayoutTotalRef, indextText, newValueText, null, 0, 0);
	}
	
	protected static void addDamageRow(Activity context, int linearLayoutTotalRef, String indextText, String valueText, String remarks, View.OnClickListener layoutOnClickListener, int margin) {
		
		String newValueText = valueText;
		if (remarks != null && !remarks.equals("")) {

			// Remarks are always added after a comma; margin becomes the top margin in raw pixels.
			newValueText += (", " + remarks);
		}
		
		addTextRow(context, linearLayoutTotalRef, indextText, newValueText, layoutOnClickListener, margin, 0);
	}
	
	protected static void addTextRow(Activity context, int linearLayoutTotalRef, String indextText, String valueText, View.OnClickListener layoutOnClickListener, int marginTop, int marginBottom) {
		
		// marginTop and marginBottom are raw pixels used as given, while the side margins are 10
		// dp. Key and value each take half the width.
		LinearLayout linearLayoutTotal = (LinearLayout)context.findViewById(linearLayoutTotalRef); 
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setWeightSum(2);
		linearLayout.setBackgroundColor(Color.parseColor("#eaeaea"));
		if (layoutOnClickListener != null)
			linearLayout.setOnClickListener(layoutOnClickListener); 
		linearLayout.setPadding(0, ObjectContainer.dpiToPx(2), 0, ObjectContainer.dpiToPx(2));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.setMargins(ObjectContainer.dpiToPx(10), marginTop, ObjectContainer.dpiToPx(10), marginBottom);
		linearLayoutTotal.addView(linearLayout, linearLayoutParams);

		//textViewHead
		TextView textViewHead = new TextView(context);
		textViewHead.setTextColor(Color.parseColor("#08253f"));
		textViewHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textViewHead.setTypeface(Typeface.DEFAULT_BOLD);
		textViewHead.setText(indextText);
		textViewHead.setPadding(ObjectContainer.dpiToPx(8), 0, ObjectContainer.dpiToPx(2), 0);
		LinearLayout.LayoutParams linearParamsTextViewHead = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParamsTextViewHead.weight = 1;
		linearLayout.addView(textViewHead, linearParamsTextViewHead);

		//align right
		TextView textViewHead1 = new TextView(context);
		textViewHead1.setTextColor(Color.parseColor("#08253f"));
		textViewHead1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textViewHead1.setText(valueText);
		textViewHead1.setPadding(ObjectContainer.dpiToPx(2), 0, ObjectContainer.dpiToPx(8), 0);
		LinearLayout.LayoutParams linearParamsTextViewHead1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParamsTextViewHead1.weight = 1;
		linearLayout.addView(textViewHead1, linearParamsTextViewHead1);
	}

	protected static void addSubHeader(Activity context, int linearLayoutTotalRef, String title) {
		
		LinearLayout linearLayoutTotal = (LinearLayout)context.findViewById(linearLayoutTotalRef); 

		// Bold 13 sp section title with 15 dp above and 6 dp below.
		TextView textViewHead = new TextView(context);
		textViewHead.setTextColor(Color.parseColor("#08253f"));
		textViewHead.setTypeface(Typeface.DEFAULT_BOLD);
		textViewHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		textViewHead.setText(title);
		textViewHead.setPadding(ObjectContainer.dpiToPx(6), ObjectContainer.dpiToPx(7), ObjectContainer.dpiToPx(6), ObjectContainer.dpiToPx(0));
		LinearLayout.LayoutParams linearParamsTextViewHead = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParamsTextViewHead.setMargins(0, ObjectContainer.dpiToPx(15), 0, ObjectContainer.dpiToPx(6));
		linearLayoutTotal.addView(textViewHead, linearParamsTextViewHead);
	}
	
	protected static ArrayList<JSONObject> sortDamage(HashMap<String, Object> object, String noDamageURL) {
		
		// Groups damageItems into one JSON object per incident number and acceptability, then
		// returns the groups sorted. A missing damage field gives an empty list; a JSONException
		// is printed and the list is returned as built so far.
		ArrayList<JSONObject> newDamageItemList = new ArrayList<JSONObject>();
		
		//sort damage
		String damageString = (String)object.get("damage");
		if (damageString != null) {

			JSONObject newDamageItemsJSON;
			try {
				
				newDamageItemsJSON = new JSONObject();
				JSONObject damageJSON = new JSONObject(damageString);
				JSONArray damageItemsJSON = damageJSON.optJSONArray("damageItems");
				for (int i = 0; i < damageItemsJSON.length(); i++) {
					
					JSONObject damageItemJSON = damageItemsJSON.getJSONObject(i);
					String incidentNo = damageItemJSON.optString("incidentNo");
					String isAcceptable = damageItemJSON.optString("isAcceptable");
					// The key joins incident number and flag, so incident 3 with isAcceptable true
					// gives '3true'. Acceptable and unacceptable items of one incident thus form
					// separate groups.
					String groupNo = incidentNo + isAcceptable;
					
					JSONObject damageItemGroup = newDamageItemsJSON.optJSONObject(groupNo);
					if (damageItemGroup == null) {

						damageItemGroup = new JSONObject();
						newDamageItemsJSON.put(groupNo, damageItemGroup);
						
						damageItemGroup.put("isAcceptable", isAcceptable);
						damageItemGroup.put("incidentNo", incidentNo);
						damageItemGroup.put("groupNo", groupNo);
					} 
					
					JSONArray damageItemGroupItemArray = damageItemGroup.optJSONArray("itemArray");
					if (damageItemGroupItemArray == null) {

						damageItemGroupItemArray = new JSONArray();
						damageItemGroup.put("itemArray", damageItemGroupItemArray);
					}
					damageItemGroupItemArray.put(damageItemJSON);
					
					JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");
					if (imageArray == null) {

						imageArray = new JSONArray();
						damageItemGroup.put("imageArray", imageArray);
					}
					JSONArray imagesJSON = damageItemJSON.optJSONArray("images");
					if (imagesJSON != null) {
						
						for (int j = 0; j < imagesJSON.length(); j++) {
							
							JSONObject imageJSON = imagesJSON.getJSONObject(j);
							String imageFullUrl = imageJSON.optString("imageURL");
							
							//strip down urls from resize url
							
							String resizeUrl = ObjectContainer.configUrlMap.get(ObjectContainer.CONFIG_URL_RESIZE) + "?imageUrl=";
							// Image URLs wrapped in the resize URL are unwrapped to the part after
							// '?imageUrl='; other URLs are kept as they are.
							int resizeUrlLocation = imageFullUrl.indexOf(resizeUrl);
							if (resizeUrlLocation != -1) {
								
								imageFullUrl = imageFullUrl.substring(resizeUrlLocation + resizeUrl.length());
							}
							
							imageArray.put(imageFullUrl);
						}
					} 
				}
				Iterator<?> keys = newDamageItemsJSON.keys();
				while(keys.hasNext()) {
					String key = (String)keys.next();
					JSONObject damageItemGroup = newDamageItemsJSON.optJSONObject(key);
					
					JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");
					if (imageArray == null) {

						imageArray = new JSONArray();
						damageItemGroup.put("imageArray", imageArray);
					}
					// Groups without images get noDamageURL as their single image, so every group
					// has at least one picture.
					if (imageArray.length() == 0) {
						
						imageArray.put(noDamageURL);
					}

					newDamageItemList.add(damageItemGroup);
				}	
				
	            Collections.sort(newDamageItemList, new Comparator<JSONObject>() {

	                @Override
	                public int compare(JSONObject lhs, JSONObject rhs) {
	                	
	    				int returnInt = -1;
						// Acceptable groups come first, then groups are ordered by incident number
						// read as an integer; non-numeric numbers compare as equal. For example
						// 2true, 1false and 3true sort as 2true, 3true, 1false.
						String lhsIsAcceptable = lhs.optString("isAcceptable");
						String rhsIsAcceptable = rhs.optString("isAcceptable");
						if (lhsIsAcceptable.equals("true") && rhsIsAcceptable.equals("false")) {
							
							// bumped to front
							returnInt = -1;
						} else if (lhsIsAcceptable.equals("false") && rhsIsAcceptable.equals("true")) {
							
							returnInt = 1;
						} else {
							
							String lhsIncidentNo = lhs.optString("incidentNo");
							String rhsIncidentNo = rhs.optString("incidentNo");
							try {
								int lhsIncidentNoInt = Integer.parseInt(lhsIncidentNo);
								int rhsIncidentNoInt = Integer.parseInt(rhsIncidentNo);
								
								if (lhsIncidentNoInt < rhsIncidentNoInt) {
									
									returnInt = -1;
								} else if (lhsIncidentNoInt > rhsIncidentNoInt) {
									
									returnInt = 1;
								} else {
									
									returnInt = 0;
								}
								
							} catch (NumberFormatException e) {
								returnInt = 0;
							}
						}
						
						return returnInt;
	                }
	            });
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return newDamageItemList; 
	}

	protected static String getSpiderSummary(JSONObject dict, String seperator) {

		// Builds a one-line summary of a search filter. Empty values and 'alle' are skipped, and
		// from categorie onward '0' is skipped too. merk opens a segment, model and uitvoering
		// follow with spaces, and the other filters add 'Label: value' segments. With separator ',
		// ', merk M, model N and prijs P give 'M N, Prijs: P'.
		String description = "";
		String filterItem;

	    //merk
	    filterItem = dict.optString("merk");
	    if (filterItem != null && !filterItem.equals("") && !filterItem.equals("alle")) {
	    	
	    	description += (seperator + filterItem);
	    }

	    //model
	    filterItem = dict.optString("model");
	    if (filterItem != null && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (" " + filterItem);
	    }

	    //uitvoering
	    filterItem = dict.optString("uitvoering");
	    if (filterItem != null && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (" " + filterItem);
	    }

	    //prijs
	    filterItem = dict.optString("prijs");
	    if (filterItem != null && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Prijs: " + filterItem);
	    }

	    //categorie
	    filterItem = dict.optString("categorie");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }

	    //kilometerstand
	    filterItem = dict.optString("kilometerstand");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Kilometerstand: " + filterItem);
	    }
	    
	    //bouwjaar
	    filterItem = dict.optString("bouwjaar");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Bouwjaar: " + filterItem);
	    }

	    //kleur
	    filterItem = dict.optString("kleur");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Kleur: " + filterItem);
	    }

	    //transmissie
	    filterItem = dict.optString("transmissie");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Transmissie: " + filterItem);
	    }

	    //brandstof
	    filterItem = dict.optString("brandstof");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Brandstof: " + filterItem);
	    }

	    //deuren
	    filterItem = dict.optString("deuren");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Deuren: " + filterItem);
	    }

	    //carrosserie
	    filterItem = dict.optString("carrosserie");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Carrosserie: " + filterItem);
	    }

	    //verbruik
	    filterItem = dict.optString("verbruik");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + "Verbruik: " + filterItem);
	    }

	    //vestiging
	    filterItem = dict.optString("vestiging");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {
	    	
	    	// The vestiging id is shown as its title from the profile's contact array, which must
	    	// exist.
	    	JSONArray vestigingenArray = ObjectContainer.getVestigingenArray();
	    	for (int i = 0; i < vestigingenArray.length(); i++) {
	    		
	    		JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
	    		if (vestigingForLoop.optString("id").equals(filterItem)) {
	    			
			    	description += (seperator + "Vestiging: " + vestigingForLoop.optString("title"));
			    	break;
	    		}
	    	}
	    }

	    //END
	    if (description.equals("") == true) {

	    	// A filter with nothing active gives 'Alle auto's'.
	    	description = "Alle auto's";
	    } 
	    
	    // Removes one leading separator. When merk is empty but model is set, the text starts with
	    // a space instead, and that space is kept.
	    if (description.length() > seperator.length() && description.substring(0, seperator.length()).equals(seperator)) {
	    	
	    	description = description.substring(seperator.length());
	    }
	    
	    return description;
	}
	
	protected static String getSpiderFSSummary(JSONObject dict, String seperator) {

		// Same scheme for lot searches, except that every part, model included, becomes its own
		// segment without a label, and car_age adds 'jaren oud'. With no filters the result is
		// 'Alle kavels'.
		String description = "";
		String filterItem;
		
	    //soort
	    filterItem = dict.optString("soort");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }

	    //merk
	    filterItem = dict.optString("merk");
	    if (filterItem != null && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }

	    //model
	    filterItem = dict.optString("model");
	    if (filterItem != null && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }
	    
	    //kilometerstand
	    filterItem = dict.optString("kilometerstand");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }
	    
	    //car_age
	    filterItem = dict.optString("car_age");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem + " jaren oud");
	    }

	    //kleur
	    filterItem = dict.optString("kleur");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }

	    //transmissie
	    filterItem = dict.optString("transmissie");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }

	    //brandstof
	    filterItem = dict.optString("brandstof");
	    if (filterItem != null && !filterItem.equals("0") && !filterItem.equals("") && !filterItem.equals("alle")) {

	    	description += (seperator + filterItem);
	    }

	    //END
	    if (description.equals("") == true) {

	    	description = "Alle kavels";
	    } 
	    
	    if (description.length() > seperator.length() && description.substring(0, seperator.length()).equals(seperator)) {
	    	
	    	description = description.substring(seperator.length());
	    }
	    
	    return description;
	}

}
