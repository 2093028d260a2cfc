/*
 * Drives the app's ride screens, maintenance screens and ride reminder under Robolectric the way a
 * user taps through them, starting from the home screen that setUp launches with a saved dealer. A
 * tap starts a screen, driver.startNext picks it up, and driver.finish closes it back to the
 * screen it came from. Values go in through the latest input dialog: type fills it and presses OK.
 * AppDriver.idle is called after each tap and OK. Positions come from the shadow location manager,
 * either as a last known fix or as a simulated update.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** Rides (J8), maintenance (J9) and the ride reminder (J13), from home's Ritten and Onderhoud. */
@RunWith(RobolectricTestRunner.class)
public class RittenOnderhoudTest {

	/**
	 * View ids looked up on the home screen and on the maintenance screen; the maintenance ones
	 * serve both as the icon to tap in open and as the layout whose last child label reads.
	 */
	private static final int HOME_GARAGE = 5, HOME_RITTEN = 11, HOME_ONDERHOUD = 12;
	private static final int OLIE = 1, BANDEN = 2, RUITENWISSER = 20, KOELVLOEISTOF = 22;
	/**
	 * Background colour of a field that holds no value, compared against the field's
	 * ColorDrawable.
	 */
	private static final int INACTIVE = Color.parseColor("#5f5f5f");
	/**
	 * Each pair is latitude then longitude, in the order location reads them.
	 */
	private static final double[] UTRECHT = {52.0907, 5.1214}, AMERSFOORT = {52.1561, 5.3878}, HAARLEM = {52.3810, 4.6368};

