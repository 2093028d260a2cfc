/*
 * A single test walks every activity the manifest declares. It launches MainActivity against the
 * StubServer, saves a picked garage car, and takes real list-click intents for the two car
 * screens. It then opens every screen with the extras its callers give. open records a failure
 * when a screen finishes at once or lays out nothing. For offered screens, it also records an
 * error dialog, an error layout or a background exception. At the end there must be no failures,
 * and the opened set must equal the declared set.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

	/**
	 * Background errors of these screens are ignored, but they are still opened and must still
	 * show something.
	 */
	private static final List<Class<?>> NOT_OFFERED = Arrays.asList(SettingsActivity.class, AgendaActivity.class, SpiderFSActivity.class,
			DamageDetailActivity.class, MatchesActivity.class, ProfileDetailActivity.class, SendMessageActivity.class, TaxationActivity.class);

	private AppDriver driver;
	/**
	 * Filled by the default uncaught-exception handler, which runs on whatever thread failed;
	 * hence a copy-on-write list.
	 */
	private final List<Throwable> backgroundErrors = new CopyOnWriteArrayList<Throwable>();
	private final List<String> failures = new ArrayList<String>();
	/**
	 * Sorted, so the final comparison with the declared names shows an ordered difference.
	 */
	private final TreeSet<String> opened = new TreeSet<String>();

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// Catches exceptions on threads the app starts, which would otherwise not fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> backgroundErrors.add(e));
	}

	@After
	public void tearDown() {
		// Reset to none so the handler does not carry into later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		driver.stop();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void everyScreenOfTheManifestOpensWithItsCallersExtras() throws Exception {
		driver.saveDealer("autovandijk");
		MainActivity main = driver.launch();
		opened.add(MainActivity.class.getName());
		// A car in the garage, picked: the rides and maintenance screens are only opened with one.
		ObjectContainer.saveMijnGarageArray(new JSONArray().put(new JSONObject().put("id", "1700000000").put("kenteken", "KL501V")), main);
		// The picked car's id is the id of the car saved just above.
		main.getSharedPreferences("garage", 0).edit().putString("pickedCar", "1700000000").commit();

		// The car details and the garage car get the extras that a click on a row of their list gives.
		Intent car = clickRow(open(screen(SearchResultsActivity.class).putExtra("filter", new HashMap<String, String>()).putExtra("differentPath", "/voorraad")));
		Intent garageCar = clickRow(open(screen(GarageActivity.class)));
		HashMap<String, Object> object = (HashMap<String, Object>) car.getSerializableExtra("object");
		ArrayList<String> images = new ArrayList<String>();
		// The photo viewer gets full 1024 × 768 URLs built from the car's image names.
		for (String image : (ArrayList<String>) object.get("images")) {
			images.add(ObjectContainer.urlForImage(image, object, 1024, 768, ObjectContainer.RESULT_TYPE_DEFAULT));
		}
		// The shallow clones leave car's own map unchanged: one gets a single damage item, the
		// other an updated_long of "0".
		HashMap<String, Object> damaged = (HashMap<String, Object>) object.clone();
		damaged.put("damage", "{\"damageItems\":[{\"incidentNo\":\"1\",\"isAcceptable\":\"true\",\"partName\":\"Bumper\",\"images\":[]}]}");
		HashMap<String, Object> profile = (HashMap<String, Object>) object.clone();
		profile.put("updated_long", "0");
		// The StubServer's config URL serves as a page the web and share extras can point at.
		String url = driver.server.configUrl();

		for (Intent intent : new Intent[] {
				screen(LoadingScreenActivity.class).putExtra("dealer", "autovandijk").putExtra("showErrorDialog", true)
						.putExtra("loggedInAsDealer", false).putExtra("saveDealer", false),
				screen(SearchFieldsActivity.class).putExtra("path", "/voorraad/").putExtra("type", SearchFieldsActivity.SEARCHFIELD_TYPE_SEARCH)
						.putExtra("filter", new HashMap<String, String>()).putExtra("returnFilter", true),
				car,
				screen(PhotoViewerActivity.class).putStringArrayListExtra("images", images).putExtra("initialPosition", 0),
				screen(GebruikOnderhoudActivity.class).putExtra("type", GebruikOnderhoudActivity.TYPE_GEBRUIK),
				screen(GebruikOnderhoudActivity.class).putExtra("type", GebruikOnderhoudActivity.TYPE_MIJN_DEALER),
				screen(GebruikOnderhoudActivity.class).putExtra("type", GebruikOnderhoudActivity.TYPE_ONDERHOUD),
				screen(GebruikOnderhoudDetailActivity.class).putExtra("type", GebruikOnderhoudDetailActivity.TYPE_RITTEN),
				screen(GebruikOnderhoudDetailActivity.class).putExtra("type", GebruikOnderhoudDetailActivity.TYPE_OLIE),
				garageCar,
				screen(SpiderActivity.class).putExtra("path", "aanbod & service/zoekmelder"),
				screen(TypePickerActivity.class).putExtra("path", "/autobedrijf instellen"),
				screen(WebViewActivity.class).putExtra("urlToLoad", url).putExtra("type", WebViewActivity.TYPE_WEBSITE),
				screen(DamageDetailActivity.class).putExtra("activeGroupNo", "1true").putExtra("object", damaged),
				screen(SettingsActivity.class),
				screen(AgendaActivity.class),
				screen(SpiderFSActivity.class),
				screen(MatchesActivity.class).putExtra("path", "/vraag & aanbod"),
				screen(ProfileDetailActivity.class).putExtra("object", profile).putExtra("path", "/vraag & aanbod/zoekmelder")
						.putExtra("shareUrl", url).putExtra("type", ProfileDetailActivity.TYPE_DEFAULT),
				screen(SendMessageActivity.class),
				screen(TaxationActivity.class).putExtra("path", "/taxatie")}) {
			// Failures are collected rather than asserted one by one, so a single run reports
			// every broken screen.
			open(intent);
		}
		assertEquals(new ArrayList<String>(), failures);
		TreeSet<String> declared = new TreeSet<String>();
		// Every activity in the app's manifest, by class name.
		for (ActivityInfo info : main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			declared.add(info.name);
		}
		assertEquals(declared, opened);
	}

	/** An intent as the callers build it: with extras, even if empty. */
	private static Intent screen(Class<? extends Activity> type) {
		// putExtras with an empty Bundle makes getExtras return a Bundle rather than null.
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtras(new Bundle());
	}

	private static Intent clickRow(Activity list) {
		AppDriver.waitFor(() -> list.findViewById(ObjectContainer.RESULT_CELL_ID) != null);
		list.findViewById(ObjectContainer.RESULT_CELL_ID).performClick();
		// The row click starts its screen for a result, and the recorded intent is returned
		// without starting that screen.
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	/** Opens the screen as its caller does, and lets it fill in what the server answers. */
	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Cleared so that the dialog checked below belongs to this screen.
		ShadowAlertDialog.reset();
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// A content view with no children means the screen never set its layout, for example when
		// SettingsActivity's isAppStateValid check fails.
		if (activity.isFinishing() || ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0) {
			failures.add(type.getSimpleName() + " shows nothing");
		}
		long end = System.currentTimeMillis() + 1000;
		// Runs the looper for one second of wall time, so server answers and worker-thread
		// callbacks arrive.
		AppDriver.waitFor(() -> System.currentTimeMillis() > end);
		// Screens of paths this build doesn't offer need not do their server calls.
		View errorLayout = activity.findViewById(R.id.errorLayout);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
		// A dialog counts as an error when its message contains one of these Dutch words; (?s)
		// lets the match span line breaks.
		if (!NOT_OFFERED.contains(type) && (!backgroundErrors.isEmpty() || message.matches("(?s).*(fout|niet worden|verbinding).*")
				|| errorLayout != null && errorLayout.getVisibility() == View.VISIBLE)) {
			failures.add(type.getSimpleName() + " failed in the background: " + backgroundErrors + " " + message);
		}
		// Cleared per screen, so one screen's exception is not blamed on the next.
		backgroundErrors.clear();
		opened.add(type.getName());
		return activity;
	}
}
