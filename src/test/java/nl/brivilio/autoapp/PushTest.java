/*
 * Checks push handling: sending the registration token to the backend after the home screen
 * launches, and what opens when a push notification is tapped. Each test saves a dealer and
 * launches home before any push arrives. tapPush broadcasts the receive intent to the app, finds
 * the notification posted under the given id, and delivers the intent it would start when tapped.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private AppDriver driver;
	private Application app;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void registrationAfterLoadSendsTokenToBackend() {
		driver.saveDealer("autovandijk");
		driver.launch();
		// The token is registered only after launch, and the app then sends it on to the fake
		// server.
		AppDriver.register("token-1");

		String deviceID = app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceID", null);
		// Waits until the settings record this token as sent, so the server lookup after it cannot
		// run too early.
		AppDriver.waitFor(() -> "token-1".equals(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pushTokenSendToServer", null)));
		assertEquals("token-1", driver.server.pushToken(deviceID));
	}

	@Test
	public void pushedPriceChangeOpensTheCar() {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();

		tapPush(1001, new Intent().putExtra("title", "Prijswijziging").putExtra("message", "De prijs is verlaagd")
				.putExtra("dealer", "autovandijk").putExtra("type", "object_change"));
		// Accepting the dialog that shows the push message starts the search for the car.
		AppDriver.click(AppDriver.waitForDialog("De prijs is verlaagd"), AlertDialog.BUTTON_POSITIVE);

		SearchResultsActivity results = driver.startNext(main);
		AppDriver.waitFor(() -> shadowOf(results).peekNextStartedActivityForResult() != null);
		ItemDetailActivity detail = driver.startNext(results);
		// The app_id given to tapPush returns as the car's objectID.
		assertEquals("1001", String.valueOf(((java.util.HashMap<?, ?>) detail.getIntent().getSerializableExtra("object")).get("objectID")));
	}

	@Test
	public void pushedMessageActionShowsTheStoredMessage() {
		driver.saveDealer("autovandijk");
		driver.launch();

		tapPush(7, new Intent().putExtra("title", "Nieuw bericht").putExtra("message", "Tik om te openen")
				.putExtra("id", "9001").putExtra("type", "message_action"));

		// The dialog text and title differ from the push extras, so they come from the message
		// stored under id 9001.
		AlertDialog dialog = AppDriver.waitForDialog("Deze week 20% korting op een onderhoudsbeurt bij uw dealer.");
		assertEquals("Onderhoudsweek", shadowOf(dialog).getTitle().toString());
	}

	/** Plays Google's push service: delivers a push with these extras, then taps its notification. */
	private void tapPush(int appId, Intent extras) {
		// setPackage and the package category deliver the broadcast only to this app's receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtras(extras).putExtra("app_id", String.valueOf(appId)));
		AppDriver.idle();
		// The app posts the notification under the pushed app_id, so this id finds it.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(appId);
		driver.deliver(shadowOf(notification.contentIntent).getSavedIntent());
	}
}
