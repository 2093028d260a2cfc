/*
 * Prints what the launched home screen shows. printTexts walks the decor view depth first, skips
 * any hidden subtree and prints each TextView that has text. The decor view is then drawn into an
 * ARGB_8888 bitmap of its own size and saved as a PNG at full quality; native graphics mode makes
 * real pixels possible.
 */
package nl.brivilio.autoapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, outside the default test run (mvn -B test -Dtest=AppStart): starts the backend
 * replacement, launches MainActivity against it, plays the activity manager until loading is done,
 * then prints the home screen's visible texts and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		System.out.println("Backend replacement: " + driver.server.configUrl());
		// The host's native graphics set up their JNI class references on the first decode; done
		// first by ImageLoader's threads side by side, that set-up can abort the JVM
		BitmapFactory.decodeFile("src/main/res/drawable/back.png");
		MainActivity main = driver.launch();

		View root = main.getWindow().getDecorView();
		System.out.println("Home screen:");
		printTexts(root);

		// Sized from the laid-out decor view; a width or height of 0 would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/home.png");
		// The target folder may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		driver.stop();
	}

	private static void printTexts(View view) {
		// isShown also checks the ancestors, so a hidden parent hides its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
