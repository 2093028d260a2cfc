/*
 * Robolectric tests of the zoekmelder, the stored search profile the app can alert on: making it
 * from the dealer menu, switching its alert and deleting it, setting it up from a shared-search
 * link, and the failure paths of a stopped server or an unknown link code. Each check looks at
 * both sides: the text SpiderActivity shows and the profile the stub server keeps for this device
 * and dealer "autovandijk". Helpers find views by fixed ids and poll with AppDriver.waitFor while
 * the screen catches up.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZoekmelderTest {

	private static final String LINK = "http://autovandijk.dealerhost.example/zoekmelder/";
	private static final String NONE = "U heeft nog geen zoekmelder ingesteld.";
	/**
	 * The summary of the profile that link code ZM4821 sets up, with one set field per line; it
	 * also appears inside the overwrite question.
	 */
	private static final String SHARED = "Volkswagen\nPrijs: tot € 25.000\nKilometerstand: tot 75.000 km\nBrandstof: Benzine";

	private AppDriver driver;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void dealerMenuZoekmelderIsCreatedSwitchedAndDeleted() {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();
		// The home icon with id 13 opens GebruikOnderhoudActivity, and that menu's item 21 opens
		// the zoekmelder screen.
		main.findViewById(13).performClick();
		GebruikOnderhoudActivity menu = driver.startNext(main);
		menu.findViewById(21).performClick();
		SpiderActivity spider = driver.startNext(menu);

		// The server stores the registered push token under the deviceID from the "settings"
		// preferences, so seeing it there means the registration went through.
		AppDriver.register("tok");
		AppDriver.waitFor(() -> "tok".equals(driver.server.pushToken(deviceId())));
		// An empty error text means loading the not yet existing profile did not fail; the hint
		// saying none is set follows.
		assertEquals("", ((TextView) spider.findViewById(R.id.errorMessageTextView)).getText().toString());
		AppDriver.waitFor(() -> NONE.equals(shown(spider)));

		spider.findViewById(R.id.alertAddLayout).performClick();
		SearchFieldsActivity form = driver.startNext(spider);
		pick(form, "Merk", "Volkswagen");
		pick(form, "Brandstof", "Diesel");
		// Pressing search in this form stores the picks as the zoekmelder; finishing the form
		// returns to the spider screen, which then shows it.
		form.findViewById(R.id.searchBtn1Layout).performClick();
		driver.finish(form, spider);

		// The header is "Uw zoekmelder:" and a blank line, followed by the summary with one set
		// field per line.
		AppDriver.waitFor(() -> shown(spider).equals("Uw zoekmelder:\n\nVolkswagen\nBrandstof: Diesel"));
		assertEquals("alert aan", alertLabel(spider));
		assertEquals("Diesel", profile().optString("brandstof"));
		assertTrue("the normal search keeps its own filter", app.getSharedPreferences("searchDict", 0).getAll().isEmpty());

		// Child 1 of the row's buttons switches the alert; each click must show on the server as
		// push_enabled "0" or "1", while the label flips between "alert uit" and "alert aan".
		buttons(spider).getChildAt(1).performClick();
		AppDriver.waitFor(() -> "alert uit".equals(alertLabel(spider)));
		assertEquals("0", profile().optString("push_enabled"));
		buttons(spider).getChildAt(1).performClick();
		AppDriver.waitFor(() -> "alert aan".equals(alertLabel(spider)));
		assertEquals("1", profile().optString("push_enabled"));

		// Deleting asks for confirmation first; once accepted the hint returns and the server
		// holds no profile for this device and dealer.
		buttons(spider).getChildAt(0).performClick();
		AppDriver.click(AppDriver.waitForDialog("Weet u zeker dat u de zoekmelder wilt verwijderen?"), AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> NONE.equals(shown(spider)));
		assertNull(profile());
	}

	@Test
	public void sharedSearchLinkBecomesProfileThatListsMatchesAndEditsRoundTrip() {
		SpiderActivity spider = openLink("ZM4821");
		AppDriver.waitForDialog("We hebben uw zoekopdracht ingesteld als zoekmelder, u kunt deze op elk moment aanpassen of verwijderen.");
		AppDriver.waitFor(() -> shown(spider).equals("Uw zoekmelder:\n\n" + SHARED));
		assertEquals("alert aan", alertLabel(spider));

		// The results screen lists the profile's matches; the wait ends at the first filled list,
		// and the ids are then compared in the order shown.
		spider.findViewById(R.id.alertResultsLayout).performClick();
		SearchResultsActivity results = driver.startNext(spider);
		AppDriver.waitFor(() -> !objectIds(results).isEmpty());
		assertEquals(List.of("1002", "1001"), objectIds(results));

		spider.findViewById(R.id.alertAddLayout).performClick();
		// Reopening the form shows each stored field as its current pick, so changing only the
		// fuel keeps the others, as the asserts after saving confirm.
		SearchFieldsActivity form = driver.startNext(spider);
		assertEquals("tot € 25.000", selected(form, "Prijs"));
		assertEquals("tot 75.000 km", selected(form, "Kilometerstand"));
		assertEquals("Volkswagen", selected(form, "Merk"));
		pick(form, "Brandstof", "Diesel");
		form.findViewById(R.id.searchBtn1Layout).performClick();
		driver.finish(form, spider);

		AppDriver.waitFor(() -> shown(spider).endsWith("Brandstof: Diesel"));
		JSONObject profile = profile();
		assertEquals("tot € 25.000", profile.optString("prijs"));
		assertEquals("tot 75.000 km", profile.optString("kilometerstand"));
		assertEquals("Volkswagen", profile.optString("merk"));
	}

	@Test
	public void failedAlertSwitchKeepsItsStateAndLinkAsksBeforeOverwriting() throws Exception {
		SpiderActivity spider = openLink("ZM4821");
		AppDriver.waitFor(() -> shown(spider).endsWith(SHARED));
		int port = driver.server.port();
		// With the server stopped the switch fails; the error dialog is closed with its negative
		// button and the label must stay "alert aan".
		driver.server.stop();
		buttons(spider).getChildAt(1).performClick();
		AppDriver.click(AppDriver.waitForDialog("Helaas kan de zoekmelder op dit moment niet worden aangepast."), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("alert aan", alertLabel(spider));

		driver.server = StubServer.start(port);
		buttons(spider).getChildAt(1).performClick();
		AppDriver.waitFor(() -> "alert uit".equals(alertLabel(spider)));
		assertEquals("0", profile().optString("push_enabled"));

		// Opening the link again while a profile exists asks before overwriting; accepting puts
		// the shared search back, with push on again.
		SpiderActivity again = openLink("ZM4821");
		AppDriver.click(AppDriver.waitForDialog("U heeft al een zoekmelder ingesteld:\n\n" + SHARED + "\n\nWilt u deze overschrijven met uw zoekopdracht?"), AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> "alert aan".equals(alertLabel(again)));
		assertEquals("1", profile().optString("push_enabled"));

		// An unknown link code cannot become a profile and ends in this dialog.
		openLink("ZZ0000");
		AppDriver.waitForDialog("Helaas kon uw zoekopdracht niet als zoekmelder worden ingesteld. Deze kunt u handmatig invoeren.");
	}

	@Test
	public void summaryNamesTheSetFieldsAndTheBranch() throws Exception {
		driver.saveDealer("autovandijk");
		driver.launch();
		// Category "0", colour "alle" and the two flags leave no trace in the text; merk and model
		// join with a space, and the branch id is shown as its branch name.
		JSONObject profile = new JSONObject().put("merk", "Ford").put("model", "Focus").put("categorie", "0").put("kleur", "alle")
				.put("bouwjaar", "vanaf 2018").put("vestiging", "amersfoort").put("push_enabled", "1").put("advanced_on", "1");
		assertEquals("Ford Focus, Bouwjaar: vanaf 2018, Vestiging: Van Dijk Amersfoort", ObjectContainer.getSpiderSummary(profile, ", "));
		assertEquals("Alle auto's", ObjectContainer.getSpiderSummary(new JSONObject().put("merk", "alle"), "\n"));
	}

	/** Cold start on a shared-search link of Van Dijk while another dealer is saved; returns the zoekmelder it opens. */
	private SpiderActivity openLink(String code) {
		// Launching MainActivity with the link as ACTION_VIEW data is what tapping the link does;
		// the zoekmelder screen it opens is the next started activity.
		driver.saveDealer("garagedevries");
		MainActivity main = driver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + code), app, MainActivity.class));
		return driver.startNext(main);
	}

	private String deviceId() {
		return app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceID", null);
	}

	/**
	 * The stored profile for this device under dealer "autovandijk", or null when there is none.
	 */
	private JSONObject profile() {
		return driver.server.searchProfile(deviceId(), "autovandijk");
	}

	/** The text of the zoekmelder list: the profile's header, or the hint when there is none. */
	private static String shown(SpiderActivity spider) {
		ViewGroup list = (ViewGroup) spider.findViewById(R.id.alertListLayout);
		// Id 110 is the profile header, present only while a profile is shown; without it the
		// first child carries the hint, and an empty list gives "" so polling can go on.
		TextView header = (TextView) list.findViewById(110);
		if (header != null) {
			return header.getText().toString();
		}
		return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0)).getText().toString();
	}

	/** The profile row's buttons: 0 deletes, 1 switches the alert. */
	private static ViewGroup buttons(SpiderActivity spider) {
		return (ViewGroup) spider.findViewById(R.id.alertListLayout).findViewById(10);
	}

	private static String alertLabel(SpiderActivity spider) {
		ViewGroup buttons = buttons(spider);
		// The label is the second child of switch button 1; with no profile row there are no
		// buttons and this gives null.
		return buttons == null ? null : ((TextView) ((ViewGroup) buttons.getChildAt(1)).getChildAt(1)).getText().toString();
	}

	private static View row(Activity form, String title) {
		ViewGroup rows = (ViewGroup) form.findViewById(R.id.filterItemsLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// In each filter row the title has id 378 and the current pick id 379; rows without a
			// title are skipped, and no match fails the test.
			TextView titleView = (TextView) rows.getChildAt(i).findViewById(378);
			if (titleView != null && title.contentEquals(titleView.getText())) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String selected(Activity form, String title) {
		return ((TextView) row(form, title).findViewById(379)).getText().toString();
	}

	/** Opens a filter row's list and taps the item; a multi-select list is then closed with OK. */
	private static void pick(Activity form, String title, String item) {
		row(form, title).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		int position = 0;
		// There is no end check, so the item must be in the list; it is matched on the text of
		// each adapter item.
		while (!item.equals(String.valueOf(items.getItem(position)))) {
			position++;
		}
		shadowOf(dialog).clickOnItem(position);
		if (dialog.isShowing()) {
			AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
		}
		// Idling lets queued work finish so the row shows the new pick before it is compared.
		AppDriver.idle();
		assertEquals(item, selected(form, title));
	}

	@SuppressWarnings("unchecked")
	private static List<String> objectIds(Activity results) {
		List<String> ids = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) results.findViewById(R.id.resultLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Only result cells count; each one's tag is the map of the car's fields, and objectID
			// is taken from it in screen order.
			if (rows.getChildAt(i).getId() == ObjectContainer.RESULT_CELL_ID) {
				ids.add((String) ((HashMap<String, Object>) rows.getChildAt(i).getTag()).get("objectID"));
			}
		}
		return ids;
	}
}
