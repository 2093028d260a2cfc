/*
 * Each test runs with Amsterdam as the default time zone and a launched MainActivity, and reaches
 * the garage through home icon 5. The tests drive its screens through the driver: adding plates
 * against the lookup and its request counter, the detail tabs and notes, deleting the last car,
 * and APK reminders. The reminders are scheduled with AlarmManager, fired, and set again on boot.
 * Helpers find detail rows by title and bar buttons by tag, and build cars as JSON saved straight
 * into the garage array.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GarageTest {

	private AppDriver driver;
	private TimeZone zone;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Saved so tearDown can restore the host's zone for other test classes.
		zone = TimeZone.getDefault();
		// a Dutch device: the lookup's dates are midnight in Amsterdam
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		driver = new AppDriver();
		driver.saveDealer("autovandijk");
		main = driver.launch();
	}

	@After
	public void tearDown() {
		driver.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void knownPlateFillsTheCarAndTheListShowsIt() throws Exception {
		GarageActivity garage = emptyGarage();
		// Typed with dashes, stored without them.
		GarageDetailActivity detail = submit(garage, "GJ-123-K");
		assertEquals("Volkswagen", field(detail, "Merk"));
		assertEquals("14-3-2026", field(detail, "Vervaldatum APK"));
		JSONObject car = ObjectContainer.getMijnGarageArray(garage).getJSONObject(0);
		assertEquals("GJ123K", car.getString("kenteken"));
		assertEquals("Euro 6", car.getString("milieu_classificatie"));
		// One successful lookup raises the counter from 0 to 1.
		assertEquals(1, garage.getSharedPreferences("statistics", 0).getInt("rdw_requests", 0));
		bar(detail, ModuleHelper.BTN_BACK).performClick();
		driver.finish(detail, garage);
		// Back on the list, the first row opens the stored car again, which shows the list reads
		// what the lookup saved.
		garage.findViewById(R.id.resultLayout).findViewById(ObjectContainer.RESULT_CELL_ID).performClick();
		assertEquals("Volkswagen", field(driver.startNext(garage), "Merk"));
	}

	@Test
	public void plateCheckLookupLimitAndUnknownPlate() throws Exception {
		GarageActivity garage = emptyGarage();
		SharedPreferences statistics = garage.getSharedPreferences("statistics", 0);
		// A plate the app rejects: a dialog appears and no car is saved.
		type(garage, "AB-12-C");
		AppDriver.click(AppDriver.waitForDialog("Voer een geldig kenteken in."), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, ObjectContainer.getMijnGarageArray(garage).length());
		// at the limit no lookup is sent: the car is opened for manual entry
		statistics.edit().putInt("rdw_requests", 10).commit();
		// With the counter at 10, the dialog offers manual entry and the counter stays at 10.
		type(garage, "KX-456-P");
		AppDriver.click(AppDriver.waitForDialog("U heeft al meer dan 10 maal gegevens opgevraagd. U kunt echter de gegevens handmatig invoeren."), AlertDialog.BUTTON_POSITIVE);
		GarageDetailActivity detail = driver.startNext(garage);
		assertEquals("KX456P", field(detail, "Kenteken"));
		// With no lookup, the brand row stays empty while the plate is filled in.
		assertEquals("", field(detail, "Merk"));
		assertEquals(10, statistics.getInt("rdw_requests", 0));
		bar(detail, ModuleHelper.BTN_BACK).performClick();
		driver.finish(detail, garage);
		// car ids are whole seconds
		long second = System.currentTimeMillis() / 1000;
		// Waits for the next second, so the second car does not get the first car's id.
		AppDriver.waitFor(() -> System.currentTimeMillis() / 1000 > second);
		// From 7, the dialog reports 10 − 7 = 3 lookups left; the unknown plate still counts,
		// which gives 8.
		statistics.edit().putInt("rdw_requests", 7).commit();
		bar(garage, ModuleHelper.BTN_ADD).performClick();
		type(garage, "ZZ-999-Z");
		AppDriver.click(AppDriver.waitForDialog("U kunt nog 3 maal gegevens opvragen. Daarna moet u de gegevens handmatig invoeren."), AlertDialog.BUTTON_POSITIVE);
		AppDriver.click(AppDriver.waitForDialog("Het kenteken is onbekend, u kunt de gegevens over de auto handmatig invullen."), AlertDialog.BUTTON_POSITIVE);
		detail = driver.startNext(garage);
		assertEquals("ZZ999Z", field(detail, "Kenteken"));
		assertEquals("", field(detail, "Merk"));
		assertEquals(8, statistics.getInt("rdw_requests", 0));
		// Both the manually entered car and the unknown car are stored.
		assertEquals(2, ObjectContainer.getMijnGarageArray(garage).length());
	}

	@Test
	public void detailTabsBrandListFuelUseAndNotes() throws Exception {
		GarageActivity garage = emptyGarage();
		GarageDetailActivity detail = submit(garage, "GJ123K");
		// 18 fixed brands, a separator and the 11 brands of brandModel
		assertEquals("30 Audi", brandChoices(detail));
		bar(detail, ModuleHelper.BTN_TAB2_GARAGE).performClick();
		assertEquals("1 : 20", text(detail, R.id.verbruikGemiddeldTextView));
		detail.findViewById(R.id.verbruikGemiddeldLayout).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.editNumberText)).setText("25");
		input.findViewById(R.id.okBtn).performClick();
		AppDriver.idle();
		assertEquals("1 : 25", text(detail, R.id.verbruikGemiddeldTextView));
		// The 25 entered is stored as 100 / 25 = 4.0.
		assertEquals("4.0", ObjectContainer.getMijnGarageArray(detail).getJSONObject(0).getString("verbruik"));
		// Switching back must keep the looked-up brand and rebuild the same 30 choices.
		bar(detail, ModuleHelper.BTN_TAB1_GARAGE).performClick();
		assertEquals("Volkswagen", field(detail, "Merk"));
		assertEquals("30 Audi", brandChoices(detail));
		bar(detail, ModuleHelper.BTN_NOTES).performClick();
		// The notes dialog's custom view is the EditText that gets filled in.
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(notes).getView()).setText("Winterbanden in de schuur");
		AppDriver.click(notes, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Winterbanden in de schuur", ObjectContainer.getMijnGarageArray(detail).getJSONObject(0).getString("notes"));
	}

	@Test
	public void deletingTheOnlyCarLeavesRittenAndOnderhoudAskingForACar() throws Exception {
		GarageActivity garage = emptyGarage();
		GarageDetailActivity detail = submit(garage, "GJ123K");
		// Delete asks for confirmation; the positive button removes the only car and finishes the
		// detail screen.
		bar(detail, ModuleHelper.BTN_DELETE).performClick();
		AppDriver.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		driver.finish(detail, garage);
		assertEquals("[]", ObjectContainer.getMijnGarageArray(garage).toString());
		// An empty list has no result cell.
		assertNull(garage.findViewById(R.id.resultLayout).findViewById(ObjectContainer.RESULT_CELL_ID));
		bar(garage, ModuleHelper.BTN_BACK).performClick();
		driver.finish(garage, main);
		// With no car left, each entry screen asks for GarageActivity with pickCar set.
		for (int icon : new int[] {11, 12}) { // Ritten, Onderhoud
			Activity entry = home(icon);
			Intent next = shadowOf(entry).getNextStartedActivityForResult().intent;
			assertEquals(GarageActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.getBooleanExtra("pickCar", false));
		}
	}

	@Test
	public void apkReminderFiresAtNoonDaysBeforeExpiryAndIsForgotten() throws Exception {
		// an expiry in the afternoon, as the date picker gives it when used after noon
		GregorianCalendar expiry = afternoonInDays(40);
		// The id "1700000000" also serves as the alarm's request code checked below.
		store(car("1700000000", "GJ123K", expiry));
		GarageDetailActivity detail = openFirstCar();
		detail.findViewById(R.id.apkReminderImageView).performClick();
		// 5 days before expiry is entered in the counter dialog.
		Dialog counter = ShadowDialog.getLatestDialog();
		((EditText) counter.findViewById(R.id.counterEditText)).setText("5");
		counter.findViewById(R.id.okBtn).performClick();
		AppDriver.idle();
		AppDriver.waitForDialog("De alert is ingeschakeld. U ontvangt 5 dagen voor het verlopen van de APK een melding.");
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		// The expected trigger is 12:30 on the date five days before expiry, whatever the 15:30
		// expiry time; GregorianCalendar rolls DATE − 5 back over month starts.
		GregorianCalendar noon = new GregorianCalendar(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DATE) - 5, 12, 30);
		assertEquals(noon.getTimeInMillis(), alarms.get(0).triggerAtTime);
		// The request code is the car id as an int, so each car's alarm gets its own
		// PendingIntent.
		assertEquals(1700000000, shadowOf(alarms.get(0).operation).getRequestCode());
		// Fires the alarm's PendingIntent at once instead of waiting for its time.
		alarms.get(0).operation.send();
		AppDriver.idle();
		List<Notification> shown = shadowOf((NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Over 5 dagen verloopt de APK van uw auto met kenteken GJ123K", shadowOf(shown.get(0)).getContentText().toString());
		// After firing, the stored reminder is gone, so a boot does not set it again.
		assertTrue(detail.getSharedPreferences("alertsMijnGarage", 0).getAll().isEmpty());
	}

	@Test
	public void apkExpiringAtMidnightInTwoDaysLeavesTwoDaysAndTakesAReminder() throws Exception {
		GregorianCalendar now = new GregorianCalendar();
		// Expiry at 00:00, two calendar days ahead.
		store(car("1700000003", "GJ123K", new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + 2)));
		GarageDetailActivity detail = openFirstCar();
		// Counted in calendar days, this gives 2 even though fewer than 48 hours may be left.
		assertEquals("nog 2 dagen", text(detail, R.id.apkDaysLeftTextView));
		detail.findViewById(R.id.apkReminderImageView).performClick();
		AppDriver.idle();
		// The counter dialog opens, so a reminder can still be set this close to expiry.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.counterEditText) != null);
	}

	@Test
	public void bootSetsEachCarsAlarmAgainSoEachCanBeSwitchedOff() throws Exception {
		GregorianCalendar expiry = afternoonInDays(40);
		store(car("1700000001", "GJ123K", expiry), car("1700000002", "KX456P", expiry));
		// as GarageDetailActivity stores them
		main.getSharedPreferences("alertsMijnGarage", 0).edit()
				.putString("1700000001", "Over 5 dagen verloopt de APK;" + (expiry.getTimeInMillis() - 5 * DAY)).putInt("1700000001_setting", 5)
				.putString("1700000002", "Over 9 dagen verloopt de APK;" + (expiry.getTimeInMillis() - 9 * DAY)).putInt("1700000002_setting", 9).commit();
		// The boot broadcast finds the two stored reminders, each "message;trigger millis" with
		// its day count under id_setting, and sets one alarm per car.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.idle();
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("id");
			// Each alarm's request code equals its car id, so cancelling one car's alarm leaves
			// the other's in place.
			assertEquals(Integer.parseInt(id), shadowOf(alarm.operation).getRequestCode());
		}
		GarageDetailActivity detail = openFirstCar();
		detail.findViewById(R.id.apkReminderImageView).performClick();
		// The negative button of the dialog for an active reminder switches it off.
		AppDriver.click(AppDriver.waitForDialog("U ontvangt 5 dagen voor het verlopen van de APK een melding."), AlertDialog.BUTTON_NEGATIVE);
		AppDriver.waitForDialog("De alert is uitgeschakeld.");
		alarms = alarms();
		assertEquals(1, alarms.size());
		// Only the second car's alarm is left.
		assertEquals("1700000002", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("id"));
	}

	// ---- helpers ----

	private <T extends Activity> T home(int iconId) {
		// Clicks a home icon by its view id and starts the screen that icon asked for.
		main.findViewById(iconId).performClick();
		return driver.startNext(main);
	}

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static GregorianCalendar afternoonInDays(int days) {
		GregorianCalendar now = new GregorianCalendar();
		// 15:30 on the day that many days ahead; a DATE past the month's end rolls over.
		return new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + days, 15, 30);
	}

	private static JSONObject car(String id, String plate, GregorianCalendar expiry) throws Exception {
		// The expiry is stored as epoch milliseconds in a string.
		return new JSONObject().put("id", id).put("kenteken", plate).put("vervaldatum_apk", String.valueOf(expiry.getTimeInMillis()));
	}

	private void store(JSONObject... cars) {
		ObjectContainer.saveMijnGarageArray(new JSONArray(Arrays.asList(cars)), main);
	}

	private GarageDetailActivity openFirstCar() {
		GarageActivity garage = home(5);
		// Opens the first row of the garage list.
		garage.findViewById(R.id.resultLayout).findViewById(ObjectContainer.RESULT_CELL_ID).performClick();
		return driver.startNext(garage);
	}

	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static void type(GarageActivity garage, String plate) {
		((EditText) garage.findViewById(R.id.IdentificationVehicle)).setText(plate);
		// What follows, a dialog or a started detail screen, is waited for by the caller.
		garage.findViewById(R.id.addCarSubmitLayout).performClick();
	}

	/** The visible Merk picker's choices: their count and the first after the fixed brands. */
	private static String brandChoices(Activity detail) {
		row(detail, "Merk").performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter choices = picker.getListView().getAdapter();
		// The picker is dismissed with its negative button after its adapter has been read.
		AppDriver.click(picker, AlertDialog.BUTTON_NEGATIVE);
		// Index 19 is read only when there are more than 19 choices; otherwise only the count
		// comes back, as in "18 ".
		return choices.getCount() + " " + (choices.getCount() > 19 ? choices.getItem(19) : "");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Home's Garage with no cars: the introduction is shown over the add form. */
	private GarageActivity emptyGarage() {
		GarageActivity garage = home(5);
		AppDriver.click(AppDriver.waitForDialog(GARAGE_INFO), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, garage.findViewById(R.id.addCarLayout).getVisibility());
		return garage;
	}

	private static final String GARAGE_INFO = "In de garage kunt u uw auto('s) digitaal parkeren. Door uw kenteken in te voeren wordt informatie over uw auto opgehaald en kunnen we u herinneren voor APK, gebruik van de auto automatisch invullen bij ritprijs berekenen, etc. De informatie wordt alleen op uw smartphone/tablet opgeslagen en is dus niet voor anderen of voor ons beschikbaar.";

	private GarageDetailActivity submit(GarageActivity garage, String plate) {
		type(garage, plate);
		// Waits until the lookup has answered and the app has asked for the detail screen.
		AppDriver.waitFor(() -> shadowOf(garage).peekNextStartedActivityForResult() != null);
		GarageDetailActivity detail = driver.startNext(garage);
		// The brand and model list loads separately, and the brand picker checks depend on it.
		AppDriver.waitFor(() -> ObjectContainer.brandModelList != null);
		return detail;
	}

	private static View bar(Activity activity, String tag) {
		// Bar buttons are found by their tag anywhere in the window.
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	private static View row(Activity detail, String title) {
		ViewGroup items = (ViewGroup) detail.findViewById(R.id.filterItemsLayout);
		for (int i = 0; i < items.getChildCount(); i++) {
			View row = items.getChildAt(i);
			// Returns the row whose child view 378 shows this title; a title with no row fails the
			// test.
			if (title.equals(((TextView) row.findViewById(378)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String field(Activity detail, String title) {
		// The value is the text of the row's child view 379.
		return ((TextView) row(detail, title).findViewById(379)).getText().toString();
	}
}
