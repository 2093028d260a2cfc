/*
 * Drives the app's dealer flows end to end under Robolectric through AppDriver. These cover the
 * home screen's dealer button, the dealer picker, scanned codes, incoming links, the dealer menu
 * with its contact popup, and the in-app web view. Each test gets a fresh AppDriver in setUp and
 * stops it in tearDown, so a saved dealer or an open screen never carries into the next test. The
 * helpers read what screens asked for from Robolectric's queues of started intents, and each read
 * consumes one entry, so assertions must follow the order in which the app started things. The
 * requests map pairs every picker opened by openPicker with the dealer screen that opened it, so a
 * test can later finish both.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeDealerTest {

	/**
	 * Numeric view id of the home "Mijn dealer" button, looked up directly rather than through
	 * R.id; the first test checks that it sits in row2Layout and carries that text.
	 */
	private static final int BTN_MIJN_DEALER = 13;

	/**
	 * Replaced in every setUp, so tests share no driver state.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void mijnDealerWithoutDealerPicksOneByName() {
		MainActivity main = driver.launch();
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText adds every descendant whose text matches, so a size of exactly one
		// proves the button exists once and is labelled.
		main.findViewById(R.id.row2Layout).findViewById(BTN_MIJN_DEALER).findViewsWithText(found, "Mijn dealer", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		// No dealer is saved here, so the dealer screen hands over to the picker at once.
		TypePickerActivity picker = openPicker(main);
		((EditText) picker.findViewById(R.id.dealerFillInEditText)).setText("Haarlem");
		picker.findViewById(R.id.dealerFillInAddLayout).performClick();
		// A single match is offered in a yes/no dialog, and the positive button accepts it.
		AppDriver.click(AppDriver.waitForDialog("Is Garage De Vries uw autobedrijf?"), AlertDialog.BUTTON_POSITIVE);
		driver.load(picker);
		GebruikOnderhoudActivity goa = (GebruikOnderhoudActivity) requests.get(picker);
		// Results go back one level at a time: first from the picker to the dealer screen, then
		// from there to home.
		driver.finish(picker, goa);
		driver.finish(goa, main);
		// The current and the saved dealer are joined with a space, so one assert shows that
		// picking sets both.
		assertEquals("garagedevries garagedevries", ObjectContainer.getDealer(main) + " " + ObjectContainer.getSavedDealer(main));
		// With a chosen, saved dealer the contact bar shows and the bar for a dealer that is not
		// the saved one stays hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.contactBar).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.dealerNotMasterBar).getVisibility());
	}

	@Test
	public void pickerReportsNoMatchAndListsSeveral() {
		TypePickerActivity picker = openPicker(driver.launch());
		EditText name = (EditText) picker.findViewById(R.id.dealerFillInEditText);
		// A name with no match gets the not-found dialog, which must be dismissed before the next
		// search.
		name.setText("xyz");
		picker.findViewById(R.id.dealerFillInAddLayout).performClick();
		AppDriver.click(AppDriver.waitForDialog("Het autobedrijf kon niet worden gevonden. U kunt contact opnemen met uw autobedrijf en vragen of ze al lid zijn van de Auto App."), AlertDialog.BUTTON_POSITIVE);
		// A name matching two dealers gets a list dialog instead of a confirmation.
		name.setText("auto");
		picker.findViewById(R.id.dealerFillInAddLayout).performClick();
		// Waits for the list dialog to show before its items are read.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) items.add(item.toString());
		// Only the count and membership are checked, because the order of the items is not fixed.
		assertTrue(items.size() == 2 && items.containsAll(Arrays.asList("Autobedrijf Van Dijk", "Autohuis Jansen")));
		// Clicks by the index found in the list, so the result does not depend on the order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("Autohuis Jansen"));
		// Picking an item asks for the next screen with that dealer's code in the "dealer" extra.
		assertEquals("autohuisjansen", nextRequest(picker).getStringExtra("dealer"));
	}

	@Test
	public void pickerScansDealerAndCarCodesAndLinksFleetSelect() {
		MainActivity main = driver.launch();
		TypePickerActivity picker = openPicker(main);
		GebruikOnderhoudActivity goa = (GebruikOnderhoudActivity) requests.get(picker);
		// The fleet select button asks first in a dialog; confirming sends a view intent for the
		// store page, which is read on the next line.
		picker.findViewById(TypePickerActivity.BTN_FLEETSELCT).performClick();
		AppDriver.click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " market://details?id=nl.brivilio.fleetselect", started());
		// A scanned app-scheme link that has only a host selects that dealer and requests
		// LoadingScreenActivity.
		scan(picker, "autoapp://autohuisjansen.dealerhost.example");
		assertEquals("LoadingScreenActivity autohuisjansen", requested(picker, "dealer"));
		// A scanned http link with a numeric path names a dealer and a car; the car opens only
		// after results have passed back to home.
		scan(picker, "http://garagedevries.dealerhost.example/2003");
		driver.load(picker);
		driver.finish(picker, goa);
		driver.finish(goa, main);
		assertEquals("garagedevries", ObjectContainer.getDealer(main));
		assertOpensCar(main, "2003");
	}

	@Test
	public void dealerMenuOpensStockRecentZoekmelderAndContact() {
		// Saving before launch means home starts with this dealer, so the dealer button opens its
		// menu instead of the picker.
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();
		main.findViewById(BTN_MIJN_DEALER).performClick();
		GebruikOnderhoudActivity menu = driver.startNext(main);
		// Ids 10, 23, 21 and 11 are menu entries on this screen; each click is checked against
		// what it starts.
		menu.findViewById(10).performClick();
		SearchResultsActivity stock = driver.startNext(menu);
		assertEquals("aanbod & service/aanbod", stock.getIntent().getStringExtra("differentPath"));
		// Waits until the stock search has put at least one row into the results.
		AppDriver.waitFor(() -> ((ViewGroup) stock.findViewById(R.id.resultLayout)).getChildCount() > 0);
		menu.findViewById(23).performClick();
		Intent recent = nextRequest(menu);
		// The recent list asks for both result types at once, combined with a bitwise OR.
		assertEquals(ObjectContainer.RESULT_TYPE_NEW | ObjectContainer.RESULT_TYPE_DEFAULT, recent.getIntExtra("type", 0));
		// The filter values are strings, not numbers, so they are compared as text.
		assertEquals("3", ((Map<?, ?>) recent.getSerializableExtra("filter")).get("daysLimitMinimumResults"));
		assertEquals("14", ((Map<?, ?>) recent.getSerializableExtra("filter")).get("daysLimit"));
		menu.findViewById(21).performClick();
		assertEquals("SpiderActivity aanbod & service/zoekmelder", requested(menu, "path"));
		menu.findViewById(11).performClick();
		// The contact entry opens a popup window, read from the application's shadow rather than
		// from the activity.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Kanaalweg 12\n3526 KL Utrecht\nFax: 0301234568", text(popup, R.id.popupWindowTextView));
		assertEquals("030 - 123 45 67", text(popup, R.id.telTextView));
		assertEquals("utrecht@vandijk.example", text(popup, R.id.emailTextView));
		// Choosing the second branch in the filterItemVestiging dialog rewrites the same popup's
		// text in place, and its phone field then dials that branch's number.
		popup.findViewById(R.id.filterItemVestiging).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Hogeweg 88\n3814 CE Amersfoort", text(popup, R.id.popupWindowTextView));
		popup.findViewById(R.id.telTextView).performClick();
		assertEquals(Intent.ACTION_DIAL + " tel:0339876543", started());
	}

	@Test
	public void homeContactBarCallsMailsOpensSocialAndShowsTipOnce() {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();
		// Each contact-bar icon is checked against the intent it hands to the system or the screen
		// it requests; started() consumes them one at a time.
		main.findViewById(R.id.telImageView).performClick();
		assertEquals(Intent.ACTION_DIAL + " tel:0301234567", started());
		main.findViewById(R.id.mailImageView).performClick();
		assertEquals(Intent.ACTION_VIEW + " mailto:utrecht@vandijk.example?subject=Contact vanuit Auto App", started());
		main.findViewById(R.id.twitterImageView).performClick();
		assertEquals("WebViewActivity http://twitter.example/vandijk", requested(main, "urlToLoad"));
		main.findViewById(R.id.facebookImageView).performClick();
		assertEquals("WebViewActivity http://facebook.example/vandijk", requested(main, "urlToLoad"));
		// The first tap on this row-one button shows a tip toast.
		main.findViewById(R.id.row1Layout).findViewById(5).performClick();
		assertEquals("Tip! Via het logo kunt u altijd snel terug naar het beginscherm", ShadowToast.getTextOfLatestToast());
		main.findViewById(BTN_MIJN_DEALER).performClick();
		// The count stays one after another button tap, so the tip is shown only once.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void linkToOtherDealerOffersReturnOrMakingItYours() {
		driver.saveDealer("autovandijk");
		// Launching from a link for another dealer makes it the current dealer but not the saved
		// one, which shows the dealerNotMasterBar.
		MainActivity main = driver.launch(view("autoapp://garagedevries.dealerhost.example"));
		assertEquals("garagedevries", ObjectContainer.getDealer(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.dealerNotMasterBar).getVisibility());
		// "Return" switches back to the saved dealer and hides the bar.
		main.findViewById(R.id.dealerNotMasterReturnTextView).performClick();
		driver.load(main);
		assertEquals("autovandijk", ObjectContainer.getDealer(main));
		assertEquals(View.GONE, main.findViewById(R.id.dealerNotMasterBar).getVisibility());
		// A www http link for the same other dealer brings the bar back through onNewIntent.
		main.onNewIntent(view("http://www.garagedevries.dealerhost.example/"));
		driver.load(main);
		// Confirming and accepting the dialog makes the linked dealer the saved one.
		main.findViewById(R.id.dealerNotMasterConfirmTextView).performClick();
		AppDriver.click(AppDriver.waitForDialog("Wilt u de Auto App instellen op dit autobedrijf?"), AlertDialog.BUTTON_POSITIVE);
		driver.load(main);
		assertEquals("garagedevries", ObjectContainer.getSavedDealer(main));
		assertEquals(View.GONE, main.findViewById(R.id.dealerNotMasterBar).getVisibility());
	}

	@Test
	public void linksOpenCarAndSharedZoekmelderAndReportUnknownCodes() {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();
		// A zoekmelder link passes its code on as the searchProfileRequestCode extra.
		main.onNewIntent(view("http://autovandijk.dealerhost.example/zoekmelder/ZM4821"));
		assertEquals("SpiderActivity ZM4821", requested(main, "searchProfileRequestCode"));
		// A code type this app cannot handle gets the update-required dialog instead of opening
		// anything.
		main.onNewIntent(view("autoapp://autovandijk.dealerhost.example/veiling/55"));
		AppDriver.waitForDialog("Voor gebruik van de code is een update van de app vereist");
		// A car link for a different dealer switches the current dealer first and then opens that
		// car.
		main.onNewIntent(view("http://autohuisjansen.dealerhost.example/3002"));
		driver.load(main);
		assertEquals("autohuisjansen", ObjectContainer.getDealer(main));
		assertOpensCar(main, "3002");
	}

	@Test
	public void parseCodeReadsEachLinkForm() {
		MainActivity main = driver.launch();
		// Each case shows which dealer, type and id the parser takes from one link form; absent
		// fields print as "null".
		assertEquals("autovandijk object 1003", code(main, "http://www.autovandijk.dealerhost.example/1003"));
		assertEquals("autovandijk object 1002", code(main, "http://autovandijk.dealerhost.example/direct.php?id=1002"));
		assertEquals("garagedevries zoekmelder ZM7733", code(main, "fleetselect://garagedevries.scanhost.example/zoekmelder/ZM7733"));
		assertEquals("autohuisjansen dealer null", code(main, "autoapp://autohuisjansen.dealerhost.example/"));
		// A link with no dealer subdomain reports "autoapp" as its dealer.
		assertEquals("autoapp dealer null", code(main, "http://dealerhost.example/direct.php"));
		// This subdomain is reported as dealer "fleetselect" rather than as itself.
		assertEquals("fleetselect dealer null", code(main, "autoapp://autoblox.dealerhost.example"));
		// A bare scheme gives an empty map and shows no dialog.
		assertTrue(ObjectContainer.parseCode("autoapp://", main).isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// An https link also gives an empty map, but it does show a "De code is geen" dialog.
		assertTrue(ObjectContainer.parseCode("https://autovandijk.dealerhost.example/1001", main).isEmpty());
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("De code is geen "));
	}

	@Test
	public void webViewShowsProgressAndGoesBackThroughHistory() {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();
		main.findViewById(R.id.facebookImageView).performClick();
		WebViewActivity web = driver.startNext(main);
		WebView webView = (WebView) web.findViewById(R.id.webView);
		ShadowWebView engine = shadowOf(webView);
		WebViewClient client = engine.getWebViewClient();
		assertEquals("http://facebook.example/vandijk", engine.getLastLoadedUrl());
		// The test plays the web engine: it keeps the history and reports the page load.
		engine.pushEntryToHistory(engine.getLastLoadedUrl());
		client.onPageStarted(webView, engine.getLastLoadedUrl(), null);
		assertEquals(View.VISIBLE, web.findViewById(R.id.webViewProgressBar).getVisibility());
		client.onPageFinished(webView, engine.getLastLoadedUrl());
		assertEquals(View.GONE, web.findViewById(R.id.webViewProgressBar).getVisibility());
		// Returning true means the app loads the link in its own WebView, and that load becomes
		// the last loaded URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://facebook.example/vandijk/photos"));
		// A second history entry is pushed, so back has one page to return to.
		engine.pushEntryToHistory(engine.getLastLoadedUrl());
		View back = web.findViewById(R.id.menuBar).findViewWithTag(ModuleHelper.BTN_BACK);
		// The first back goes back in the WebView's history and keeps the screen open.
		back.performClick();
		assertEquals("http://facebook.example/vandijk", webView.getUrl());
		assertFalse(web.isFinishing());
		// With no history left, back finishes the screen with RESULT_OK.
		back.performClick();
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
	}

	/**
	 * Maps each picker that openPicker returns to the dealer screen that started it; tests use
	 * this to finish both in turn.
	 */
	private final Map<Activity, Activity> requests = new HashMap<Activity, Activity>();

	/** Home, "Mijn dealer" without a dealer: the dealer screen hands over to the picker at once. */
	private TypePickerActivity openPicker(MainActivity main) {
		main.findViewById(BTN_MIJN_DEALER).performClick();
		GebruikOnderhoudActivity goa = driver.startNext(main);
		TypePickerActivity picker = driver.startNext(goa);
		// Recorded so that tests can hand the picker's result back to the right dealer screen.
		requests.put(picker, goa);
		return picker;
	}

	/** Plays the barcode scanner app: it resolves the SCAN intent and returns the scanned text. */
	private void scan(Activity activity, String text) {
		// Registers an activity for the SCAN intent, so the app finds a scanner app to resolve it.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(info.activityInfo.packageName + ".SCAN").addCategory(Intent.CATEGORY_DEFAULT), info);
		activity.findViewById(TypePickerActivity.BTN_QR).performClick();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		// Delivers the scanned text under SCAN_RESULT, as the scanner would, and then idle runs
		// the work this posts.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		AppDriver.idle();
	}

	/** The search for that one car, and then its details, are what opens. */
	private void assertOpensCar(Activity parent, String objectId) {
		SearchResultsActivity results = driver.startNext(parent);
		// The search is limited to this one car through its bookmarksString filter.
		assertEquals(objectId, ((Map<?, ?>) results.getIntent().getSerializableExtra("filter")).get("bookmarksString"));
		// Skips what the app handed to other programs earlier (the store page).
		AppDriver.waitFor(() -> {
			while (shadowOf(results).peekNextStartedActivityForResult() != null
					&& shadowOf(results).peekNextStartedActivityForResult().intent.getComponent() == null) {
				shadowOf(results).getNextStartedActivityForResult();
			}
			return shadowOf(results).peekNextStartedActivityForResult() != null;
		});
		// Takes the first request that names a component, which is the detail screen.
		Intent detail = shadowOf(results).getNextStartedActivityForResult().intent;
		assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(objectId, ((Map<?, ?>) detail.getSerializableExtra("object")).get("objectID"));
	}

	/**
	 * Joins dealer, appSpecificType and appSpecificId with spaces; a missing key appears as
	 * "null".
	 */
	private static String code(Activity activity, String code) {
		HashMap<String, String> parsed = ObjectContainer.parseCode(code, activity);
		return parsed.get("dealer") + " " + parsed.get("appSpecificType") + " " + parsed.get("appSpecificId");
	}

	/** What the app last handed to another program (dialer, mail app, store). */
	private static String started() {
		// Reads the application-wide queue, so each call consumes the next intent the app started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}

	/** The screen that activity asked for last, and one of its extras. */
	private static String requested(Activity activity, String extra) {
		Intent intent = nextRequest(activity);
		// The short class name starts with a dot, and removing dots leaves the bare class name,
		// for example SpiderActivity.
		return intent.getComponent().getShortClassName().replace(".", "") + " " + intent.getStringExtra(extra);
	}

	private static Intent nextRequest(Activity activity) {
		// Consumes the activity's next start-for-result request; the tests expect one to be
		// queued.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private static Intent view(String link) {
		// Gives the link an explicit MainActivity component, so it reaches the home screen the way
		// a tapped link would.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	private static String text(View parent, int id) {
		// String.valueOf turns the view's text into a String for comparison.
		return String.valueOf(((TextView) parent.findViewById(id)).getText());
	}
}
