package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MainActivity contains the main menu with the navigation buttons. It also
 * starts all the other activities.
 */
public class MainActivity extends Activity implements OnClickListener, OnParsingDoneListener, OnPushTokenChangedListener {
	
	/**
	 * Set once the loading screen has returned LOADING_DONE, even after a failed dealer switch;
	 * until then processNewIntent starts a configuration load for every intent it does not
	 * otherwise handle, and pushes are deferred through startFromPush instead of being shown at
	 * once.
	 */
	private boolean appLoaded;
	
	/**
	 * Set by the "Bod aanpassen" button of an overbidden push and cleared again inside
	 * loadAanbodFS, which then opens the object in pushInfo with bidding shown instead of the
	 * plain aanbod list.
	 */
	private boolean overbiddenFromPush;
	/**
	 * Makes loadZoekmelder open the spider match list instead of SpiderFSActivity; loadZoekmelder
	 * always resets it, so it affects exactly one call.
	 */
	private boolean loadZoekmelderFromPush;
	/**
	 * Veiling id taken from a veiling push. When it is non-empty, loadAgendaFS opens that
	 * veiling's results directly and then nulls it, so the next agenda tap shows AgendaActivity
	 * again.
	 */
	private String openVeilingId;
	
	/**
	 * Request tags handed to ObjectContainer request calls and passed back to onParsingDone and
	 * onParsingFailed, which branch on them; every tag must stay distinct or results would be
	 * routed to the wrong branch.
	 */
	private static int TAG_LOGIN_FS = 5;
	private static int TAG_VEILING_LIST = 6;
	private static int TAG_SET_DID_SHOW_PROMOTION = 7;
	private static int TAG_SEND_FS_LINK = 8;
	private static int TAG_FS_LOOKUP_VALUES = 9;
	private static int TAG_ACCESSORIES = 10;
	private static int TAG_GET_NOTIFICATION_MESSAGE_ACTION = 11;
	
	/**
	 * Values for actionAfterLogin, naming the screen checkForActionAfterLogin opens once an FS
	 * login and veiling list are available; NOTHING means the login opens no screen.
	 */
	private static final int ACTION_AFTER_LOGIN_NOTHING = 0;
	private static final int ACTION_AFTER_LOGIN_AANBOD_FS = 1;
	private static final int ACTION_AFTER_LOGIN_AGENDA = 2;
	private static final int ACTION_AFTER_LOGIN_ZOEKMELDER = 3;

	private static final int ACTION_AFTER_LOGIN_SEARCH_DIRECT = 5;
	private static final int ACTION_AFTER_LOGIN_MIJN_BIEDINGEN_EN_BEWAARD = 6;

	/**
	 * Menu item ids stored under the "id" key of the icon maps built in setRowBackgrounds. onClick
	 * compares the clicked view's id against these before it tests any R.id value, and
	 * addMenuList's row handler compares against them too, so each value must be unique within
	 * this set.
	 */
	private static final int BTN_AANBOD = 1;
	private static final int BTN_AGENDA = 14;
	private static final int BTN_ALERTS = 15;
	private static final int BTN_CONTACT = 19;
	private static final int BTN_FACEBOOK = 9;
	private static final int BTN_FLEETSELECT = 3;
	private static final int BTN_GEBRUIK = 11;
	private static final int BTN_MIJN_BIEDINGEN_EN_BEWAARD = 16;
	private static final int BTN_MIJN_DEALER = 13;
	private static final int BTN_MIJN_GARAGE = 5;
	private static final int BTN_NIEUW = 17;
	private static final int BTN_OCCASIONS = 18;
	private static final int BTN_ONDERHOUD = 12;
	private static final int BTN_QR_SCANNER = 8;
	private static final int BTN_SEND_MESSAGE = 6;
	private static final int BTN_SETTINGS = 7;
	private static final int BTN_TWITTER = 10;
	private static final int BTN_VRAAG_AANBOD = 4;
	private static final int BTN_ZOEKMELDER = 2;

	/**
	 * Pending destination after a successful FS login, one of the ACTION_AFTER_LOGIN_ values.
	 * checkForActionAfterLogin resets it after use; onParsingDone leaves it alone while a veiling
	 * list fetch or a wrong-password retry is still under way.
	 */
	private int actionAfterLogin;
	
	/**
	 * Tell searchDirect which differentPath to send along (QR scanner, push or neither);
	 * searchDirect clears both once it actually opens the results, so they only affect one search.
	 */
	private boolean loadObjectIdFromPush;
	private boolean loadObjectIdFromQRScanner;
	
	/**
	 * Loading dialog currently shown for a background request. Each cancel listener nulls it, and
	 * the result callbacks only dismiss it while it is non-null; for TAG_SEND_FS_LINK and
	 * TAG_GET_NOTIFICATION_MESSAGE_ACTION a null pd also means the result is not shown at all.
	 */
	private AlertDialog pd;
	
	/**
	 * Set when the user cancels the login progress dialog. onParsingDone then ignores the login
	 * result and onParsingFailed skips its error dialog; showFSLogin resets it to false before
	 * each new attempt.
	 */
	private boolean didCancelLogin = false;

	/**
	 * Created lazily after the first successful configuration load (except for
	 * typeIsOnlyRuttchen()), reused on later loads and stopped in onDestroy.
	 */
	private PushTokenHelper pushTokenHelper;
	
