/*
 * Walks the app's start-up chain under Robolectric. It starts the book server, resolves the
 * launcher activity through the package manager, builds it, and follows each activity that the
 * current one starts, up to five screens. Every screen's visible texts are printed and its decor
 * view is rendered to a PNG under target/screens.
 */
package com.lorribex.mogen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does (README: the start command): the stand-in book server runs, the
 * launcher activity starts and each activity it opens follows; every screen is written to
 * target/screens/ and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		server.BookServer.start();
		// native graphics set up on this thread before the app's threads decode covers
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new java.io.ByteArrayOutputStream());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if the manifest declares no launcher activity for the package.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Intent next = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The chain stops when no activity was started next or after five screens, so activities
		// that keep starting one another cannot loop forever.
		for (int n = 1; next != null && n <= 5; n++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// This is a one-slot holder, because the lambda can only capture an effectively final
			// variable; the condition both reads and stores the intent.
			final Intent[] started = new Intent[1];
			try {
				// The wait is what lets asynchronous content load before the screen is captured.
				// Its timeout is taken to mean that this screen ends the chain.
				Wait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
			} catch (AssertionError settled) {
				// no further activity: this screen is where the start ends
			}
			screen(n + "-" + activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
			next = started[0];
		}
	}

	private static void screen(String name, View root) throws Exception {
		System.out.println("== " + name);
		texts(root);
		// Clamped to at least 1 px, because createBitmap rejects a zero size when a view was never
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The directory is relative to the working directory and created on demand.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void texts(View view) {
		// Hidden subtrees are skipped entirely; the remaining texts are printed depth-first in
		// child order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
