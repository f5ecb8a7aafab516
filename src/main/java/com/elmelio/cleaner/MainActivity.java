/*
 * Finds archive files on the device's storage and lists them for installing or deleting. On
 * creation, storage roots are worked out from environment variables, and a background task walks
 * them recursively. For each archive it reads the package info and publishes one item at a time
 * into the list held by a freshly built adapter. A tap opens the system installer; a long press
 * starts a selection mode whose menu installs or deletes the checked rows. A search view filters
 * rows by name, the menu sorts by name or size, and pull-to-refresh starts a new scan on a new
 * list. An interstitial ad loads every third time the activity is created.
 */
package com.elmelio.cleaner;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements MenuItem.OnActionExpandListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SearchView.OnQueryTextListener {

	/**
	 * Splits a storage path into its slash-separated segments.
	 */
	private static final Pattern SLASH_PATTERN = Pattern.compile("/");
	private static final String PACKAGE_ARCHIVE_MIME_TYPE = "application/vnd.android.package-archive";
	/**
	 * Holds the launch counter as read at creation, before it is advanced.
	 */
	int adCount;
	SharedPreferences prefs;
	InterstitialAd interstitialAd;
	AdView adView;
	ListView listView;
	/**
	 * This is the list the current adapter was built over. It is replaced on each refresh, so
	 * sorts and scan results act on whichever list is current.
	 */
	List<ApkItem> apkItems;
	ApkAdapter adapter;
	/**
	 * The roots the scan starts from, built once in initViews from getStoragePaths.
	 */
	File[] storageDirs;
	ActionMode actionMode;
	ScanTask scanTask;
	TextView emptyView;
	ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefresh;
	String apkExtension = ".apk";
	int adInterval = 3;

	/**
	 * A NameNotFoundException maps to false; any successful lookup means the package is installed.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			PackageManager pm = getPackageManager();
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a de-duplicated set of roots: the emulated target, with a numeric user folder
	 * appended when one is found, or else the primary external storage or a fixed default, plus
	 * each secondary storage. Any exception leaves an empty array, and nothing is then scanned.
	 */
	public static String[] getStoragePaths() {
		String[] storagePaths = new String[0];
		try {
			Set<String> set = new HashSet<String>();
			String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
			String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
			String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
			if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
				if (TextUtils.isEmpty(rawExternalStorage)) {
					set.add("/storage/sdcard0");
				} else {
					set.add(rawExternalStorage);
				}
			} else {
				String rawUserId;
				// Below API 17 no user folder is appended.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
					rawUserId = "";
				} else {
					// On multi-user devices the last path segment is the numeric user id
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					// Example: "/storage/emulated/0" splits into "", "storage", "emulated", "0".
					// The last segment "0" parses as a number, so a target of "/storage/emulated"
					// becomes "/storage/emulated/0".
					String folder = SLASH_PATTERN.split(path)[SLASH_PATTERN.split(path).length - 1];
					boolean foundUser = false;
					try {
						Integer.valueOf(folder);
						foundUser = true;
					} catch (NumberFormatException e) {
					}
					if (foundUser) {
						rawUserId = folder;
					} else {
						rawUserId = "";
					}
				}
				if (TextUtils.isEmpty(rawUserId)) {
					set.add(rawEmulatedStorageTarget);
				} else {
					set.add(rawEmulatedStorageTarget + File.separator + rawUserId);
				}
			}
			if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
				// SECONDARY_STORAGE may hold several paths joined by the path separator, which is
				// ':' on Android.
				String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
				Collections.addAll(set, rawSecondaryStorages);
			}
			storagePaths = set.toArray(new String[set.size()]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return storagePaths;
	}

	private class ActionCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			try {
				boolean returnValue = true;
				SparseBooleanArray checked = adapter.getCheckedItems();
				switch (item.getItemId()) {

					case R.id.menu_install:
						for (int x = checked.size() - 1; x >= 0; x--) {
							if (checked.valueAt(x)) {
								// keyAt gives a position in the shown list, so the item comes from
								// the adapter rather than from apkItems.
								ApkItem apkItem = adapter.getItemAt(checked.keyAt(x));
								Intent installIntent = new Intent();
								installIntent.setAction(Intent.ACTION_VIEW);
								installIntent.setDataAndType(Uri.fromFile(new File(apkItem.getPath())), PACKAGE_ARCHIVE_MIME_TYPE);
								installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(installIntent);
							}
						}
						break;

					case R.id.menu_delete:
						// Positions are visited highest first, so removing a row does not shift
						// checked rows still to be visited. For example, with rows 1 and 3
						// checked, removing 3 first leaves row 1 where it was.
						for (int x = checked.size() - 1; x >= 0; x--) {
							if (checked.valueAt(x)) {
								ApkItem apkItem = adapter.getItemAt(checked.keyAt(x));
								File file = new File(apkItem.getPath());
								// A file that could not be deleted keeps its row.
								if (file.delete())
									adapter.removeItem(apkItem);
							}
						}

						// Finishing the mode runs onDestroyActionMode, which clears all checks.
						// The install case does not finish the mode, so its checks stay.
						mode.finish();
						break;

					default:
						// False reports the click as not handled.
						returnValue = false;
						break;
				}
				return returnValue;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached only after an exception, which is also reported as not handled.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			try {
				adapter.clearChecked();
				// Cleared so that the next check starts a new mode.
				actionMode = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu inflated in onCreateActionMode needs no update, so false is returned.
			return false;
		}

	}

	private void toggleSelection(int position) {
		try {
			adapter.toggleChecked(position);

			boolean hasCheckedItems = adapter.getCheckedCount() > 0;

			// The first check starts the selection mode and unchecking the last row ends it. The
			// title then shows the count, for example "2 selected".
			if (hasCheckedItems && actionMode == null)
				actionMode = startActionMode(new ActionCallback());
			else if (!hasCheckedItems && actionMode != null)
				actionMode.finish();

			if (actionMode != null) {
				actionMode.setTitle(adapter.getCheckedCount() + " selected");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initViews() {
		try {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			apkItems = new ArrayList<ApkItem>();
			List<File> storageDirectories = new ArrayList<File>();
			// An empty path array gives no roots, and the scan then finds nothing.
			for (String storagePath : getStoragePaths()) {
				storageDirectories.add(new File(storagePath));
			}
			swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					try {
						// A fresh list, because ScanTask.onPreExecute binds a new adapter to
						// apkItems. Reusing the old list would duplicate every entry. A scan still
						// running is cancelled, so it neither adds to the new list nor stops the
						// spinner.
						scanTask.cancel(false);
						apkItems = new ArrayList<ApkItem>();
						scanTask = new ScanTask();
						scanTask.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
			storageDirs = storageDirectories.toArray(new File[storageDirectories.size()]);
			listView = (ListView) findViewById(R.id.listApps);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			emptyView = (TextView) findViewById(R.id.mNoFile);
			/*ADs*/
			adView = (AdView) findViewById(R.id.adView);
			prefs = getSharedPreferences("ADPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Launch counter cycles 1..adInterval; the interstitial shows on the last one
			adCount = prefs.getInt("adCount", 1);
			// Example: a stored 3 is written back as 1, and because it equals adInterval, the
			// interstitial loads on this launch.
			if (adCount < adInterval) {
				editor.putInt("adCount", adCount + 1);
				editor.commit();
			} else {
				editor.putInt("adCount", 1);
				editor.commit();
			}
			if (adCount == adInterval) {
				loadInterstitial();
			}
		} catch (Exception ex) {

		}
	}

	private void loadInterstitial() {
		try {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			// The listener shows the ad as soon as loading finishes.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}
			});
		} catch (Exception ex) {

		}
	}
	public String getAppLabel() {
		ApplicationInfo applicationInfo = getBaseContext().getApplicationInfo();
		// Reads the app's label from its string resource.
		int stringId = applicationInfo.labelRes;
		return getString(stringId);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			// initViews must run before the scan, because onPreExecute uses the listView,
			// swipeRefresh and apkItems it sets up.
			initViews();
			scanTask = new ScanTask();
			scanTask.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Scans on a worker thread and passes each found item to the UI thread through
	 * publishProgress. The setup and finish steps run on the UI thread.
	 */
	private class ScanTask extends AsyncTask<Void, ApkItem, Void> {

		/**
		 * Recursion depth follows directory depth. Each entry's subdirectory is scanned before its
		 * own name is checked. An exception ends only the loop of the directory where it happens,
		 * because each nested call catches its own.
		 */
		private void scanDirectory(File[] files) {
			try {
				PackageManager packageManager = getPackageManager();
				if (files != null) {
					int i = 0;
					while (i != files.length) {
						File file = files[i];
						String fileName = file.getName();
						String filePath = file.getAbsolutePath();
						if (file.isDirectory()) {
							scanDirectory(file.listFiles());
						}
						// The counter is advanced before the archive checks so that the continue
						// below still moves on to the next file.
						i++;
						// The extension test ignores case, so "App.APK" matches.
						if (fileName.toLowerCase().endsWith(apkExtension)) {
							ApkItem apkModel = new ApkItem();
							PackageInfo info = packageManager.getPackageArchiveInfo(filePath, 0);
							// A damaged or partly copied archive has no info: skip it, not the
							// rest of the directory.
							if (info == null)
								continue;
							apkModel.setName(fileName);
							apkModel.setVersion(info.versionName);
							apkModel.setPath(filePath);
							apkModel.setSize(file.length());
							// The size label is formatted once here and shown as is by the
							// adapter.
							apkModel.setSizeLabel(Formatter.formatShortFileSize(MainActivity.this, file.length()));

							// Needed so the icon can be loaded from the uninstalled archive
							info.applicationInfo.sourceDir = filePath;
							info.applicationInfo.publicSourceDir = filePath;

							Drawable icon = info.applicationInfo.loadIcon(packageManager);
							apkModel.setIcon(icon);
							String packageName = info.packageName;
							if (isPackageInstalled(packageName))
								apkModel.setInstalled(true);
							else
								apkModel.setInstalled(false);
							// Hands the item to the UI thread, where onItemFound adds it, so
							// apkItems is only changed on that thread.
							publishProgress(apkModel);
						}
					}
				}
			} catch (Exception ex) {

			}
		}

		protected Void runInBackground(Void... args) {
			scanDirectory(storageDirs);
			return null;
		}

		protected void onScanFinished(Void param) {
			progressBar.setVisibility(View.GONE);
			// With no items, the empty-state text shows in place of the list.
			if (apkItems.size() < 1) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			// Stops the pull-to-refresh spinner whether or not this scan was started by a swipe.
			swipeRefresh.setRefreshing(false);
		}

		protected void onItemFound(ApkItem... items) {
			super.onProgressUpdate(items[0]);
			// Items that a cancelled scan published before it stopped belong to the old list.
			if (isCancelled())
				return;
			try {
				// The item goes straight into the adapter's backing list, so a notify is needed
				// for the list to redraw.
				apkItems.add(items[0]);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Void param) {
			onScanFinished(param);
		}

		@Override
		protected void onPreExecute() {
			try {
				// A new adapter over the current apkItems, so a refresh starts from an empty list
				// with no filter and no checks.
				adapter = new ApkAdapter(MainActivity.this, apkItems);
				listView.setAdapter(adapter);
				// During a pull-to-refresh the swipe spinner already shows progress, so the bar
				// stays hidden.
				if (!swipeRefresh.isRefreshing()) {
					progressBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(ApkItem... values) {
			onItemFound(values);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			super.onCreateOptionsMenu(menu);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.action_bar, menu);
			SearchManager searchManager;
			SearchView searchView;
			MenuItem searchItem = menu.findItem(R.id.menu_item_search);
			searchItem.setOnActionExpandListener(this);
			searchView = (SearchView) searchItem.getActionView();
			searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			}
			// Keeps the search field expanded instead of showing only an icon.
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (actionMode == null) {
			try {
				// getItemAtPosition goes through the adapter, so the item comes from the shown
				// list.
				ApkItem apkItem = (ApkItem) parent.getItemAtPosition(position);
				Intent installIntent = new Intent();
				installIntent.setAction(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(new File(apkItem.getPath())), PACKAGE_ARCHIVE_MIME_TYPE);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// While the selection mode is active, a tap toggles the row instead of installing it.
			toggleSelection(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		toggleSelection(position);
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search clears the filter, so all items show again.
		if (adapter != null)
			adapter.getFilter().filter("");
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.sortName:
				// Sorts the list in place. A filtered view is a separate list and keeps its order
				// until it is filtered again.
				Collections.sort(apkItems, new Comparator<ApkItem>() {
					public int compare(ApkItem first, ApkItem second) {
						return first.getName().compareToIgnoreCase(second.getName());
					}
				});
				adapter.notifyDataSetChanged();
				break;
			case R.id.sortSize:
				Collections.sort(apkItems, new Comparator<ApkItem>() {
					public int compare(ApkItem first, ApkItem second) {
						// Ascending order, smallest file first.
						return Long.valueOf(first.getSize()).compareTo(Long.valueOf(second.getSize()));
					}
				});
				adapter.notifyDataSetChanged();
				break;
			case R.id.menu_item_more:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:SampleStudio"));
				startActivity(intent);
				break;
			case R.id.menu_item_share:
				intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
						"", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getAppLabel());
				intent.putExtra(Intent.EXTRA_TEXT, getAppLabel()
						+ " - http://play.google.com/store/apps/details?id="
						+ getApplicationContext().getPackageName());
				startActivity(Intent.createChooser(intent,
						"Share app with friends..."));
				break;
			default:
				// Unknown ids return false without reaching the superclass.
				return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		try {
			if (adapter != null)
				adapter.getFilter().filter(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		try {
			if (adapter != null)
				adapter.getFilter().filter(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdRequest adRequest = new AdRequest.Builder().build();
		// The banner requests a new ad on every resume.
		adView.loadAd(adRequest);
	}
}
