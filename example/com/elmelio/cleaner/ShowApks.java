/*
 * Hands the class to JUnitCore so that Robolectric's runner builds an Android sandbox and calls
 * show, whose outcome becomes the exit status. show starts MainActivity and pumps the main looper
 * while the progress bar is visible. It then reads every row back through the adapter's own
 * getView and draws the decor view into a bitmap.
 */
package com.elmelio.cleaner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity in Robolectric, its host here, on the folder that EXTERNAL_STORAGE
 * names, prints each row as the list shows it and writes a PNG of the window to target/screen.png.
 * JUnit only opens Robolectric's sandbox; this is not a test, and the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApks {

	public static void main(String[] args) {
		// Exit status is 0 only when show returned without throwing; any exception gives 1.
		System.exit(JUnitCore.runClasses(ShowApks.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		View progressBar = activity.findViewById(R.id.progressBar);
		// The scan runs on a background thread; its rows reach the list through the main looper.
		for (int wait = 0; progressBar.getVisibility() == View.VISIBLE && wait < 3000; wait++) {
			// Each round runs what the scan has posted so far, then sleeps 10 ms to give it time.
			// After 3000 rounds, at least 30 s, the method goes on with whatever rows have
			// arrived.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ListView listView = (ListView) activity.findViewById(R.id.listApps);
		ListAdapter adapter = listView.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			// A null convertView asks for a freshly built row, so positions that would sit off
			// screen are printed too.
			View row = adapter.getView(position, null, listView);
			System.out.println(text(row, R.id.mAppName) + "  " + text(row, R.id.mAppVersion) + "  "
					+ text(row, R.id.mAppStatus) + "  " + text(row, R.id.mAppSize));
		}
		View screen = activity.getWindow().getDecorView();
		if (adapter.getCount() == 0) {
			System.out.println(text(screen, R.id.mNoFile));
		}
		// createBitmap throws if layout left the decor view with no width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working folder, and target must already exist or this
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
