/*
 * Lists the cars stored in the garage, adds a car by license plate, and then opens that car's
 * detail screen or, in pick mode, returns the chosen car's id to the caller. A stack of screen
 * names ("list" or "add_car") decides which layout is visible; goBack pops it and finishes the
 * activity once one entry is left. Submitting a plate first saves a new entry with a time-based
 * id. With no plate, the detail screen opens directly. With a plate, a lookup request runs on a
 * background thread and counts toward a per-device limit kept in the "statistics" preferences.
 * onParsingDone merges the returned fields into the saved entry by id and then opens its detail.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarageActivity extends Activity implements View.OnClickListener, OnParsingDoneListener {
    /**
     * Passed to sendRequest and compared in onParsingDone and onParsingFailed to recognise the
     * reply to the license lookup.
     */
    private int	TAG_GET_INFO_FROM_LICENSE = 1;
    
	/**
	 * The top entry decides what refreshViews shows; when only one entry is left, goBack finishes
	 * the activity instead of popping.
	 */
	private ArrayList<String> navigationStack;
	
	/**
	 * Breadcrumb from the caller's "path" extra with "/garage" appended; it goes to the menu bar
	 * and, with a trailing "/", to the detail screen.
	 */
	private String path;
	private boolean pickCar;
	/**
	 * Loading dialog for the lookup; its button sets this to null, so the parsing callbacks
	 * dismiss it only while it is still set.
	 */
	private AlertDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // When the state check fails, none of the setup below runs.
	    if (ObjectContainer.isAppStateValid(this)) {
			ObjectContainer.setAnimation(this);

			setContentView(R.layout.garage_activity);
			
			ObjectContainer.checkOrientation(this);
			
			// The activity must be started with extras; a missing "path" becomes "", so path ends
			// up as "/garage".
			path = getIntent().getExtras().getString("path");
			if (path == null)
				path = "";
			// When true, choosing a car stores its id and returns result CAR_PICKED instead of opening
			// the detail screen.
			pickCar = this.getIntent().getExtras().getBoolean("pickCar");
			
			// Created before showList and the add flow, both of which push onto it.
			navigationStack = new ArrayList<String>();
	
			ModuleHelper.initContentView(this);
	
			path += "/garage";
	    	ModuleHelper.fillMenuBar(this, this, path);
	    	
			fillToolbar(false);
		    					
			// The keyboard action submits the plate the same way as tapping the submit layout;
			// returning false leaves the default action handling in place.
			ObjectContainer.setKeyboardHandler(this, R.id.IdentificationVehicle);
			 ((EditText) findViewById(R.id.IdentificationVehicle)).setOnEditorActionListener(new TextView.OnEditorActionListener() {        
				@Override        
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					submitCar();
					return false;        
				}    
			});
			
			if (pickCar) {
				findViewById(R.id.pickCarInfoTextView).setVisibility(View.VISIBLE);
			}
			
			findViewById(R.id.addCarSubmitLayout).setOnClickListener(this);

			// showList(true) pushes "list" and returns the number of stored cars. With none,
			// showInfo runs while "list" is still on top, so the garage introduction is shown;
			// "add_car" is then pushed, giving [list, add_car], so back returns to the empty list.
			int carCount = showList(true);
			if (carCount == 0) {
				showInfo();
				navigationStack.add("add_car");
				refreshViews();
			}
	    }
	}
	
	/**
	 * Picks the message from the top of the stack; an empty stack or any other top shows no
	 * dialog.
	 */
	private void showInfo() {
		String message = null;

		if (navigationStack.size() > 0) {
			String lastNavigationItem = navigationStack.get(navigationStack.size() - 1);
			if (lastNavigationItem.equals("list")) {
				message = "In de garage kunt u uw auto('s) digitaal parkeren. Door uw kenteken in te voeren wordt informatie over uw auto opgehaald en kunnen we u herinneren voor APK, gebruik van de auto automatisch invullen bij ritprijs berekenen, etc. De informatie wordt alleen op uw smartphone/tablet opgeslagen en is dus niet voor anderen of voor ons beschikbaar.";
			} else if (lastNavigationItem.equals("add_car")) {
				message = "Uw kenteken zal enkel op dit apparaat worden opgeslagen. Heeft u deze niet paraat? Dan kunt u deze stap overslaan door op volgende te drukken.";
			}
		}
		
		if (message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
			       .setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Sends an empty icon list to the shared toolbar; showInfoBtn is false only during the first
	 * setup in onCreate.
	 */
	private void fillToolbar(boolean showInfoBtn) {
    	ArrayList<String> toolBarIconList = new ArrayList<String>();
		
		ModuleHelper.fillToolBar(this, "MijnGarageNewActivity", this, toolBarIconList, true, showInfoBtn);
	}
	
	private void submitCar() {
		findViewById(R.id.IdentificationVehicle).clearFocus();
		// Dashes are stripped before checking, so "AB-12-CD" becomes "AB12CD", whose length of 6
		// passes. An empty field also passes and skips the lookup, and every other length shows
		// the invalid-plate dialog.
		final String license = ((EditText) findViewById(R.id.IdentificationVehicle)).getText().toString().replaceAll("-", "");
		
		if (license.length() != 0 && license.length() != 6) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Voer een geldig kenteken in.")
			       .setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
			JSONObject jsonObject = new JSONObject();
			ObjectContainer.log(GarageActivity.this, "Garage", "car", "new");
			
			// The id is the current time in whole seconds, for example 1700000000123 ms gives
			// "1700000000"; openDetail and onParsingDone find the entry by this id.
			final String newId = String.valueOf(new GregorianCalendar().getTimeInMillis()/1000);
			try {
				jsonObject.put("id", newId);
				jsonObject.put("kenteken", license);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The entry is stored before any lookup, so it exists even when the lookup fails or
			// the limit is reached.
			mijnGarageArray.put(jsonObject);
			ObjectContainer.saveMijnGarageArray(mijnGarageArray, GarageActivity.this);
			
			// goBack pops "add_car" and reloads the list, and then the new entry's detail opens
			// for manual input.
			if (license.length() == 0) {
				goBack();
				openDetail(newId);
			} else {
				String maxRDWRequests = ObjectContainer.configUrlMap.get("max_rdw_requests");
				// Integer.parseInt throws NumberFormatException when the configured value is null
				// or not numeric.
				final int maxRDWRequestsInt = Integer.parseInt(maxRDWRequests);
				final SharedPreferences preferences = getSharedPreferences("statistics", 0); // 0 - for private mode
				int rdw_requests = preferences.getInt("rdw_requests", 0);
	            // The counter is raised in getInfoFromLicense. With a limit of 50: a count of 50
	            // blocks the lookup and offers manual entry; 46 passes 50 <= 46+5, so it warns "4"
	            // left and then looks up; 44 fails 50 <= 49 and looks up directly.
	            if (maxRDWRequestsInt <= rdw_requests) {
	            	String message = "U heeft al meer dan " + maxRDWRequests + " maal gegevens opgevraagd. U kunt echter de gegevens handmatig invoeren.";
	    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setMessage(message)
	    			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			        	   goBack();
	    			        	   openDetail(newId);
	    			           }
	    			       });
	    			AlertDialog alert = builder.create();
	    			alert.show();
	            } else if (maxRDWRequestsInt <= (rdw_requests+5)) {
	            	String message = "U kunt nog " + (maxRDWRequestsInt-rdw_requests) + " maal gegevens opvragen. Daarna moet u de gegevens handmatig invoeren.";
	    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setMessage(message)
	    			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    							getInfoFromLicense(license, newId);
	    			           }
	    			       });
	    			AlertDialog alert = builder.create();
	    			alert.show();
	            } else {
	            	getInfoFromLicense(license, newId);
	            }
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			if (v.getTag().equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				// RESULT_GO_HOME tells the calling screen to go home as well.
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			} else if (v.getTag().equals(ModuleHelper.BTN_BACK)) {
				goBack();
			} else if (v.getTag().equals(ModuleHelper.BTN_ADD)) {
				// Pushing "add_car" without popping keeps "list" underneath, so back returns to
				// the list.
				navigationStack.add("add_car");
				refreshViews();
			} else if (v.getTag().equals(ModuleHelper.BTN_INFO)) {
				showInfo();
			}
		} else if (viewId == R.id.addCarSubmitLayout) {
			submitCar();
		} else if (v.getId() == ObjectContainer.RESULT_CELL_ID) {
			openDetail(((HashMap<String,String>) v.getTag()).get("id"));
		}
	}
	
	private void getInfoFromLicense(final String license, final String id) {
		// The counter is incremented and committed before the request starts, so a lookup counts
		// toward the limit whatever its outcome.
		final SharedPreferences preferences = getSharedPreferences("statistics", 0); // 0 - for private mode
		SharedPreferences.Editor editor = preferences.edit();
		int rdw_requests = preferences.getInt("rdw_requests", 0)+1;
		editor.putInt("rdw_requests", rdw_requests );
		editor.commit();
		
		// The request runs on its own thread; the reply comes back through onParsingDone or
		// onParsingFailed with TAG_GET_INFO_FROM_LICENSE.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String,String> hashMap = new HashMap<String,String>();
				hashMap.put("function", "getInfoFromLicense");
				hashMap.put("license", license);
				// onParsingDone reads the entry's id from the reply's "id" field to find the
				// stored entry to update.
				hashMap.put("id", id);
				ObjectContainer.sendRequest(GarageActivity.this, GarageActivity.this, hashMap, TAG_GET_INFO_FROM_LICENSE, null);
			}
		});
		
		// The dialog is shown before the thread starts, so the callbacks can always find it unless
		// its button was pressed.
		pd = ObjectContainer.showLoadingDialog(this, "", "Bezig met ophalen gegevens...", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        pd = null;
		    }
		});
		thread.start();
	}
	
	/**
	 * In pick mode, saves the id as "pickedCar" in the "garage" preferences and finishes with
	 * result CAR_PICKED. Otherwise every stored entry with this id opens GarageDetailActivity with
	 * its fields as strings, type RESULT_TYPE_GARAGE and the path plus "/".
	 */
	private void openDetail(String objectId) {
		if (pickCar) {
			SharedPreferences preferences = getSharedPreferences("garage", 0); // 0 - for private mode
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pickedCar", objectId);
			editor.commit();

			Intent intent = new Intent();
			setResult(ActivityResultCodes.CAR_PICKED, intent);
			ObjectContainer.finishAndSetAnimation(this);
		} else {
			HashMap<String, Object> object;
			JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
			for(int i=0; i < mijnGarageArray.length(); i++) {
				try {
					JSONObject jsonObject = mijnGarageArray.getJSONObject(i);
					if (jsonObject.optString("id", "").equals(objectId)) {
						object = new HashMap<String, Object>();
						Iterator<String> itr = jsonObject.keys();
						String key;
						while (itr.hasNext()) {
							key = itr.next();
							try {
								object.put(key, jsonObject.getString(key));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Intent myIntent = new Intent(this, GarageDetailActivity.class);
						Bundle b = new Bundle();
					    b.putSerializable("object", object);
					    b.putString("path", path + "/");
					    b.putInt("type", ObjectContainer.RESULT_TYPE_GARAGE);
						myIntent.putExtras(b);
						// Request code 0; onActivityResult reloads the list for any result other
						// than going home.
						startActivityForResult(myIntent, 0);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if (!isFinishing()) {
			if (pd != null){
				pd.dismiss();
			}
			if (tag == TAG_GET_INFO_FROM_LICENSE) {
		        // Only the first element of the list is read, and its "status" must be the string
		        // "ok" for the data to be used.
		        final HashMap<String, Object> returnedObject = objectList.get(0);
		        if (((String) returnedObject.get("status")).equals("ok")) {
					final JSONObject object = (JSONObject) returnedObject.get("object");
					// An "ok" status without "object" means the plate was not found; after OK, the
					// entry, which holds only id and kenteken, opens for manual input.
					if (object == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
				        builder.setMessage("Het kenteken is onbekend, u kunt de gegevens over de auto handmatig invullen.")
				        		.setPositiveButton("OK",
				                new DialogInterface.OnClickListener() {
				                     public void onClick(DialogInterface dialog, int whichButton){
				     					goBack();
				    					openDetail((String) returnedObject.get("id"));
				                     }
				                });

				        AlertDialog alert = builder.create();
				        alert.show();
					} else {
						JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
						for(int i=0; i < mijnGarageArray.length(); i++) {
							try {
								JSONObject jsonObject = mijnGarageArray.getJSONObject(i);
								// Each returned key overwrites the same key in the stored entry,
								// for example a returned "kenteken" replaces the typed one. The
								// array is saved, goBack restores the list, and the detail opens.
								// The return stops the loop at the first match, and when no entry
								// matches the add form stays visible.
								if (jsonObject.optString("id", "").equals(returnedObject.get("id"))) {
									Iterator<String> itr = object.keys();
									String key;
									while (itr.hasNext()) {
										key = itr.next();
										jsonObject.put(key, object.get(key));
									}
									ObjectContainer.saveMijnGarageArray(mijnGarageArray, this);
									goBack();
									openDetail((String) returnedObject.get("id"));
									return;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
		        } else {
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage("Er is een fout opgetreden bij het ophalen van de gegevens. U kunt deze ook handmatig invoeren.")
			               .setPositiveButton("OK", null);
			        AlertDialog alert = builder.create();
			        alert.show();
			        
			        // The entry saved by submitCar stays, holding only its id and plate, and
			        // goBack returns to the reloaded list.
			        goBack();
		        }
			}
		}
	}
	
	@Override
	public void onParsingFailed(int tag) {
		if (!isFinishing()) {
			if (pd != null){
				pd.dismiss();
			}
			if (tag == TAG_GET_INFO_FROM_LICENSE) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage("Er is een fout opgetreden bij het ophalen van de gegevens. U kunt deze ook handmatig invoeren.")
		               .setPositiveButton("OK", null);
		        AlertDialog alert = builder.create();
		        alert.show();
		        
		        goBack();
			}
		}
	}
	
	/**
	 * For [list, add_car], the list is first reloaded from storage so new entries appear, and the
	 * stack becomes [list]; for [list], the activity finishes.
	 */
	private void goBack() {
		if (navigationStack.size() > 1) {
			int currentLastItemIndex = navigationStack.size() - 1;
			String previousItem = navigationStack.get(navigationStack.size() - 2);
			if (previousItem.equals("list")) {
				showList(false);
			}
			navigationStack.remove(currentLastItemIndex);
			// A second refresh is needed because showList refreshed while "add_car" was still on
			// top.
			refreshViews();
		} else {
			ObjectContainer.finishAndSetAnimation(this);
		}
	}
	
    /**
     * Hides all three layouts and shows only those for the top entry. The list gets an "add car"
     * tab and, in pick mode, the pick hint; add_car focuses the plate field. The tab bar is always
     * rebuilt, so it is empty on the add screen.
     */
    private void refreshViews() {
		findViewById(R.id.addCarLayout).setVisibility(View.GONE);
		findViewById(R.id.resultLayout).setVisibility(View.GONE);
		findViewById(R.id.pickCarInfoTextView).setVisibility(View.GONE);
		
		ArrayList<Hashtable<String,Object>> tabBarIconList = new ArrayList<Hashtable<String,Object>>();
		if (navigationStack.size() > 0) {
			String lastNavigationItem = navigationStack.get(navigationStack.size() - 1);
			if (lastNavigationItem.equals("list")) {
				Hashtable<String,Object> tabBarIcon4 = new Hashtable<String,Object>();
				tabBarIcon4.put("tag", ModuleHelper.BTN_ADD);
				tabBarIcon4.put("title", "Auto toevoegen");
				tabBarIcon4.put("imageResourceId", new Integer(R.drawable.footertabicon_toevoegen));
				tabBarIconList.add(tabBarIcon4);
				
				findViewById(R.id.resultLayout).setVisibility(View.VISIBLE);
				if (pickCar) {
					findViewById(R.id.pickCarInfoTextView).setVisibility(View.VISIBLE);
				}
				
				fillToolbar(true);
			} else if (lastNavigationItem.equals("add_car")) {
				findViewById(R.id.addCarLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.IdentificationVehicle).requestFocus();
				
				fillToolbar(true);
			}
		}

		ModuleHelper.fillTabBar(this, this, tabBarIconList);
	}
    
    /**
     * Flattens each stored entry into a map of string values for fillScrollView and returns how
     * many were shown; entries that fail to parse are skipped and not counted.
     */
    private int showList(boolean addToNavigationStack) {
		if (addToNavigationStack) {
			navigationStack.add("list");
		}
		refreshViews();
		
		HashMap<String, Object> object;
		
		JSONArray mijnGarageArray = ObjectContainer.getMijnGarageArray(this);
		ArrayList<HashMap<String,Object>> objectList = new ArrayList<HashMap<String,Object>>();
		for(int i=0; i < mijnGarageArray.length(); i++) {
			try {
				JSONObject jsonObject = mijnGarageArray.getJSONObject(i);
				object = new HashMap<String, Object>();
				Iterator<String> itr = jsonObject.keys();
				String key;
				while (itr.hasNext()) {
					key = itr.next();
					try {
						object.put(key, jsonObject.getString(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				objectList.add(object);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	
		ObjectContainer.fillScrollView(this, this, R.id.resultLayout, objectList, true, 0, 999, 0, ObjectContainer.RESULT_TYPE_GARAGE);
		
		return objectList.size();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// When ObjectContainer is not initialized, the activity just finishes.
    	if (!ObjectContainer.isObjectContainerInitialized()) {
    		ObjectContainer.finishAndSetAnimation(this);
    	} else if (resultCode == ModuleHelper.RESULT_GO_HOME) {
    		Intent intent = new Intent();
			setResult(ModuleHelper.RESULT_GO_HOME, intent);
			ObjectContainer.finishAndSetAnimation(this);
    	} else {
    		// Any other result reloads the list so it shows the currently stored entries.
    		showList(false);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Only the content view setup is reapplied here; the navigation stack and visible layout
      // stay as they were.
      ModuleHelper.initContentView(this);
    }
    
    @Override
    public void onBackPressed() {
    	// Hardware back uses the same stack logic as the toolbar back button.
    	goBack();
    }
}
