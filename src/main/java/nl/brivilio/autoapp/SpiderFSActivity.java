/*
 * Shows the user's saved search agents from a server and lets the user add, edit, delete and
 * switch alerts on or off for each one. Every server call runs on a new thread through
 * ObjectContainer.sendRequest, with this activity as listener and a tag. The reply comes back to
 * onParsingDone or onParsingFailed, which branch on that tag. A successful delete or update calls
 * refreshAlertList, whose reply rebuilds the rows in redrawAlertList and stores the list for the
 * add-limit check. Adding and editing both open SearchFieldsActivity, and a filter it returns with
 * SEARCH_DIRECT is sent as an update.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpiderFSActivity extends Activity implements View.OnClickListener, OnParsingDoneListener, OnPushTokenChangedListener {

	/**
	 * Request tags passed to sendRequest and handed back to onParsingDone and onParsingFailed,
	 * which use them to tell replies apart, so each value must differ from the others.
	 */
	private static int TAG_GET_SEARCH_AGENT_LIST = 1;
	private static int TAG_DELETE_SEARCH_AGENT = 2;
	private static int TAG_UPDATE_SEARCH_AGENT = 3;
	private static int TAG_REMOVE_OLD_FS_SEARCH_PROFILES = 5;

	/**
	 * Created on the first onResume and reused on later ones; onDestroy stops it only if it
	 * exists.
	 */
	private PushTokenHelper pushTokenHelper;
	/**
	 * Last list passed to redrawAlertList; it stays null until a list load succeeds, and while
	 * null the add button skips the local limit check.
	 */
	private JSONArray currentSearchAgentList;
	/**
	 * Object of the update in flight, kept so the retry dialog can send it again; cleared on
	 * status ok or reachedLimit, kept after any other failure.
	 */
	private JSONObject searchAgentTryingToUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app state is invalid, none of the setup below runs: no layout, no listeners and
		// no list request.
		if (ObjectContainer.isAppStateValid(this)) {
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);
			setContentView(R.layout.spider_fs_activity);
			ModuleHelper.initContentView(this);
			ModuleHelper.fillMenuBar(this, this, null, false);
			ArrayList<String> toolBarIconList = new ArrayList<String>();
			ModuleHelper.fillToolBar(this, null, this, toolBarIconList, true, true);
			// Both layouts share this activity's onClick, which tells them apart by view id.
			findViewById(R.id.alertAddLayout).setOnClickListener(this);
			findViewById(R.id.alertResultsLayout).setOnClickListener(this);

			// The tip is shown only once, because the flag is written right after showing it;
			// commit writes synchronously before onCreate goes on.
			SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
			String prefsKey = "didShowZoekmelderTipFS";
			if (!prefs.getBoolean(prefsKey, false)) {
				showInfo();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(prefsKey, true);
				editor.commit();
			}
			
			// This request is sent on every onCreate until a reply with status ok sets the flag in
			// onParsingDone. Unlike the other requests, no account fields are added to it.
			if (!prefs.getBoolean("didRemoveOldFSSearchProfiles", false)) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						HashMap<String, String> dict = new HashMap<String, String>();
						dict.put("function", "removeOldFSSearchProfiles");
						ObjectContainer.sendRequest(SpiderFSActivity.this, SpiderFSActivity.this, dict, TAG_REMOVE_OLD_FS_SEARCH_PROFILES, ObjectContainer.configUrlMap.get("searchProfile"), null);
					}
				});
				thread.start();
			}

			refreshAlertList();
		}
	}

	/**
	 * The helper is only non-null if onResume ran, so the check covers an activity that was
	 * destroyed before it resumed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (pushTokenHelper != null) {
			pushTokenHelper.stopRetrievingPushToken();
		}
	}

	private void startLoading(boolean hideContents) {
		findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
	}

	private void stopLoading(boolean showContents) {
		findViewById(R.id.progressBarBig).setVisibility(View.GONE);
	}

	/**
	 * Sends getSearchAgentList with the account fields to the functionsFS URL; the reply either
	 * redraws the list or offers a retry-or-cancel dialog.
	 */
	private void refreshAlertList() {
		startLoading(true);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> dict = new HashMap<String, String>();
				dict.put("function", "getSearchAgentList");
				ObjectContainer.addAccountToDict(SpiderFSActivity.this, dict);
				ObjectContainer.sendRequest(SpiderFSActivity.this, SpiderFSActivity.this, dict, TAG_GET_SEARCH_AGENT_LIST, ObjectContainer.configUrlMap.get("functionsFS"), null);
			}
		});
		thread.start();
	}

	/**
	 * Reached only through onPushTokenChanged. A success clears the whole text, including the
	 * push-disabled notice that a list load may have set.
	 */
	private void setRegistrationStatus(boolean success) {
		TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
		if (success) {
			errorMessageTextView.setText("");
		} else {
			errorMessageTextView.setText("De alerts konden niet worden ingesteld voor dit apparaat. Controleer via instellingen of uw apparaat alerts voor deze app toestaat.");
			errorMessageTextView.setTextColor(Color.parseColor("#B90000"));
		}
	}

	/**
	 * Copies every key of the agent object into a string map with optString, so the id and all
	 * other fields travel to the search screen. The type flags match the add flow, but no dealer
	 * entry is set. The edited filter comes back through onActivityResult.
	 */
	private void editSearchAgent(JSONObject dict) {
		Intent myIntent = new Intent(this, SearchFieldsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", SearchFieldsActivity.SEARCHFIELD_TYPE_PROFILE | SearchFieldsActivity.SEARCHFIELD_TYPE_FS);

		HashMap<String, String> filter = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Iterator<String> keys = dict.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			filter.put(key, dict.optString(key));
		}

		bundle.putSerializable("filter", filter);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Removes all existing rows before drawing, and stores the list even when it is null. A null
	 * list draws nothing, and an empty list draws only the no-agents message.
	 */
	private void redrawAlertList(JSONArray searchAgentList) {

		final LinearLayout resultLayout = (LinearLayout) findViewById(R.id.alertListLayout);
		resultLayout.removeAllViews();
		currentSearchAgentList = searchAgentList;

		if (searchAgentList != null) {
			for (int i = 0; i < searchAgentList.length(); i++) {
				// Each row's click listeners capture this same object, so edit, delete and toggle
				// all act on the entry that was drawn here.
				final JSONObject dict = searchAgentList.optJSONObject(i);

				RelativeLayout row = new RelativeLayout(this);
				row.setBackgroundColor(Color.parseColor("#DDDDDD"));
				row.setPadding(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(15), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(15));
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = ObjectContainer.dpiToPx(10);
				rowParams.leftMargin = ObjectContainer.dpiToPx(25);
				rowParams.rightMargin = ObjectContainer.dpiToPx(25);
				rowParams.bottomMargin = ObjectContainer.dpiToPx(10);
				resultLayout.addView(row, rowParams);

				// Links the header's LEFT_OF rule to the button column, so long text wraps before
				// the buttons. The same ids repeat in every row, which works because the rules
				// resolve only among the children of that row's RelativeLayout.
				final int btnLayoutId = 10;

				String description = ObjectContainer.getSpiderFSSummary(dict, "\n");
				String descriptionFromDict = dict.optString("description");
				// The server description, when present, comes first with a blank line before the
				// generated summary; for example "Huis" gives "Huis\n\n" plus the summary.
				if (!descriptionFromDict.equals("")) {
					description = descriptionFromDict + "\n\n" + description;
				} else {
					description = "Uw zoekagent:\n\n" + description;
				}

				int descriptionId = 110;
				TextView headerText = new TextView(this);
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				headerText.setText(description);
				headerText.setTextColor(Color.DKGRAY);
				headerText.setId(descriptionId);
				headerText.setIncludeFontPadding(false);
				RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				headerTextParams.addRule(RelativeLayout.LEFT_OF, btnLayoutId);
				row.addView(headerText, headerTextParams);

				LinearLayout btnLayout = new LinearLayout(this);
				btnLayout.setId(btnLayoutId);
				btnLayout.setOrientation(LinearLayout.VERTICAL);
				// The edit and delete buttons each take weight 1 of the sum of 3 and share one
				// params object; the alert block below has no weight.
				btnLayout.setWeightSum(3);

				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				textViewParams.topMargin = ObjectContainer.dpiToPx(0);
				textViewParams.bottomMargin = ObjectContainer.dpiToPx(0);
				textViewParams.weight = 1;
				TextView textView = new TextView(this);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editSearchAgent(dict);
					}
				});
				textView.setText("bewerken");
				textView.setGravity(Gravity.CENTER);
				textView.setBackgroundResource(R.drawable.btn_gray_background);
				textView.setTextColor(Color.parseColor("#333333"));
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(ObjectContainer.dpiToPx(20), 0, ObjectContainer.dpiToPx(20), 0);
				btnLayout.addView(textView, textViewParams);

				textView = new TextView(this);
				// Deleting needs confirmation; the negative button only closes the dialog.
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SpiderFSActivity.this);
						builder.setMessage("Weet u zeker dat u de zoekagent wilt verwijderen?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The progress bar is shown before the worker thread starts, so it
								// appears as soon as the user confirms.
								findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
								Thread thread = new Thread(new Runnable() {
									public void run() {
										startLoading(false);
										HashMap<String, String> newDict = new HashMap<String, String>();
										newDict.put("function", "deleteSearchAgent");
										// optString gives an empty id when the key is missing, and
										// the request is still sent.
										newDict.put("searchAgentId", dict.optString("id"));
										ObjectContainer.addAccountToDict(SpiderFSActivity.this, newDict);
										ObjectContainer.sendRequest(SpiderFSActivity.this, SpiderFSActivity.this, newDict, TAG_DELETE_SEARCH_AGENT, ObjectContainer.configUrlMap.get("functionsFS"), null);
									}
								});
								thread.start();
							}
						}).setNegativeButton("Nee", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				textView.setText("verwijderen");
				textView.setGravity(Gravity.CENTER);
				textView.setBackgroundResource(R.drawable.btn_gray_background);
				textView.setTextColor(Color.parseColor("#333333"));
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(ObjectContainer.dpiToPx(20), 0, ObjectContainer.dpiToPx(20), 0);
				btnLayout.addView(textView, textViewParams);

				LinearLayout alertLayout = new LinearLayout(this);
				alertLayout.setOrientation(LinearLayout.VERTICAL);
				// Tapping the bell block flips the row's alert state and sends the whole object as
				// an update.
				alertLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
						String push_enabled = dict.optString("push_enabled");
						boolean alertActive = false;
						if (push_enabled != null) {
							// Only the exact string "1" counts as active. optString returns "" for
							// a missing key, so a missing key counts as off.
							if (push_enabled.equals("1")) {
								alertActive = true;
							}
						}
						ObjectContainer.log(SpiderFSActivity.this, "zoekagent", "actie", alertActive ? "alert uitgezet" : "alert aangezet");
						try {
							// The flip is written into the row's object itself, which is also the
							// element held in currentSearchAgentList, before the request is sent.
							// For example, "1" becomes "0" and anything else becomes "1".
							dict.put("push_enabled", alertActive ? "0" : "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						updateSearchAgent(dict);
					}
				});
				// The state is derived the same way as in the click handler, here to pick the icon
				// tint and the label.
				String push_enabled = dict.optString("push_enabled");
				boolean alertActive = false;
				if (push_enabled != null) {
					if (push_enabled.equals("1")) {
						alertActive = true;
					}
				}
				final int imageViewId = 923092;
				ImageView imageView = new ImageView(this);
				imageView.setPadding(0, ObjectContainer.dpiToPx(10), 0, 0);
				imageView.setId(imageViewId);
				imageView.setImageResource(R.drawable.agenda_alert_btn);
				// Only active alerts are tinted; inactive ones keep the drawable's own colors.
				if (alertActive) {
					imageView.setColorFilter(ObjectContainer.getNonWhiteColor());
				}
				LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				alertLayout.addView(imageView, imageViewParams);

				textView = new TextView(this);
				textView.setText(alertActive ? "alert aan" : "alert uit");
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.DKGRAY);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				LinearLayout.LayoutParams textViewParams1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				alertLayout.addView(textView, textViewParams1);

				LinearLayout.LayoutParams alertLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				btnLayout.addView(alertLayout, alertLayoutParams);

				RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The column sits at the row's right edge, and the header text fills the space to
				// its left.
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				row.addView(btnLayout, btnLayoutParams);

			}

			// Checked after the loop, so the message appears only for a non-null list with zero
			// entries.
			if (searchAgentList.length() == 0) {
				TextView textView = new TextView(this);
				textView.setText("U heeft nog geen zoekagenten toegevoegd.");
				textView.setGravity(Gravity.LEFT);
				textView.setTextColor(Color.DKGRAY);
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				textViewParams.topMargin = ObjectContainer.dpiToPx(10);
				textViewParams.leftMargin = ObjectContainer.dpiToPx(25);
				textViewParams.rightMargin = ObjectContainer.dpiToPx(25);
				textViewParams.bottomMargin = ObjectContainer.dpiToPx(10);
				resultLayout.addView(textView, textViewParams);
			}
		}
	}

	private void showInfo() {
		String message = "Met de zoekagent ontvangt u een alert zodra KavelPunt nieuwe kavels aanbiedt waar u naar op zoek bent.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onClick(View v) {
		// All toolbar buttons share the id BTN_TYPE_BAR, so their tag string tells back, home and
		// info apart.
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			String tag = (String) v.getTag();
			// Back reports RESULT_OK to the caller.
			if (tag.equals(ModuleHelper.BTN_BACK)) {
				Intent intent = new Intent();
				// Pass the result to the caller
				this.setResult(RESULT_OK, intent);
				// Close
				ObjectContainer.finishAndSetAnimation(this);
			} else if (tag.equals(ModuleHelper.BTN_HOME)) {
				// Home reports RESULT_GO_HOME so that the activities above this one also close in
				// turn.
				Intent intent = new Intent();
				// Pass the result to the caller
				this.setResult(ModuleHelper.RESULT_GO_HOME, intent);
				// Close
				ObjectContainer.finishAndSetAnimation(this);
			} else if (tag.equals(ModuleHelper.BTN_INFO)) {
				showInfo();
			}
		} else if (v.getId() == R.id.alertResultsLayout) {
			showSearchResults();
		} else if (v.getId() == R.id.alertAddLayout) {
			boolean searchAgentLimitReached = false;
			String searchAgentLimit = ObjectContainer.configUrlMap.get("searchAgentLimit");
			// The limit is enforced locally only when the config has a value and a list has
			// loaded. For example, limit "5" with 5 agents gives 5 >= 5, so adding is refused. A
			// missing or non-numeric value, or no loaded list, lets the request through, and the
			// server can still reply reachedLimit.
			if (searchAgentLimit != null && currentSearchAgentList != null) {
				try {
					int searchAgentLimitInt = Integer.parseInt(searchAgentLimit);
					int searchAgentCount = currentSearchAgentList.length();
					if (searchAgentCount >= searchAgentLimitInt) {
						searchAgentLimitReached = true;
					}
				} catch (NumberFormatException e) {
				}
			}

			if (searchAgentLimitReached) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String message = "U heeft het maximum aantal in te stellen zoekagenten bereikt.";
					builder.setMessage(message).setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
			} else {
				// Adding opens the same search screen type as editing, but with no existing keys.
				// The saved filter returns through result code SEARCH_DIRECT.
				Intent myIntent = new Intent(this, SearchFieldsActivity.class);
				// Only the add flow sets the dealer entry; editSearchAgent passes the agent's own
				// keys instead.
				Bundle bundle = new Bundle();
				bundle.putInt("type", SearchFieldsActivity.SEARCHFIELD_TYPE_PROFILE | SearchFieldsActivity.SEARCHFIELD_TYPE_FS);
				bundle.putString("dealer", "fleetselect");
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 0);
			}
		}
	}

	/**
	 * Opens the matches for this device. deviceID is added only when one is stored in settings,
	 * and the two result types are combined with a bitwise OR.
	 */
	private void showSearchResults() {
		ObjectContainer.log(this, "zoekagent", "navigatie", "resultaten");

		Intent myIntent = new Intent(this, SearchResultsActivity.class);
		Bundle bundle = new Bundle();
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("spider", "1");
		filter.put("dealer", "fleetselect");
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		String deviceID = prefs.getString("deviceID", null);
		if (deviceID != null) {
			filter.put("deviceID", deviceID);
		}
		bundle.putSerializable("filter", filter);
		bundle.putInt("type", ObjectContainer.RESULT_TYPE_MATCHES | ObjectContainer.RESULT_TYPE_FS);
		bundle.putBoolean("noToolBar", true);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The helper is built once but asked for the token on every resume; the outcome arrives
		// through onPushTokenChanged.
		if (pushTokenHelper == null) {
			pushTokenHelper = new PushTokenHelper(this, this);
		}
		pushTokenHelper.retrievePushToken(false);

		ObjectContainer.trackPage(this, "zoekagent");
	}

	/**
	 * Sends the agent nested under searchAgent in a JSON request, together with the account
	 * fields, to the functionsFS URL. The same call serves new agents, edits and alert toggles,
	 * and the reply's searchAgentIsNew tells which case it was.
	 */
	private void updateSearchAgent(final JSONObject filter) {

		// Stored before the thread starts, so the retry dialog always has the object that was last
		// sent.
		searchAgentTryingToUpdate = filter;
		
		startLoading(false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				JSONObject dictForSending = new JSONObject();
				try {
					dictForSending.put("function", "updateSearchAgent");
					dictForSending.put("searchAgent", filter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ObjectContainer.addAccountToDict(SpiderFSActivity.this, dictForSending);
				ObjectContainer.sendRequest(SpiderFSActivity.this, SpiderFSActivity.this, dictForSending, TAG_UPDATE_SEARCH_AGENT, ObjectContainer.configUrlMap.get("functionsFS"), null);
			}
		});
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes home navigation from a child screen on to this activity's own caller.
		if (resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			// Pass the result to the caller
			this.setResult(ModuleHelper.RESULT_GO_HOME, intent);
			// Close
			ObjectContainer.finishAndSetAnimation(this);
		} else if (resultCode == ActivityResultCodes.SEARCH_DIRECT) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> filter = (HashMap<String, String>) data.getExtras().getSerializable("filter");
			filter.put("push_enabled", "1");

			JSONObject searchProfile = new JSONObject();
			Set<String> keySet = filter.keySet();
			// Every value goes into the JSON as a string, so the server receives the same flat key
			// set that the search screen returned.
			for (String key : keySet) {
				try {
					searchProfile.put(key, filter.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			updateSearchAgent(searchProfile);
		} else if (resultCode == ActivityResultCodes.SEARCH_PROFILE_SAVED) {
			// Only confirms the save; the list is not reloaded here.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = "De zoekagent is opgeslagen. U ontvangt een alert zodra KavelPunt nieuwe kavels aanbiedt waar u naar op zoek bent.";
			builder.setMessage(message).setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the shared content view after a configuration change is delivered to this
		// activity.
		ModuleHelper.initContentView(this);
	}

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if (tag == TAG_DELETE_SEARCH_AGENT) {
			findViewById(R.id.progressBarBig).setVisibility(View.GONE);
			// On success the list is reloaded, which shows the progress bar again until the new
			// list arrives.
			if (objectList.get(0).get("status").equals("ok")) {
				refreshAlertList();
				Toast.makeText(this, "De zoekagent is verwijderd", Toast.LENGTH_SHORT).show();
				ObjectContainer.log(this, "zoekagent", "actie", "verwijderd");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Helaas kan de zoekagent op dit moment niet worden verwijderd. Probeer het later nog eens.").setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				stopLoading(true);
			}
		} else if (tag == TAG_GET_SEARCH_AGENT_LIST) {
			HashMap<String, Object> returnedObject = objectList.get(0);
			if (((String) returnedObject.get("status")).equals("ok")) {
				stopLoading(true);
				// The list entry is cast straight to a JSONArray and handed to redrawAlertList,
				// which also stores it for the limit check.
				JSONArray listArray = (JSONArray) returnedObject.get("list");
				redrawAlertList(listArray);
				boolean settingsPushEnabled = true;
				// Only an explicit "0" shows the notice; a missing value counts as enabled.
				if (returnedObject.get("settings_push_enabled") != null && returnedObject.get("settings_push_enabled").equals("0")) {
					settingsPushEnabled = false;
				}
				if (!settingsPushEnabled) {
					TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
					errorMessageTextView.setText("Let op, onder instellingen staat het ontvangen van alerts voor nieuw aanbod via de zoekagent uitgeschakeld.");
					errorMessageTextView.setTextColor(Color.DKGRAY);
				}
			} else { // tag == TAG_GET_SEARCH_AGENT_LIST
				stopLoading(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("De lijst met zoekagenten kon niet worden opgehaald.").setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						refreshAlertList();
					}
				});
				builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ObjectContainer.finishAndSetAnimation(SpiderFSActivity.this);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (tag == TAG_UPDATE_SEARCH_AGENT) {
			// The progress bar is hidden before the status is checked, so it is gone in every
			// outcome, including the retry dialog.
			stopLoading(true);
			HashMap<String, Object> returnedObject = objectList.get(0);
			if (((String) returnedObject.get("status")).equals("ok")) {
				refreshAlertList();
				// "1" means the server created a new agent; any other value is reported as a
				// change to an existing one.
				if (returnedObject.get("searchAgentIsNew").equals("1")) {
					Toast.makeText(this, "De zoekagent is toegevoegd", Toast.LENGTH_SHORT).show();
					ObjectContainer.log(this, "zoekagent", "actie", "toegevoegd");
				} else {
					Toast.makeText(this, "De zoekagent is aangepast", Toast.LENGTH_SHORT).show();
					ObjectContainer.log(this, "zoekagent", "actie", "aangepast");					
				}
				searchAgentTryingToUpdate = null;
			} else if (((String) returnedObject.get("status")).equals("reachedLimit")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String message = "U heeft het maximum aantal in te stellen zoekagenten bereikt.";
				builder.setMessage(message).setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				searchAgentTryingToUpdate = null;
			} else {
				showUpdateSearchAgentErrorMessage();
			}
		} else if (tag == TAG_REMOVE_OLD_FS_SEARCH_PROFILES) {
			// The flag is set only on status ok. Any other status leaves it unset, and
			// onParsingFailed has no branch for this tag, so the request is sent again on the next
			// onCreate.
			HashMap<String, Object> returnedObject = objectList.get(0);
			if (((String) returnedObject.get("status")).equals("ok")) {
				SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("didRemoveOldFSSearchProfiles", true);
				editor.commit();
				
				// The one-time sync notice is shown only when the server reports that it found old
				// profiles.
				if (returnedObject.get("didFindProfiles").equals("1")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Nieuw! Zoekagenten die u in de app instelt worden vanaf nu gesynchroniseert met die op de KavelPunt website. De zoekagenten die u voorheen in de app had ingesteld kunt u nu opnieuw instellen").setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();					
				}
			}
		}
	}
	
	/**
	 * Retry resends the very object that failed, including a push_enabled value that the toggle
	 * already flipped; cancel leaves searchAgentTryingToUpdate set.
	 */
	private void showUpdateSearchAgentErrorMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Helaas kan de zoekagent op dit moment niet worden aangepast.").setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updateSearchAgent(searchAgentTryingToUpdate);
			}
		});
		builder.setNegativeButton("Annuleren", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onParsingFailed(int tag) {
		// Handles replies that could not be parsed; each tag gets the same dialog as its non-ok
		// status in onParsingDone.
		if (tag == TAG_DELETE_SEARCH_AGENT) {
			// A failed delete offers no retry, only an OK button.
			stopLoading(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Helaas kan de zoekagent op dit moment niet worden verwijderd. Probeer het later nog eens.").setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else if (tag == TAG_GET_SEARCH_AGENT_LIST) {
			stopLoading(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("De lijst met zoekagenten kon niet worden opgehaald.").setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refreshAlertList();
				}
			});
			builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ObjectContainer.finishAndSetAnimation(SpiderFSActivity.this);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (tag == TAG_UPDATE_SEARCH_AGENT) {
			// The retry dialog resends searchAgentTryingToUpdate, which is still set because no
			// success or limit reply cleared it.
			showUpdateSearchAgentErrorMessage();
			stopLoading(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The animation is set after the default back handling has finished the activity.
		ObjectContainer.setAnimation(this, true);
	}

	@Override
	public void onPushTokenChanged(boolean success) {
		// true clears the status text; false shows the red message about alerts not being allowed
		// on this device.
		setRegistrationStatus(success);
	}
}
