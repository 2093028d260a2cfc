/*
 * Each test makes one driver. It starts a StubServer, resets ObjectContainer's static fields and
 * points the app's configUrl preference at the server. startNext takes the intent a parent asked
 * for, builds that activity with Robolectric and remembers the pair. finish waits for the child to
 * finish and delivers its result code and intent to the parent. waitFor drives the main looper in
 * 50 ms steps until a condition holds.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Plays the activity manager's part for the tests: starts the activity that an activity asks for,
 * hands its result back, and runs the main looper while the app waits for the backend
 * replacement. Also puts the app's static state back as it is at a first start.
 */
public class AppDriver {

	/**
	 * The value each static field had when the first driver in this JVM was made; later drivers
	 * restore these values, so static state from an earlier test does not carry over.
	 */
	private static final Map<Field, Object> FIRST_STATE = new HashMap<Field, Object>();

	public StubServer server;

	public AppDriver() throws Exception {
		server = StubServer.start();
		resetStaticState();
		// Written after the reset by every driver, so each test starts with its own server's URL.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("configUrl", server.configUrl()).commit();
	}

	private static void resetStaticState() throws IllegalAccessException {
		for (Field field : ObjectContainer.class.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Final statics cannot be set, so only the mutable ones are reset.
			if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
				field.setAccessible(true);
				// Only the first value seen is kept, so a later reset never records a value a test
				// has changed.
				if (!FIRST_STATE.containsKey(field)) {
					FIRST_STATE.put(field, field.get(null));
				}
				field.set(null, FIRST_STATE.get(field));
			}
		}
	}

	/** Saves the dealer that the next start loads. */
	public void saveDealer(String dealer) {
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("dealer", dealer).commit();
	}

	/** Launches MainActivity and waits until its loading screen has loaded the app. */
	public MainActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	public MainActivity launch(Intent intent) {
		MainActivity main = main(intent);
		load(main);
		return main;
	}

	public MainActivity main() {
		return main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	public MainActivity main(Intent intent) {
		// setup runs create, start, post-create, resume and visible; the controller is kept for
		// later newIntent calls.
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return mainController.get();
	}

	private ActivityController<MainActivity> mainController;

	/** Brings the running MainActivity an intent, as a tapped notification or link does. */
	public void deliver(Intent intent) {
		mainController.newIntent(intent);
		idle();
	}

	/** Runs the loading screen that the activity asked for, and hands its result back. */
	public void load(Activity parent) {
		finish(startNext(parent), parent);
	}

	/** Plays Google's push service: answers the app's REGISTER with a token. */
	public static void register(String token) {
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> {
			Intent service = shadowOf(app).getNextStartedService();
			// Other started services are skipped until the REGISTER request shows up.
			while (service != null && !"com.google.android.c2dm.intent.REGISTER".equals(service.getAction())) {
				service = shadowOf(app).getNextStartedService();
			}
			return service != null;
		});
		// Addressed to the app's own package and category; with no error extra, C2DMReceiver
		// stores the token.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("registration_id", token));
		idle();
	}

	/** Waits for a shown dialog with that message. */
	public static AlertDialog waitForDialog(String message) {
		waitFor(() -> {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Clicks a dialog's button, e.g. AlertDialog.BUTTON_POSITIVE. */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Starts the activity that parent asked for last, with its own extras. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T startNext(Activity parent) {
		// Consumes the recorded request, so a second call sees the next one or fails.
		IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull("no activity was asked for", next);
		// Idled first, so pending posts of the parent run before the child is created.
		idle();
		try {
			Class<T> type = (Class<T>) Class.forName(next.intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, next.intent).setup();
			// Keyed by the child instance, so finish can hand back the intent of its request.
			requests.put(controller.get(), next.intent);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

	/** Waits until child finishes, then hands its result to parent. */
	public void finish(Activity child, Activity parent) {
		waitFor(child::isFinishing);
		// The original request intent goes back with the child's result code and intent; removing
		// it keeps the map from growing.
		shadowOf(parent).receiveResult(requests.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Runs the main looper, moving its clock on, until the condition holds or 20 s have passed. */
	public static void waitFor(BooleanSupplier condition) {
		// The 20 s limit is wall time. Each step moves the looper's clock 50 ms, and the 20 ms
		// sleep gives worker threads real time to run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs whatever the last step queued.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void stop() {
		server.stop();
	}
}
