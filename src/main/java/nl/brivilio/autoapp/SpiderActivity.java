/*
 * Shows the dealer's single saved search alert profile and lets the user delete it, toggle its
 * push alert, replace it through a search form, or view matching results. Every server call runs
 * on a new thread through ObjectContainer.sendRequest with one of the TAG constants, and the
 * replies come back to onParsingDone or onParsingFailed, which branch on that tag. The screen
 * starts with a profile fetch, and each successful set or remove fetches again. redrawAlertList
 * rebuilds the rows and stores the profile in currentSearchProfile for the add and overwrite
 * paths. A request code passed in the intent is resolved only after that first fetch, so the user
 * can be asked before an existing profile is overwritten. Push token retrieval runs on each
 * resume, and its outcome updates the error text.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own bar and layout clicks, for parsed server replies and for push token changes;
 * the helpers receive this for each of those roles.
 */
public class SpiderActivity extends Activity implements View.OnClickListener, OnParsingDoneListener, OnPushTokenChangedListener {
    /**
     * Request tags: each outgoing call carries one and the reply handlers branch on it, so the
     * four values must stay distinct.
     */
    private final static int TAG_REMOVE_SEARCH_PROFILE = 1;
    private final static int TAG_SET_SEARCH_PROFILE = 3;
    private final static int TAG_GET_SEARCH_PROFILE_FROM_REQUEST = 4;
    private final static int TAG_GET_SEARCH_PROFILE = 5;

    /**
     * Created lazily in onResume and kept for the activity's life so onDestroy can stop its
     * retrieval.
     */
    private PushTokenHelper pushTokenHelper;
    /**
     * Last profile drawn by redrawAlertList, or null when the server reported none. It is read to
     * prefill the search form and to decide whether a profile from a request code would overwrite
     * an existing one.
     */
    private JSONObject currentSearchProfile;

    /**
     * Code from the launching intent; non-null means a profile still has to be fetched from it
     * after the first list load.
     */
    private String searchProfileRequestCode;
    /**
     * Profile last sent with setSearchProfile. It is kept until a success reply so the retry
     * button in the update error dialog can send the same profile again.
     */
    private JSONObject searchProfileTryingToUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app state check fails nothing below runs: no layout is set and no request is
        // sent.
        if (ObjectContainer.isAppStateValid(this)) {
            ObjectContainer.checkOrientation(this);
            ObjectContainer.setAnimation(this);
            setContentView(R.layout.spider_activity);
            ModuleHelper.initContentView(this);
            ModuleHelper.fillMenuBar(this, this, null, false);

            ArrayList<String> toolBarIconList = new ArrayList<>();
            ModuleHelper.fillToolBar(this, null, this, toolBarIconList, true, true);

            findViewById(R.id.alertAddLayout).setOnClickListener(this);
            findViewById(R.id.alertResultsLayout).setOnClickListener(this);

            SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            String prefsKey = "didShowZoekmelderTip";

            // The tip dialog shows only on the first visit. The flag is written with commit, which
            // writes synchronously, so it is stored before the method continues.
            if (!prefs.getBoolean(prefsKey, false)) {
                showInfo();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(prefsKey, true);
                editor.commit();
            }

            searchProfileRequestCode = null;
            // getString yields null when the extra is absent, which leaves the code null and skips
            // the request-code step.
            Object requestCode = this.getIntent().getExtras().getString("searchProfileRequestCode");
            if (requestCode != null) {
                searchProfileRequestCode = ((String)requestCode);
            }

            // Starts the first profile fetch; the request-code step waits for its reply.
            refreshAlertList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper only exists once onResume has run, hence the null check.
        if (pushTokenHelper != null)
            pushTokenHelper.stopRetrievingPushToken();
    }

