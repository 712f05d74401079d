package net.galnoren.android.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.galnoren.android.testing.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): opens the manifest's launcher activity
 * as Android does, against the Twitter stand-in, prints what the screen shows and saves a
 * screenshot as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Twitter stand-in at " + Stub.server().baseUrl());
		final Context context = RuntimeEnvironment.getApplication();
		// The launch intent names the activity class, and the class is loaded by that name, so no
		// screen class is fixed in this code.
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		final View screen = activity.getWindow().getDecorView();
		// Width stays zero until the first layout pass; createBitmap refuses a zero size, so
		// drawing waits for it.
		Stub.idleUntil(() -> screen.getWidth() > 0);

		System.out.println("Screen: " + launch.getComponent().getClassName());
		print(screen);
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, so the file lands in the target folder under the working directory.
		final File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A gone or invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Prints only text views that have text, each with its class's simple name, in depth-first
		// order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
