/*
 * Robolectric tests that start MainActivity through AppDriver against the stub server and check
 * where a start leads: the next activity and its dealer extra, the stored dealer, the Dutch dialog
 * shown and the home screen that gets built. A fresh driver is made before each test and stopped
 * after it. The tests with a dialog keep one order: start the loading screen, wait for the dialog,
 * press its button, finish the loading screen back into main, then load main.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
	public void firstStartAsksForLoadingScreenWithNoDealer() {
		MainActivity main = driver.main();

		assertTrue(ObjectContainer.isObjectContainerInitialized());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoadingScreenActivity.class.getName(), next.getComponent().getClassName());
		// With no dealer saved, the no-dealer profile "autoapp" goes both into the loading
		// screen's extra and into the "settings" preferences.
		assertEquals("autoapp", next.getStringExtra("dealer"));
		assertEquals("autoapp", main.getSharedPreferences("settings", 0).getString("dealer", null));
	}

	@Test
	public void homeShowsDealerProfileAndIconGrid() {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();

		assertEquals("Autobedrijf Van Dijk", ObjectContainer.getDealerProfile().optString("name"));
		assertTrue(((ViewGroup) main.findViewById(R.id.row1Layout)).getChildCount() > 0);
		View contactBar = main.findViewById(R.id.contactBar);
		assertEquals(View.VISIBLE, contactBar.getVisibility());
		assertEquals(Color.parseColor("#0B4F8A"), ((ColorDrawable) contactBar.getBackground()).getColor());
	}

	@Test
	public void unknownDealerLoadsWithoutDealer() {
		driver.saveDealer("nobody");
		MainActivity main = driver.main();
		LoadingScreenActivity loading = driver.startNext(main);
		// Once the not-found dialog is accepted the app carries on with the "autoapp" profile,
		// which the asserts below check on the home screen.
		AppDriver.click(AppDriver.waitForDialog("Het ingestelde autobedrijf kon niet worden gevonden"), AlertDialog.BUTTON_POSITIVE);
		driver.finish(loading, main);
		driver.load(main);

		assertEquals("autoapp", ObjectContainer.getDealer(main));
		assertTrue(((ViewGroup) main.findViewById(R.id.row1Layout)).getChildCount() > 0);
	}

	@Test
	public void retryAfterConnectionErrorLoadsOnceServerIsUp() throws Exception {
		// The port is kept so that the server started again after the error dialog listens on the
		// same port the first attempt used.
		int port = driver.server.port();
		driver.server.stop();
		MainActivity main = driver.main();
		LoadingScreenActivity loading = driver.startNext(main);
		AppDriver.click(AppDriver.waitForDialog("Er kon geen verbinding worden gemaakt met de server."), AlertDialog.BUTTON_POSITIVE);
		driver.server = StubServer.start(port);
		driver.finish(loading, main);
		driver.load(main);

		assertTrue(ObjectContainer.configUrlMap.containsKey("functions"));
		assertTrue(((ViewGroup) main.findViewById(R.id.row1Layout)).getChildCount() > 0);
	}

	@Test
	public void oldServerVersionAsksForUpdate() {
		// Requiring one version above the app's serverVersion makes the loading screen ask for an
		// update; its OK button opens the store page, which is recorded on the application rather
		// than on main.
		driver.server.setSupportedVersion(ObjectContainer.serverVersion + 1);
		MainActivity main = driver.main();
		driver.startNext(main);
		AlertDialog dialog = AppDriver.waitForDialog("De geïnstalleerde versie van de app wordt niet langer ondersteund.");
		AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=nl.brivilio.autoapp", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}
}