    /**
     * Shows the big progress bar that all requests on this screen share; stopLoading hides it
     * again.
     */
    private void startLoading(boolean hideContents) {
        findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);
    }

    private void stopLoading(boolean showContents) {
        findViewById(R.id.progressBarBig).setVisibility(View.GONE);
    }

    /**
     * Fetches the dealer's profile on a new thread, and the reply is handled in onParsingDone or
     * onParsingFailed under TAG_GET_SEARCH_PROFILE. Called on start, after a successful set or
     * remove, and from the retry buttons.
     */
    private void refreshAlertList() {
        startLoading(true);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> dict = new HashMap<>();
                dict.put("function", "getSearchProfileForDealer");
                dict.put("dealer", ObjectContainer.getDealer(SpiderActivity.this));

                // The configUrlMap entry searchProfile is the endpoint for all four profile calls
                // on this screen.
                ObjectContainer.sendRequest(SpiderActivity.this, SpiderActivity.this, dict, TAG_GET_SEARCH_PROFILE, ObjectContainer.configUrlMap.get("searchProfile"), null);
            }
        });
        thread.start();
    }

    /**
     * Success clears the message text, while failure writes the device-settings hint and colours
     * it. The colour is only set on failure, so after a success the empty text keeps whatever
     * colour it had.
     */
    private void setRegistrationStatus(boolean success) {
        TextView errorMessageTextView = (TextView)findViewById(R.id.errorMessageTextView);
        if (success)
            errorMessageTextView.setText("");
        else {
            errorMessageTextView.setText("De alerts konden niet worden ingesteld voor dit apparaat. Controleer via instellingen of uw apparaat alerts voor deze app toestaat.");
            errorMessageTextView.setTextColor(Color.parseColor("#B90000"));
        }
    }

    /**
     * Rebuilds the list from scratch for one profile. With a profile it draws a grey row with the
     * summary text on the left and a column holding a delete button and an alert toggle on the
     * right; with null it draws a single hint line. It records dict as currentSearchProfile, null
     * included, so the add button and the request-code branch see what is on screen.
     */
    private void redrawAlertList(final JSONObject dict) {
        LinearLayout resultLayout = (LinearLayout)findViewById(R.id.alertListLayout);
        resultLayout.removeAllViews();

        currentSearchProfile = dict;

        if (dict != null) {
            RelativeLayout row = new RelativeLayout(this);
            row.setBackgroundColor(Color.parseColor("#DDDDDD"));
            row.setPadding(ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(15), ObjectContainer.dpiToPx(10), ObjectContainer.dpiToPx(15));

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = ObjectContainer.dpiToPx(10);
            rowParams.leftMargin = ObjectContainer.dpiToPx(25);
            rowParams.rightMargin = ObjectContainer.dpiToPx(25);
            rowParams.bottomMargin = ObjectContainer.dpiToPx(10);
            resultLayout.addView(row, rowParams);

            // Summary parts are joined with newlines, so each criterion gets its own line under
            // the heading.
            String description = ObjectContainer.getSpiderSummary(dict, "\n");

            TextView headerText = new TextView(this);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            headerText.setText("Uw zoekmelder:\n\n" + description);
            headerText.setTextColor(Color.DKGRAY);

            // The ids tie the two children together: LEFT_OF 10 below refers to btnLayout, which
            // gets id 10 further down. RelativeLayout resolves rules at layout time, so the button
            // column may be added after the text. Changing one id without the other breaks the
            // placement.
            int descriptionId = 110;
            headerText.setId(descriptionId);
            headerText.setIncludeFontPadding(false);

            RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            headerTextParams.addRule(RelativeLayout.LEFT_OF, 10);
            row.addView(headerText, headerTextParams);

            LinearLayout btnLayout = new LinearLayout(this);
            int btnLayoutId = 10;
            btnLayout.setId(btnLayoutId);
            btnLayout.setOrientation(LinearLayout.VERTICAL);
            btnLayout.setWeightSum(3);

            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textViewParams.topMargin = ObjectContainer.dpiToPx(0);
            textViewParams.bottomMargin = ObjectContainer.dpiToPx(0);
            textViewParams.weight = 1;

            TextView textView = new TextView(this);
            // Delete asks for confirmation first. Only Ja sends removeSearchProfileForDealer on a
            // new thread, and Nee just closes the dialog. The reply comes back under
            // TAG_REMOVE_SEARCH_PROFILE.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SpiderActivity.this);
                    builder.setMessage("Weet u zeker dat u de zoekmelder wilt verwijderen?")
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);

                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLoading(true);

                                            HashMap<String, String> dict = new HashMap<>();
                                            dict.put("function", "removeSearchProfileForDealer");
                                            dict.put("dealer", ObjectContainer.getDealer(SpiderActivity.this));

                                            ObjectContainer.sendRequest(SpiderActivity.this, SpiderActivity.this, dict, TAG_REMOVE_SEARCH_PROFILE, ObjectContainer.configUrlMap.get("searchProfile"), null);
                                        }
                                    });
                                    thread.start();
                                }
                            })
                            .setNegativeButton("Nee", null);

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
            // Tapping the toggle sends the whole profile again with push_enabled flipped; there is
            // no separate on/off call.
            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.progressBarBig).setVisibility(View.VISIBLE);

                    // Only the string "1" counts as on. A missing key gives an empty string from
                    // optString, and that or any other value counts as off. Example: "1" makes
                    // alertActive true, so the copy gets "0".
                    String push_enabled = dict.optString("push_enabled");
                    Boolean alertActive = false;
                    if ((push_enabled != null) && push_enabled.equals("1"))
                        alertActive = true;

                    // Toggle the alert state on a copy, so the shown profile keeps its value until
                    // the server's answer redraws the list.
                    JSONObject toggled = dict;
                    // If the copy or the put throws, the profile is sent without the flipped
                    // value.
                    try {
                        toggled = new JSONObject(dict.toString());
                        toggled.put("push_enabled", alertActive ? "0" : "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // updateSearchProfile shows the spinner; the row changes only after the server
                    // confirms, through refreshAlertList.
                    updateSearchProfile(toggled);
                }
            });
            ImageView imageView = new ImageView(this);

            // Same rule as the click handler: the icon is tinted and the label reads alert aan
            // only when push_enabled is "1".
            String push_enabled = dict.optString("push_enabled");
            Boolean alertActive = false;
            if ((push_enabled != null) && push_enabled.equals("1"))
                alertActive = true;

            imageView.setPadding(0, ObjectContainer.dpiToPx(10), 0, 0);
            imageView.setImageResource(R.drawable.agenda_alert_btn);
            if (alertActive)
                imageView.setColorFilter(ObjectContainer.getNonWhiteColor());

            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            alertLayout.addView(imageView, imageViewParams);

            TextView textView1 = new TextView(this);
            textView1.setText(alertActive ? "alert aan" : "alert uit");
            textView1.setGravity(Gravity.CENTER);
            textView1.setTextColor(Color.DKGRAY);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            LinearLayout.LayoutParams textViewParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            alertLayout.addView(textView1, textViewParams1);

            LinearLayout.LayoutParams alertLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnLayout.addView(alertLayout, alertLayoutParams);

            RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            row.addView(btnLayout, btnLayoutParams);
        }
        else {
            // No profile: one hint line with the same margins as the profile row.
            TextView textView = new TextView(this);
            textView.setText("U heeft nog geen zoekmelder ingesteld.");
            textView.setGravity(Gravity.LEFT);
            textView.setTextColor(Color.DKGRAY);

            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textViewParams.topMargin = ObjectContainer.dpiToPx(10);
            textViewParams.leftMargin = ObjectContainer.dpiToPx(25);
            textViewParams.rightMargin = ObjectContainer.dpiToPx(25);
            textViewParams.bottomMargin = ObjectContainer.dpiToPx(10);
            resultLayout.addView(textView, textViewParams);
        }
    }

    /**
     * Shared by the first-visit tip in onCreate and the info bar button.
     */
    private void showInfo() {
        String message = "Uw auto nog niet gevonden? Als u een zoekmelder instelt dan ontvangt u een alert zodra er bij ons een nieuwe auto op voorraad komt die voldoet aan uw wensen!\n\n" +
                "Eventueel kunt u vrijblijvend uw contactgegevens achterlaten, zodat wij direct contact met u kunnen opnemen wanneer wij een geschikte auto voor u hebben gevonden.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Bar buttons share one id and are told apart by their String tag.
        if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
            String tag = (String)v.getTag();

            if (tag.equals(ModuleHelper.BTN_BACK)) {
                // Back returns RESULT_OK and home returns RESULT_GO_HOME. This class's
                // onActivityResult passes RESULT_GO_HOME on in the same way when a child screen
                // returns it.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                ObjectContainer.finishAndSetAnimation(this);
            }
            else if (tag.equals(ModuleHelper.BTN_HOME)) {
                Intent intent = new Intent();
                setResult(ModuleHelper.RESULT_GO_HOME, intent);
                ObjectContainer.finishAndSetAnimation(this);
            }
            else if (tag.equals(ModuleHelper.BTN_INFO)) {
                showInfo();
            }
        }
        else if (v.getId() == R.id.alertAddLayout) {
            // Opens the search form in profile mode, prefilled with the current profile, and
            // copies every value as a string through optString. Its result comes back to
            // onActivityResult, which looks only at the result code, not the request code 0.
            Intent myIntent = new Intent(this, SearchFieldsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", SearchFieldsActivity.SEARCHFIELD_TYPE_PROFILE);

            HashMap<String, String> filter = new HashMap<>();

            if (currentSearchProfile != null) {
                Iterator<?> keys = currentSearchProfile.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    filter.put(key, currentSearchProfile.optString(key));
                }
            }

            bundle.putSerializable("filter", filter);
            myIntent.putExtras(bundle);
            startActivityForResult(myIntent, 0);
        }
        else if (v.getId() == R.id.alertResultsLayout) {
            showSearchResults();
        }
    }

    /**
     * Lists cars for the saved profile. The filter marks the search with spider "1" and the
     * dealer, and adds the stored deviceID only when one exists.
     */
    private void showSearchResults() {
        Intent myIntent = new Intent(this, SearchResultsActivity.class);
        Bundle bundle = new Bundle();

        HashMap<String, String> filter = new HashMap<>();
        filter.put("spider", "1");
        filter.put("dealer", ObjectContainer.getDealer(this));

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String deviceID = prefs.getString("deviceID", null);
        if (deviceID != null)
            filter.put("deviceID", deviceID);

        bundle.putSerializable("filter", filter);
        bundle.putBoolean("noToolBar", true);

        myIntent.putExtras(bundle);
        startActivityForResult(myIntent, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The helper is made once and reused. Token retrieval runs again on every resume, and its
        // result arrives in onPushTokenChanged.
        if (pushTokenHelper == null)
            pushTokenHelper = new PushTokenHelper(this, this);
        pushTokenHelper.retrievePushToken(false);
    }

    /**
     * Sends filter as the new profile. Each key is copied as a string, then function and dealer
     * are written last so they override any same-named keys in the profile. The reply arrives
     * under TAG_SET_SEARCH_PROFILE.
     */
    private void updateSearchProfile(JSONObject filter) {
        startLoading(true);
        // Recorded before the thread starts so a failure reply can retry with it.
        searchProfileTryingToUpdate = filter;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> dictForSending = new HashMap<>();

                Iterator<?> keys = filter.keys();
                while (keys.hasNext()) {
                    String key = (String)keys.next();
                    dictForSending.put(key, filter.optString(key));
                }
                dictForSending.put("function", "setSearchProfile");
                dictForSending.put("dealer", ObjectContainer.getDealer(SpiderActivity.this));

                ObjectContainer.sendRequest(SpiderActivity.this, SpiderActivity.this, dictForSending, TAG_SET_SEARCH_PROFILE, ObjectContainer.configUrlMap.get("searchProfile"), null);
            }
        });
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Home from a child screen is passed on to this screen's caller, and this screen closes.
        if (resultCode == ModuleHelper.RESULT_GO_HOME) {
            Intent intent = new Intent();
            setResult(ModuleHelper.RESULT_GO_HOME, intent);
            ObjectContainer.finishAndSetAnimation(this);
        }
        else if (resultCode == ActivityResultCodes.SEARCH_DIRECT) {
            // A filter was returned; store it as the search profile with alerts enabled
            HashMap<String, String> filter = (HashMap<String, String>)data.getExtras().getSerializable("filter");
            // put replaces any push_enabled value the form returned, so a profile saved this way
            // always starts with alerts on.
            filter.put("push_enabled", "1");
            JSONObject searchProfile = new JSONObject();
            Set<String> keySet = filter.keySet();
            // Each entry becomes a string field of the JSON profile sent by updateSearchProfile.
            for (String key: keySet) {
                try {
                    searchProfile.put(key, filter.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            updateSearchProfile(searchProfile);
        }
        else if (resultCode == ActivityResultCodes.SEARCH_PROFILE_SAVED) {
            // SEARCH_PROFILE_SAVED only shows a confirmation. Nothing is sent and the list is not
            // fetched again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = "De zoekmelder is opgeslagen. Wanneer er een nieuwe auto op voorraad komt die voldoet aan uw wensen dan krijgt u een alert!";
            builder.setMessage(message)
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the content setup from onCreate so the layout follows the new configuration.
        ModuleHelper.initContentView(this);
    }

    @Override
    public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
        // Remove reply: status ok fetches the list again, which redraws it without the profile.
        // Any other status keeps the old row and shows a message.
        if (tag == TAG_REMOVE_SEARCH_PROFILE) {
            findViewById(R.id.progressBarBig).setVisibility(View.GONE);

            if (objectList.get(0).get("status").equals("ok"))
                refreshAlertList();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Helaas kan de zoekmelder op dit moment niet worden verwijderd. Probeer het later nog eens.")
                        .setPositiveButton("OK", null);

                AlertDialog alert = builder.create();
                alert.show();

                stopLoading(true);
            }
        }
        else if (tag == TAG_GET_SEARCH_PROFILE_FROM_REQUEST) {
            stopLoading(true);
            // Cleared first so that the list refresh after a successful save does not fetch the
            // request profile a second time.
            searchProfileRequestCode = null;

            HashMap<String, Object> returnedObject = objectList.get(0);
            String status = (String)returnedObject.get("status");
            if (status.equals("ok")) {
                final JSONObject profile = (JSONObject) returnedObject.get("profile");
                try {
                    // Alerts are switched on for a profile taken from a request.
                    profile.put("push_enabled", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no profile on screen, the request profile is saved at once and a notice is
                // shown. Otherwise the user sees the existing summary and chooses; Nee keeps the
                // existing profile.
                if (currentSearchProfile == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("We hebben uw zoekopdracht ingesteld als zoekmelder, u kunt deze op elk moment aanpassen of verwijderen.")
                            .setPositiveButton("OK", null);
                    AlertDialog alert = builder.create();
                    alert.show();

                    updateSearchProfile(profile);
                }
                else {
                    String description = ObjectContainer.getSpiderSummary(currentSearchProfile, "\n");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("U heeft al een zoekmelder ingesteld:\n\n" + description + "\n\nWilt u deze overschrijven met uw zoekopdracht?")
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ja saves the request profile in place of the existing one
                                    // through setSearchProfile.
                                    updateSearchProfile(profile);
                                }
                            });

                    builder.setNegativeButton("Nee", null);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Helaas kon uw zoekopdracht niet als zoekmelder worden ingesteld. Deze kunt u handmatig invoeren.")
                        .setPositiveButton("OK", null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else if (tag == TAG_GET_SEARCH_PROFILE) {
            // A reply without a profile key counts as no profile and draws the hint line.
            HashMap<String, Object> returnedObject = objectList.get(0);
            String status = (String)returnedObject.get("status");
            if (status.equals("ok")) {
                if (returnedObject.containsKey("profile")) {
                    JSONObject profile = (JSONObject) returnedObject.get("profile");
                    redrawAlertList(profile);
                }
                else
                    redrawAlertList(null);

                // The request-code fetch is chained after this reply so that currentSearchProfile
                // is already set when the overwrite question is decided. The spinner stays visible
                // until that second reply stops it.
                if (searchProfileRequestCode != null) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> dict = new HashMap<>();
                            dict.put("function", "getSearchProfileFromRequest");
                            dict.put("requestCode", searchProfileRequestCode);
                            ObjectContainer.sendRequest(SpiderActivity.this, SpiderActivity.this, dict, TAG_GET_SEARCH_PROFILE_FROM_REQUEST, ObjectContainer.configUrlMap.get("searchProfile"), null);
                        }
                    });
                    thread.start();
                }
                else {
                    stopLoading(true);
                }
            }
            else {
                // Probeer opnieuw fetches again; Annuleren closes this screen.
                stopLoading(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Informatie over de zoekmelder kon niet worden opgehaald.")
                        .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                refreshAlertList();
                            }
                        });

                builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ObjectContainer.finishAndSetAnimation(SpiderActivity.this);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else if (tag == TAG_SET_SEARCH_PROFILE) {
            // Success refreshes the list and drops the pending profile; failure keeps it for the
            // retry dialog.
            stopLoading(true);

            String status = (String)objectList.get(0).get("status");
            if (status.equals("ok")) {
                refreshAlertList();
                searchProfileTryingToUpdate = null;
            }
            else
                showUpdateSearchProfileErrorMessage();
        }
        else if (tag == TAG_SET_SEARCH_PROFILE) {
            findViewById(R.id.progressBarBig).setVisibility(View.GONE);

            if (objectList.get(0).get("status").equals("ok"))
                refreshAlertList();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Helaas kan de zoekmelder op dit moment niet worden gewijzigd. Probeer het later nog eens.")
                        .setPositiveButton("OK", null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onParsingFailed(int tag) {
        // Failure handlers follow the non-ok status branches of onParsingDone for each tag.
        if (tag == TAG_REMOVE_SEARCH_PROFILE) {
            findViewById(R.id.progressBarBig).setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Helaas kan de zoekmelder op dit moment niet worden verwijderd. Probeer het later nog eens.")
                    .setPositiveButton("OK", null);

            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (tag == TAG_SET_SEARCH_PROFILE) {
            showUpdateSearchProfileErrorMessage();
            stopLoading(true);
        }
        else if (tag == TAG_GET_SEARCH_PROFILE_FROM_REQUEST) {
            stopLoading(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Helaas kon uw zoekopdracht niet als zoekmelder worden ingesteld. Deze kunt u handmatig invoeren.")
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
            // Cleared here as well, so later list refreshes skip the request-code fetch after a
            // failed attempt.
            searchProfileRequestCode = null;
        }
        else if (tag == TAG_GET_SEARCH_PROFILE) {
            // Same retry-or-close choice as a non-ok status for the list fetch.
            stopLoading(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Informatie over de zoekmelder kon niet worden opgehaald.")
                    .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            refreshAlertList();
                        }
                    });

            builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ObjectContainer.finishAndSetAnimation(SpiderActivity.this);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Retry resends searchProfileTryingToUpdate. That field is cleared only on a successful set,
     * so it still holds the profile that failed.
     */
    private void showUpdateSearchProfileErrorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Helaas kan de zoekmelder op dit moment niet worden aangepast.")
                .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateSearchProfile(searchProfileTryingToUpdate);
                    }
                });

        builder.setNegativeButton("Annuleren", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back goes through super first, then ObjectContainer.setAnimation with true; onCreate
        // uses the one-argument form.
        ObjectContainer.setAnimation(this, true);
    }

    @Override
    public void onPushTokenChanged(boolean success) {
        // true clears the error text; false shows the device-settings hint.
        setRegistrationStatus(success);
    }
}