	private AppDriver driver;
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		app = RuntimeEnvironment.getApplication();
		// Saved before launch so that home starts with a dealer already chosen.
		driver.saveDealer("autovandijk");
		main = driver.launch();
	}

	@After
	public void tearDown() { driver.stop(); }

	@Test
	public void rideStartsAtTheFixEndsAndShowsInListInfoTotalsShareAndExport() throws Exception {
		GebruikOnderhoudDetailActivity ritten = rides();
		// Counted before the ride starts, so the bound below measures only the threads the
		// location poll adds.
		long timers = timerThreads();
		tap(ritten, R.id.ritInvoerTextView);
		// while no fix has come, the 100 ms poll keeps one timer thread
		long polled = System.currentTimeMillis() + 1500;
		// Waits out 1.5 s of wall time, about fifteen polls at 100 ms, so a poll that left a timer
		// behind each time would fail the bound.
		AppDriver.waitFor(() -> System.currentTimeMillis() > polled);
		assertTrue(timerThreads() <= timers + 1);
		// Delivered as a live update, because setUp sets no last known fix.
		provider().simulateLocation(location(UTRECHT));
		AppDriver.waitFor(() -> field(ritten, R.id.locationLayout).equals("Utrecht, Oudegracht 158"));
		tap(ritten, R.id.kmStandLayout);
		// Start km stand; with the 12150 given at the end this yields the 150 km asserted below.
		type(R.id.editNumberText, "12000");
		tap(ritten, ModuleHelper.BTN_SAVE);
		// The header shows the ride as open before endRide records the arrival.
		assertEquals("ONDERWEG", header(ritten));
		endRide(ritten, "12150");

		String summary = texts(ritten.findViewById(R.id.summaryLayout));
		// The expected total agrees with 150 km at 1 : 20 and €1.90 a litre: 7.5 litres × 1.90 =
		// €14.25. Per kilometre, 14.25 / 150 = 0.095, which is expected as €0.1.
		assertTrue(summary, summary.contains("|afstand|150 km|route|Utrecht, Oudegracht 158 > Amersfoort, Hogeweg 88|") && summary.endsWith("|totaalprijs|€14.25|per persoon|€14.25|per kilometer|€0.1|"));
		tap(ritten, ModuleHelper.BTN_SHARE);
		assertEquals("Totale kosten rit: €14.25 #AutoApp", sent(ritten).getStringExtra(Intent.EXTRA_TEXT));
		tap(ritten, ModuleHelper.BTN_BACK);
		tap(ritten, R.id.ritOverzichtTextView);
		assertTrue(texts(ritten.findViewById(R.id.listLayout)).endsWith("|150 km|€14.25|Utrecht, Oudegracht 158 > Amersfoort, Hogeweg 88|"));
		tap(ritten, ModuleHelper.BTN_TOTALS);
		// The totals dialog is read through its whole window, so its title is part of the joined
		// text.
		assertEquals("Totaalcijfers|Kilometers|150|Kosten|€14.25|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		// Today as dd-mm-yyyy, the form the CSV row is expected to start with.
		String today = String.format("%1$td-%1$tm-%1$tY", new GregorianCalendar());
		// The expected last row holds today's date, both addresses, the km stands 12000 and 12150,
		// the price 1.90 entered through price, the ratio 1 : 20 and the total 14.25.
		assertTrue(export(ritten).endsWith("\n\"" + today + "\",\"150\",\"\",\"Utrecht, Oudegracht 158\",\"\",\"Amersfoort, Hogeweg 88\",\"12000\",\"12150\",\"1.90\",\"1 : 20\",\"\",\"1\",\"14.25\",\"14.25\",\"0.1\"\n"));
		((ViewGroup) ritten.findViewById(R.id.listLayout)).getChildAt(0).performClick();
		// A row of the list opens its ride info on the same activity.
		assertEquals("RIT INFO", header(ritten));
	}

	/** With more cars in the garage, the garage opens as picker and returns 108. */
	@Test
	public void ridePriceOfThePickedCarShowsTheCheaperCarOfTheDealerWhichOpensItsDetails() throws Exception {
		// With two cars the garage opens as a picker instead of picking the only car by itself.
		addCars("GJ123K", "KX456P");
		GebruikOnderhoudActivity gebruik = home(HOME_RITTEN);
		GarageActivity picker = driver.startNext(gebruik);
		// The first result cell is the first car added, the one the rest of the test expects.
		picker.findViewById(R.id.resultLayout).findViewById(ObjectContainer.RESULT_CELL_ID).performClick();
		assertEquals(108, shadowOf(picker).getResultCode());
		driver.finish(picker, gebruik);
		assertEquals("Volkswagen GJ123K", ((TextView) gebruik.findViewById(R.id.currentCarTextView)).getText().toString());

		// The rides screen opens only after the picker has returned.
		GebruikOnderhoudDetailActivity ritten = driver.startNext(gebruik);
		tap(ritten, R.id.ritprijsBerekenenTextView);
		tap(ritten, R.id.kmLayout);
		type(R.id.editNumberText, "150");
		tap(ritten, R.id.aantalPersonenLayout);
		// Three persons split the same €14.25, which gives the €4.75 per person asserted below.
		type(R.id.editNumberText, "3");
		price(ritten);
		View summary = ritten.findViewById(R.id.summaryLayout);
		// The cheaper car's cell shows up later than the price, so its arrival is awaited.
		AppDriver.waitFor(() -> summary.findViewById(ObjectContainer.RESULT_CELL_ID) != null);

		// The saving is the difference of the two fuel costs: 14.25 − 10.84 = 3.41.
		assertTrue(texts(summary).startsWith("Kosten rit|totaalprijs|€14.25|per persoon|€4.75|per kilometer|€0.1|Wist u dat de brandstofkosten bij dezelfde brandstofprijs voor deze rit met onderstaande auto €10.84 zijn? Dat scheelt €3.41!|"));
		summary.findViewById(ObjectContainer.RESULT_CELL_ID).performClick();
		ItemDetailActivity detail = driver.startNext(ritten);
		// The car reaches the detail screen as a serializable HashMap, with its dealer held as a
		// JSON string.
		HashMap<?, ?> car = (HashMap<?, ?>) detail.getIntent().getSerializableExtra("object");
		assertEquals("1003", car.get("objectID"));
		assertEquals("utrecht", new JSONObject((String) car.get("dealer")).optString("id"));
	}

	@Test
	public void rideReminderNotificationOpensTheEndOfTheRide() {
		GebruikOnderhoudDetailActivity ritten = rides();
		startRide(ritten, UTRECHT, "Utrecht, Oudegracht 158");
		// Starting the reminder opens a counter dialog, which type fills with 20 and confirms.
		tap(ritten, R.id.herinneringAanzettenTextView);
		type(R.id.counterEditText, "20");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the alarm the reminder scheduled instead of waiting for its time to come.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		AppDriver.idle();
		// Sends on the intent saved in the first notification's content PendingIntent, as a tap on
		// the notification would.
		driver.deliver(shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent).getSavedIntent());

		// The delivered intent starts a screen from main, which in turn starts the rides screen,
		// so two startNext calls are needed.
		GebruikOnderhoudDetailActivity einde = driver.startNext(driver.startNext(main));
		assertEquals("EINDE RIT", header(einde));
		// The end of the ride opens with its km stand dialog already showing.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString().startsWith("Km stand:"));
		// Opening the end of the ride leaves no reminder alarm scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/** Also: a history whose checks were all deleted is reported empty. */
	@Test
	public void maintenanceChecksOfEachKindAreAddedEditedAndDeleted() throws Exception {
		GebruikOnderhoudActivity onderhoud = onderhoud();
		// Each kind runs through the same steps, and each pass deletes its one check, so the next
		// kind starts from an empty history.
		for (int icon : new int[] {BANDEN, KOELVLOEISTOF, OLIE, RUITENWISSER}) {
			// A check made today is labelled with days only, as no km stand has been recorded
			// since.
			addCheck(onderhoud, icon, 0, "12000");
			assertEquals("(0 dagen)", label(onderhoud, icon).getText().toString());

			GebruikOnderhoudDetailActivity check = open(onderhoud, icon);
			tap(check, ModuleHelper.BTN_RESULTS);
			((ViewGroup) check.findViewById(R.id.listLayout)).getChildAt(0).performClick();
			assertEquals("12000", field(check, R.id.kmStandLayout));
			tap(check, R.id.notitiesLayout);
			type(R.id.editStringText, "gecontroleerd");
			tap(check, ModuleHelper.BTN_SAVE);
			((ViewGroup) check.findViewById(R.id.listLayout)).getChildAt(0).performClick();
			assertEquals("gecontroleerd", field(check, R.id.notitiesLayout));
			tap(check, ModuleHelper.BTN_DELETE);
			// Deleting asks for confirmation; only the positive button removes the check.
			AppDriver.click(AppDriver.waitForDialog("Wilt u deze controle verwijderen?"), AlertDialog.BUTTON_POSITIVE);
			assertEquals(0, ((ViewGroup) check.findViewById(R.id.listLayout)).getChildCount());
			// With nothing left, the results button reports through a toast instead of opening an
			// empty list.
			tap(check, ModuleHelper.BTN_ADD);
			tap(check, ModuleHelper.BTN_RESULTS);
			assertEquals("U heeft nog geen controles toegevoegd.", ShadowToast.getTextOfLatestToast());
			// Two backs leave the add form and the results view before the screen is closed.
			tap(check, ModuleHelper.BTN_BACK);
			tap(check, ModuleHelper.BTN_BACK);
			driver.finish(check, onderhoud);
			// Once all checks of a kind are gone its label is empty again, just like for a kind
			// that never had one.
			assertEquals("", label(onderhoud, icon).getText().toString());
		}
	}

	/** Also: an emptied "bijgevuld" field counts as nothing filled, and an emptied field goes back to the inactive colour. */
	@Test
	public void oilHistoryTotalsAndExportCountWhatWasFilled() throws Exception {
		GebruikOnderhoudActivity onderhoud = onderhoud();
		GebruikOnderhoudDetailActivity check = null;
		// Each pass saves the previous check and opens a new one, so only the first two inputs,
		// 2,5 and empty, are saved. The third stays unsaved and is discarded further down.
		for (String litres : new String[] {"2,5", "", ""}) {
			if (check != null) {
				tap(check, ModuleHelper.BTN_SAVE);
				driver.finish(check, onderhoud);
			}
			check = open(onderhoud, OLIE);
			tap(check, R.id.bijgevuldLayout);
			type(R.id.bijgevuldEditText, litres);
		}
		// An emptied bijgevuld field shows 0.00, with the colour of an empty field.
		assertEquals("0.00", field(check, R.id.bijgevuldLayout));
		assertEquals(INACTIVE, ((ColorDrawable) check.findViewById(R.id.bijgevuldLayout).getBackground()).getColor());
		tap(check, R.id.notitiesLayout);
		type(R.id.editStringText, "");
		assertEquals(INACTIVE, ((ColorDrawable) check.findViewById(R.id.notitiesLayout).getBackground()).getColor());

		tap(check, ModuleHelper.BTN_RESULTS);
		// Declining the save prompt drops the third check, which leaves the two counted below.
		AppDriver.click(AppDriver.waitForDialog("Wilt u gemaakte wijzigingen opslaan?"), AlertDialog.BUTTON_NEGATIVE);
		String list = texts(check.findViewById(R.id.listLayout));
		assertTrue(list, list.contains("|2.50 liter bijgevuld|") && list.contains("|niet bijgevuld|"));
		tap(check, ModuleHelper.BTN_TOTALS);
		// Two checks, of which only one filled 2.50 litres; both fall within the same month, so
		// the monthly average is also 2.50.
		assertEquals("Totaalcijfers|Aantal controles|2|Totaal bijgevuld|2.50 liter|Gemiddeld per maand|2.50 liter|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		String csv = export(check);
		// The checks were saved without a km stand, which the export writes as onbekend.
		assertTrue(csv, csv.contains("datum,kmstand,bijgevuld (liter),notities\n") && csv.contains(",\"onbekend\",\"2.50\",\"\"\n") && csv.contains(",\"onbekend\",\"0.00\",\"\"\n"));
	}

	@Test
	public void statusLabelCountsKilometresAndDaysSinceTheLastCheck() throws Exception {
		GebruikOnderhoudActivity onderhoud = onderhoud();
		// Oil was checked 45 days ago at 12000 km, while the wiper check today records 12500 km.
		addCheck(onderhoud, OLIE, 45, "12000");
		addCheck(onderhoud, RUITENWISSER, 0, "12500");

		// The km part is the distance since that check, 12500 − 12000 = 500, next to the 45 days;
		// at that age the label turns red.
		assertEquals("(500km, 45 dagen)", label(onderhoud, OLIE).getText().toString());
		assertEquals(Color.RED, label(onderhoud, OLIE).getCurrentTextColor());
		assertEquals("(0 dagen)", label(onderhoud, RUITENWISSER).getText().toString());
		// A check made today keeps the grey colour.
		assertEquals(Color.parseColor("#666666"), label(onderhoud, RUITENWISSER).getCurrentTextColor());
		// A kind without any check shows an empty label.
		assertEquals("", label(onderhoud, BANDEN).getText().toString());
	}

	/** A saved address matched by the fix becomes the last one, which is filled in when locating fails. */
	@Test
	public void savedAddressUsedLastIsTheFallbackWhenLocatingFails() throws Exception {
		JSONArray saved = new JSONArray();
		// Three saved places, of which only Haarlem has a name, so only a fix there can show a
		// named address.
		for (double[] place : new double[][] {UTRECHT, AMERSFOORT, HAARLEM})
			saved.put(new JSONObject().put("latitude", place[0]).put("longitude", place[1]).put("city", place == HAARLEM ? "Haarlem" : "Elders").put("naam", place == HAARLEM ? "Werk" : ""));
		ObjectContainer.saveLocations(saved, app);
		GebruikOnderhoudDetailActivity ritten = rides();
		// A fix at a saved place shows its name with the city in parentheses.
		startRide(ritten, HAARLEM, "Werk (Haarlem)");
		tap(ritten, ModuleHelper.BTN_BACK);
		// No last known fix and both providers disabled, so locating fails at once.
		provider().setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		provider().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		provider().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		tap(ritten, R.id.ritInvoerTextView);

		assertEquals("Uw locatie kon niet worden bepaald.", ShadowToast.getTextOfLatestToast());
		// The failed search still fills in the saved address used last.
		assertEquals("Werk (Haarlem)", field(ritten, R.id.locationLayout));
	}

	/** Rides with an empty garage: the garage opens as picker, the plate is added there and the picker returns 108. */
	private GebruikOnderhoudDetailActivity rides() {
		GebruikOnderhoudActivity gebruik = home(HOME_RITTEN);
		GarageActivity picker = driver.startNext(gebruik);
		((EditText) picker.findViewById(R.id.IdentificationVehicle)).setText("GJ-12-3K");
		tap(picker, R.id.addCarSubmitLayout);
		driver.finish(picker, gebruik);
		// The rides screen opens once the picker has returned to the usage screen.
		return driver.startNext(gebruik);
	}

	/** Onderhoud with the one car in the garage, which is picked by itself. */
	private GebruikOnderhoudActivity onderhoud() throws Exception {
		// With a single car the usage screen picks it by itself, which the assertion below checks.
		addCars("GJ123K");
		GebruikOnderhoudActivity onderhoud = home(HOME_ONDERHOUD);
		assertEquals("Volkswagen GJ123K", ((TextView) onderhoud.findViewById(R.id.currentCarTextView)).getText().toString());
		return onderhoud;
	}

	/** Adds cars by plate on home's garage screen; the app makes car ids of whole seconds. */
	private void addCars(String... plates) throws InterruptedException {
		GarageActivity garage = home(HOME_GARAGE);
		for (String plate : plates) {
			// The add form may be hidden after an earlier car; BTN_ADD shows it again.
			if (garage.findViewById(R.id.addCarLayout).getVisibility() != View.VISIBLE) tap(garage, ModuleHelper.BTN_ADD);
			((EditText) garage.findViewById(R.id.IdentificationVehicle)).setText(plate);
			tap(garage, R.id.addCarSubmitLayout);
			// A submitted car ends by starting a screen for a result, which marks the add as done.
			AppDriver.waitFor(() -> shadowOf(garage).getNextStartedActivityForResult() != null);
			// A one-second pause, so two cars added back to back cannot get the same id.
			Thread.sleep(1000);
		}
	}

	private void addCheck(GebruikOnderhoudActivity onderhoud, int icon, int daysAgo, String kmStand) {
		GebruikOnderhoudDetailActivity check = open(onderhoud, icon);
		GregorianCalendar date = new GregorianCalendar();
		// Goes daysAgo days back from today; zero keeps today.
		date.add(GregorianCalendar.DATE, -daysAgo);
		tap(check, R.id.dateLayout);
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker)).updateDate(date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH), date.get(GregorianCalendar.DATE));
		ok();
		tap(check, R.id.kmStandLayout);
		type(R.id.editNumberText, kmStand);
		tap(check, ModuleHelper.BTN_SAVE);
		driver.finish(check, onderhoud);
	}

	private void startRide(GebruikOnderhoudDetailActivity ritten, double[] place, String address) {
		// Sets a last known fix, so the start does not have to wait for a live update.
		provider().setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(place));
		tap(ritten, R.id.ritInvoerTextView);
		AppDriver.waitFor(() -> field(ritten, R.id.locationLayout).equals(address));
		// Saving the start leaves the ride open, ready for endRide.
		tap(ritten, ModuleHelper.BTN_SAVE);
	}

	/** At the arrival the device already knows where it is: a recent fix is at hand. */
	private void endRide(GebruikOnderhoudDetailActivity ritten, String kmStand) {
		// Set before the arrival tap, so the end address can come from this fix.
		provider().setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(AMERSFOORT));
		tap(ritten, R.id.aankomstInvoerenTextView);
		type(R.id.editNumberText, kmStand);
		// The address is awaited after the km stand has been typed, as it fills in by itself.
		AppDriver.waitFor(() -> field(ritten, R.id.locationLayout).equals("Amersfoort, Hogeweg 88"));
		price(ritten);
		tap(ritten, ModuleHelper.BTN_SAVE);
	}

	private static void price(Activity activity) {
		tap(activity, R.id.brandstofprijsLayout);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("1");
		type(R.id.editText2, "90");
	}

	/** Exports the list as CSV to a mail app the test plays, and reads the attached file. */
	private String export(Activity activity) throws Exception {
		// Registers a mail activity for ACTION_SEND of text/html, so the export has an app to send
		// its file to.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), ShadowResolveInfo.newResolveInfo("Mail", "com.example.mail"));
		tap(activity, ModuleHelper.BTN_EXPORT);
		// The attachment's Uri path is read straight from disk as UTF-8.
		return new String(Files.readAllBytes(Paths.get(sent(activity).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath())), "UTF-8");
	}

	/**
	 * The started activity is a chooser whose EXTRA_INTENT holds the real send;
	 * getNextStartedActivity takes it off the queue, so call it once per send.
	 */
	private static Intent sent(Activity activity) { return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class); }

	private <T extends Activity> T home(int icon) {
		// Home icons are looked up by id on the main screen that setUp launched.
		main.findViewById(icon).performClick();
		return driver.startNext(main);
	}

	private GebruikOnderhoudDetailActivity open(GebruikOnderhoudActivity onderhoud, int icon) {
		tap(onderhoud, icon);
		return driver.startNext(onderhoud);
	}

	private static void tap(Activity activity, Object idOrTag) {
		View root = activity.getWindow().getDecorView();
		(idOrTag instanceof String ? root.findViewWithTag(idOrTag) : root.findViewById((Integer) idOrTag)).performClick();
		AppDriver.idle();
	}

	/** Types into the open InputDialog and presses OK. */
	private static void type(int editId, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(editId)).setText(text);
		ok();
	}

	private static void ok() {
		// Always presses OK on the newest dialog, so a dialog opened by the previous tap must
		// still be on top.
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		AppDriver.idle();
	}

	/**
	 * Each field layout shows its value in a child resultTextView.
	 */
	private static String field(Activity activity, int layoutId) { return ((TextView) activity.findViewById(layoutId).findViewById(R.id.resultTextView)).getText().toString(); }
	private static String header(Activity activity) { return ((TextView) activity.findViewById(R.id.headerTextView)).getText().toString(); }

	/** The status line under a maintenance icon, the icon's last view. */
	private static TextView label(Activity activity, int icon) {
		ViewGroup iconLayout = activity.findViewById(icon);
		// The status line is the last child of the icon's layout, whatever comes before it.
		return (TextView) iconLayout.getChildAt(iconLayout.getChildCount() - 1);
	}

	private static String texts(View view) {
		// Any TextView subclass, buttons and edit texts as well, counts as a leaf; other views
		// that are not groups add nothing. A row holding Kosten and €14.25 reads "Kosten|€14.25|".
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	private static Location location(double[] place) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(place[0]);
		location.setLongitude(place[1]);
		// Accuracy of 20 m and the current time make the fix look fresh to the app.
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static long timerThreads() {
		// java.util.Timer names its thread "Timer-" followed by a number, so this counts live
		// timers across the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/**
	 * The shadow of the app's own LocationManager, where tests set fixes and turn providers on and
	 * off.
	 */
	private ShadowLocationManager provider() { return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)); }
}
