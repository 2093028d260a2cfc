/*
 * Shows a splash screen while it settles which dealer to load, then fetches a config list and that
 * dealer's info and images on background threads, and hands the outcome back to its caller as
 * extras on a result Intent. onCreate resolves the dealer id from the launch extras and the saved
 * settings, then starts the config fetch. Each parsed response returns through onParsingDone,
 * which may queue the dealer-info fetch and four image loads. The counters itemsToRetrieve and
 * itemsRetrieved are shared by every callback; checkForLoadComplete finishes when they match, or
 * shows an error dialog when loadingError and showErrorDialog are both set.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class LoadingScreenActivity extends Activity implements OnParsingDoneListener {

	/**
	 * Tag values passed with each fetch and handed back to onParsingDone and onParsingFailed so
	 * they can tell the responses apart.
	 */
	private final static int TAG_CONFIG = 1;
	private final static int TAG_DEALER_INFO = 6;
	private final static int TAG_GET_SHOULD_AUTO_LOAD = 8;

	/**
	 * Completion counters: each fetch or image load adds to itemsToRetrieve before it starts, and
	 * its callback adds one to itemsRetrieved. Config (1), dealer info (1) and four images give a
	 * target of 6.
	 */
	private int itemsToRetrieve = 0;
	private int itemsRetrieved = 0;

	private long startLoadingTime;

	/**
	 * Dealer id sent in the dealer-info request and returned in the result; onCreate's redirects
	 * or an auto-load response can replace it.
	 */
	private String dealerToLoad;
	private String kentekenToOpen;
	private boolean loadingError;
	private boolean loggedInAsDealer;
	private boolean saveDealer;
	/**
	 * When true, an error shows a dialog instead of finishing at once; the flag is also passed
	 * back in the result.
	 */
	private boolean showErrorDialog;
	/**
	 * Set when the dealer-info response reports no such dealer; it selects the matching dialog and
	 * is returned in the result.
	 */
	private boolean didNotFindDealer;

	/**
	 * The only errorType value with its own dialog; 0 covers every other error.
	 */
	private int ERROR_TYPE_UNSUPPORTED_VERSION = 2;
	private int errorType;

	/**
	 * Set only by Back in onKeyUp and passed back in the result.
	 */
	private boolean didCancel;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the shared app state is not valid, this returns with no layout set and no fetch
		// started.
		if(!ObjectContainer.isAppStateValid(this))
			return;

		loadingError = false;
		errorType = 0;

		kentekenToOpen = null;

		ObjectContainer.checkOrientation(this);

		overridePendingTransition(R.anim.hold, R.anim.hold);

		if(ObjectContainer.typeIsOnlyRuttchen()){
			setContentView(R.layout.loading_screen_activity_v2);
		}else{
			setContentView(R.layout.loading_screen_activity);
		}

		// getExtras() is called with no null check, so the screen must be started with extras.
		dealerToLoad = getIntent().getExtras().getString("dealer");

		// The single-brand app types force their own dealer id, whatever the extra says.
		if (ObjectContainer.typeIsOnlyFS()) {
			dealerToLoad = "fleetselect";
		}else if(ObjectContainer.typeIsOnlyRuttchen()){
			dealerToLoad = "ruttchen";
		}

		showErrorDialog = getIntent().getExtras().getBoolean("showErrorDialog");
		loggedInAsDealer = getIntent().getExtras().getBoolean("loggedInAsDealer");
		saveDealer = getIntent().getExtras().getBoolean("saveDealer");

		// fleetselect and autoblox are redirected to the saved dealer, or to autoapp if none is
		// saved or the saved dealer is one of those two. The result is always saved.
		if (dealerToLoad != null && (dealerToLoad.equals("fleetselect") || dealerToLoad.equals("autoblox"))) {
			String savedDealer = ObjectContainer.getSavedDealer(this);
			if (!savedDealer.equals("") && !savedDealer.equals("fleetselect") && !savedDealer.equals("autoblox")) {
				dealerToLoad = savedDealer;
			} else {
				dealerToLoad = "autoapp";
			}

			if (dealerToLoad.equals("autoapp")) {
				Toast.makeText(this, "Vlootpartner is nu beschikbaar via de aparte app. Ga naar 'Autobedrijf instellen' om de app te downloaden!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Vlootpartner is nu beschikbaar via de aparte app!", Toast.LENGTH_LONG).show();
			}

			saveDealer = true;

		} else if (dealerToLoad != null && dealerToLoad.equals("wijnne")) {
			SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("didDisableW", true);
			editor.commit();

			dealerToLoad = "autoapp";
			saveDealer = true;
		}

		// When the caller did not ask to save, the dealer is still saved if it equals the saved
		// dealer, is autoapp, or no other dealer is saved. Saved autoapp with chosen X gives true;
		// saved Y with chosen X stays false.
		if (!saveDealer) {
			String savedDealer = ObjectContainer.getSavedDealer(this);
			if (savedDealer.equals(dealerToLoad)) {
				saveDealer = true;
			} else if ("autoapp".equals(dealerToLoad)) {
				saveDealer = true;
			} else if (savedDealer.equals("") || savedDealer.equals("autoapp")) {
				saveDealer = true;
			}
		}

		// The count starts at one for the config request started below.
		itemsToRetrieve = 1;
		itemsRetrieved = 0;

		int imageResource = 0;
		if(ObjectContainer.typeIsOnlyRuttchen()){
			imageResource = R.drawable.startscreen_logo;
		}else{
			// Picks the splash image by screen size; a size matching none of the three leaves
			// imageResource at 0.
			int sizeVersion = ObjectContainer.getSizeVersion(this, 0, 0);
			if (sizeVersion == ObjectContainer.SIZE_SMALL) {
				imageResource = R.drawable.loading_screen_s;
			} else if (sizeVersion == ObjectContainer.SIZE_LARGE) {
				imageResource = R.drawable.loading_screen_l;
			} else if (sizeVersion == ObjectContainer.SIZE_EXTRA_LARGE) {
				imageResource = R.drawable.loading_screen_xl;
			}
		}

		((ImageView) findViewById(R.id.imageView)).setImageResource(imageResource);

		SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// A stored 0 means no id exists yet, so a random number is drawn, a negative draw has its
		// sign flipped, and the result is saved.
		int uniqueID = sp.getInt("uniqueID", 0);
		if (uniqueID == 0) {
			Random r = new Random();
			int n = r.nextInt();
			if (n < 0)
				n *= -1;

			uniqueID = n;

			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("uniqueID", uniqueID);
			editor.commit();
		}

		ObjectContainer.log(this, "Start", "unique", Integer.toString(uniqueID));

		startLoadingTime = System.currentTimeMillis();

		// Builds and fetches the config URL off the UI thread. A saved configUrl replaces the
		// default host, and a deviceID saved from an earlier config response is appended. The
		// reply arrives in onParsingDone or onParsingFailed with TAG_CONFIG.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
				String xmlURL = sp.getString("configUrl", "https://config-host.example/autodealers/config.php") + "?os=android&onlyFS=" + ((ObjectContainer.typeIsOnlyFS() ? "1" : "0")) +
						"&version=" + ObjectContainer.appVersion + "&serverVersion=" + ObjectContainer.serverVersion;

				String deviceID = sp.getString("deviceID", null);
				if(deviceID != null){
					xmlURL += "&deviceID=" + deviceID;
				}

				ObjectContainer.getXML(LoadingScreenActivity.this, LoadingScreenActivity.this, xmlURL, "item", TAG_CONFIG, "config.xml");
			}
		});

		t.start();

		if (ObjectContainer.typeIsOnlyFS()) {
			findViewById(R.id.contentLayout).setBackgroundColor(Color.parseColor("#ff7900"));
		}else if(ObjectContainer.typeIsOnlyRuttchen()){
			findViewById(R.id.contentLayout).setBackgroundColor(Color.parseColor("#1d1d1d"));
		}
	}

	/**
	 * Picks one of three dialogs: unsupported version, dealer not found, or no connection. The
	 * last two set loadingError and finish when their button is pressed; the first has no button
	 * that finishes this screen.
	 */
	private void showErrorDialog() {
		if (errorType == ERROR_TYPE_UNSUPPORTED_VERSION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoadingScreenActivity.this);
			builder.setMessage("De geïnstalleerde versie van de app wordt niet langer ondersteund.")
					.setTitle("Fout").setPositiveButton("Updaten", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						// Opens the store listing for the running app type. If no activity can
						// handle the market link, a second dialog tells the user to update by
						// hand.
						String marketIntent = ObjectContainer.typeIsOnlyFS() ? "market://details?id=nl.brivilio.fleetselect" :
								"market://details?id=nl.brivilio.autoapp";

						if(ObjectContainer.typeIsOnlyRuttchen()){
							marketIntent = "market://details?id=nl.brivilio.ruttchen";
						}
						startActivity(new Intent("android.intent.action.VIEW", Uri
								.parse(marketIntent)));
					} catch (ActivityNotFoundException exception) {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoadingScreenActivity.this);
						builder.setTitle("Geen mogelijkheid tot updaten");
						builder.setMessage("Automatisch updaten is niet mogelijk. U kunt de app zelf updaten in Google Play.");
						builder.setNegativeButton("OK", null);
						builder.show();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {

			if (didNotFindDealer) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoadingScreenActivity.this);
				builder.setMessage("Het ingestelde autobedrijf kon niet worden gevonden")
						.setTitle("Fout").setPositiveButton("Zonder autobedrijf laden", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						loadingError = true;
						finishLoading();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoadingScreenActivity.this);
				builder.setMessage("Er kon geen verbinding worden gemaakt met de server.").setTitle("Fout")
						.setPositiveButton("Opnieuw proberen", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								loadingError = true;
								finishLoading();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}

	/**
	 * A failed fetch ends loading here without touching the counters, either through the dialog or
	 * straight through finishLoading.
	 */
	@Override
	public void onParsingFailed(int tag) {
		// A failure that arrives after Back has finished this screen shows and finishes nothing.
		if (isFinishing()) {
			return;
		}
		if (showErrorDialog) {
			showErrorDialog();
		} else {
			loadingError = true;
			finishLoading();
		}
	}

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {

		// Config rows are name/value pairs. A status row equal to unsupportedVersion raises the
		// error and is not stored; every other row goes into configUrlMap, and a deviceID row is
		// also saved for the next config URL.
		if (tag == TAG_CONFIG) {
			HashMap<String, String> configUrlMap = new HashMap<String, String>();

			boolean unsupportedVersion = false;
			for (int i = 0; i < objectList.size(); i++) {
				HashMap<String, Object> object = objectList.get(i);

				String currentName = (String) object.get("name");
				String currentValue = (String) object.get("value");
				if (currentName.equals("status") && currentValue.equals("unsupportedVersion")) {
					unsupportedVersion = true;
				} else {
					configUrlMap.put(currentName, currentValue);
				}

				if(currentName.equals("deviceID")){
					SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("deviceID", currentValue);
					editor.commit();
				}
			}

			// On an unsupported version no further fetch is queued, so the counters meet at 1 of 1
			// and checkForLoadComplete shows the update dialog.
			if (unsupportedVersion) {
				errorType = ERROR_TYPE_UNSUPPORTED_VERSION;
				loadingError = true;
				showErrorDialog = true;
			} else {
				ObjectContainer.configUrlMap = configUrlMap;

				// The dealer-info fetch is counted before the config's own increment below, so the
				// counters cannot meet early.
				itemsToRetrieve += 1;

				Thread t = new Thread(new Runnable() {
					public void run() {

						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								ObjectContainer.retrieveDealerInfo(LoadingScreenActivity.this, LoadingScreenActivity.this, TAG_DEALER_INFO, dealerToLoad, "dealerInfo_" + dealerToLoad + ".xml");
							}
						});

						t.start();
					}
				});
				t.start();
			}

			// Counts the config response itself.
			itemsRetrieved++;

		} else if (tag == TAG_GET_SHOULD_AUTO_LOAD) {
			// Only the first row of the response is read.
			HashMap<String, Object> returnedObject = objectList.get(0);

			if (returnedObject.containsKey("status") && returnedObject.get("status").equals("ok")) {

				String shouldAutoLoad = (String) returnedObject.get("shouldAutoLoad");

				// When the server asks for auto-load, its dealer replaces dealerToLoad and is
				// marked for saving, and kentekenToOpen is kept for the caller if present.
				if (shouldAutoLoad.equals("true")) {
					String dealer = (String) returnedObject.get("dealer");

					if (returnedObject.get("kenteken") != null) {
						String kenteken = (String) returnedObject.get("kenteken");
						kentekenToOpen = kenteken;
					}

					dealerToLoad = dealer;

					saveDealer = true;
				}
			}

			// The dealer-info fetch is counted and started in every case, using whichever dealer
			// now stands.
			itemsToRetrieve += 1;

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					ObjectContainer.retrieveDealerInfo(LoadingScreenActivity.this, LoadingScreenActivity.this, TAG_DEALER_INFO, dealerToLoad, "dealerInfo_" + dealerToLoad + ".xml");
				}
			});

			t.start();

			itemsRetrieved++;

		} else if (tag == TAG_DEALER_INFO) {

			HashMap<String, Object> returnedObject = objectList.get(0);

			if (returnedObject.containsKey("status") && returnedObject.get("status").equals("ok")) {

				// A found dealer must equal the one requested; a mismatch only sets loadingError.
				if (returnedObject.get("didFindDealer").equals("true")) {
					String dealer = (String) returnedObject.get("dealer");

					if (!dealer.equals(dealerToLoad)) {
						loadingError = true;
					} else {

						// The profile's name becomes the display name; with no profile an empty
						// string is passed.
						JSONObject profile = (JSONObject) returnedObject.get("profile");

						String dealerForDisplay = "";
						if (profile != null) {
							dealerForDisplay = profile.optString("name");
						}

						ObjectContainer.setDealer(LoadingScreenActivity.this, dealer, saveDealer, dealerForDisplay);
						SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
						ObjectContainer.log(LoadingScreenActivity.this, "Loading dealer", dealer, sp.getString("deviceID", ""));

						// One fixed dealer id gets its own user type; for any other dealer the
						// loggedInAsDealer extra picks dealer or customer.
						if (dealer.equals("fleetselect")) {
							ObjectContainer.setUserType(LoadingScreenActivity.this, ObjectContainer.USER_TYPE_FLEETSELECT);
						} else {

							if (loggedInAsDealer) {
								ObjectContainer.setUserType(LoadingScreenActivity.this, ObjectContainer.USER_TYPE_DEALER);
							} else {
								ObjectContainer.setUserType(LoadingScreenActivity.this, ObjectContainer.USER_TYPE_CUSTOMER);
							}
						}

						// A customer session clears any stored dealer login.
						if (!loggedInAsDealer) {
							SharedPreferences sp1 = getSharedPreferences("dealerlogin", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp1.edit();
							editor.clear();
							editor.commit();
						}

						// A profile is stored only if it has all three image URLs. Each image is
						// requested from the config's resize endpoint at a size fitted to this
						// screen; the background uses the screen width for both width and height.
						if (profile != null && profile.has("backgroundImageUrl") && profile.has("bannerImageUrl") && profile.has("logoImageUrl")) {

							ObjectContainer.setDealerProfile(profile);

							final String imageURL1 = ObjectContainer.configUrlMap.get("resize") + "?contentMode=scaleAspectFill&imageUrl=" + profile.optString("backgroundImageUrl") + "&width=" + ObjectContainer.getScreenWidth(LoadingScreenActivity.this) + "&height=" + ObjectContainer.getScreenWidth(LoadingScreenActivity.this);
							final String imageURL2 = ObjectContainer.configUrlMap.get("resize") + "?imageUrl=" + profile.optString("bannerImageUrl") + "&height=" + ObjectContainer.dpiToPx(88);
							final String imageURL3 = ObjectContainer.configUrlMap.get("resize") + "?imageUrl=" + profile.optString("logoImageUrl") + "&height=" + ObjectContainer.dpiToPx(88);
							final String imageURL4 = ObjectContainer.configUrlMap.get("resize") + "?imageUrl=" + profile.optString("logoImageUrl") + "&height=" + ObjectContainer.dpiToPx(44);

							// These views are never added to a layout; they serve only as targets
							// for the image loader.
							final ImageView imageUrl1ImageView = new ImageView(LoadingScreenActivity.this);
							final ImageView imageUrl2ImageView = new ImageView(LoadingScreenActivity.this);
							final ImageView imageUrl3ImageView = new ImageView(LoadingScreenActivity.this);
							final ImageView imageUrl4ImageView = new ImageView(LoadingScreenActivity.this);

							// The four image loads are counted before any starts. Every callback,
							// success or failure, adds one and rechecks, so the count reaches 6 of
							// 6 only after the dealer-info response and all four images are
							// counted.
							itemsToRetrieve += 4;

							ObjectContainer.getImageLoader(LoadingScreenActivity.this).DisplayImage(imageURL1, imageUrl1ImageView, new OnImageLoadingDoneListener() {
								@Override
								public void onImageLoadingFailed() {
									itemsRetrieved++;

									checkForLoadComplete();
								}

								@Override
								public void onImageLoadingDone() {
									itemsRetrieved++;

									checkForLoadComplete();
								}
							});

							ObjectContainer.getImageLoader(LoadingScreenActivity.this).DisplayImage(imageURL2, imageUrl2ImageView, new OnImageLoadingDoneListener() {
								@Override
								public void onImageLoadingFailed() {
									itemsRetrieved++;

									checkForLoadComplete();
								}

								@Override
								public void onImageLoadingDone() {
									itemsRetrieved++;

									checkForLoadComplete();
								}
							});

							ObjectContainer.getImageLoader(LoadingScreenActivity.this).DisplayImage(imageURL3, imageUrl3ImageView, new OnImageLoadingDoneListener() {
								@Override
								public void onImageLoadingFailed() {
									itemsRetrieved++;

									checkForLoadComplete();
								}

								@Override
								public void onImageLoadingDone() {
									itemsRetrieved++;

									checkForLoadComplete();
								}
							});

							ObjectContainer.getImageLoader(LoadingScreenActivity.this).DisplayImage(imageURL4, imageUrl4ImageView, new OnImageLoadingDoneListener() {
								@Override
								public void onImageLoadingFailed() {
									itemsRetrieved++;

									checkForLoadComplete();
								}

								@Override
								public void onImageLoadingDone() {
									itemsRetrieved++;

									checkForLoadComplete();
								}
							});
						} else {
							loadingError = true;
						}
					}
				} else {
					// didNotFindDealer makes the error dialog offer to load without a dealer.
					loadingError = true;
					didNotFindDealer = true;
				}
			} else {
				loadingError = true;
			}

			// Counts the dealer-info response; when no images were queued, this completes the
			// count.
			itemsRetrieved++;
		}

		checkForLoadComplete();
	}

	/**
	 * Runs after every response and image callback. isFinishing() stops a second finish after Back
	 * or an earlier failure.
	 */
	private void checkForLoadComplete() {
		if (!isFinishing() && itemsRetrieved == itemsToRetrieve) {
			if (loadingError && showErrorDialog) {
				showErrorDialog();
			} else {
				finishLoading();
			}
		}
	}

	private void finishLoading() {
		// A load that ended within 400 ms waits a further full 400 ms on the calling thread before
		// returning.
		if (System.currentTimeMillis() - startLoadingTime < 400) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Every outcome, including errors and a cancel, goes back to the caller in these extras.
		Intent intent = new Intent();
		Bundle b = new Bundle();

		b.putBoolean("loadingError", loadingError);
		b.putBoolean("didCancel", didCancel);

		if (kentekenToOpen != null) {
			b.putString("kentekenToOpen", kentekenToOpen);
		}

		b.putString("dealer", dealerToLoad);

		b.putBoolean("showErrorDialog", showErrorDialog);

		b.putBoolean("loggedInAsDealer", loggedInAsDealer);
		b.putBoolean("didNotFindDealer", didNotFindDealer);

		intent.putExtras(b);

		// Result code LOADING_DONE. The caller reads the outcome from the extras.
		setResult(ActivityResultCodes.LOADING_DONE, intent);

		finish();
		// The animation is set after finish() with false; onBackPressed makes the same call with
		// true.
		ObjectContainer.setAnimation(this, false);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// Releasing Back on a first, non-repeated press finishes as a cancelled load with
		// loadingError set.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			loadingError = true;
			didCancel = true;
			
			finishLoading();
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ObjectContainer.setAnimation(this, true);
	}

}
