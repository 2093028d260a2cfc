/*
 * Shows a paged list of match results from one of three sources (customer, FS or dealer), chosen
 * by bit flags in `type`, with three buttons to switch between them. onCreate reads the intent
 * extras and starts the first load. loadContent builds a request URL and a credential map, then
 * calls ObjectContainer.getXML on a background thread, which reports back through onParsingDone or
 * onParsingFailed with a tag. Results whose tag is not a login or veiling-list tag are rendered by
 * fillList. Scrolling near the bottom appends the next page. The FS source first needs a
 * successful loginFS and a loaded veiling list, and those callbacks chain into doLoadFSMatches.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;

public class MatchesActivity extends Activity implements View.OnClickListener, OnParsingDoneListener, ScrollViewListener {

	/**
	 * Page size sent as the limit parameter and passed to fillScrollView; set to 20 in onCreate.
	 */
	private int resultsPerCycle;
	/**
	 * Offset of the next page to request; reset to 0 on every source switch and advanced to the
	 * value fillScrollView returns.
	 */
	private int startResultsAt;
	/**
	 * Total count reported by fillScrollView; onScrollChanged stops paging once startResultsAt
	 * reaches it.
	 */
	private int resultCount;
	/**
	 * Bit flags: RESULT_TYPE_MATCHES combined with exactly one source flag by the load methods;
	 * they pick the URL, the enabled buttons and the detail screen opened on tap.
	 */
	private int type;
	/**
	 * Guards against overlapping page requests from repeated scroll events; set before a paging
	 * load, cleared in fillList or onParsingFailed.
	 */
	private boolean isLoading;
	/**
	 * True means the next load clears the list and shows the big spinner; only loadNext sets it to
	 * false, which appends instead.
	 */
	private boolean removeResults;
	private String path;
	private HashMap<String, Object> object;
	/**
	 * Callback tags that mark login and veiling-list responses; any other tag reaching
	 * onParsingDone is treated as a result list.
	 */
	private static int TAG_LOGIN_FS = 1;
	private static int TAG_VEILING_LIST = 2;
	/**
	 * Values accepted for the "type" intent extra; the two restricted modes hide the source
	 * buttons.
	 */
	protected static int TYPE_DEFAULT = 1;
	protected static int TYPE_ONLY_SEARCH_PROFILES = 2;
	protected static int TYPE_ONLY_FS= 3;
	private int activity_type;
	/**
	 * Login progress dialog currently shown; set to null when the user cancels so later callbacks
	 * skip dismissing it.
	 */
	private AlertDialog pd;
	private String shareUrl;
	private boolean noLabel;
	private HashMap<String, String> filter;
	/**
	 * Set when the user cancels a login dialog, so onParsingDone then ignores the login result and
	 * only dismisses the dialog.
	 */
	private boolean didCancelLogin = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup runs only when the app state is valid; otherwise no layout, listeners or load are
		// set up.
		if(ObjectContainer.isAppStateValid(this) == true) {
			ObjectContainer.setAnimation(this);
			setContentView(R.layout.matches_activity);
			ObjectContainer.checkOrientation(this);
			
			isLoading = true;
			removeResults = true;
			resultsPerCycle = 20;
			startResultsAt = 0;
			
			// The intent must carry extras, because getExtras() returns null otherwise and these
			// calls would throw.
			path = getIntent().getExtras().getString("path");
			object = (HashMap<String, Object>)getIntent().getExtras().getSerializable("object");
			shareUrl = getIntent().getExtras().getString("shareUrl");
			
			activity_type = TYPE_DEFAULT;
			// Any other value, including a missing extra (getInt gives 0), keeps TYPE_DEFAULT with
			// all three buttons visible.
			if(getIntent().getExtras().getInt("type") == TYPE_ONLY_FS || getIntent().getExtras().getInt("type") == TYPE_ONLY_SEARCH_PROFILES) {
				activity_type = getIntent().getExtras().getInt("type");
				findViewById(R.id.button1).setVisibility(View.GONE);
				findViewById(R.id.button2).setVisibility(View.GONE);
				findViewById(R.id.button3).setVisibility(View.GONE);
			}
			
			ModuleHelper.initContentView(this);
			ModuleHelper.fillMenuBar(this, this, path != null ? path : "/vraag & aanbod");
			ArrayList<String> toolBarIconList = new ArrayList<String>();
			ModuleHelper.fillToolBar(this, this, toolBarIconList);
			
			findViewById(R.id.button1).setOnClickListener(this);
			findViewById(R.id.button2).setOnClickListener(this);
			findViewById(R.id.button3).setOnClickListener(this);
			findViewById(R.id.btnClose).setOnClickListener(this);
			findViewById(R.id.errorLayout).setOnClickListener(this);
			
			// The initial source is FS in TYPE_ONLY_FS mode; otherwise it is customer matches,
			// which also covers TYPE_ONLY_SEARCH_PROFILES.
			if(activity_type == TYPE_ONLY_FS) {
				loadFSMatches();
			}
			else {
				loadCustomerMatches();
			}
			
			final ObservableScrollView resultScrollView = (ObservableScrollView)findViewById(R.id.contentLayoutObservableScrollView);
			resultScrollView.setScrollViewListener((ScrollViewListener)this);
		}
	}
	
	public void onClick(View view) {
		int viewId = view.getId();
		
		// Bar buttons share one id, so the tag tells home from back.
		if(view.getId() == ModuleHelper.BTN_TYPE_BAR) {
			if(view.getTag().equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			}
			else if(view.getTag().equals(ModuleHelper.BTN_BACK)) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				ObjectContainer.finishAndSetAnimation(this);
			}
		}
		else if(viewId == R.id.btnClose) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
		else if(viewId == R.id.button1) {
			loadCustomerMatches();
		}
		else if(viewId == R.id.button2) {
			loadFSMatches();
		}
		else if(viewId == R.id.button3) {
			loadDealerMatches();
		}
		else if(view.getId() == ObjectContainer.RESULT_CELL_ID) {
			HashMap<String, Object> object = (HashMap<String, Object>)view.getTag();
			// Since every load method sets RESULT_TYPE_MATCHES, this amounts to "not a customer
			// match": FS and dealer rows open ItemDetailActivity, and customer rows
			// (MATCHES|MATCH_CUSTOMER) open ProfileDetailActivity.
			if(((this.type & ObjectContainer.RESULT_TYPE_MATCHES) != 0 && (this.type & ObjectContainer.RESULT_TYPE_MATCH_CUSTOMER) == 0) || (this.type & ObjectContainer.RESULT_TYPE_FS) != 0 || (this.type & ObjectContainer.RESULT_TYPE_MATCH_DEALERS) != 0) {
				Intent myIntent = new Intent(MatchesActivity.this, ItemDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("object", object);
				bundle.putString("path", this.path + "/");
				bundle.putInt("type", this.type);
				bundle.putBoolean("noLabel", this.noLabel);
				myIntent.putExtras(bundle);
				
				startActivityForResult(myIntent, 0);
			}
			else {
				Intent myIntent = new Intent(MatchesActivity.this, ProfileDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("object", object);
				bundle.putString("path", this.path + "/zoekmelder");
				bundle.putString("shareUrl", this.shareUrl);
				// Search-profile mode opens the profile detail in its FS variant.
				bundle.putInt("type", this.activity_type == TYPE_ONLY_SEARCH_PROFILES ? ProfileDetailActivity.TYPE_FS : ProfileDetailActivity.TYPE_DEFAULT);
				bundle.putBoolean("noLabel", this.noLabel);
				myIntent.putExtras(bundle);
				
				startActivityForResult(myIntent, 0);
			}
			
		}
		else if(view.getId() == R.id.errorLayout) {
			// Tapping the error layout retries with the current type, offset and removeResults
			// unchanged.
			loadContent();
		}
	}
	
	/**
	 * The source branches are checked in order (customer, FS, dealer), so only the first matching
	 * flag counts; with none set, the URL stays empty.
	 */
	private void loadContent() {
		String xmlURL = "";
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		if(removeResults == true) {
			findViewById(R.id.totalTextView).setVisibility(View.GONE);
		}
		
		// the type flags select which result source is queried
		if((type & ObjectContainer.RESULT_TYPE_MATCH_CUSTOMER) != 0) {
			// Search-profile mode limits the query to the "customers" list of the intent object; a
			// missing list sends an empty customer_list.
			if(activity_type == TYPE_ONLY_SEARCH_PROFILES) {
				ArrayList<String> customerList = ((ArrayList<String>)object.get("customers"));
				String customerListString = "";
				if(customerList != null) {
					customerListString = TextUtils.join(",", customerList);
				}
				// The customer URLs carry no limit or startAt, unlike the FS and dealer URLs.
				xmlURL = ObjectContainer.configUrlMap.get("matchCustomer") + "?dealer=" + ObjectContainer.getDealer(this) + "&filter_list=1&customer_list=" + customerListString;
			}
			else {
				xmlURL = ObjectContainer.configUrlMap.get("matchCustomer") + "?dealer=" + ObjectContainer.getDealer(this);
			}
			
			// Dealer credentials are sent only when the dealer login flag is set, whereas the FS
			// branch always sends the stored FS values, which are empty strings if none were
			// saved.
			SharedPreferences prefs = getSharedPreferences("dealerlogin", 0);
			if(prefs.getBoolean("loggedIn", false) == true) {
				hashMap.put("username", prefs.getString("username", ""));
				hashMap.put("password", prefs.getString("password", ""));
			}
		}
		else if((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			xmlURL = ObjectContainer.configUrlMap.get("searchFS") + "?os=android&version=" + ObjectContainer.serverVersion + "&limit=" + resultsPerCycle + "&spider_matches=1&active_dealer=" + ObjectContainer.getDealer(this) + "&startAt=" + startResultsAt;
			SharedPreferences prefs = getSharedPreferences("fslogin", 0);
			hashMap.put("username", prefs.getString("username", ""));
			hashMap.put("password", prefs.getString("password", ""));
		}
		else if((type & ObjectContainer.RESULT_TYPE_MATCH_DEALERS) != 0) {
			xmlURL = ObjectContainer.configUrlMap.get("search") + "?os=android&version=" + ObjectContainer.serverVersion + "&limit=" + resultsPerCycle + "&spider_matches=1&dealer=" + ObjectContainer.getDealer(this) + "&startAt=" + startResultsAt;
			SharedPreferences prefs = getSharedPreferences("dealerlogin", 0);
			if(prefs.getBoolean("loggedIn", false) == true) {
				hashMap.put("username", prefs.getString("username", ""));
				hashMap.put("password", prefs.getString("password", ""));
			}
		}
		
		// Final copy so the anonymous Runnable can capture it.
		final String finalXMLURL = xmlURL;
		findViewById(R.id.errorLayout).setVisibility(View.GONE);
		
		// A fresh load shows the big spinner, scrolls to the top and clears the rows; an appended
		// page only shows the loading footer.
		if(removeResults == true) {
			findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
			ObservableScrollView resultScrollView = (ObservableScrollView)findViewById(R.id.contentLayoutObservableScrollView);
			resultScrollView.scrollTo(0, 0);
			LinearLayout resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
			resultLayout.removeAllViews();
		}
		else {
			findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
		}
		
		// The request runs off the UI thread; getXML answers through this activity's
		// OnParsingDoneListener methods.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				ObjectContainer.getXML(MatchesActivity.this, MatchesActivity.this, finalXMLURL, "object", 0, null, hashMap);
			}
		});
		thread.start();
	}
	
	/**
	 * Called before each load so the user cannot switch sources while a request is running.
	 */
	private void setButtonsDisabled() {
		findViewById(R.id.button1).setEnabled(false);
		findViewById(R.id.button2).setEnabled(false);
		findViewById(R.id.button3).setEnabled(false);
	}
	
	private void setButtons() {
		// The button of the active source stays disabled and the other two are enabled, e.g. after
		// a dealer load only button1 and button2 work.
		findViewById(R.id.button1).setEnabled((type & ObjectContainer.RESULT_TYPE_MATCH_CUSTOMER) == 0);
		findViewById(R.id.button2).setEnabled((type & ObjectContainer.RESULT_TYPE_FS) == 0);
		findViewById(R.id.button3).setEnabled((type & ObjectContainer.RESULT_TYPE_MATCH_DEALERS) == 0);
	}
	
	private void loadCustomerMatches() {
		type = ObjectContainer.RESULT_TYPE_MATCHES | ObjectContainer.RESULT_TYPE_MATCH_CUSTOMER;
		removeResults = true;		
		startResultsAt = 0;
		setButtonsDisabled();
		loadContent();
	}
	
	/**
	 * Resets paging and loads the FS source; reached only once login and veiling list are
	 * available, or straight from loadFSMatches when both already exist.
	 */
	private void doLoadFSMatches() {
		type = ObjectContainer.RESULT_TYPE_MATCHES | ObjectContainer.RESULT_TYPE_FS;
		if(activity_type == TYPE_ONLY_FS) {
			type = ObjectContainer.RESULT_TYPE_MATCHES | ObjectContainer.RESULT_TYPE_FS;
		}
		removeResults = true;
		startResultsAt = 0;
		setButtonsDisabled();
		loadContent();
		
	}
	
	private void loadFSMatches() {
		// Cases in order: logged in with a cached veiling list loads at once; a stored login
		// without the list logs in again with the saved values; no login shows the login dialog.
		SharedPreferences prefs = getSharedPreferences("fslogin", 0);
		if(prefs.getBoolean("loggedIn", false) == true && ObjectContainer.getVeilingList() != null) {
			doLoadFSMatches();
		}
		else if(ObjectContainer.devModeEnabled == true) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
				}
			});
			pd = ObjectContainer.showLoadingDialog(this, "Inloggen (dev)..", "Controleren van gegevens...", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					thread.interrupt();
					pd = null;
					didCancelLogin = true;
				}
			});
			thread.start();
			// Cleared after the dialog appears so an earlier cancel does not suppress this
			// attempt's result.
			didCancelLogin = false;
		}
		else if(prefs.getBoolean("loggedIn", false) == true) {
			// The saved password is the value the server returned on success, so it is passed
			// unchanged, unlike the dialog path, which hashes the typed password with getMD5.
			final String finalUsername = prefs.getString("username", "");
			final String finalPassword = prefs.getString("password", "");
			Thread thread = new Thread(new Runnable() {
				public void run() {
					ObjectContainer.loginFS(MatchesActivity.this, MatchesActivity.this, TAG_LOGIN_FS, finalUsername, finalPassword);
				}
			});
			pd = ObjectContainer.showLoadingDialog(this, "Inloggen..", "Controleren van gegevens...", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					thread.interrupt();
					pd = null;
					didCancelLogin = true;
				}
			});
			thread.start();
			didCancelLogin = false;
		}
		else {
			LoginDialogBuilder builder = new LoginDialogBuilder(this);
			builder.onLoginDialogOKListener = new OnLoginDialogOKListener() {
				public void onDialogOK(String username, String password) {
					// The typed password is hashed with getMD5 before loginFS.
					final String finalPassword = ObjectContainer.getMD5(password);
					Thread thread = new Thread(new Runnable() {
						public void run() {
							ObjectContainer.loginFS(MatchesActivity.this, MatchesActivity.this, TAG_LOGIN_FS, username, finalPassword);
						}
					});
					pd = ObjectContainer.showLoadingDialog(MatchesActivity.this, "Inloggen..", "Controleren van gegevens...", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							thread.interrupt();
							pd = null;
							didCancelLogin = true;
						}
					});
					thread.start();
					didCancelLogin = false;
				}
			};
			builder.setTitle("FleetSelect login")
				.setPositiveButton("Verstuur", null)
				.setNegativeButton("Annuleren", null);
			builder.createAndShow();
		}
	}
	
	private void loadDealerMatches() {
		type = ObjectContainer.RESULT_TYPE_MATCHES | ObjectContainer.RESULT_TYPE_MATCH_DEALERS;
		removeResults = true;
		startResultsAt = 0;
		setButtonsDisabled();
		loadContent();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes when the object container is no longer initialized; the result checks below
		// still run.
		if(ObjectContainer.isObjectContainerInitialized() == false) {
			ObjectContainer.finishAndSetAnimation(this);
		}
		// Go-home is passed up the chain, and a close from the profile detail finishes this screen
		// with RESULT_OK.
		if(resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			setResult(ModuleHelper.RESULT_GO_HOME, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
		else if(resultCode == ProfileDetailActivity.ACTIVITY_RESULT_CLOSE) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ModuleHelper.initContentView(this);
	}
	
	private void fillList(ArrayList<HashMap<String, Object>> objectList) throws IOException {
		// fillScrollView renders the rows and returns resultCount and the next startResultsAt as
		// strings; the next loadNext requests from that offset.
		Hashtable<String, Object> fillResults = ObjectContainer.fillScrollView(this, this, R.id.resultLayout, objectList, removeResults, startResultsAt, resultsPerCycle, R.id.totalTextView, type);
		resultCount = Integer.parseInt((String)fillResults.get("resultCount"));
		startResultsAt = Integer.parseInt((String)fillResults.get("startResultsAt"));
		
		isLoading = false;
		// Restored to true so a retry or source switch clears by default; loadNext sets false
		// again for each page.
		removeResults = true;
		setButtons();
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressBarBig).setVisibility(View.GONE);
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);
	}
	
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if(tag == TAG_LOGIN_FS) {
			// After a cancel, the result is dropped: credentials are not saved and only the dialog
			// is dismissed.
			if(didCancelLogin == false) {
				HashMap<String, Object> returnedObject = objectList.get(0);
				// On success, the username and password returned by the server are saved under
				// "fslogin" for later logins.
				if(((String)returnedObject.get("status")).equals("ok")) {
					SharedPreferences prefs = getSharedPreferences("fslogin", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("loggedIn", true);
					editor.putString("username", ((String)returnedObject.get("username")));
					editor.putString("password", ((String)returnedObject.get("password")));
					editor.commit();
					
					// The veiling list is fetched only once; pd stays visible until the
					// TAG_VEILING_LIST callback dismisses it.
					if(ObjectContainer.getVeilingList() == null) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								ObjectContainer.getVeilingList(MatchesActivity.this, MatchesActivity.this, TAG_VEILING_LIST);
							}
						});
						thread.start();
					}
					else {
						if(pd != null) {
							pd.dismiss();
						}
						doLoadFSMatches();
					}
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("De gebruikersnaam en/of het wachtwoord zijn incorrect.")
						.setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();

					if(pd != null) {
						pd.dismiss();
					}
				}
			}
			else {
				if(pd != null) {
					pd.dismiss();
				}
			}
			
		}
		else if(tag == TAG_VEILING_LIST) {
			if(pd != null) {
				pd.dismiss();
			}
			
			HashMap<String, Object> returnedObject = objectList.get(0);
			// The list is parsed into ObjectContainer before the FS load, which the FS path checks
			// through getVeilingList.
			if(((String)returnedObject.get("status")).equals("ok")) {
				JSONArray list = (JSONArray)returnedObject.get("list");
				ObjectContainer.parseVeilingList(list);
				doLoadFSMatches();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Er trad een fout op tijdens het inloggen. Probeer het later nog eens.")
					.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else {
			// fillList changes views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						fillList(objectList);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			});
		}
	}
	
	/**
	 * Keeps the existing rows and requests the page at the current startResultsAt.
	 */
	private void loadNext() {
		removeResults = false;
		loadContent();
	}
	
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		if(startResultsAt < resultCount && isLoading == false) {
			// Triggers within 800 px of the bottom: with content 5000 px tall and a 1000 px view,
			// loading starts at y >= 3200. It assumes the scroll view has a single child.
			if(y >= (scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - 800)) {
				// Set before the call so further scroll events in the same area do not start
				// duplicate requests.
				isLoading = true;
				loadNext();
			}
		}
	}
	
	public void onParsingFailed(int tag) {
		if(tag == TAG_LOGIN_FS) {
			if(pd != null) {
				pd.dismiss();
			}
			// An error is shown only if the user did not cancel; the dialog is dismissed either
			// way.
			if(didCancelLogin == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Er trad een fout op tijdens het inloggen. Probeer het later nog eens.")
					.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
		else if(tag == TAG_VEILING_LIST) {
			if(pd != null) {
				pd.dismiss();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er trad een fout op tijdens het inloggen. Probeer het later nog eens.")
				.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			// The error layout is tappable and retries through onClick, and isLoading is cleared
			// so scroll paging can resume.
			findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
			isLoading = false;
			findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			findViewById(R.id.progressBarBig).setVisibility(View.GONE);
			findViewById(R.id.loadingLayout).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		ObjectContainer.setAnimation(this, true);
	}
}