    /**
     * Order matters: Crashlytics is set up first, the launcher check may end the activity,
     * ObjectContainer.init runs before any other ObjectContainer call, the user type and dealer
     * are restored before the layout is set, and processNewIntent runs last so it sees the
     * restored dealer and user type.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		
		// Finish instead of launching a second instance when started from the launcher while not the task root
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only a launcher MAIN intent is dropped; push or deep-link intents reaching a
            // non-root instance carry on with normal startup.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w("", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                ObjectContainer.finishAndSetAnimation(this);
                return;
            }
        }
		
		// Must run before the ObjectContainer getters and setters that follow, which read state it
		// prepares.
		ObjectContainer.init(this);
		
		// Restores the user type saved in the "settings" preferences, falling back to
		// USER_TYPE_CUSTOMER on a first start when nothing is stored.
		SharedPreferences prefs = getSharedPreferences("settings", 0);
		int userType = prefs.getInt("userType", ObjectContainer.USER_TYPE_CUSTOMER); 
		ObjectContainer.setUserType(this, userType, false);
		
		// With no dealer chosen yet the app uses the "autoapp" dealer, the same dealer
		// onActivityResult falls back to when a requested dealer is not found.
		if (ObjectContainer.getDealer(this) == null) {
			ObjectContainer.setDealer(this, "autoapp", true, "");
		}
		
		setContentView(R.layout.main_activity);

		ObjectContainer.checkOrientation(this);
		
		// The activity itself handles these clicks; onClick tells them apart by view id, so the
		// ids of these views must not equal any BTN_ value.
		findViewById(R.id.menuBar).setOnClickListener(this);
		findViewById(R.id.promotionBar).setOnClickListener(this);
		
		findViewById(R.id.dealerNotMasterConfirmTextView).setOnClickListener(this);
		findViewById(R.id.dealerNotMasterReturnTextView).setOnClickListener(this);

		// The promotion bar is only kept when typeIsOnlyFS() holds; tapping it opens the promotion
		// page, clears ObjectContainer.showPromotionUpdate and rebuilds the screen.
		if (!ObjectContainer.typeIsOnlyFS()) {
			findViewById(R.id.promotionBar).setVisibility(View.GONE);
		}
		
		// This layout acts as the FS login/logout toggle handled in onClick.
		findViewById(R.id.dealerFSWelcomeLayout).setOnClickListener(this);
		
        // Handles push extras or a deep link carried by the launch intent and, when neither
        // started a load and the app is not loaded yet, loads the current dealer's configuration.
        // The menu itself is only built once the loading screen returns.
        processNewIntent(getIntent());
        
        // Logs the start only for the three known user types; any other stored value logs nothing.
        if (userType == ObjectContainer.USER_TYPE_CUSTOMER) { 
        	ObjectContainer.log(this, "Home", "Start user", "customer");
        } else if (userType == ObjectContainer.USER_TYPE_FLEETSELECT) {
        	ObjectContainer.log(this, "Home", "Start user", "fleetselect");
        } else if (userType == ObjectContainer.USER_TYPE_DEALER) {
        	ObjectContainer.log(this, "Home", "Start user", "dealer: " + ObjectContainer.getDealer(this));
        }
    }
	
	@Override
	protected void onResume () {
		super.onResume();
		
		// Runs on every return to the home screen, not only on first start.
		ObjectContainer.trackPage(this, "home");
		
    	SharedPreferences prefs = getSharedPreferences("settings", 0);
        // "didDisableW" is a one-shot flag: the notice is shown once and the key removed right
        // away, so later resumes skip it.
        if (prefs.getBoolean("didDisableW", false)) {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle("Bericht van Autobedrijf Voorbeeld");
        	alert.setMessage("Onze vernieuwde site is sinds kort adaptief aan alle devices. Deze app is daarmee overbodig geworden. Wij verwijzen u graag door naar www.voorbeeld.example");
		  	alert.setPositiveButton("OK", null);
		  	alert.show();
		  	
		  	Editor editor = prefs.edit();
			editor.remove("didDisableW");
			editor.commit();
        }
	}

    /**
	 * If a zoekmelder is opened from a QR-code or zoekmelder page on our website, this code from this method is called, which opens the zoekmelder.
	 * @param objectId
	 */
	private void loadZoekmelderFromCode(String objectId) {
		// Passes the code unchanged as "searchProfileRequestCode" to SpiderActivity. Called from
		// processNewIntent when the link's dealer is already active, and from onActivityResult
		// once a dealer switch for a zoekmelder link has finished loading.
		Intent myIntent = new Intent(this, SpiderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("searchProfileRequestCode", objectId);		
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}
	
    /**
	 * Add a list of white icons with texts in a dark grey bar.
	 * @param iconList
	 * @param linearLayout
	 */
	private void addMenuList(ArrayList<HashMap<String, Object>> iconList, LinearLayout linearLayout) {
		// Each entry must hold Integer "id" and "icon" and String "text" and "subtitle"; a missing
		// "id" or "icon" fails on unboxing. counter only adds a separator before every row after
		// the first, so three entries give three rows and two separator lines.
		int counter = 0;
		for (final HashMap<String, Object> iconMapInstance : iconList) {
			final int itemId = (Integer) iconMapInstance.get("id");
			
			if (counter > 0) {
				// Separator line one pixel tall, inset 10dp on each side and capped at 400dp like
				// the rows, so it lines up with them on wide screens.
				MaxWidthLinearLayout seperatorView = new MaxWidthLinearLayout(MainActivity.this, ObjectContainer.dpiToPx(400));
				seperatorView.setBackgroundColor(Color.parseColor("#D8D9D1"));
				
				LinearLayout.LayoutParams seperatorViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				seperatorViewParams.setMargins(ObjectContainer.dpiToPx(10), 0, ObjectContainer.dpiToPx(10), 0);
				seperatorViewParams.gravity = Gravity.CENTER_HORIZONTAL;
				linearLayout.addView(seperatorView, seperatorViewParams);
			}
			
			MaxWidthLinearLayout rowLayout = new MaxWidthLinearLayout(MainActivity.this, ObjectContainer.dpiToPx(400));
			// The handler captures itemId; only BTN_OCCASIONS, BTN_NIEUW and BTN_CONTACT lead
			// anywhere, so a row with any other id does nothing when tapped.
			rowLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemId == BTN_OCCASIONS) {
						Intent myIntent = new Intent(MainActivity.this, SearchResultsActivity.class);
						Bundle bundle = new Bundle();
						HashMap<String, String> filter = new HashMap<String, String>();
						
						// Copies every saved "searchDict" preference into the filter; the cast
						// assumes all stored values are Strings, so any other stored type fails
						// with ClassCastException.
						Map<String,?> prefsMap = (Map<String,?>) getSharedPreferences("searchDict", 0).getAll(); 
				        Iterator<String> itr = prefsMap.keySet().iterator(); 
				        while (itr.hasNext()) {
				        	String filterKey = itr.next();
				        	filter.put(filterKey, (String) prefsMap.get(filterKey));
				        }
						
				        // A fixed merk default is used only when no search was saved at all; a
				        // saved search keeps its own merk and other keys.
				        if (filter.size() == 0) {
				        	filter.put("merk", "Mercedes-Benz");
						}
				        	 
				        filter.put("categorie", "Occasion");
				        
				        //we add categorie = occasion, overriding older values, which is what we want
				        
				        bundle.putSerializable("filter", filter);
						myIntent.putExtras(bundle);
						
						// Request code 0 is used for every sub-screen here; onActivityResult tells
						// results apart by resultCode, not requestCode, except for the barcode
						// scanner.
						startActivityForResult(myIntent, 0);
					} else if (itemId == BTN_NIEUW) {
						Intent myIntent = new Intent(MainActivity.this, SearchResultsActivity.class);
						Bundle bundle = new Bundle();
						HashMap<String, String> filter = new HashMap<String, String>();
						
						// Same filter construction as the occasions row, with "categorie" forced
						// to "Nieuw" instead.
						Map<String,?> prefsMap = (Map<String,?>) getSharedPreferences("searchDict", 0).getAll(); 
				        Iterator<String> itr = prefsMap.keySet().iterator(); 
				        while (itr.hasNext()) {
				        	String filterKey = itr.next();
				        	filter.put(filterKey, (String) prefsMap.get(filterKey));
				        }
						
				        if (filter.size() == 0) {
				        	filter.put("merk", "Mercedes-Benz");
						}
				        	 
				        filter.put("categorie", "Nieuw");
				        
				        //we add categorie = nieuw, overriding older values, which is what we want
				        
				        bundle.putSerializable("filter", filter);
						myIntent.putExtras(bundle);
						
						startActivityForResult(myIntent, 0);
					} else if (itemId == BTN_CONTACT) { 
						// Builds a popup with a vestiging picker above a detail area;
						// ObjectContainer.loadVestiging fills that layout for whichever vestiging
						// is selected.
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			    		final View layout = inflater.inflate(R.layout.item_detail_contact_v2, null);
			    		layout.findViewById(R.id.popupWindowInnerLayout).setBackgroundColor(ObjectContainer.getNonWhiteColor());
			    		
			    		ArrayList<String> adapterList = new ArrayList<String>();
						// Needs getVestigingenArray() to be non-null with at least one object
						// entry, because the first entry is loaded unconditionally further on.
						final JSONArray vestigingenArray = ObjectContainer.getVestigingenArray();
						ArrayList<JSONObject> filteredVestigingenArray = new ArrayList<JSONObject>();
				        
						for (int i = 0; i < vestigingenArray.length(); i++) {
							JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
							String vestigingName = vestigingForLoop.optString("title");
					    	// The label only upper-cases the first character, e.g. a title "abc"
					    	// is listed as "Abc"; titles must be at least one character long for
					    	// substring(0, 1).
					    	adapterList.add(vestigingName.substring(0, 1).toUpperCase() + vestigingName.substring(1));
					    	
					    	// Kept in the same order as adapterList, so index 0 in both lists
					    	// refers to the same vestiging.
					    	filteredVestigingenArray.add(vestigingForLoop);
						}	

						RelativeLayout filterItemVestiging = (RelativeLayout) layout.findViewById(R.id.filterItemVestiging);
				    	TextView filterItemVestigingIndexTextView = (TextView) layout.findViewById(R.id.filterItemVestigingIndexTextView);
				    	TextView filterItemVestigingValueTextView = (TextView) layout.findViewById(R.id.filterItemVestigingValueTextView);
				    	TextView popupWindowVestigingHeaderTextView = (TextView) layout.findViewById(R.id.popupWindowVestigingHeaderTextView);
				    	popupWindowVestigingHeaderTextView.setVisibility(View.GONE);
						
						ObjectContainer.setFont(MainActivity.this, filterItemVestigingIndexTextView, true);
						ObjectContainer.setFont(MainActivity.this, filterItemVestigingValueTextView);
						
						FilterItem filterItem = new FilterItem();
				    	filterItem.setFilterItemLayout(filterItemVestiging);
				    	filterItem.setItemList(adapterList);
	        			filterItem.setAddEmptyChoice(false);
			    		filterItem.doNotShowOKAndEraseBtns = true;
			    		filterItem.setItemObjectList(null);
	        			filterItem.setItemSelectedTextView(filterItemVestigingValueTextView);
	        			filterItem.setActivity(MainActivity.this);
	        			filterItem.setFilterItemListener(new FilterItemListener() {
	    		    		@Override
	    		    		public void itemPicked(FilterItem filterItem, String item) {
	    		    			// Maps the picked label back to a vestiging by case-insensitive
	    		    			// title comparison, which is why the capitalized label still
	    		    			// matches the raw title; with duplicate titles the first one in
	    		    			// the array wins.
	    		    			for (int i = 0; i < vestigingenArray.length(); i++) {
	    		    				JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
	    		    				if (item.equalsIgnoreCase(vestigingForLoop.optString("title"))) {
	    		    					ObjectContainer.loadVestiging(MainActivity.this, vestigingForLoop.optString("id"), layout, true, null, 0);
	    		    					break;
	    		    				}
	    		    			}
	    		    		}
	    		    	});
	        			filterItem.setTitle("Vestiging");
	        			filterItemVestiging.setOnClickListener(filterItem);
	        			
	        			//load first vestiging
	        			ObjectContainer.loadVestiging(MainActivity.this, filteredVestigingenArray.get(0).optString("id"), layout, true, null, 0);
	        			// The first title is shown as stored, without the capitalization used for
	        			// the picker labels.
	        			filterItem.getItemSelectedTextView().setText(filteredVestigingenArray.get(0).optString("title"));
	        			
			    		//if user has 1 vestiging
			    		if (filteredVestigingenArray.size() == 1) {
			    			// With a single vestiging there is nothing to choose, so the picker
			    			// row is hidden and only its details show.
			    			filterItemVestiging.setVisibility(View.GONE);
			    		} else {
			    			filterItemVestiging.setVisibility(View.VISIBLE);
			    		}
				    	
			    		// Focusable popup sized to its content and centred over contentLayout.
			    		final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
						popupWindow.setBackgroundDrawable(new BitmapDrawable());
						popupWindow.showAtLocation((View) findViewById(R.id.contentLayout), Gravity.CENTER, 0, 0);
			            popupWindow.update();
					}
				}
				});
			// Rows span the width but MaxWidthLinearLayout caps them at 400dp; they are centred
			// with 10dp above and below.
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			rowLayoutParams.topMargin = ObjectContainer.dpiToPx(10);
			rowLayoutParams.bottomMargin = ObjectContainer.dpiToPx(10);
			rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			
			linearLayout.addView(rowLayout, rowLayoutParams);
			
			// The icon column is a fixed 150dp wide and the text block sits vertically centred
			// beside it.
			ImageView imageView = new ImageView(MainActivity.this);
			imageView.setImageResource((Integer) iconMapInstance.get("icon"));
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(ObjectContainer.dpiToPx(150), LayoutParams.WRAP_CONTENT);
			rowLayout.addView(imageView, imageViewParams);
			
			LinearLayout textLayout = new LinearLayout(MainActivity.this);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			rowLayout.addView(textLayout, textLayoutParams);
			
			TextView textView = new TextView(MainActivity.this);
			// Title at size 20 and subtitle at size 11, both in the light grey used for the
			// separators; font padding is off so the two lines sit close together.
			ObjectContainer.setFontWithSize(MainActivity.this, textView, 20);
			textView.setTextColor(Color.parseColor("#D8D9D1"));
			textView.setText((String) iconMapInstance.get("text"));
			textView.setIncludeFontPadding(false);
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textLayout.addView(textView, textViewParams);
			
			TextView textView1 = new TextView(MainActivity.this);
			ObjectContainer.setFontWithSize(MainActivity.this, textView1, 11);
			textView1.setTextColor(Color.parseColor("#D8D9D1"));
			textView1.setText((String) iconMapInstance.get("subtitle"));
			textView1.setIncludeFontPadding(false);
			LinearLayout.LayoutParams textViewParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textLayout.addView(textView1, textViewParams1);
			
			counter++;
		}
	}
    
    /**
	 * Set the background images and add buttons and filters.
	 */
	private void setRowBackgrounds() {
		((ViewGroup) findViewById(R.id.row1Layout)).removeAllViews();
		((ViewGroup) findViewById(R.id.row2Layout)).removeAllViews();
		((ViewGroup) findViewById(R.id.row3Layout)).removeAllViews();
		
		// The three menu rows are cleared first so repeated refreshes do not stack items; the
		// typeIsOnlyRuttchen() branch replaces contentInnerLayout completely with a banner and a
		// three-row list.
		ArrayList<HashMap<String, Object>> iconList = new ArrayList<HashMap<String, Object>>();
		
		// Shared between the branches: the customer/dealer branch replaces it for the Garage item,
		// the FS branch fills this first instance for Aanbod.
		HashMap<String, Object> iconMap = new HashMap<String, Object>();
		
		if (ObjectContainer.typeIsOnlyRuttchen()) {
			RelativeLayout contentInnerLayout = (RelativeLayout) findViewById(R.id.contentInnerLayout);
			contentInnerLayout.removeAllViews();
			
			LinearLayout contentInnerLinearLayout = new LinearLayout(this);
			contentInnerLinearLayout.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams contentInnerLinearLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contentInnerLayout.addView(contentInnerLinearLayout, contentInnerLinearLayoutParams);
			
			ImageView imageView = new ImageView(MainActivity.this);
			imageView.setAdjustViewBounds(true);
			imageView.setImageResource(R.drawable.banner);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			
			// Scales the banner to the screen width while keeping its aspect ratio; e.g. a 720px
			// wide screen and a 360x120 drawable give a factor of 2.0 and a view height of 240px.
			Matrix matrix = new Matrix();
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			int widthPx = displayMetrics.widthPixels;
			
			float imageWidth = imageView.getDrawable().getIntrinsicWidth();
			float imageHeight = imageView.getDrawable().getIntrinsicHeight();
			
			float scaleFactorX = widthPx/imageWidth;
			
			matrix.reset();
			matrix.postScale(scaleFactorX, scaleFactorX);
			imageView.setImageMatrix(matrix);
			
			// The view height is set explicitly from the scaled image height, because a MATRIX
			// scale type only transforms the drawable and does not resize the view.
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (imageHeight * scaleFactorX));
			contentInnerLinearLayout.addView(imageView, imageViewParams);
			
			// Entries carry text, subtitle, icon and id as addMenuList expects; no "row" key is
			// needed on this path.
			HashMap<String, Object> iconMap1 = new HashMap<String, Object>();
			iconMap1.put("text", "nieuw");
			iconMap1.put("subtitle", "nieuw op voorraad");
			iconMap1.put("icon", R.drawable.home_nieuw);
			iconMap1.put("id", BTN_NIEUW);
			iconList.add(iconMap1);
			
			HashMap<String, Object> iconMap2 = new HashMap<String, Object>();
			iconMap2.put("text", "occasions");
			iconMap2.put("subtitle", "van occasion tot SterOccasion");
			iconMap2.put("icon", R.drawable.home_occasion);
			iconMap2.put("id", BTN_OCCASIONS);
			iconList.add(iconMap2);
			
			HashMap<String, Object> iconMap3 = new HashMap<String, Object>();
			iconMap3.put("text", "contact");
			iconMap3.put("subtitle", "onze vestigingen");
			iconMap3.put("icon", R.drawable.home_contact);
			iconMap3.put("id", BTN_CONTACT);
			iconList.add(iconMap3);
			
			addMenuList(iconList, contentInnerLinearLayout);
	    } else {
	    	// Extra 20dp top padding only for FS users on screens that are not small.
	    	if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT && !ObjectContainer.isSmallScreen()) {
	    		findViewById(R.id.row1Layout).setPadding(0, ObjectContainer.dpiToPx(20), 0, 0);
	    	}
	    	
			// Customer and dealer users share the same four items; "row" holds the row layout id
			// handed to ObjectContainer.fillRows for each item.
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_CUSTOMER ||
					ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
				HashMap<String, Object> iconMap1 = new HashMap<String, Object>();
				iconMap1.put("text", "Ritten");
				iconMap1.put("icon", R.drawable.icon_ritten);
				iconMap1.put("row", R.id.row1Layout);
				iconMap1.put("id", BTN_GEBRUIK);
				iconList.add(iconMap1);
				
				HashMap<String, Object> iconMap2 = new HashMap<String, Object>();
				iconMap2.put("text", "Onderhoud");
				iconMap2.put("icon", R.drawable.icon_onderhoud);
				iconMap2.put("row", R.id.row1Layout);
				iconMap2.put("id", BTN_ONDERHOUD);
				iconList.add(iconMap2);
				
				iconMap = new HashMap<String, Object>();
				iconMap.put("text", "Garage");
				iconMap.put("icon", R.drawable.icon_mijn_garage);
				iconMap.put("row", R.id.row1Layout);
				iconMap.put("id", BTN_MIJN_GARAGE);
				iconList.add(iconMap);
				
				HashMap<String, Object> iconMap3 = new HashMap<String, Object>();
				iconMap3.put("text", "Mijn dealer");
				iconMap3.put("icon", R.drawable.icon_mijn_dealer);
				iconMap3.put("row", R.id.row2Layout);
				iconMap3.put("id", BTN_MIJN_DEALER);
				iconList.add(iconMap3);
			} else if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
				// FS users get six items, three in the first row and three in the second.
				iconMap.put("text", "Aanbod");
				iconMap.put("icon", R.drawable.icon_fs_aanbod);
				iconMap.put("row", R.id.row1Layout);
				iconMap.put("id", BTN_AANBOD);
				iconList.add(iconMap);
				
				HashMap<String, Object> iconMap1 = new HashMap<String, Object>();
				iconMap1.put("text", "Agenda");
				iconMap1.put("icon", R.drawable.icon_agenda);
				iconMap1.put("row", R.id.row1Layout);
				iconMap1.put("id", BTN_AGENDA);
				iconList.add(iconMap1);
				
				HashMap<String, Object> iconMap2 = new HashMap<String, Object>();
				iconMap2.put("text", "Zoekagent");
				iconMap2.put("icon", R.drawable.icon_zoekmelder);
				iconMap2.put("row", R.id.row1Layout);
				iconMap2.put("id", BTN_ZOEKMELDER);
				iconList.add(iconMap2);
				
				HashMap<String, Object> iconMap3 = new HashMap<String, Object>();
				iconMap3.put("text", "Instellingen");
				iconMap3.put("icon", R.drawable.icon_instellingen);
				iconMap3.put("row", R.id.row2Layout);
				iconMap3.put("id", BTN_SETTINGS);
				iconList.add(iconMap3);
				
				HashMap<String, Object> iconMap4 = new HashMap<String, Object>();
				iconMap4.put("text", "QR-scanner");
				iconMap4.put("icon", R.drawable.icon_qr);
				iconMap4.put("row", R.id.row2Layout);
				iconMap4.put("id", BTN_QR_SCANNER);
				iconList.add(iconMap4);
				
				HashMap<String, Object> iconMap5 = new HashMap<String, Object>();
				iconMap5.put("text", "Biedingen\n& bewaard");
				iconMap5.put("icon", R.drawable.icon_biedingenbewaard);
				iconMap5.put("row", R.id.row2Layout);
				iconMap5.put("id", BTN_MIJN_BIEDINGEN_EN_BEWAARD);
				iconList.add(iconMap5);
			}
			
			// Only the non-Ruttchen branch goes through fillRows, which receives this activity as
			// click listener, so taps on these buttons arrive in onClick.
			ObjectContainer.fillRows(this, this, iconList);
		}
		
		// Footer colour falls back to #EFEFEF when the dealer profile has no footerColor; a
		// present value must be a string Color.parseColor accepts, e.g. "#336699", or parsing
		// throws.
		ViewGroup contactBar = (ViewGroup) findViewById(R.id.contactBar);
		String footerColor = ObjectContainer.getDealerProfile().optString("footerColor");
		
		int footerColorInt = Color.parseColor("#EFEFEF");
		if (footerColor != null && !footerColor.equals("")) {
			footerColorInt = Color.parseColor(footerColor);
		}
		
		contactBar.setBackgroundColor(footerColorInt);
	}
	
	/**
	 * True when each RGB channel of pixel differs from the given colour by less than 3; e.g. pixel
	 * 0xFF0A0A0A matches (10, 12, 9) but not (10, 13, 10), since a difference of 3 fails the test.
	 */
	private static boolean match(int pixel, int colorR, int colorG, int colorB) {
		int threshold = 3;
		if (Math.abs(Color.red(pixel) - colorR) < threshold
				&& Math.abs(Color.green(pixel) - colorG) < threshold
				&& Math.abs(Color.blue(pixel) - colorB) < threshold)
			return true;
		else
			return false;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker, then any push token retrieval still running, so neither keeps going
        // after the activity is gone.
        ObjectContainer.stopTracker(this);
        
        if (pushTokenHelper != null) {
        	pushTokenHelper.stopRetrievingPushToken();
        }
    }
	
	/**
	 * Set by a spider push for another dealer. After that dealer's configuration loads,
	 * onActivityResult opens its spider matches for customers and clears the flag.
	 */
	private boolean showSpiderResultsOnLoadingDone;
	
	//Push specific
	private String pushMessage;
	/**
	 * Object id taken from the push extras, 0 when absent; it is handed to searchDirect as a
	 * decimal string.
	 */
	private int pushAppId;

	/**
	 * Convenience overloads; every flag left out defaults to false.
	 */
	private void startLoadingConfig (String dealer) {
		startLoadingConfig(dealer, false);
	}
	
	private void startLoadingConfig (String dealer, boolean showErrorDialog) {
		startLoadingConfig(dealer, showErrorDialog, false);
	}
	
	private void startLoadingConfig (String dealer, boolean showErrorDialog, boolean loggedInAsDealer) {
		startLoadingConfig(dealer, showErrorDialog, loggedInAsDealer, false);
	}
	
	/**
	 * Every configuration load goes through LoadingScreenActivity. Its answer arrives in
	 * onActivityResult with resultCode LOADING_DONE, where dealer, showErrorDialog and
	 * loggedInAsDealer are read back from the result to retry a failed first load.
	 */
	private void startLoadingConfig (String dealer, boolean showErrorDialog, boolean loggedInAsDealer, boolean saveDealer) {
		Intent myIntent = new Intent(this, LoadingScreenActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dealer", dealer);
		bundle.putBoolean("showErrorDialog", showErrorDialog);
		bundle.putBoolean("loggedInAsDealer", loggedInAsDealer);
		bundle.putBoolean("saveDealer", saveDealer);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * startFromPush defers handleRemoteNotification until the configuration is loaded;
	 * loadAppSpecificId and loadAppSpecificType hold a deep-link, QR or push target to open after
	 * a dealer switch or FS login.
	 */
	private boolean startFromPush;
	private String loadAppSpecificId;
	private String loadAppSpecificType;
	
	private void loadAanbodFS() {
		// The filter map is put into the bundle before it is filled; the later puts still arrive
		// because the bundle keeps a reference to the map and the intent is only serialized when
		// startActivityForResult sends it.
		Intent myIntent = new Intent(this, SearchResultsActivity.class);
		Bundle bundle = new Bundle();
		HashMap<String, String> filter = new HashMap<String, String>();
		bundle.putSerializable("filter", filter);
		bundle.putInt("type", ObjectContainer.RESULT_TYPE_FS);
		if (overbiddenFromPush) {
			bundle.putBoolean("showBiddingInDetailView", true);
			bundle.putBoolean("showDetailsIfOneResult", true);
			bundle.putBoolean("noToolBar", true);
			// Opens the overbidden object through the bookmarks filter, using pushInfo as its id
			// list, straight into the detail view with bidding shown.
			filter.put("bookmarks", "true");
			filter.put("bookmarksString", pushInfo);
			
			// Reset so a later ordinary aanbod tap opens the plain list again.
			overbiddenFromPush = false;
		}
		bundle.putString("differentPath", "/aanbod");
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
		checkForDisplayTip();
	}
	
	private void loadMijnBiedingenEnBewaardFS() {
		// FS biedingen & bewaard list without a toolbar; reached from the menu, after a login, or
		// from a message_action push.
		Intent myIntent = new Intent(this, SearchResultsActivity.class);
		Bundle bundle = new Bundle();
		HashMap<String, String> filter = new HashMap<String, String>();
		bundle.putSerializable("filter", filter);
		bundle.putBoolean("noToolBar", true);
		bundle.putInt("type", ObjectContainer.RESULT_TYPE_FS);
		filter.put("mijnBiedingenEnBewaard", "true");
		bundle.putString("differentPath", "/biedingen & bewaard");
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
		checkForDisplayTip();
	}
	
	private void loadAgendaFS() {
		// A pending veiling id opens that veiling's results directly; otherwise AgendaActivity
		// opens. The home tip is only offered on the agenda path.
		if (openVeilingId != null && !openVeilingId.equals("")) {
			// to veiling X
			Intent myIntent = new Intent(this, SearchResultsActivity.class);
			Bundle bundle = new Bundle();
			HashMap<String, String> filter = new HashMap<String, String>();
	        filter.put("veiling", openVeilingId);
	        bundle.putSerializable("filter", filter);
	        bundle.putInt("type", ObjectContainer.RESULT_TYPE_FS);
	        myIntent.putExtras(bundle);
	        startActivityForResult(myIntent, 0);
	        openVeilingId = null;
		} else {
			Intent myIntent = new Intent(this, AgendaActivity.class);
			Bundle bundle = new Bundle();
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		}
	}
	
	private void loadZoekmelder() {
		// After a push this opens the spider match list for the fixed FS dealer key, filtered by
		// the stored deviceID when one is saved; otherwise SpiderFSActivity opens, for FS and
		// non-FS users alike.
		if (loadZoekmelderFromPush) {
			Intent myIntent = new Intent(this, SearchResultsActivity.class);
			Bundle bundle = new Bundle();
			HashMap<String, String> filter = new HashMap<String, String>();
			filter.put("spider", "1");
			filter.put("dealer", "fleetselect");
			SharedPreferences prefs = getSharedPreferences("settings", 0);
			String deviceID = prefs.getString("deviceID", null);
			if (deviceID != null) {
				filter.put("deviceID", deviceID);
			}
			bundle.putSerializable("filter", filter);
			// Two result type flags combined with bitwise OR; this relies on the RESULT_TYPE_
			// constants being distinct bits.
			bundle.putInt("type", ObjectContainer.RESULT_TYPE_MATCHES | ObjectContainer.RESULT_TYPE_FS);
			bundle.putBoolean("noToolBar", true);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
		} else {
			Intent myIntent = new Intent(this, SpiderFSActivity.class);
			Bundle bundle = new Bundle();
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		}
		loadZoekmelderFromPush = false;
	}
	
	private void checkForDisplayTip() {
		// Shows the home tip once per install: "didShowHomeTip" is committed right after the first
		// showing, so later calls do nothing.
		SharedPreferences prefs = getSharedPreferences("settings", 0);
		if (!prefs.getBoolean("didShowHomeTip", false)) {
			Toast toast = Toast.makeText(this, "Tip! Via het logo kunt u altijd snel terug naar het beginscherm", Toast.LENGTH_LONG);
			toast.show();
			
			Editor editor = prefs.edit();
			editor.putBoolean("didShowHomeTip", true);
			editor.commit();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Menu buttons are matched on BTN_ ids and the fixed layout views on R.id values, all in
		// one else-if chain.
		int viewId = v.getId();
		String tag = (String) v.getTag();
		
		if (viewId == BTN_AANBOD) {
			ObjectContainer.log(this, "home", "navigatie", "aanbod");
			// FS users need a stored login and a loaded veiling list. Otherwise the screen is
			// parked in actionAfterLogin: a user who is not logged in sees the welcome choice
			// first, a logged-in user without veiling list logs in again to fetch it.
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
				SharedPreferences prefs = getSharedPreferences("fslogin", 0);
				boolean loggedIn = prefs.getBoolean("loggedIn", false);
				if (ObjectContainer.getVeilingList() != null && loggedIn) {
					loadAanbodFS();
				} else {
					actionAfterLogin = ACTION_AFTER_LOGIN_AANBOD_FS;
					
					if (!loggedIn) {
						showFSWelcomeMessage();
					} else {
						showFSLogin();	
					}
				}
			} else {
				// Other user types open the stock list directly with an empty filter.
				Intent myIntent = new Intent(this, SearchResultsActivity.class);
				Bundle bundle = new Bundle();
				HashMap<String, String> filter = new HashMap<String, String>();
				bundle.putSerializable("filter", filter);
				bundle.putString("differentPath", "/voorraad");
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 0);
				checkForDisplayTip();
			}
		} else if (viewId == BTN_AGENDA) {
			ObjectContainer.log(this, "home", "navigatie", "agenda");
			
			// Same login gate as aanbod, applied without a user type check.
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			boolean loggedIn = prefs.getBoolean("loggedIn", false);
			
			if (ObjectContainer.getVeilingList() != null && loggedIn) {
				loadAgendaFS();
			} else {
				actionAfterLogin = ACTION_AFTER_LOGIN_AGENDA;
				if (!loggedIn) {
					showFSWelcomeMessage();
				} else {
					showFSLogin();	
				}
			}
		} else if (viewId == BTN_MIJN_BIEDINGEN_EN_BEWAARD) {
			ObjectContainer.log(this, "home", "navigatie", "biedingen en bewaard");
			
			// Same login gate, parking ACTION_AFTER_LOGIN_MIJN_BIEDINGEN_EN_BEWAARD when it cannot
			// open yet.
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			boolean loggedIn = prefs.getBoolean("loggedIn", false);
			
			if (ObjectContainer.getVeilingList() != null && loggedIn) {
				loadMijnBiedingenEnBewaardFS();
			} else {
				actionAfterLogin = ACTION_AFTER_LOGIN_MIJN_BIEDINGEN_EN_BEWAARD;
				if (!loggedIn) {
					showFSWelcomeMessage();
				} else {
					showFSLogin();	
				}
			}
		} else if (viewId == BTN_ALERTS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("todo").setTitle("").setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else if (viewId == BTN_ZOEKMELDER) {
			ObjectContainer.log(this, "home", "navigatie", "zoekagent");
			// Only FS users pass the login gate; others call loadZoekmelder directly.
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
				SharedPreferences prefs = getSharedPreferences("fslogin", 0);
				boolean loggedIn = prefs.getBoolean("loggedIn", false);
				if (ObjectContainer.getVeilingList() != null && loggedIn) {
					loadZoekmelder();
				} else {
					actionAfterLogin = ACTION_AFTER_LOGIN_ZOEKMELDER;
					if (!loggedIn) {
						showFSWelcomeMessage();
					} else {
						showFSLogin();	
					}
				}
			} else {
				loadZoekmelder();
			}
		} else if (viewId == BTN_QR_SCANNER) {
			ObjectContainer.log(this, "home", "navigatie", "qr-scanner");
			
			// initiateScan returns a dialog only when no scanner app is installed, and its texts
			// are then replaced. Otherwise the scan has started and the progress bar stays visible
			// until onActivityResult hides it.
			IntentIntegrator intentIntegrator = new IntentIntegrator(this);
			AlertDialog alertDialog = intentIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
			if (alertDialog != null) {
				alertDialog.setTitle("Barcode Scanner installeren?");
				alertDialog.setMessage("Om barcodes te kunnen scannen, moet Barcode Scanner worden geïnstalleerd. Wilt u dat nu doen?");
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Ja");
				alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Nee");
			} else {
				if (findViewById(R.id.progressBar) != null) {
				 
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				}
			}
		} else if (viewId == BTN_VRAAG_AANBOD) {
			// Opens the vraag & aanbod matches with a fixed path and no user type check.
			Intent myIntent = new Intent(this, MatchesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", "/vraag & aanbod");
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		} else if (viewId == BTN_SETTINGS) {
			ObjectContainer.log(this, "home", "navigatie", "instellingen");
			checkForDisplayTip();
			
			// Settings may end with CONTENT_TYPE_CHANGED, which onActivityResult answers by
			// rebuilding the screen.
			Intent myIntent = new Intent(this, SettingsActivity.class);
			Bundle bundle = new Bundle();
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
		} else if (viewId == BTN_FACEBOOK || 
				viewId == BTN_TWITTER) {
			// These buttons have no action here.
		} else if (viewId == BTN_GEBRUIK) {
			ObjectContainer.log(this, "home", "navigatie", "gebruik");
			Intent myIntent = new Intent(this, GebruikOnderhoudActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudActivity.TYPE_GEBRUIK);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		} else if (viewId == BTN_MIJN_DEALER) {
			// The log label depends on whether the fallback "autoapp" dealer is active.
			ObjectContainer.log(this, "home", "navigatie", ObjectContainer.getDealer(this).equals("autoapp") ? "autobedrijf instellen" : "aanbod en service");
			Intent myIntent = new Intent(this, GebruikOnderhoudActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudActivity.TYPE_MIJN_DEALER);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		} else if (viewId == BTN_MIJN_GARAGE) {
			ObjectContainer.log(this, "home", "navigatie", "garage");
			Intent myIntent = new Intent(this, GarageActivity.class);
			Bundle bundle = new Bundle();
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		} else if (viewId == BTN_ONDERHOUD) {
			ObjectContainer.log(this, "home", "navigatie", "onderhoud");
			Intent myIntent = new Intent(this, GebruikOnderhoudActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", GebruikOnderhoudActivity.TYPE_ONDERHOUD);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			checkForDisplayTip();
		} else if (viewId == BTN_SEND_MESSAGE) {			
			// Only in dev mode does this open SendMessageActivity; otherwise an information dialog
			// offers a mail intent for feedback.
			if (ObjectContainer.devModeEnabled) {
				Intent myIntent = new Intent(this, SendMessageActivity.class);
				Bundle bundle = new Bundle();
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 0);
				checkForDisplayTip();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("In een volgende versie kunt u hier een bericht sturen naar uw klanten. Zij ontvangen direct een bericht op hun smartphone of tablet en blijven zo in contact met u, hun dealer.\n\nHeeft u nog tips of idee?n? Laat het ons weten!").setTitle("")
						.setPositiveButton("Geef feedback", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent emailIntent = new Intent(Intent.ACTION_VIEW);
								Uri data = Uri.parse("mailto:feedback@app.example?subject=Feedback op de Auto App");
								emailIntent.setData(data);
								startActivity(emailIntent);
							}
						}).setNegativeButton("Terug", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (viewId == R.id.dealerNotMasterConfirmTextView) {
			// Makes the currently shown dealer the saved one; this is the only place
			// startLoadingConfig gets saveDealer true. The confirmation toast shows right away,
			// before the loading screen has finished.
			String message = "Wilt u de Auto App instellen op dit autobedrijf?";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("")
			.setMessage(message)
	               .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   boolean loggedInAsDealer = false;
	       				if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
	       					loggedInAsDealer = true;
	       				}
	       				startLoadingConfig(ObjectContainer.getDealer(MainActivity.this), true, loggedInAsDealer, true);
	       				
	       				Toast toast = Toast.makeText(MainActivity.this, "De Auto App is ingesteld", Toast.LENGTH_SHORT);
						toast.show();
	                   }
	               })
	               .setNeutralButton("Nee", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else if (viewId == R.id.dealerNotMasterReturnTextView) {
			// Switches back to the saved dealer without saving it; loggedInAsDealer mirrors
			// whether the current user type is dealer.
			boolean loggedInAsDealer = false;
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
				loggedInAsDealer = true;
			}
			
			startLoadingConfig(ObjectContainer.getSavedDealer(this), true, loggedInAsDealer, false);
		} else if (viewId == R.id.promotionBar) {
			// username is final so the worker thread can read it; it is empty when no FS login is
			// stored.
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			final String username = prefs.getString("username", "");
			ObjectContainer.log(this, "Home", "Promotion", "username: " + username);
			
			// The promotion URL comes from configUrlMap, so it is only there after a configuration
			// load.
			Intent myIntent = new Intent(this, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("urlToLoad", ObjectContainer.configUrlMap.get("promotion"));
			bundle.putInt("type", WebViewActivity.TYPE_WEBSITE);
			bundle.putString("differentPath", "/Auto App");
			bundle.putBoolean("openBrowserOnClick", true);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			
			// The report runs on a worker thread so the network call stays off the UI thread; its
			// answer comes back under TAG_SET_DID_SHOW_PROMOTION.
			new Thread(new Runnable() {
				public void run() {
					//Send username to server
					HashMap<String, String> dict = new HashMap<String, String>();
					dict.put("function", "setDidShowPromotion");
					dict.put("username", username);
					ObjectContainer.sendRequest(MainActivity.this, MainActivity.this, dict, TAG_SET_DID_SHOW_PROMOTION, null);
				}
			}).start();
			
			//Remove the promotion after it has been opened
			ObjectContainer.showPromotionUpdate = false;
			refreshContentView();
		} else if (viewId == R.id.dealerFSWelcomeLayout) {
			// Works as a login/logout toggle. Logging out clears the credentials and the cached
			// veiling list, so the next FS action needs a full login; logging in opens the login
			// with no follow-up screen.
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			if (prefs.getBoolean("loggedIn", false)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("loggedIn", false);
				editor.remove("username");
				editor.remove("password");
				editor.commit();
				
				refreshFSLoginTextView();
				
				ObjectContainer.setVeilingList(null);
			} else {
				actionAfterLogin = ACTION_AFTER_LOGIN_NOTHING;
				showFSLogin();
			}
		}
	}
	
	private void showFSLogin() {
		// With stored credentials it logs in again silently using the saved username and password;
		// otherwise it shows LoginDialogBuilder. Both paths run loginFS on a new thread behind a
		// cancellable progress dialog kept in pd, and the answer arrives under TAG_LOGIN_FS.
		SharedPreferences prefs = getSharedPreferences("fslogin", 0);
		if (prefs.getBoolean("loggedIn", false)) {
			final String finalUsername = prefs.getString("username", "");
			final String finalPassword = prefs.getString("password", "");
			// Reset before each attempt so an earlier cancel does not hide this attempt's result.
			didCancelLogin = false;
			
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					ObjectContainer.loginFS(MainActivity.this, MainActivity.this, TAG_LOGIN_FS, finalUsername, finalPassword);
				}
			});
			
			// Cancelling interrupts the thread and sets didCancelLogin; the request may still come
			// back, which is why onParsingDone checks the flag rather than relying on the
			// interrupt.
			pd = ObjectContainer.showLoadingDialog(this, "Inloggen..", "Controleren van gegevens...", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					thread.interrupt();
					pd = null;
					didCancelLogin = true;
				}
			});
			// The thread starts only after pd is assigned, so the result callback can find the
			// dialog and dismiss it.
			thread.start();
		} else {
			didCancelLogin = false;
			
			LoginDialogBuilder builder = new LoginDialogBuilder(this);
			builder.onLoginDialogOKListener = new OnLoginDialogOKListener() {
				@Override
				public void onDialogOK(String username, String password) {
					// The entered password is hashed with getMD5 before it is sent.
					final String finalPassword = ObjectContainer.getMD5(password);
					
					final Thread thread = new Thread(new Runnable() {
						public void run() {
							ObjectContainer.loginFS(MainActivity.this, MainActivity.this, TAG_LOGIN_FS, username, finalPassword);
						}
					});
					
					pd = ObjectContainer.showLoadingDialog(MainActivity.this, "Inloggen..", "Controleren van gegevens...", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							thread.interrupt();
							pd = null;
							didCancelLogin = true;
						}
					});
					thread.start();
				}
			};
			// The dialog buttons get null listeners here; the login itself starts from
			// onLoginDialogOKListener.
			builder.setTitle("FleetSelect login")
			.setMessage("Wachtwoord vergeten? Neem contact met ons op via de website.")
			.setPositiveButton("Verstuur", null)
			.setNegativeButton("Annuleren", null);
			
			builder.createAndShow();
		}
	}
	
	private void refreshFSLoginTextView() {		
		// Sets the welcome text and the underlined login/logout link from the "fslogin"
		// preferences; called after every change of login state.
		SharedPreferences prefs = getSharedPreferences("fslogin", 0);
		boolean loggedIn = prefs.getBoolean("loggedIn", false);
		String username = prefs.getString("username", "");
		
		TextView dealerFSLoginTextView = (TextView) findViewById(R.id.dealerFSLoginTextView);
		TextView dealerFSWelcomeTextView = (TextView) findViewById(R.id.dealerFSWelcomeTextView);
		
		if (loggedIn) {
			dealerFSWelcomeTextView.setText("Welkom " + username);
		} else {
			dealerFSWelcomeTextView.setText("Welkom bij FleetSelect");
		}
		
		SpannableString content = new SpannableString(loggedIn ? "(uitloggen)" : "(inloggen)");
		// The underline span covers the whole text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		
		dealerFSLoginTextView.setText(content);
	}
	
	private void loadBookmarkActivity() {
		// Bookmarks are stored per dealer in a "bookmarks_" preferences file suffixed with the
		// dealer name.
		SharedPreferences prefs = getSharedPreferences("bookmarks_" +
				ObjectContainer.getDealer(this), 0);
		
	  	Map<String,?> bookmarksMap = (Map<String,?>) prefs.getAll(); 
        Collection<String> c = (Collection<String>) bookmarksMap.keySet(); 
        
        Iterator<String> itr = c.iterator();  
        
        String bookmarksString = "";
        int counter = 0;
        
        // Joins enabled bookmark ids with commas, e.g. {12: true, 15: false, 30: true} gives
        // "12,30", in the map's iteration order. With no enabled bookmarks the list still opens,
        // with an empty string.
        while (itr.hasNext()) {
        	String objectID = itr.next();
        	// Every value in this file must be a Boolean; other types fail on the cast and a null
        	// fails on unboxing.
        	boolean bookmarkEnabled = (Boolean) bookmarksMap.get(objectID);
        	if (bookmarkEnabled) {
        		if (counter != 0) {
        			bookmarksString += ",";
        		}
        		
        		bookmarksString += objectID;
        		counter++;
        	}
        } 
        
        Intent myIntent = new Intent(this, SearchResultsActivity.class);
		Bundle bundle = new Bundle();
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("bookmarks", "true");
		filter.put("bookmarksString", bookmarksString);
		bundle.putSerializable("filter", filter);
		bundle.putInt("type", ObjectContainer.RESULT_TYPE_BOOKMARK);
		bundle.putString("differentPath", "/favorieten");
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
		checkForDisplayTip();
	}
	
	/**
	 * (Re)builds this activity from the ObjectContainer, and updates if values in the ObjectContainer changed.
	 */
	private void refreshContentView() {
		// Rebuilds the whole home screen from ObjectContainer state: menu bar, FS welcome bar,
		// contact footer, menu rows, background, dealer-switch bar and FS version bar. Runs after
		// each successful configuration load and after content changes reported by sub-screens.
		ModuleHelper.fillMenuBar(this, this, "");
		
		//Vestiging
		JSONArray vestigingenArray = ObjectContainer.getVestigingenArray();

		// The login/logout bar is only shown to FS users and its text is refreshed every time.
		if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
			findViewById(R.id.dealerFSWelcomeLayout).setVisibility(View.VISIBLE);
			refreshFSLoginTextView();
		} else {
			findViewById(R.id.dealerFSWelcomeLayout).setVisibility(View.GONE);
		}
		
		// For typeIsOnlyRuttchen() the footer is emptied and gets a single centred welcome text
		// instead of contact icons.
		if (ObjectContainer.typeIsOnlyRuttchen()) {
			TextView textView = new TextView(this);
			ObjectContainer.setFontWithSize(this, textView, 18);
			textView.setTextColor(Color.parseColor("#D8D9D1"));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setText("welkom bij Rüttchen");
			textView.setPadding(0, ObjectContainer.dpiToPx(10), 0, ObjectContainer.dpiToPx(10));
			
			RelativeLayout contactBar = (RelativeLayout) findViewById(R.id.contactBar);
			contactBar.removeAllViews();
			
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			contactBar.addView(textView, textViewParams);
			
			contactBar.setVisibility(View.VISIBLE);
		} else {
			//This is the contact information to be displayed on the bottom of the page
	    	if (vestigingenArray != null) {
	    		JSONObject vestiging = null;
	    		
	    		// Takes at most the first entry (i < 1), so vestiging ends up as element 0, or
	    		// stays null for an empty array.
	    		for (int i = 0; i < 1 && i < vestigingenArray.length(); i++) {
	    			JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
			    	vestiging = vestigingForLoop;
			    }
	    		
				final JSONObject finalVestiging = vestiging;
				if (finalVestiging != null) {
					final String vestigingId = finalVestiging.optString("id");
					final String finalTel = finalVestiging.optString("tel");
			        final String finalEmail = finalVestiging.optString("email");
			        final String finalTwitter = finalVestiging.optString("twitter");
			        final String finalFacebook = finalVestiging.optString("facebook");
			        
			        // The contact bar is hidden only when all four fields are empty; optString
			        // gives "" for missing keys, so absent fields count as empty.
			        if (finalEmail.equals("") && finalTel.equals("") && finalTwitter.equals("") && finalFacebook.equals("")) {
			        	findViewById(R.id.contactBar).setVisibility(View.GONE);
			        } else {
			        	findViewById(R.id.contactBar).setVisibility(View.VISIBLE);
			        }
			        
			        findViewById(R.id.contactIconsLayout).setVisibility(View.VISIBLE);
			        
			        // Icon and button colours default to white; values from the profile must be
			        // parseable by Color.parseColor.
			        String footerBtnIconColor = "#FFFFFF";
					if (ObjectContainer.getDealerProfile() != null && ObjectContainer.getDealerProfile().has("footerBtnIconColor")) {
						footerBtnIconColor = ObjectContainer.getDealerProfile().optString("footerBtnIconColor");
					}
					String footerBtnColor = "#FFFFFF";
					if (ObjectContainer.getDealerProfile() != null && ObjectContainer.getDealerProfile().has("footerBtnColor")) {
						footerBtnColor = ObjectContainer.getDealerProfile().optString("footerBtnColor");
					}

					ImageView telImageView = (ImageView) findViewById(R.id.telImageView);
					ImageView mailImageView = (ImageView) findViewById(R.id.mailImageView);
					ImageView facebookImageView = (ImageView) findViewById(R.id.facebookImageView);
					ImageView twitterImageView = (ImageView) findViewById(R.id.twitterImageView);
					
					telImageView.setColorFilter(Color.parseColor(footerBtnIconColor));
					mailImageView.setColorFilter(Color.parseColor(footerBtnIconColor));
					facebookImageView.setColorFilter(Color.parseColor(footerBtnIconColor));
					twitterImageView.setColorFilter(Color.parseColor(footerBtnIconColor));
					
					// One drawable, tinted with SRC_ATOP, is set as background on all four icons,
					// so they all share the same tint.
					Drawable iconBackgroundDrawable = getResources().getDrawable(R.drawable.footer_icon_bg);
					iconBackgroundDrawable.setColorFilter(Color.parseColor(footerBtnColor), PorterDuff.Mode.SRC_ATOP);
					
					telImageView.setBackgroundDrawable(iconBackgroundDrawable);
					mailImageView.setBackgroundDrawable(iconBackgroundDrawable);
					facebookImageView.setBackgroundDrawable(iconBackgroundDrawable);
					twitterImageView.setBackgroundDrawable(iconBackgroundDrawable);
					
					// Each icon shows only when its field is non-empty, and its click listener is
					// set again on every refresh.
					if (finalTel.equals("")) {
						telImageView.setVisibility(View.GONE);
					} else {
						telImageView.setVisibility(View.VISIBLE);
						telImageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									// ACTION_DIAL opens the dialer with the number filled in
									// without placing the call; a device without a dialer gets an
									// alert instead of a crash.
									Intent callIntent = new Intent(Intent.ACTION_DIAL);
									callIntent.setData(Uri.parse("tel:" + finalTel));
									startActivity(callIntent);
								} catch (ActivityNotFoundException anfe) {
									ObjectContainer.showAlertDialog(MainActivity.this, "Er is geen telefoon-app gevonden");
								}

								ObjectContainer.log(MainActivity.this, "Contact", "Tapped tel button", vestigingId);
								ObjectContainer.log(MainActivity.this, "home", "actie", "telefoon");
							}
						});
					}
					
					if (finalEmail.equals("")) {
						mailImageView.setVisibility(View.GONE);
					} else {
						mailImageView.setVisibility(View.VISIBLE);
						mailImageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent emailIntent = new Intent(Intent.ACTION_VIEW);
								// The mail subject names the app differently depending on
								// typeIsOnlyFS().
								Uri data = Uri.parse("mailto:" + finalEmail + "?subject=Contact vanuit " + (ObjectContainer.typeIsOnlyFS() ? "app" : "Auto App"));
								emailIntent.setData(data);
								startActivity(emailIntent);
									
								ObjectContainer.log(MainActivity.this, "Contact", "Tapped email button", vestigingId);
								ObjectContainer.log(MainActivity.this, "home", "actie", "email");
							}
						});
					}
					
					if (finalTwitter.equals("")) {
						twitterImageView.setVisibility(View.GONE);
					} else {
						twitterImageView.setVisibility(View.VISIBLE);
						twitterImageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The twitter and facebook fields are loaded as web addresses in
								// WebViewActivity.
								Intent myIntent = new Intent(MainActivity.this, WebViewActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("urlToLoad", finalTwitter);
								bundle.putInt("type", WebViewActivity.TYPE_WEBSITE);
								bundle.putString("differentPath", "/twitter");
								myIntent.putExtras(bundle);
								startActivityForResult(myIntent, 0);
								ObjectContainer.log(MainActivity.this, "home", "actie", "twitter");
							}
						});
					}
					
					if (finalFacebook.equals("")) {
						facebookImageView.setVisibility(View.GONE);
					} else {
						facebookImageView.setVisibility(View.VISIBLE);
						facebookImageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent myIntent = new Intent(MainActivity.this, WebViewActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("urlToLoad", finalFacebook);
								bundle.putInt("type", WebViewActivity.TYPE_WEBSITE);
								bundle.putString("differentPath", "/facebook");
								myIntent.putExtras(bundle);
								startActivityForResult(myIntent, 0);
								ObjectContainer.log(MainActivity.this, "home", "actie", "facebook");
							}
						});
					}
				} else {
					findViewById(R.id.contactBar).setVisibility(View.GONE);
				}
	    	} else {
	    		findViewById(R.id.contactBar).setVisibility(View.GONE);
	    	}
		}
		
		// initContentView runs before the rows are filled; onConfigurationChanged repeats it
		// together with setBackgroundImage without rebuilding the rows.
		ModuleHelper.initContentView(this);
		if (!ObjectContainer.isSmallScreen()) {
		}

		setRowBackgrounds();
		setBackgroundImage();
		
		// The dealer-switch bar appears when the active dealer differs from the saved one, unless
		// typeIsOnlyFS() holds; its link reads "terug naar" plus the saved dealer's display name,
		// or a generic text when that name is empty.
		if (!ObjectContainer.typeIsOnlyFS() && 
				!ObjectContainer.getSavedDealer(this).equals(ObjectContainer.getDealer(this))) {
			findViewById(R.id.dealerNotMasterBar).setVisibility(View.VISIBLE);
			
			String savedDealerForDisplay = ObjectContainer.getSavedDealerForDisplay(this);
			String text = "terug naar " + savedDealerForDisplay;
			if (savedDealerForDisplay.equals("")) {
				text = "terug naar vorig autobedrijf";
			}
			((TextView) findViewById(R.id.dealerNotMasterReturnTextView)).setText(text);	
		} else {
			findViewById(R.id.dealerNotMasterBar).setVisibility(View.GONE);
		}
		
		// The version bar shows the "fsVersion" config value to FS users only.
		if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
			findViewById(R.id.fsVersionBar).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.fsVersionTextView)).setText(ObjectContainer.configUrlMap.get("fsVersion"));	
		} else {
			findViewById(R.id.fsVersionBar).setVisibility(View.GONE);
		}
	}
	
	private void showFSWelcomeMessage() {
		// First-time FS users (no "loggedInFSBefore" flag) pick one of three answers: private
		// persons and business users without an account get an information dialog and
		// actionAfterLogin is cleared, and only the third answer continues to showFSLogin. Users
		// who logged in before go straight to the login.
		SharedPreferences prefs = getSharedPreferences("settings", 0);
		if (!prefs.getBoolean("loggedInFSBefore", false)) {
			String message = "FleetSelect is marktleider op het gebied van online autoveilingen en biedt u vanaf nu de mogelijkheid om via uw smartphone auto?s te kopen. Om van deze App gebruik te maken vragen wij u eerst om hieronder een keuze te maken.";
			final ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(this);
			buttonDialogBuilder.addMessage(message);
			buttonDialogBuilder.addBtn("Ik ben een particulier", new OnButtonDialogBtnListener() {
			
				@Override
				public void onClick(View v) {
					final ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(MainActivity.this);
					buttonDialogBuilder.addMessage("Bedankt voor uw interesse in FleetSelect Online Autoveilingen. Echter is deze App momenteel alleen nog beschikbaar voor autobedrijven met een RDW en KVK nummer. Wij hopen u in de toekomst te mogen verwelkomen op onze veilingen.");
					buttonDialogBuilder.addBtn("OK", new OnButtonDialogBtnListener() {
						@Override
						public void onClick(View v) {
						}
					});
					buttonDialogBuilder.createAndShow("");
					
					// Cleared so a screen parked before this dialog does not open later.
					actionAfterLogin = ACTION_AFTER_LOGIN_NOTHING;
				}
			});
			
			buttonDialogBuilder.addBtn("Zakelijke klant, maar nog geen relatie", new OnButtonDialogBtnListener() {
				@Override
				public void onClick(View v) {
					final ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(MainActivity.this);
					buttonDialogBuilder.addMessage("Bedankt voor uw interesse in FleetSelect Online Autoveilingen. Om toegang te krijgen tot het veilingplatform van FleetSelect moet u zich eerst aanmelden. Hiervoor heeft u een geldig RDW en KVK nummer nodig. Neem contact met ons op om u aan te melden bij FleetSelect Online Autoveilingen.");
					buttonDialogBuilder.addBtn("Bel direct naar FleetSelect", new OnButtonDialogBtnListener() {
						@Override
						public void onClick(View v) {
							JSONObject vestiging = null;
					        
							// Dials the number of the first vestiging, if there is one; a null or
							// empty array makes the button do nothing.
							JSONArray vestigingenArray = ObjectContainer.getVestigingenArray();
							
							if (vestigingenArray != null) {	
								for (int i = 0; i < 1 && i < vestigingenArray.length(); i++) {
				    				JSONObject vestigingForLoop = vestigingenArray.optJSONObject(i);
							    	
							    	vestiging = vestigingForLoop;
							    }
								
								final JSONObject finalVestiging = vestiging;
								
								if (finalVestiging != null) {
									final String vestigingId = finalVestiging.optString("id");
									final String finalTel = finalVestiging.optString("tel");
									
									try {
										Intent callIntent = new Intent(Intent.ACTION_DIAL);
										callIntent.setData(Uri.parse("tel:" + finalTel));
										startActivity(callIntent);
									} catch (ActivityNotFoundException anfe) {
										ObjectContainer.showAlertDialog(MainActivity.this, "Er is geen telefoon-app gevonden");
									}

									ObjectContainer.log(MainActivity.this, "Contact", "Tapped tel button", vestigingId);
								}
					    	}
						}
					});
					buttonDialogBuilder.addBtn("Mail mij de aanmeldlink", new OnButtonDialogBtnListener() {
						@Override
						public void onClick(View v) {
							showSendLinkAlertDialog();
						}
					});
					buttonDialogBuilder.addBtn("Annuleren", null);
					
					buttonDialogBuilder.createAndShow("Welkom bij FleetSelect");
					
					// Cleared as soon as this dialog opens, whichever button is used afterwards.
					actionAfterLogin = ACTION_AFTER_LOGIN_NOTHING;
				}
			});
			
			buttonDialogBuilder.addBtn("Zakelijke klant en reeds aangemeld", new OnButtonDialogBtnListener() {
				@Override
				public void onClick(View v) {
					showFSLogin();
				}
			});
			buttonDialogBuilder.createAndShow("Welkom bij FleetSelect");
		} else {
			showFSLogin();
		}
	}
	
	private void showSendLinkAlertDialog() {
		// Asks for an e-mail address, checks only that it contains "@", and sends it with function
		// "sendLink" through sendRequestFS on a worker thread. An invalid entry shows an error
		// whose OK reopens this dialog, so the user can try again.
		final ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(this);
		buttonDialogBuilder.addMessage("Uw e-mailadres:");
		final OnButtonDialogInputListener onButtonDialogInputListener = new OnButtonDialogInputListener() {
			@Override
			public void onInput(View v, final String input) {
				if (input != null && input.indexOf("@") != -1) {
					final Thread thread = new Thread(new Runnable() {
						public void run() {
							HashMap<String, String> dict = new HashMap<String, String>();
							dict.put("function", "sendLink");
							dict.put("email", input);
						
							ObjectContainer.sendRequestFS(MainActivity.this, MainActivity.this, dict, TAG_SEND_FS_LINK);
						}
					});
					// Cancel only clears pd; the request still runs, and the TAG_SEND_FS_LINK
					// callbacks then show nothing because pd is null.
					pd = ObjectContainer.showLoadingDialog(MainActivity.this, "", "Bezig met versturen...", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pd = null;
						}
					});
					thread.start();
				} else {
					ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(MainActivity.this);
					buttonDialogBuilder.addMessage("Voer een geldig e-mailadres in");
					buttonDialogBuilder.addBtn("OK", new OnButtonDialogBtnListener() {
						@Override
						public void onClick(View v) {
							showSendLinkAlertDialog();
						}
					});
					buttonDialogBuilder.createAndShow("");
				}
			}
		};
		buttonDialogBuilder.addInput(onButtonDialogInputListener);
		buttonDialogBuilder.addBtn("Versturen", new OnButtonDialogBtnListener() {
			@Override
			public void onClick(View v) {
				// The button reads the current text through getInput and reuses the input
				// listener, so both routes share one check.
				onButtonDialogInputListener.onInput(v, buttonDialogBuilder.getInput());
			}
		});
		buttonDialogBuilder.addBtn("Annuleren", null);
		buttonDialogBuilder.createAndShow("Mail mij de aanmeldlink");
	}
	
	/**
	 * Push fields filled from the intent extras in processNewIntent; pushType selects the branch
	 * in handleRemoteNotification, and the others fill its dialogs and targets.
	 */
	private String pushTitle;
	private String pushType;
	private String pushInfo;
	private String pushDealer;
	
	private void handleRemoteNotification() {
		// Cleared first so the push is handled once, whether it arrived after the app was loaded
		// or was replayed by onActivityResult after the configuration load.
		startFromPush = false;

		if (pushType != null) {
			if (pushType.equals("spider")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				boolean addShowResultsButton = true;
				// A spider push for the FS dealer key while another dealer is active only gets an
				// OK button.
				if (pushDealer.equals("fleetselect") && 
						!ObjectContainer.getDealer(this).equals(pushDealer)) {
					addShowResultsButton = false;
				}
				
				builder.setMessage(pushMessage).setTitle(pushTitle)
						.setNeutralButton(addShowResultsButton ? "Negeren" : "OK", null);
				
				if (addShowResultsButton) {
					builder.setPositiveButton("Bekijken", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Set before branching so loadZoekmelder opens the match list, whether
							// directly or after a login.
							loadZoekmelderFromPush = true;
							// Same dealer: the FS dealer goes through the login gate, others open
							// spider matches for the current dealer and device at once. Other
							// dealer: the configuration switches first and onActivityResult opens
							// the matches through showSpiderResultsOnLoadingDone.
							if (ObjectContainer.getDealer(MainActivity.this).equals(pushDealer)) {
								if (pushDealer.equals("fleetselect")) {
									SharedPreferences prefs = getSharedPreferences("fslogin", 0);
									if (ObjectContainer.getVeilingList() != null && prefs.getBoolean("loggedIn", false)) {
										loadZoekmelder();
									} else {
										actionAfterLogin = ACTION_AFTER_LOGIN_ZOEKMELDER;
										showFSLogin();
									}
								} else {
									Intent myIntent = new Intent(MainActivity.this, SearchResultsActivity.class);
									Bundle bundle = new Bundle();
									HashMap<String, String> filter = new HashMap<String, String>();
									filter.put("spider", "1");
									filter.put("dealer", ObjectContainer.getDealer(MainActivity.this));
									SharedPreferences prefs = getSharedPreferences("settings", 0);
									String deviceID = prefs.getString("deviceID", null);
									if (deviceID != null) {
										filter.put("deviceID", deviceID);
									}
									bundle.putSerializable("filter", filter);
									bundle.putBoolean("noToolBar", true);
									myIntent.putExtras(bundle);
									startActivityForResult(myIntent, 0);
								}
							} else {
								showSpiderResultsOnLoadingDone = true;
								startLoadingConfig(pushDealer);
								
								//Note: very similar code in processNewIntent
							}

							
						}
					});
				}
				
				AlertDialog alert = builder.create();
				alert.show();
				
				ObjectContainer.log(this, "home", "alert geopend", "zoekagent");
			} else if (pushType.equals("object_change")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				boolean addShowResultsButton = true;
				// Price-change pushes offer viewing to everyone except FS users.
				if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
					addShowResultsButton = false;
				}
				builder.setMessage(pushMessage).setTitle(pushTitle)
						.setNeutralButton(addShowResultsButton ? "Negeren" : "OK", null);
				
				if (addShowResultsButton) {
					builder.setPositiveButton("Bekijken", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// With the same dealer the object is searched at once; otherwise the
							// id is parked in loadAppSpecificId/Type and opened by
							// onActivityResult after that dealer's configuration loads.
							if (ObjectContainer.getDealer(MainActivity.this).equals(pushDealer)) {
								loadObjectIdFromPush = true;
								searchDirect(String.valueOf(pushAppId));
							} else {
								loadAppSpecificId = String.valueOf(pushAppId);
								loadAppSpecificType = "object";
								
								startLoadingConfig(pushDealer);
								
								//Note: very similar code in processNewIntent
							}
						}
					});
				}
				
				AlertDialog alert = builder.create();
				alert.show();
				
				ObjectContainer.log(this, "home", "alert geopend", "prijswijziging");
			} else if (pushType.equals("veiling")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				boolean addShowResultsButton = true;
				// Veiling pushes offer an action only to FS users; everyone else gets just an OK
				// button.
				if (ObjectContainer.getUserType() != ObjectContainer.USER_TYPE_FLEETSELECT) {
					addShowResultsButton = false;
				}
				builder.setMessage(pushMessage).setTitle(pushTitle)
						.setNeutralButton(addShowResultsButton ? "Negeren" : "OK", null);
				
				if (addShowResultsButton) {
					builder.setPositiveButton("Bekijken", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The veiling id is parked before the login check so loadAgendaFS
							// finds it, either now or after login through
							// ACTION_AFTER_LOGIN_AGENDA.
							openVeilingId = String.valueOf(pushInfo);
							
							SharedPreferences prefs = getSharedPreferences("fslogin", 0);
							if (ObjectContainer.getVeilingList() != null && prefs.getBoolean("loggedIn", false)) {
								loadAgendaFS();
							} else {
								actionAfterLogin = ACTION_AFTER_LOGIN_AGENDA;
								showFSLogin();
							}
						}
					});
				}
				
				AlertDialog alert = builder.create();
				alert.show();
				
				ObjectContainer.log(this, "home", "alert geopend", "start veiling");
			} else if (pushType.equals("overbidden")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				boolean addShowResultsButton = true;
				if (ObjectContainer.getUserType() != ObjectContainer.USER_TYPE_FLEETSELECT) {
					addShowResultsButton = false;
				}
				builder.setMessage(pushMessage).setTitle(pushTitle)
						.setNeutralButton(addShowResultsButton ? "Negeren" : "OK", null);
				
				if (addShowResultsButton) {
					builder.setPositiveButton("Bod aanpassen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Makes the next loadAanbodFS open the object in pushInfo with bidding
							// shown, now or after the login.
							overbiddenFromPush = true;
							
							SharedPreferences prefs = getSharedPreferences("fslogin", 0);
							if (ObjectContainer.getVeilingList() != null && prefs.getBoolean("loggedIn", false)) {
								loadAanbodFS();
							} else {
								actionAfterLogin = ACTION_AFTER_LOGIN_AANBOD_FS;
								showFSLogin();
							}
						}
					});
				}
				
				AlertDialog alert = builder.create();
				alert.show();
				
				ObjectContainer.log(this, "home", "alert geopend", "overboden");
			} else if (pushType.equals("message_action")) {
				// Asks the server what this push should do (function
				// "getNotificationMessageAction" with pushInfo as pushId); the answer is shown in
				// onParsingDone under TAG_GET_NOTIFICATION_MESSAGE_ACTION, but only while pd is
				// still set.
				final Thread thread = new Thread(new Runnable() {
					public void run() {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("function", "getNotificationMessageAction");
						hashMap.put("pushId", pushInfo);
						
						ObjectContainer.sendRequest(MainActivity.this, MainActivity.this, hashMap, TAG_GET_NOTIFICATION_MESSAGE_ACTION, null);
					}
				});
				pd = ObjectContainer.showLoadingDialog(this, "", "Bezig met openen...", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pd = null;
					}
				});
				thread.start();
				
				ObjectContainer.log(this, "home", "alert geopend", "veiling verlengd");
			} else if (pushType.equals("rit")) {
				// Rit pushes reopen the ritten screen in finish mode, only for non-FS users who
				// have a picked car; otherwise nothing opens, though the event is still logged.
				if (ObjectContainer.getUserType() != ObjectContainer.USER_TYPE_FLEETSELECT) {
					JSONObject pickedCar = ObjectContainer.getPickedCar(this);
					if (pickedCar != null) {
						Intent myIntent = new Intent(this, GebruikOnderhoudActivity.class);
				        Bundle bundle = new Bundle();
				        bundle.putInt("type", GebruikOnderhoudActivity.TYPE_GEBRUIK);
				        bundle.putBoolean("finishRit", true);
				        myIntent.putExtras(bundle);
				        startActivityForResult(myIntent, 0);
					}
				}
				
				ObjectContainer.log(this, "home", "alert geopend", "rit afmaken");
			} else {
				// Any other push type shows its title and message with a plain OK.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(pushMessage).setTitle(pushTitle)
						.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				ObjectContainer.log(this, "home", "alert geopend", "melding");
			}
		}
	}
	
	private void searchDirect(String objectId) {
		// Opens one object as a single-id bookmark search that jumps to the detail view when there
		// is exactly one result. FS users must be logged in; otherwise the id is parked with
		// ACTION_AFTER_LOGIN_SEARCH_DIRECT and checkForActionAfterLogin calls this again after the
		// login.
		boolean continueSearch = false;
		
		if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
					boolean loggedIn = prefs.getBoolean("loggedIn", false);
					if (loggedIn) {
						continueSearch = true;
					} else {
						loadAppSpecificId = objectId;
						loadAppSpecificType = "object";
						actionAfterLogin = ACTION_AFTER_LOGIN_SEARCH_DIRECT;
						showFSLogin();
					}
		} else {
			continueSearch = true;
		}
		
		if (continueSearch) {
			// Cleared so a later checkForActionAfterLogin does not open the same object a second
			// time.
			loadAppSpecificId = null;
			Intent myIntent = new Intent(this, SearchResultsActivity.class);
			Bundle bundle = new Bundle();
			HashMap<String, String> filter = new HashMap<String, String>();
			filter.put("bookmarks", "true");
			filter.put("bookmarksString", objectId);
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
				bundle.putInt("type", ObjectContainer.RESULT_TYPE_FS);
			}
			bundle.putSerializable("filter", filter);
			String path;
			// differentPath records the entry point: the QR scanner wins over a push, anything
			// else gets "/nuvolgen"; customers get a different push path than other user types.
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_CUSTOMER) {
				if (loadObjectIdFromQRScanner) {
					path = "/QR-scanner";
				} else if (loadObjectIdFromPush) {
					path = "/aanbod & service/aanbod";
				} else {
					path = "/nuvolgen";
				}
			} else {
				if (loadObjectIdFromQRScanner) {
					path = "/QR-scanner";
				} else if (loadObjectIdFromPush) {
					path = "/aanbod";
				} else {
					path = "/nuvolgen";
				}
			}
			bundle.putString("differentPath", path);
			bundle.putBoolean("noToolBar", true);
			bundle.putBoolean("showDetailsIfOneResult", true);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 0);
			// Both entry-point flags are reset only when results actually open, so a search parked
			// for FS login keeps its path.
			loadObjectIdFromQRScanner = false;
			loadObjectIdFromPush = false;
		}
	}
	
	private void processNewIntent(Intent intent) {
		// Push extras are checked first; a push is either handled now or starts a configuration
		// load that replays it. Otherwise a data URI is parsed as a dealer, object or zoekmelder
		// link. Finally, if nothing has started a load and the app is not loaded, the current
		// dealer's configuration loads, so at most one load starts per call.
		boolean alreadyCalledStartLoadingConfig = false;
		
		if (intent.getExtras() != null) {
			// All six push fields are overwritten on every intent that has extras, so extras
			// without push keys reset them to null and pushAppId to 0.
			pushMessage = intent.getExtras().getString("pushMessage");
			pushInfo = intent.getExtras().getString("pushInfo");
			pushTitle = intent.getExtras().getString("pushTitle");
			pushDealer = intent.getExtras().getString("pushDealer");
			pushAppId = intent.getExtras().getInt("pushAppId", 0);
			pushType = intent.getExtras().getString("pushType");
			
			if (pushType != null) {
				if (appLoaded) {
					handleRemoteNotification();
				} else {
					startFromPush = true;
					boolean loggedInAsDealer = false;
					if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
						loggedInAsDealer = true;
					}
					startLoadingConfig(ObjectContainer.getDealer(this), true, loggedInAsDealer);
					alreadyCalledStartLoadingConfig = true;
				}
			}
		}
		
		if (!alreadyCalledStartLoadingConfig) {
			Uri data = intent.getData();
	        if (data != null) {
			  	String urlToParse = data.toString();
			  	HashMap<String, String> returnMap = ObjectContainer.parseURLCode(urlToParse, this);
			  	// A parse result without "appSpecificType" is ignored silently; an unknown type
			  	// shows the not-recognized message.
			  	if (returnMap.containsKey("appSpecificType")) {
			  		String appSpecificType = returnMap.get("appSpecificType");
			  		
			  		// A dealer link for the dealer already active does nothing here, though the
			  		// last step may still load the configuration if the app is not loaded yet.
			  		if (appSpecificType.equals("dealer")) {
			  			String dealer = returnMap.get("dealer");
				  		if (!ObjectContainer.getDealer(this).equals(dealer)) {
				  			startLoadingConfig(dealer);
				  			
				  			alreadyCalledStartLoadingConfig = true;
				  		}
				  	} else if (appSpecificType.equals("object")) {
				  		String dealer = returnMap.get("dealer");
				  		if (!ObjectContainer.getDealer(this).equals(dealer)) {
				  			loadAppSpecificId = returnMap.get("appSpecificId");
				  			loadAppSpecificType = appSpecificType;
				  			startLoadingConfig(dealer);
				  			
				  			alreadyCalledStartLoadingConfig = true;
				  		} else {
				  			searchDirect(returnMap.get("appSpecificId"));
				  		}
				  	} else if (appSpecificType.equals("zoekmelder")) {
				  		String dealer = returnMap.get("dealer");
				  		if (!ObjectContainer.getDealer(this).equals(dealer)) {
				  			loadAppSpecificId = returnMap.get("appSpecificId");
				  			loadAppSpecificType = appSpecificType;
				  			startLoadingConfig(dealer);
				  			
				  			alreadyCalledStartLoadingConfig = true;
				  		} else {
				  			loadZoekmelderFromCode(returnMap.get("appSpecificId"));
				  		}
				  	} else {
				  		ObjectContainer.displayCodeNotRecognized(this);
				  	}
			  	}
	        }
		}
		
		if (!alreadyCalledStartLoadingConfig && !appLoaded) {
			boolean loggedInAsDealer = false;
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
				loggedInAsDealer = true;
			}
			startLoadingConfig(ObjectContainer.getDealer(this), true, loggedInAsDealer);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest intent before it is processed.
		setIntent(intent);
		processNewIntent(intent);
	}
	
	private void setBackgroundImage() {
		// With an active background image (bgImageActive "1") the image is fetched through the
		// configured resize service, then scaled to cover the screen and centred. On failure, or
		// when the image is inactive, the profile's bgColor is used, white by default. Nothing
		// changes when the profile is null or has no backgroundImageUrl.
		final ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
		if (ObjectContainer.getDealerProfile() != null) {
			if (ObjectContainer.getDealerProfile().has("backgroundImageUrl")) {
				String backgroundImageUrl = ObjectContainer.getDealerProfile().optString("backgroundImageUrl");
				
				String bgImageActive = ObjectContainer.getDealerProfile().optString("bgImageActive");
				boolean bgImageIsActive = false;
				if (bgImageActive != null && bgImageActive.equals("1")) {
					bgImageIsActive = true;
				}
				
				if (backgroundImageUrl != null && bgImageIsActive) {
					// Cleared and hidden while loading, so a previous image does not show in the
					// meantime.
					backgroundImageView.setImageBitmap(null);
					backgroundImageView.setVisibility(View.GONE);
					
					// Both the width and height parameters use the screen width, so a square image
					// is requested from the resize service.
					String imageUrl = ObjectContainer.configUrlMap.get("resize") + "?contentMode=scaleAspectFill&imageUrl=" + backgroundImageUrl + "&width=" + ObjectContainer.getScreenWidth(this) + "&height=" + ObjectContainer.getScreenWidth(this);
					
					ObjectContainer.getImageLoader(this).DisplayImage(imageUrl, backgroundImageView, new OnImageLoadingDoneListener() {
						@Override
						public void onImageLoadingFailed() {
							String bgColor = ObjectContainer.getDealerProfile().optString("bgColor");
							if (bgColor != null && !bgColor.equals("")) {
								findViewById(R.id.backgroundView).setBackgroundColor(Color.parseColor(bgColor));
							} else {
								findViewById(R.id.backgroundView).setBackgroundColor(Color.WHITE);
							}
							backgroundImageView.setVisibility(View.GONE);
						}
						
						@Override
						public void onImageLoadingDone() {
							backgroundImageView.setScaleType(ImageView.ScaleType.MATRIX);
							
							Matrix matrix = backgroundImageView.getImageMatrix();
							Display display = getWindowManager().getDefaultDisplay();
							DisplayMetrics displayMetrics = new DisplayMetrics();
							display.getMetrics(displayMetrics);
							int widthPx = displayMetrics.widthPixels;
							int heightPx = displayMetrics.heightPixels;
							
							float imageWidth = backgroundImageView.getDrawable().getIntrinsicWidth();
							float imageHeight = backgroundImageView.getDrawable().getIntrinsicHeight();
							
							float scaleFactorX = widthPx/imageWidth;
							float scaleFactorY = heightPx/imageHeight;
							
							float scaleFactor;
							
							// Takes the larger of the two factors so the image covers the whole
							// screen; e.g. a 1080x1920 screen with a 500x500 image gives 2.16 and
							// 3.84, so the factor is 3.84.
							if (scaleFactorX > scaleFactorY) {
								scaleFactor = scaleFactorX;
							} else {
								scaleFactor = scaleFactorY;
							}
							
							matrix.reset();
							matrix.postScale(scaleFactor, scaleFactor);
							
							float translateX = 0;
							float translateY = 0;
							
							// Above 1 the overflowing axis is centred; in the example the scaled
							// width 1920 is shifted by -(960 - 540) = -420 pixels, leaving
							// translateY at 0.
							if (scaleFactor > 1) {
								if (scaleFactorX > scaleFactorY) {
									//Align by y-pos
									translateY = -(imageHeight * scaleFactor/2 - heightPx/2);
								} else {
									//Align by x-pos
									translateX = -(imageWidth * scaleFactor/2 - widthPx/2);
								}
							} else {
								// At 1 or below both offsets are applied; e.g. a 2000x2000 image
								// on a 1080x1920 screen scales by 0.96 to 1920 square, giving
								// translateX 540 - 960 = -420 and translateY 0.
								translateX = widthPx/2 - imageWidth * scaleFactor/2;
								translateY = -(imageHeight * scaleFactor/2 - heightPx/2);
							}
							matrix.postTranslate(translateX, translateY);
							
							backgroundImageView.setImageMatrix(matrix);
							
							backgroundImageView.setVisibility(View.VISIBLE);
						}
					}, 0);
				} else {
					String bgColor = ObjectContainer.getDealerProfile().optString("bgColor");
					if (bgColor != null && !bgColor.equals("")) {
						findViewById(R.id.backgroundView).setBackgroundColor(Color.parseColor(bgColor));
					} else {
						findViewById(R.id.backgroundView).setBackgroundColor(Color.WHITE);
					}
					backgroundImageView.setVisibility(View.GONE);
				}
			}
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On a configuration change only the content view setup and the background are redone;
		// setBackgroundImage recomputes the scaling for the new display size.
		super.onConfigurationChanged(newConfig);
		ModuleHelper.initContentView(this);
		setBackgroundImage();
	}
	
	private void checkForFSWelcomeMessage() {
		// After a content change, a not-logged-in FS user who never logged in before gets the
		// welcome choice; actionAfterLogin is cleared so the login opens no screen.
		if (ObjectContainer.typeIsOnlyFS() || ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			boolean loggedIn = prefs.getBoolean("loggedIn", false);
			if (!loggedIn) {
				actionAfterLogin = ACTION_AFTER_LOGIN_NOTHING;
				
				SharedPreferences prefsSettings = getSharedPreferences("settings", 0);
				if (!prefsSettings.getBoolean("loggedInFSBefore", false)) {
					showFSWelcomeMessage();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The progress bar shown for the scanner is hidden on any result. Results are told apart
		// by resultCode first; only the scanner branch, last in the chain, looks at requestCode.
		if (findViewById(R.id.progressBar) != null) {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		
		if (resultCode == ActivityResultCodes.LOADING_DONE) { // result of the loading screen
			// Loading screen result; data must be non-null and carry extras here.
			if (data.getExtras().getBoolean("loadingError")) {
				// Before the first successful load: cancel closes the app, an unknown dealer falls
				// back to customer mode with "autoapp", and any other error retries the same
				// request, so the app keeps retrying until it loads or the user cancels.
				if (!appLoaded) {
					if (data.getExtras().getBoolean("didCancel")) {
						ObjectContainer.finishAndSetAnimation(this);
					} else if (data.getExtras().getBoolean("didNotFindDealer")) { 
						// Return to matching (non-custom) app
						ObjectContainer.setUserType(this, ObjectContainer.USER_TYPE_CUSTOMER);
						startLoadingConfig("autoapp", data.getExtras().getBoolean("showErrorDialog"), false);
					} else {
						startLoadingConfig(data.getExtras().getString("dealer"), data.getExtras().getBoolean("showErrorDialog"), data.getExtras().getBoolean("loggedInAsDealer"));
					}
				} else {
					// Once loaded, a failed dealer switch only shows a message; appLoaded stays
					// true so later intents do not force a reload.
					if (data.getExtras().getBoolean("didNotFindDealer")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Dit autobedrijf is nog niet lid van de Auto App").setPositiveButton("OK", null);
						AlertDialog alert = builder.create();
						alert.show();
					} else if (!data.getExtras().getBoolean("didCancel")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Er trad een verbindingsprobleem op. Probeer het later nog eens.").setPositiveButton("OK", null);
						AlertDialog alert = builder.create();
						alert.show(); 
					}
					appLoaded = true;
				}
			} else {
				// On success the screen is rebuilt, push registration runs (except for
				// typeIsOnlyRuttchen()), and then exactly one pending action runs, in this order:
				// push, deep-link or QR target, spider results, kentekenToOpen.
				appLoaded = true;
				refreshContentView();
				
				if (!ObjectContainer.typeIsOnlyRuttchen()) {
					if (pushTokenHelper == null) {
						pushTokenHelper = new PushTokenHelper(this, this);
					}
					pushTokenHelper.retrievePushToken(true);
				}
				
				//Handle startFromPush, loadAppSpecificType
				
				if (startFromPush) {
					handleRemoteNotification();
				} else if (loadAppSpecificType != null && loadAppSpecificId != null) {
					if (loadAppSpecificType.equals("zoekmelder")) {
						loadZoekmelderFromCode(loadAppSpecificId);
						loadAppSpecificId = null;
					} else if (loadAppSpecificType.equals("object")) {
						searchDirect(loadAppSpecificId);
					} else {
						ObjectContainer.displayCodeNotRecognized(this);
					}
					// The type is always cleared after use; for "object", searchDirect clears the
					// id itself once results open, or keeps it while an FS login is pending.
					loadAppSpecificType = null;
				} else if (showSpiderResultsOnLoadingDone && ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_CUSTOMER) {
					Intent myIntent = new Intent(this, SearchResultsActivity.class);
					Bundle bundle = new Bundle();
					HashMap<String, String> filter = new HashMap<String, String>();
					filter.put("spider", "1");
					filter.put("dealer", ObjectContainer.getDealer(this));
					SharedPreferences prefs = getSharedPreferences("settings", 0);
					String deviceID = prefs.getString("deviceID", null);
					if (deviceID != null) {
						filter.put("deviceID", deviceID);
					}
					bundle.putSerializable("filter", filter);
					bundle.putBoolean("noToolBar", true);
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
					
					showSpiderResultsOnLoadingDone = false;
				} else if (data.getExtras().getString("kentekenToOpen") != null) {
					searchDirect(data.getExtras().getString("kentekenToOpen"));
				}
				
				// FS users fetch lookup values and the accessory list, each on its own thread and
				// only while ObjectContainer has not cached them; results arrive in onParsingDone
				// under TAG_FS_LOOKUP_VALUES and TAG_ACCESSORIES.
				if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
					if (ObjectContainer.fsLookupValues == null) {
						new Thread(new Runnable() {
							public void run() {
								HashMap<String, String> dict = new HashMap<String, String>();
								ObjectContainer.sendRequest(MainActivity.this, MainActivity.this, dict, TAG_FS_LOOKUP_VALUES, ObjectContainer.configUrlMap.get("fs_lookup_values"), "fs_lookup_values.json");
							}
						}).start();
					}
					
					if (ObjectContainer.accessoryList == null) {
						new Thread(new Runnable() {
							public void run() {
								ObjectContainer.getXML(MainActivity.this, MainActivity.this, ObjectContainer.configUrlMap.get("accessories"), "accessory", TAG_ACCESSORIES, "accessories.xml");
							}
						}).start();	
					}
				}
				
				if (ObjectContainer.devModeEnabled) {
				}
			}
		} else if (resultCode == ActivityResultCodes.CONTENT_TYPE_CHANGED) {
			// The content or user type changed in a sub-screen: rebuild, then possibly greet a new
			// FS user.
			refreshContentView();
			checkForFSWelcomeMessage();
		} else if (resultCode == ActivityResultCodes.RELOAD_BOOKMARK_ACITIVTY) {
			loadBookmarkActivity();
		} else if (resultCode == ActivityResultCodes.SEARCH_DIRECT) {
			// The screen is rebuilt first; the result data must carry "objectId".
			refreshContentView();
			
			String objectId = data.getExtras().getString("objectId");
			searchDirect(objectId);
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// parseActivityResult returns null for other request codes, and getContents is null
			// when the scan was cancelled; both cases do nothing.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	        if (scanResult != null) {
			    String scannedText = scanResult.getContents();
			    if (scannedText != null) {
				  	HashMap<String, String> returnMap = ObjectContainer.parseQRCode(scannedText, this);
				  	if (returnMap.containsKey("appSpecificType")) {
				  		String appSpecificType = returnMap.get("appSpecificType");
				  		// A dealer code for the dealer already active does nothing; otherwise only
				  		// loadAppSpecificType is set, without an id, so onActivityResult opens
				  		// nothing extra after the switch.
				  		if (appSpecificType.equals("dealer")) {
				  			String dealer = returnMap.get("dealer");
					  		if (!ObjectContainer.getDealer(this).equals(dealer)) {
					  			loadAppSpecificType = appSpecificType;
					  			startLoadingConfig(dealer);
					  		}
					  	} else if (appSpecificType.equals("object")) {
					  		String dealer = returnMap.get("dealer");
					  		// Set before the dealer check so searchDirect uses the QR path both
					  		// now and after a dealer switch.
					  		loadObjectIdFromQRScanner = true;
					  		if (!ObjectContainer.getDealer(this).equals(dealer)) {
					  			loadAppSpecificId = returnMap.get("appSpecificId");
					  			loadAppSpecificType = appSpecificType;
					  			startLoadingConfig(dealer);
					  		} else {
					  			searchDirect(returnMap.get("appSpecificId"));
					  		}
					  	} else {
					  		ObjectContainer.displayCodeNotRecognized(this);
					  	}
				  	}
			    }
	        }
		}
	}
	
	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		// Result callback for the tagged requests started here. Branches that read
		// objectList.get(0) expect at least one map with a "status" entry.
		if (tag == TAG_LOGIN_FS) {
			// The dialog stays open and actionAfterLogin survives while the veiling list is still
			// being fetched; a wrong password also keeps actionAfterLogin for the retry.
			boolean doDismissDialog = true;
			boolean doResetActionAfterLogin = true;
			
			// A cancelled login is ignored; the dismiss further on only runs if pd is still set,
			// and the cancel listener has already nulled it.
			if (!didCancelLogin) {
				HashMap<String, Object> returnedObject = objectList.get(0);
				if (returnedObject.get("status").equals("ok")) {
					SharedPreferences prefs = getSharedPreferences("fslogin", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("loggedIn", true);
					String username = (String) returnedObject.get("username");
					editor.putString("username", username);
					// The password stored is the one the server returned, and showFSLogin sends it
					// again on the next silent login.
					editor.putString("password", (String) returnedObject.get("password"));
					editor.commit();
					
					ObjectContainer.log(this, "Home", "Login", "fleetselect: " + username);
					
					refreshFSLoginTextView();
					
					// Records the first successful login so the welcome choice is not offered
					// again.
					SharedPreferences prefsSettings = getSharedPreferences("settings", 0);
					SharedPreferences.Editor editorSettings = prefsSettings.edit();
				    editorSettings.putBoolean("loggedInFSBefore", true);
				    editorSettings.commit();
				    
					// Without a veiling list the login finishes in the TAG_VEILING_LIST branch,
					// which then calls checkForActionAfterLogin.
					if (ObjectContainer.getVeilingList() == null) {
						doDismissDialog = false;
						doResetActionAfterLogin = false;
						
						new Thread(new Runnable() {
							public void run() {
								ObjectContainer.getVeilingList(MainActivity.this, MainActivity.this, TAG_VEILING_LIST);
							}
						}).start();
					} else {
						checkForActionAfterLogin();
					}
				} else {
					doResetActionAfterLogin = false;
					
					// Wrong credentials: OK reopens the login, and because the stored login is
					// cleared right after, that shows the input dialog rather than a silent retry.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("De gebruikersnaam en/of het wachtwoord zijn incorrect.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showFSLogin();
						}
					});
					builder.create().show();
					
					//Clear the stored login data
					SharedPreferences.Editor editor = getSharedPreferences("fslogin", 0).edit();
					editor.clear();
					editor.commit();
					
					refreshFSLoginTextView();
				}
			}
			
			if (doDismissDialog) {
				if (pd != null) {
					pd.dismiss();
	    		}
			}
			
			if (doResetActionAfterLogin) {
				actionAfterLogin = ACTION_AFTER_LOGIN_NOTHING;
			}
		} else if (tag == TAG_VEILING_LIST) {
			// The progress dialog kept open after the login is closed here; on success the list
			// must be a JSONArray under "list".
			if (pd != null) {
				pd.dismiss();
    		}
			
			HashMap<String, Object> returnedObject = objectList.get(0);
			if (((String) returnedObject.get("status")).equals("ok")) {
				ObjectContainer.parseVeilingList((JSONArray) returnedObject.get("list"));
				checkForActionAfterLogin();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Er trad een fout op tijdens het inloggen. Probeer het later nog eens.").setPositiveButton("OK", null);
				builder.create().show();
			}
		} else if (tag == TAG_SEND_FS_LINK) {
			// The outcome is only shown while pd is set, so a cancelled send shows nothing.
			if (pd != null) {
				pd.dismiss();
				
				HashMap<String, Object> returnedObject = objectList.get(0);
				if (returnedObject.get("status").equals("ok")) {
					ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(this);
					buttonDialogBuilder.addMessage("De aanmeldlink is zojuist verstuurd naar het opgegeven e-mailadres.");
					buttonDialogBuilder.addBtn("OK", null);
					buttonDialogBuilder.createAndShow("");
				} else {
					ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(this);
					buttonDialogBuilder.addMessage("Er trad een fout op tijdens het versturen van de aanmeldlink. Probeer het later nog eens.");
					buttonDialogBuilder.addBtn("OK", new OnButtonDialogBtnListener() {
						@Override
						public void onClick(View v) {
							showSendLinkAlertDialog();
						}
					});
					buttonDialogBuilder.createAndShow("");
				}	
    		}
		} else if (tag == TAG_GET_NOTIFICATION_MESSAGE_ACTION) {
			if (pd != null) {
				pd.dismiss();
				
				HashMap<String, Object> returnedObject = objectList.get(0);
				if (returnedObject.get("status").equals("ok")) {
					String action = (String) returnedObject.get("action");
					// Only the "biedingen_bewaard" action offers to open a screen; any other
					// action just shows the title and message.
					if (action.equals("biedingen_bewaard")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle((String) returnedObject.get("title"));
						builder.setMessage((String) returnedObject.get("message"));
						builder.setPositiveButton("Bekijken", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								loadMijnBiedingenEnBewaardFS();
							}
						});
						builder.setNeutralButton("Negeren", null);
						builder.create().show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle((String) returnedObject.get("title"));
						builder.setMessage((String) returnedObject.get("message"));
						builder.setPositiveButton("OK", null);
						builder.create().show();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Er trad een fout op tijdens het ophalen van het bericht.").setPositiveButton("OK", null);
					builder.create().show();
				}
    		}
		} else if (tag == TAG_FS_LOOKUP_VALUES) {
			// The values are read from the cache file named in the request rather than from
			// objectList; a null parse leaves fsLookupValues null, so the next successful
			// configuration load requests them again.
			JSONObject jsonObject = ObjectContainer.cacheFileToJSON(this, "fs_lookup_values.json");
			if (jsonObject != null) {
				ObjectContainer.fsLookupValues = jsonObject;
			}
		} else if (tag == TAG_ACCESSORIES) {
			//Cache images
			ObjectContainer.accessoryList = objectList;
			
			// Each accessory image is requested into a throwaway ImageView with empty callbacks,
			// so the loader fetches it before any screen needs it.
			final ImageLoader imageLoader = ObjectContainer.getImageLoader(this);
			ObjectContainer.accessoryList = objectList;
	    	if (objectList != null) {
	    		for (int i = 0; i < objectList.size(); i++) {
	    			HashMap<String, Object> objectToRetrieve = objectList.get(i);
	    			ImageView iconImageView = new ImageView(this);
					imageLoader.DisplayImage((String) objectToRetrieve.get("imageURL"), iconImageView, new OnImageLoadingDoneListener() {
						@Override
						public void onImageLoadingFailed() {
						}
						
						@Override
						public void onImageLoadingDone() {
						}
					}, 0);
				}
	    	}
		}
	}
	
	private void checkForActionAfterLogin() {
		// Opens the screen parked in actionAfterLogin and always resets it, so a pending action
		// runs at most once; SEARCH_DIRECT also needs loadAppSpecificId to still be set.
		if (actionAfterLogin == ACTION_AFTER_LOGIN_AANBOD_FS) {
			loadAanbodFS();
		} else if (actionAfterLogin == ACTION_AFTER_LOGIN_AGENDA) {
			loadAgendaFS();
		} else if (actionAfterLogin == ACTION_AFTER_LOGIN_ZOEKMELDER) {
			loadZoekmelder();
		} else if (actionAfterLogin == ACTION_AFTER_LOGIN_MIJN_BIEDINGEN_EN_BEWAARD) {
			loadMijnBiedingenEnBewaardFS();
		} else if (actionAfterLogin == ACTION_AFTER_LOGIN_SEARCH_DIRECT) {
			if (loadAppSpecificId != null) {
				searchDirect(loadAppSpecificId);
			}
		}
		actionAfterLogin = ACTION_AFTER_LOGIN_NOTHING;
	}
	
	@Override
	public void onParsingFailed(int tag) {
		// A failed login clears all stored FS login data, so the next attempt shows the input
		// dialog; the error dialog is skipped when the user cancelled. TAG_SEND_FS_LINK failures
		// only show their retry dialog while pd is set.
		if (tag == TAG_LOGIN_FS) {
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
			
			if (pd != null) {
				pd.dismiss();
    		}
			if (!didCancelLogin) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Er trad een fout op tijdens het inloggen. Probeer het later nog eens.").setPositiveButton("OK", null);
				AlertDialog alert = builder.create();

				alert.show();
			}
    	} else if (tag == TAG_GET_NOTIFICATION_MESSAGE_ACTION) {
			if (pd != null) {
				pd.dismiss();
    		}
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er trad een fout op tijdens het ophalen van het bericht.").setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
    	} else if (tag == TAG_VEILING_LIST) {
			if (pd != null) {
				pd.dismiss();
    		}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er trad een fout op tijdens het inloggen. Probeer het later nog eens.").setPositiveButton("OK", null);
			AlertDialog alert = builder.create();

			alert.show(); 
		} else if (tag == TAG_SEND_FS_LINK) {
			if (pd != null) {
				pd.dismiss();
				
				ButtonDialogBuilder buttonDialogBuilder = new ButtonDialogBuilder(this);
				buttonDialogBuilder.addMessage("Er trad een fout op tijdens het versturen van de aanmeldlink. Probeer het later nog eens.");
				buttonDialogBuilder.addBtn("OK", new OnButtonDialogBtnListener() {
					@Override
					public void onClick(View v) {
						showSendLinkAlertDialog();
					}
				});
				buttonDialogBuilder.createAndShow("");
    		}
		} else if (tag == TAG_FS_LOOKUP_VALUES) {
		} else if (tag == TAG_ACCESSORIES) {
		}
	}

	@Override
	public void onPushTokenChanged(boolean success) {
		
	}
}
