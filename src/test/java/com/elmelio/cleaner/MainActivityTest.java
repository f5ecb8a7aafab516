/*
 * Drives MainActivity end to end under Robolectric. Each test points the storage variables at a
 * fresh temporary folder, copies prebuilt APKs from target into it, starts the activity and waits
 * for its scan. It then acts through the list, the contextual action bar, the options menu and the
 * search view. The app reads its roots from the environment and finishes work on the main looper,
 * so setEnv rewrites this JVM's environment and waitUntil idles the looper until a condition
 * holds. The tests read MainActivity's non-private fields directly, so this class must stay in the
 * app's package.
 */
package com.elmelio.cleaner;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File storage;

	@Before
	public void setUp() throws Exception {
		storage = folder.newFolder("storage");
		// The environment map is shared by the whole JVM and outlives each test, so every variable
		// a test may change is reset here.
		setEnv("EXTERNAL_STORAGE", storage.getPath());
		setEnv("EMULATED_STORAGE_TARGET", null);
		setEnv("SECONDARY_STORAGE", null);
	}

	/** The app reads its storage roots from the environment, as on a device. */
	@SuppressWarnings("unchecked")
	private static void setEnv(String name, String value) throws Exception {
		Map<String, String> env = System.getenv();
		// OpenJDK's getenv returns an unmodifiable wrapper whose backing map is the field m. Where
		// the JDK enforces module access, setAccessible throws unless java.util is opened to this
		// code.
		Field field = env.getClass().getDeclaredField("m");
		field.setAccessible(true);
		Map<String, String> writable = (Map<String, String>) field.get(env);
		// Removal makes the variable unset, not empty. Only this JVM's later getenv calls see the
		// change; the real process environment is untouched.
		if (value == null)
			writable.remove(name);
		else
			writable.put(name, value);
	}

	/** alpha.apk and sub/Beta.APK of other packages, and app.apk of the app's own package. */
	private void addApks(File root) throws Exception {
		copy("target/test-apks/alpha.apk", new File(root, "alpha.apk"));
		copy("target/test-apks/beta.apk", new File(root, "sub/Beta.APK"));
		// This is the app's own package, so its row must read Installed.
		copy("target/app-resources.apk", new File(root, "app.apk"));
	}

	private static void copy(String from, File to) throws Exception {
		// mkdirs creates the sub folder that Beta.APK needs.
		to.getParentFile().mkdirs();
		// Without copy options, Files.copy throws if the target already exists.
		Files.copy(Paths.get(from), to.toPath());
	}

	/** Background work (the scan, the filter) ends on the main looper: idle it until done. */
	private static void waitUntil(BooleanSupplier done) throws Exception {
		// Fails after 20 s. Each round sleeps 10 ms to give background threads time, then advances
		// the paused looper's clock by 100 ms, so delayed messages run as well as pending ones.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static MainActivity launch() throws Exception {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The progress bar turning GONE marks the end of the startup scan.
		waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
		return activity;
	}

	private static List<String> names(MainActivity activity) {
		List<String> names = new ArrayList<String>();
		// getItemAt follows the adapter's current order and filter, so this is what the list
		// shows.
		for (int i = 0; i < activity.adapter.getCount(); i++)
			names.add(activity.adapter.getItemAt(i).getName());
		return names;
	}

	private static int position(MainActivity activity, String name) {
		// Gives -1 for a name the list does not show.
		return names(activity).indexOf(name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static MenuItem menuItem(MainActivity activity, int id) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		return menu.findItem(id);
	}

	private static int background(MainActivity activity, int position) {
		// The cast throws if the row background is anything but a plain color.
		return ((ColorDrawable) activity.adapter.getView(position, null, activity.listView).getBackground()).getColor();
	}

	private static void longPress(MainActivity activity, int position) {
		// Calls the listener directly with a null view and an id equal to the position, so the row
		// view is never touched.
		activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, position, position);
	}

	private static void tap(MainActivity activity, int position) {
		activity.listView.performItemClick(null, position, position);
	}

	/** Long-presses the first named row, taps the second, then picks the contextual item. */
	private static void selectAndRun(MainActivity activity, String first, String second, int itemId) {
		longPress(activity, position(activity, first));
		tap(activity, position(activity, second));
		// performIdentifierAction returns false if the item is missing or was not handled, which
		// fails the test.
		assertTrue(activity.actionMode.getMenu().performIdentifierAction(itemId, 0));
	}

	private static void assertInstaller(Intent intent, File file) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals(APK_MIME_TYPE, intent.getType());
	}

	@Test
	public void launchListsEveryApkWithVersionSizeAndState() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		// The comparison uses sets because the scan finds files in no fixed order.
		assertEquals(new HashSet<String>(Arrays.asList("alpha.apk", "Beta.APK", "app.apk")), new HashSet<String>(names(activity)));
		assertEquals(View.GONE, activity.emptyView.getVisibility());

		View row = activity.adapter.getView(position(activity, "Beta.APK"), null, activity.listView);
		assertEquals("2.5", text(row, R.id.mAppVersion));
		// The size shows the raw byte count followed by " B".
		assertEquals(new File(storage, "sub/Beta.APK").length() + " B", text(row, R.id.mAppSize));
		assertEquals("Not installed", text(row, R.id.mAppStatus));
		assertEquals(Color.parseColor("#FF0000"), ((TextView) row.findViewById(R.id.mAppStatus)).getCurrentTextColor());
		row = activity.adapter.getView(position(activity, "app.apk"), null, activity.listView);
		assertEquals("Installed", text(row, R.id.mAppStatus));
		assertEquals(Color.parseColor("#006600"), ((TextView) row.findViewById(R.id.mAppStatus)).getCurrentTextColor());
		// Any row will do: every parsed APK must carry an icon.
		assertNotNull(activity.adapter.getItemAt(0).getIcon());
	}

	@Test
	public void launchShowsTheEmptyTextWhenNoApkIsFound() throws Exception {
		MainActivity activity = launch();
		assertEquals(0, activity.adapter.getCount());
		assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
	}

	@Test
	public void scanDescendsIntoFoldersAndSkipsMissingRootsAndOtherFiles() throws Exception {
		File second = folder.newFolder("second");
		// SECONDARY_STORAGE is colon-separated. Its first entry does not exist and must be skipped
		// without stopping the scan of the second.
		setEnv("SECONDARY_STORAGE", new File(folder.getRoot(), "missing").getPath() + ":" + second.getPath());
		copy("target/test-apks/alpha.apk", new File(storage, "a/b/c/alpha.apk"));
		copy("target/test-apks/beta.apk", new File(second, "Beta.APK"));
		// This file ends in .txt, so it must stay out of the list even though it holds an APK.
		copy("target/test-apks/beta.apk", new File(storage, "beta.apk.txt"));
		// Of two files in one folder, the one listed first stays empty, a damaged archive.
		File damaged = new File(storage, "d");
		// With && the assertion fails if any step fails, including a name that already exists.
		assertTrue(damaged.mkdir() && new File(damaged, "x.apk").createNewFile() && new File(damaged, "y.apk").createNewFile());
		// listFiles order depends on the file system, so the test takes whichever file came second
		// rather than naming it.
		File after = damaged.listFiles()[1];
		// REPLACE_EXISTING is needed because the file was just created empty.
		Files.copy(Paths.get("target/test-apks/alpha.apk"), after.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MainActivity activity = launch();
		assertEquals(new HashSet<String>(Arrays.asList("alpha.apk", "Beta.APK", after.getName())), new HashSet<String>(names(activity)));
	}

	@Test
	public void storageRootsComeFromTheEmulatedTargetWithItsUserAndTheSecondaryRoots() throws Exception {
		setEnv("EMULATED_STORAGE_TARGET", "/storage/emulated");
		setEnv("SECONDARY_STORAGE", "/mnt/a:/mnt/b");
		// With the emulated target /storage/emulated and an external directory of
		// /storage/emulated/0, the expected first root is /storage/emulated/0, followed by each
		// secondary entry.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
		assertEquals(new HashSet<String>(Arrays.asList("/storage/emulated/0", "/mnt/a", "/mnt/b")),
				new HashSet<String>(Arrays.asList(MainActivity.getStoragePaths())));
	}

	@Test
	public void storageRootsFallBackWhenNoUserOrNoVariable() throws Exception {
		setEnv("EMULATED_STORAGE_TARGET", "/storage/emulated");
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/sdcard"));
		// /storage/sdcard gives no user to append, so the bare emulated target is the only root.
		assertEquals(Arrays.asList("/storage/emulated"), Arrays.asList(MainActivity.getStoragePaths()));

		setEnv("EMULATED_STORAGE_TARGET", null);
		// Without the emulated target, the EXTERNAL_STORAGE value set in setUp is the single root.
		assertEquals(Arrays.asList(storage.getPath()), Arrays.asList(MainActivity.getStoragePaths()));

		setEnv("EXTERNAL_STORAGE", null);
		// With neither variable set, the fixed /storage/sdcard0 is returned.
		assertEquals(Arrays.asList("/storage/sdcard0"), Arrays.asList(MainActivity.getStoragePaths()));
	}

	@Test
	public void tapOpensTheInstaller() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		tap(activity, position(activity, "alpha.apk"));
		assertInstaller(shadowOf(activity).getNextStartedActivity(), new File(storage, "alpha.apk"));
	}

	@Test
	public void longPressSelectsHighlightedRowsAndUncheckingTheLastClosesTheBar() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		longPress(activity, 0);
		assertNotNull(activity.actionMode);
		assertEquals("1 selected", activity.actionMode.getTitle().toString());
		// While the action bar is open, a tap toggles the row's check and opens nothing, as the
		// null at 304 confirms.
		tap(activity, 2);
		assertEquals("2 selected", activity.actionMode.getTitle().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The highlight follows the row position.
		assertEquals(Color.parseColor("#48d1cc"), background(activity, 2));
		// Unchecked rows are transparent, so the highlight marks checked rows only.
		assertEquals(Color.TRANSPARENT, background(activity, 1));
		tap(activity, 0);
		assertEquals("1 selected", activity.actionMode.getTitle().toString());
		tap(activity, 2);
		// The bar closes through the looper, hence the wait rather than an immediate check.
		waitUntil(() -> activity.actionMode == null);
		assertEquals(0, activity.adapter.getCheckedCount());
	}

	@Test
	public void bulkInstallOpensTheInstallerForEachCheckedRow() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		// This checks alpha.apk and app.apk, then runs install on both.
		selectAndRun(activity, "alpha.apk", "app.apk", R.id.menu_install);
		Intent first = shadowOf(activity).getNextStartedActivity();
		Intent second = shadowOf(activity).getNextStartedActivity();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The installers may start in either order, so the test finds which intent is which before
		// checking them.
		boolean appFirst = first.getData().getPath().endsWith("app.apk");
		assertInstaller(appFirst ? first : second, new File(storage, "app.apk"));
		assertInstaller(appFirst ? second : first, new File(storage, "alpha.apk"));
		// Installing leaves the bar open and both checks in place.
		assertNotNull(activity.actionMode);
		assertEquals(2, activity.adapter.getCheckedCount());
	}

	@Test
	public void bulkDeleteRemovesTheCheckedFilesAndRows() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		// While a search shows alpha.apk and Beta.APK only; the rows stay gone once it is cleared.
		activity.onQueryTextChange("a.apk");
		waitUntil(() -> activity.adapter.getCount() == 2);
		selectAndRun(activity, "alpha.apk", "Beta.APK", R.id.menu_delete);
		waitUntil(() -> activity.actionMode == null);
		// Deleting empties the filtered view; at 341 clearing the query rebuilds the list without
		// the deleted files.
		assertEquals(0, activity.adapter.getCount());
		activity.onQueryTextChange("");
		waitUntil(() -> activity.adapter.getCount() != 0);
		assertEquals(Arrays.asList("app.apk"), names(activity));
		assertFalse(new File(storage, "alpha.apk").exists());
		assertFalse(new File(storage, "sub/Beta.APK").exists());
		assertTrue(new File(storage, "app.apk").exists());
		assertEquals(0, activity.adapter.getCheckedCount());
	}

	@Test
	public void searchFiltersByNameAndClosingItRestoresTheList() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		MenuItem search = menuItem(activity, R.id.menu_item_search);
		assertTrue(search.expandActionView());
		((SearchView) search.getActionView()).setQuery("ALP", false);
		waitUntil(() -> activity.adapter.getCount() == 1);
		assertEquals(Arrays.asList("alpha.apk"), names(activity));
		assertTrue(search.collapseActionView());
		// Collapsing the search view clears the filter and brings back all three rows.
		waitUntil(() -> activity.adapter.getCount() == 3);
	}

	@Test
	public void filterMatchesAnyPartOfTheNameInAnyCase() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		// Submitting filters the same way; "ta.ap" is found only in Beta.APK. The wait then ends
		// on any change, and the exact result is asserted after it.
		activity.onQueryTextSubmit("ta.ap");
		waitUntil(() -> activity.adapter.getCount() != 3);
		assertEquals(Arrays.asList("Beta.APK"), names(activity));
		activity.onQueryTextChange("");
		waitUntil(() -> activity.adapter.getCount() == 3);

		// A check made before the query changes marks no other file after it: nothing is deleted.
		activity.onOptionsItemSelected(menuItem(activity, R.id.sortName));
		longPress(activity, 0);
		activity.onQueryTextChange("ta.ap");
		waitUntil(() -> activity.adapter.getCount() == 1);
		// Beta.APK now sits at position 0 and is not highlighted, because the check stays with
		// alpha.apk rather than with the position.
		assertEquals(Color.TRANSPARENT, background(activity, 0));
		activity.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		assertTrue(new File(storage, "sub/Beta.APK").exists() && new File(storage, "alpha.apk").exists());
	}

	@Test
	public void sortOrdersByNameIgnoringCaseAndBySizeAscending() throws Exception {
		addApks(storage);
		MainActivity activity = launch();
		activity.onOptionsItemSelected(menuItem(activity, R.id.sortName));
		// Case is ignored, so Beta.APK sorts after app.apk.
		assertEquals(Arrays.asList("alpha.apk", "app.apk", "Beta.APK"), names(activity));
		activity.onOptionsItemSelected(menuItem(activity, R.id.sortSize));
		assertEquals(Arrays.asList("alpha.apk", "Beta.APK", "app.apk"), names(activity));
		// The sort is ascending: alpha.apk is the smallest file and app.apk the largest.
		assertTrue(activity.adapter.getItemAt(0).getSize() < activity.adapter.getItemAt(1).getSize());
	}

	/** Runs the queued scan's background work, then what it hands to the main looper. */
	private static void runScan(Runnable scan) {
		// run executes the task's background part and posts its result; idle then delivers that
		// result on the main looper.
		scan.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pull(SwipeRefreshLayout swipe) throws Exception {
		long time = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] heights = {10, 100, 400, 400};
		for (int i = 0; i < actions.length; i++)
			swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + i, actions[i], 100, heights[i], 0));
		assertTrue(swipe.isRefreshing());
		// The spinner tells the app when its animation ends, which Robolectric draws no frame for.
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		// Ending the animation on each animating child lets SwipeRefreshLayout's listener report
		// the refresh to the app.
		for (int i = 0; i < swipe.getChildCount(); i++) {
			if (swipe.getChildAt(i).getAnimation() != null)
				animationEnd.invoke(swipe.getChildAt(i));
		}
	}

	@Test
	public void pullToRefreshRescansIntoAFreshList() throws Exception {
		addApks(storage);
		// Scans wait here until the test runs them. The list is pulled while the startup scan's
		// finds are still on their way to it.
		List<Runnable> scans = new ArrayList<Runnable>();
		// The executor queues each scan instead of running it. scans holds the startup scan, then
		// one scan per pull.
		ShadowPausedAsyncTask.overrideExecutor(scans::add);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
		scans.get(0).run();
		pull(swipe);
		// This delivers the startup scan's results after the pull; the count of 0 at 428 shows
		// they are dropped.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(swipe.isRefreshing());
		assertEquals(0, activity.adapter.getCount());
		runScan(scans.get(1));
		assertFalse(swipe.isRefreshing());
		assertEquals(3, activity.adapter.getCount());

		copy("target/test-apks/beta.apk", new File(storage, "gamma.apk"));
		pull(swipe);
		runScan(scans.get(2));
		assertFalse(swipe.isRefreshing());
		assertEquals(4, activity.adapter.getCount());
		// Four distinct names show the rescan replaced the list instead of appending to it.
		assertEquals(4, new HashSet<String>(names(activity)).size());
	}

	@Test
	public void moreAppsOpensTheStoreSearch() throws Exception {
		MainActivity activity = launch();
		activity.onOptionsItemSelected(menuItem(activity, R.id.menu_item_more));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store search targets the publisher name given in the query.
		assertEquals("market://search?q=pub:SampleStudio", intent.getDataString());
	}

	@Test
	public void shareSendsTheAppLabelByMail() throws Exception {
		MainActivity activity = launch();
		activity.onOptionsItemSelected(menuItem(activity, R.id.menu_item_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a mailto SENDTO intent whose subject is the app label.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("APK Cleaner", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("APK Cleaner - "));
	}

	@Test
	public void anInterstitialLoadsOnEveryThirdLaunch() throws Exception {
		MainActivity activity = null;
		// All five launches in one test share SharedPreferences, so the launch counter carries
		// over between them.
		boolean[] loaded = new boolean[5];
		for (int i = 0; i < loaded.length; i++) {
			activity = launch();
			// A non-null field means the app created an interstitial on that launch; the stub
			// never completes the load.
			loaded[i] = activity.interstitialAd != null;
		}
		assertTrue(Arrays.equals(new boolean[] {false, false, true, false, false}, loaded));
		// After five launches the stored adCount reads 3, not 5, so it does not simply count
		// launches.
		assertEquals(3, activity.getSharedPreferences("ADPrefs", 0).getInt("adCount", 0));
	}
}
