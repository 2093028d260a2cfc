package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Test
	public void firstStartAsksForLoadingScreenWithNoDealer() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(ObjectContainer.isObjectContainerInitialized());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadingScreenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("autoapp", next.getStringExtra("dealer"));
		assertEquals("autoapp", activity.getSharedPreferences("settings", 0).getString("dealer", null));
	}
}
