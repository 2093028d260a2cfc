/*
 * Lets the user choose which dealer configuration the app runs with, in one of three ways. The
 * user can type a name, which is verified on a background thread and answered through the parsing
 * callbacks with TAG_DEALER_VERIFY. The user can scan a QR code through the ZXing
 * IntentIntegrator. Or the user can reset to "autoapp". Every route ends in startLoadingConfig,
 * which starts LoadingScreenActivity for a result. onActivityResult then either shows an error or
 * closes this screen with CONTENT_TYPE_CHANGED or SEARCH_DIRECT. The only state kept between these
 * calls is the object id from a scanned object QR code. A separate FleetSelect row opens that app
 * or its store page.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypePickerActivity extends Activity implements View.OnClickListener, View.OnKeyListener, OnParsingDoneListener {
	
	/**
	 * Ids of the generated row buttons; onClick compares v.getId() against them, so they must not
	 * collide with the toolbar button id or the layout ids checked there.
	 */
	protected static int BTN_DEALER_LOGIN = 4;
	protected static int BTN_FLEETSELCT = 5;
	protected static int BTN_QR = 6;
	
	/**
	 * Object id from an "object" QR code, kept until its dealer config has loaded; it is then
	 * returned as "objectId" and cleared. A failed or cancelled load drops it.
	 */
	private String loadAppSpecificId;
	/**
	 * Tags sent with a request and handed back to onParsingDone or onParsingFailed, so each
	 * callback knows which request it is answering.
	 */
	private int TAG_LOGIN = 2;
    private int TAG_DEALER_VERIFY = 3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ObjectContainer.isAppStateValid(this)) {   
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);
			setContentView(R.layout.type_picker_activity);
			ModuleHelper.initContentView(this);

			// The extras bundle is read directly, so callers are expected to start this screen
			// with extras.
			Bundle bundle = getIntent().getExtras();
			String differentPath = bundle.getString("path");
			if (differentPath == null) {
				differentPath = "/instellingen/autobedrijf";
			}
			ModuleHelper.fillMenuBar(this, this, differentPath);
			// The toolbar starts without the info icon; fillToolbar rebuilds it with the same
			// empty icon list.
			fillToolbar(false);
			
			findViewById(R.id.dealerFillInAddLayout).setOnClickListener(this);

			findViewById(R.id.dealerSetInactiveTextView).setOnClickListener(this);
			
			EditText dealerFillInEditText = (EditText) findViewById(R.id.dealerFillInEditText);
	           
			// Hides the soft keyboard whenever the field loses focus, including the clearFocus
			// call that onKey makes on Enter.
			dealerFillInEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {			
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});
			dealerFillInEditText.setOnKeyListener(this);
			
			// Each map describes one row button; its "id" is the value onClick later matches, and
			// "row" names the layout it belongs to.
			ArrayList<HashMap<String, Object>> iconList = new ArrayList<HashMap<String, Object>>();
	    	HashMap<String, Object> iconMap = new HashMap<String, Object>();
	    	iconMap.put("text", "QR-scanner");
	        iconMap.put("icon", R.drawable.icon_qr);
	        iconMap.put("iconColor", Color.parseColor("#555555"));
	        iconMap.put("bgColor", Color.parseColor("#FFFFFF"));
	        iconMap.put("textColor", Color.parseColor("#000000"));
	        iconMap.put("row", R.id.rowAddDealerLayout);
	        iconMap.put("id", BTN_QR);
	        iconList.add(iconMap);
	        
	        HashMap<String, Object> iconMap1 = new HashMap<String, Object>();
	    	iconMap1.put("text", "FleetSelect");
	        iconMap1.put("icon", R.drawable.icon_fs);
	        iconMap1.put("iconColor", Color.parseColor("#FFFFFF"));
	        iconMap1.put("bgColor", Color.parseColor("#e86203"));
	        iconMap1.put("textColor", Color.parseColor("#FFFFFF"));
	        iconMap1.put("row", R.id.rowAddDealerLayout);
	        iconMap1.put("id", BTN_FLEETSELCT);
	        iconList.add(iconMap1);
	        
	        ObjectContainer.fillRows(this, this, iconList);
	        // A dealer other than "autoapp" means one is already set, so the add form is swapped
	        // for the active-dealer view showing the profile's name.
	        String dealer = ObjectContainer.getDealer(this);
	        if (!dealer.equals("autoapp")) {
	        	findViewById(R.id.addDealerLayout).setVisibility(View.GONE);
	        	findViewById(R.id.activeDealerLayout).setVisibility(View.VISIBLE);
	        	TextView info3TextView = (TextView) findViewById(R.id.info3TextView);
	        	info3TextView.setText("De Auto App is ingesteld op " + ObjectContainer.getDealerProfile().optString("name"));
	        }
		}
    }
    
    private void fillToolbar(boolean showInfoIcon) {
    	ArrayList<String> toolBarIconList = new ArrayList<String>();
    	ModuleHelper.fillToolBar(this, null, this, toolBarIconList, true, showInfoIcon);
    }
    
    @Override
    public void onClick(View v) {
		// Toolbar buttons share BTN_TYPE_BAR as their id and are told apart by tag.
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			if (v.getTag() != null && v.getTag().equals(ModuleHelper.BTN_CONTACT)) {
				ObjectContainer.showContact(this, R.id.typePickerLayout, false);
			} else if (v.getTag().equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			} else if (v.getTag().equals(ModuleHelper.BTN_BACK)) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				ObjectContainer.finishAndSetAnimation(this);
			}
    	} else if (v.getId() == BTN_DEALER_LOGIN) {
    		// Hides the add-dealer form and rebuilds the toolbar.
    		findViewById(R.id.addDealerLayout).setVisibility(View.GONE);
    		fillToolbar(false);
    	} else if (v.getId() == BTN_FLEETSELCT) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
        	builder.setMessage("FleetSelect Online Autoveilingen is marktleider op het gebied van online autoveilingen en dé beste partner in de automotive branche. Mobiliseer uzelf nu mobiel in een B2B omgeving en maak gebruik van de FleetSelect App. Met de App breidt FleetSelect haar dienstverlening uit en biedt u, als relatie, de mogelijkheid om vanaf uw smartphone auto's te kopen.")   
        	.setTitle("FleetSelect App")
			.setPositiveButton("Open app", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						//first check if it is actually possible to launch the app
						PackageManager packageManager = getPackageManager();
						try {
							// getLaunchIntentForPackage returns null when the app is not
							// installed. Throwing NameNotFoundException sends that case into the
							// same store fallback.
							Intent i = packageManager.getLaunchIntentForPackage("nl.brivilio.fleetselect");
							if (i == null) {
							    throw new PackageManager.NameNotFoundException();
							}
							i.addCategory(Intent.CATEGORY_LAUNCHER);
							startActivity(i);
						} catch (PackageManager.NameNotFoundException e) {
							// If no activity handles the market URI, the ActivityNotFoundException
							// reaches the outer catch, which also covers a failed app launch.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.brivilio.fleetselect")));
						}
					} catch (ActivityNotFoundException e) {
						//no chance of it working, tell user with a descriptive error
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(TypePickerActivity.this);
					    errorDialog.setTitle("Geen mogelijkheid tot openen app");
					    errorDialog.setMessage("De app openen is niet mogelijk. U kunt de app zelf downloaden in Google Play.");
					    errorDialog.setNegativeButton("OK", null);
					    errorDialog.show();
					}
				}
			});
        	builder.setNegativeButton("Annuleren", null);
        	
        	AlertDialog alert = builder.create();
        	alert.show();
    	} else if (v.getId() == R.id.dealerFillInAddLayout) {
    		handleInput();
    	} else if (v.getId() == R.id.dealerSetInactiveTextView) {
    		// Choosing inactive reloads the configuration for the default "autoapp".
    		startLoadingConfig("autoapp");
    	} else if (v.getId() == BTN_QR) {
    		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
	    	// initiateScan returns a dialog offering to install a scanner when none is present,
	    	// and null when the scan was started.
	    	AlertDialog alertDialog = intentIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	    	if (alertDialog != null) {
	    		alertDialog.setTitle("Barcode Scanner installeren?");
	    		alertDialog.setMessage("Om barcodes te kunnen scannen, moet Barcode Scanner worden geïnstalleerd. Wilt u dat nu doen?");
	    		// Relabels the install dialog's buttons in Dutch.
	    		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Ja");
	    		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Nee");
	    	} else {
	    		// The progress bar is shown only when a scan really started; onActivityResult
	    		// hides it again.
	    		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	    	}
    	}
    }
    
    private void startLoadingConfig(String dealer) {
    	// Ordinary dealer choices load without dealer login.
    	startLoadingConfig(dealer, false);
    }
    
    /**
     * LoadingScreenActivity loads the config; its outcome arrives in onActivityResult with
     * resultCode LOADING_DONE.
     */
    private void startLoadingConfig(String dealer, boolean loggedInAsDealer) {
    	Intent myIntent = new Intent(TypePickerActivity.this, LoadingScreenActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dealer", dealer);
		bundle.putBoolean("loggedInAsDealer", loggedInAsDealer);
		myIntent.putExtras(bundle);
		// Request code 0 is not checked later; the load result is recognised by its resultCode,
		// LOADING_DONE.
		startActivityForResult(myIntent, 0);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Hidden on every returning result, both scanner and loader, so no branch below has to
    	// hide it.
    	findViewById(R.id.progressBar).setVisibility(View.GONE);
    	// request code used by the barcode scanner
    	if (requestCode == IntentIntegrator.REQUEST_CODE) {
    		// The ZXing helper decodes the scanner's reply; getContents is null when no code was
    		// read, for example after a cancelled scan.
    		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        	if (scanResult != null) {
        		String scannedText = scanResult.getContents();
        		if (scannedText != null) {
        			// Codes whose parsed map has no "appSpecificType" key are ignored without any
        			// message.
        			HashMap<String, String> returnMap = ObjectContainer.parseQRCode(scannedText , TypePickerActivity.this);
	        		if (returnMap.containsKey("appSpecificType")) {
						String appSpecificType = returnMap.get("appSpecificType");
						// A "dealer" code only loads that dealer. An "object" code also keeps its
						// id so the finished load can return it. Any other type gets the
						// not-recognised notice.
						if (appSpecificType.equals("dealer")) {
							String dealer = returnMap.get("dealer");
							startLoadingConfig(dealer);
						} else if (appSpecificType.equals("object")) {
							loadAppSpecificId = returnMap.get("appSpecificId");
							String dealer = returnMap.get("dealer");
							startLoadingConfig(dealer);
						} else {
							ObjectContainer.displayCodeNotRecognized(TypePickerActivity.this);
						}
					}
        		}
        	}
    	} else if (resultCode == ActivityResultCodes.LOADING_DONE) {
    		// Dropping the pending id here keeps a later successful load from returning an object
    		// from an earlier failed scan.
    		if (data.getExtras().getBoolean("loadingError")) {
    			loadAppSpecificId = null;
        		// Not-found and connection errors each get a dialog; a cancelled load (didCancel)
        		// shows nothing.
        		if (data.getExtras().getBoolean("didNotFindDealer")) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
				    builder.setMessage("Dit autobedrijf is nog niet lid van de Auto App")   
				    .setPositiveButton("OK", null);
					AlertDialog alert = builder.create();			        	
					alert.show();
        		} else if (!data.getExtras().getBoolean("didCancel")) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
				    builder.setMessage("Er trad een verbindingsprobleem op. Probeer het later nog eens.")
				    .setPositiveButton("OK", null);
					AlertDialog alert = builder.create();			        	
					alert.show();
        		}
        	} else {
        		// On success this screen closes with SEARCH_DIRECT and an "objectId" when a scanned
        		// object is pending, else with CONTENT_TYPE_CHANGED.
        		Intent intent = new Intent();
				Bundle bundle = new Bundle();
				if (loadAppSpecificId != null) {
					bundle.putString("objectId", loadAppSpecificId);
					loadAppSpecificId = null;
					setResult(ActivityResultCodes.SEARCH_DIRECT, intent);
				} else {
					setResult(ActivityResultCodes.CONTENT_TYPE_CHANGED, intent);
				}
					
				intent.putExtras(bundle);
				// Sets the hold animation for both directions of the transition.
				overridePendingTransition(R.anim.hold, R.anim.hold);
				finish();	
        	}
        }
    }
	
	private void handleInput() {
		EditText dealerFillInEditText = (EditText) findViewById(R.id.dealerFillInEditText);
		// Input is lowercased before use; an empty field falls back to the default "autoapp", just
		// like the inactive link.
		String dealerFilledIn = dealerFillInEditText.getText().toString().toLowerCase();
		if (dealerFilledIn.equals("")) {
			startLoadingConfig("autoapp");
		} else {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			// verifyDealer runs off the main thread; its answer comes back through onParsingDone
			// or onParsingFailed with TAG_DEALER_VERIFY.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ObjectContainer.verifyDealer(TypePickerActivity.this, TypePickerActivity.this, TAG_DEALER_VERIFY, dealerFilledIn);
				}
			});
			thread.start();
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Only the key-down of Enter is consumed, so the key-up and all other keys return false
		// and keep their normal handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Clearing focus first triggers the focus listener, which hides the keyboard before
			// the lookup starts.
			v.clearFocus();
			handleInput();
			handled = true;
		}
		
		return handled;
	}
    
    @Override
	public void onParsingDone(final ArrayList<HashMap<String, Object>> objectList, int tag) {
		// A successful login loads the returned dealer with loggedInAsDealer true. A refused login
		// and a non-"ok" status each show their own error and hide the progress bar.
		if (tag == TAG_LOGIN) {
			final HashMap<String, Object> returnedObject = objectList.get(0);
			if (returnedObject.get("status").equals("ok")) {
				if ((Boolean)returnedObject.get("loginSuccess")) {
					String dealer = (String)returnedObject.get("dealer");
					startLoadingConfig(dealer, true);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
				    builder.setMessage("De gebruikersnaam en/of het wachtwoord is incorrect.").setTitle("Fout")   
				    .setPositiveButton("OK", null);
					AlertDialog alert = builder.create();			        	
					alert.show();
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
			    builder.setMessage("Uw login kon niet worden verstuurd. Probeer het later nog eens.")   
			    .setPositiveButton("OK", null);
				AlertDialog alert = builder.create();			        	
				alert.show();
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
		} else if (tag == TAG_DEALER_VERIFY) {
			// The progress bar is hidden before any of the three dealer-count cases shows its
			// dialog.
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			final HashMap<String, Object> returnedObject = objectList.get(0);
			if (returnedObject.get("status").equals("ok")) {
				final JSONArray dealerList = (JSONArray)returnedObject.get("dealerList");
				// The result is split by match count: zero shows not-found, one asks for a yes/no
				// confirmation, and more shows a pick list.
				if (dealerList.length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
				    builder.setMessage("Het autobedrijf kon niet worden gevonden. U kunt contact opnemen met uw autobedrijf en vragen of ze al lid zijn van de Auto App.")  
				    .setPositiveButton("OK", null);
					AlertDialog alert = builder.create();			        	
					alert.show();
				} else if (dealerList.length() == 1) {
					try {
						final JSONObject dealer = dealerList.getJSONObject(0);
						AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
					    builder.setMessage("Is " + dealer.getString("friendlyName") + " uw autobedrijf?")
					    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Confirming reloads the configuration using the dealer's
									// "id", not its displayed friendlyName.
									startLoadingConfig(dealerList.getJSONObject(0).getString("id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}      	
					    })
					    .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}       	
						});
						AlertDialog alert = builder.create();			        	
						alert.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ArrayList<String> listForDisplay = new ArrayList<String>();
					// Collects each dealer's friendlyName as the list's display text, in
					// dealerList order.
					for (int i = 0; i < dealerList.length(); i++) {
						try {
							listForDisplay.add(dealerList.getJSONObject(i).getString("friendlyName"));
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(TypePickerActivity.this, R.layout.filter_item_text_view, listForDisplay);
					AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
					builder.setTitle("Wilt u een van de volgende autobedrijven toevoegen?");
					builder.setNegativeButton("Nee", null);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        try {
								// which is the tapped row's position and is used directly as the
								// dealerList index; tapping the second of three rows gives which 1
								// and loads dealerList entry 1's "id".
								startLoadingConfig(dealerList.getJSONObject(which).getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    }
					});

					AlertDialog alert = builder.create();
					// Fast scroll helps with long result lists, and a touch outside the dialog
					// closes it without choosing.
					alert.getListView().setFastScrollEnabled(true);
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			} else {
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
			    builder.setMessage("Uw autobedrijf kon niet worden opgezocht. Probeer het later nog eens.")   
			    .setPositiveButton("OK", null);
				AlertDialog alert = builder.create();			        	
				alert.show();
			}
		}
	}

	@Override
	public void onParsingFailed(int tag) {
		// Each known tag hides the progress bar and shows its own retry message; other tags are
		// ignored.
		if (tag == TAG_LOGIN) {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
		    builder.setMessage("Uw login kon niet worden verstuurd. Probeer het later nog eens.")   
		    .setPositiveButton("OK", null);
			AlertDialog alert = builder.create();			        	
			alert.show();
		} else if (tag == TAG_DEALER_VERIFY) {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(TypePickerActivity.this);
		    builder.setMessage("Uw autobedrijf kon niet worden opgezocht. Probeer het later nog eens.")   
		    .setPositiveButton("OK", null);
			AlertDialog alert = builder.create();			        	
			alert.show();
		}
	}

	@Override
    public void onBackPressed() {
    	// The reverse animation is set after super has started the finish, as in the toolbar back
    	// path.
    	super.onBackPressed();
    	ObjectContainer.setAnimation(this, true);
    }
}
