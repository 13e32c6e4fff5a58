/*
 * Downloads an update APK from a URL passed in the intent extras and hands it to the system
 * package installer, reporting the outcome through a static AutoUpdateListener. onCreate only
 * reads the extras. onResume either asks for storage permission through promptUpdate or starts a
 * FileDownloader. The downloader's callbacks drive the progress dialog and, on completion,
 * launchInstaller. When the installer returns, onActivityResult finishes through
 * notifyListenerAndFinish or, for a mandatory upgrade, keeps offering the installer until the user
 * installs or exits. setListener must be called before the activity starts.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.lanviza.LogTags;
import com.lanviza.util.ActivityHelper;
import com.lanviza.util.DialogHelper;
import com.lanviza.util.PermissionChecker;
import com.lanviza.net.client.FileDownloader;

import java.io.File;
import java.lang.reflect.Method;

/**
 * This activity purpose is to be the main activity of the java process while 
 * we download an update and prompt installation.
 * We show a progress dialog, and we prompt the user about auto-upgrade, or that auto-upgrade is mandatory.
 */
public class AutoUpdateActivity extends Activity implements FileDownloader.DownloadListener {

	/**
	 * Passed to requestPermissions. No permission result callback is handled here; onResume checks
	 * the permission again each time it runs.
	 */
	private static final int permissionRequestCode = 1000;

	private File apkFile;
	private FileDownloader downloader;
	private final String apkMimeType = "application/vnd.android.package-archive";
	private final int installRequestCode = 1;
	/**
	 * Set once the installer returns, so later onResume calls return early and do not download the
	 * APK again.
	 */
	private boolean installAttempted = false;
	private boolean upgradeMandatory = false;
	private String appName = null, newVersion = null;
	private String upgradeUrl = null;
	private ProgressDialog progressDialog;
	/**
	 * Static, so it is shared by every instance and survives between launches until replaced
	 * through setListener.
	 */
	private static AutoUpdateListener listener;
	/**
	 * The first promptUpdate call requests the permission directly. Later calls show an
	 * explanation dialog first.
	 */
	private boolean permissionNotYetRequested = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.installAttempted = false;
		ActivityHelper.setup(this);

		// Without extras there is no upgrade URL to download, so the activity closes at once.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
			return;
		}

		Bundle extras = getIntent().getExtras();

		this.appName = extras.getString("appName");
		this.newVersion = extras.getString("newVersion");
		this.upgradeUrl = extras.getString("upgradeUrl");
		// getBoolean yields false when the key is absent, so a missing flag means the upgrade is
		// optional.
		this.upgradeMandatory = extras.getBoolean("isUpgradeMandatory");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A non-null dialog means this instance already started a download, so a repeated resume
		// must not start a second one.
		if (progressDialog != null) {
			Log.d(LogTags.logTag, "Second call to onResume");
			return;
		}

		// stop here so user will not have to download again
		if (installAttempted) {
			return;
		}

		// Without write access the download is not started. Once the user grants it and the
		// activity resumes, this check passes and the download begins.
		if(!PermissionChecker.canWriteExternalStorage(this)) {
			promptUpdate();
			return;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setBackgroundColor(0xFFCCCCCC);
		setContentView(linearLayout);

		// show download dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// Max 0 and indeterminate mode stay in effect until onProgress learns the total size.
		progressDialog.setMax(0);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Downloading " + appName + " " + newVersion);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setOnKeyListener(backKeyListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// API level 14 and up only
			progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
		}

		progressDialog.show();

		File downloadDir = resolveDownloadDir(this);
		// The same path is used for every download, so each attempt targets one file.
		apkFile = new File(downloadDir, "/lanviza-upgrade-1.apk");

		downloader = new FileDownloader(upgradeUrl, apkFile);
		downloader.setListener(this);
		// Callbacks can arrive off the UI thread, which is why onProgress and the other handlers
		// post dialog work through runOnUiThread.
		downloader.start();
	}

	/**
	 * Intercepts onKey event for download dialog
	 */
	private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN is checked, so a single press does not fire twice for its down and
			// up events.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.v(LogTags.logTag, "User pressed on back button");

				DialogHelper.dismissDialog(dialog);
				// Passes false, so pressing back during the download reports onAccepted, not
				// onDeclined.
				notifyListenerAndFinish(false);
				return true;
			}

			return false;
		}
	};

	private void requestStoragePermission() {
		try {
			// Looked up by reflection. Where Activity has no such method, the lookup throws, the
			// error is swallowed, and no request is made.
			Method m = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);

			m.invoke(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		} catch (Throwable e) {
			// we can't help it
		}
	}

	private void promptUpdate() {

		// Flipped before requesting, so the next call (after a refusal or a failed download) shows
		// the explanation dialog.
		if (permissionNotYetRequested) {
			permissionNotYetRequested = false;
			requestStoragePermission();
		} else {

			String title = "New version is available";
			String message = "In order to download and save the update, we need to access your device storage";
			String yes = "Get the new version";
			String cancel = "don't update";

			DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DialogHelper.dismissDialog(dialog);
					// ask for the storage permission again
					requestStoragePermission();
				}
			};

			// Declining reports onDeclined and closes the activity without downloading.
			DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// notify that the user declined to install update; continue session
					notifyListenerAndFinish(true);
				}
			};

			AlertDialog.Builder builder = DialogHelper.createAlertDialogBuilder(this);
			builder.setTitle(title).setMessage(message)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_popup_sync)
					.setPositiveButton(yes, listenerYes)
					.setNegativeButton(cancel, listenerCancel);

			// Showing a dialog on a finishing activity is skipped; any failure from show is
			// swallowed.
			if (!isFinishing()) {
				try {
					builder.show();
				} catch (Exception e) {
					// can't help you
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog and cancels the downloader so no download keeps running after the
		// activity is gone.
		super.onDestroy();

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				Log.v(LogTags.logTag, "Dismissing previous dialog, because visible");
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}

		try {
			if (downloader != null) {
				downloader.cancel();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDownloadStarted() {
		listener.onDownloadStarted();
	}

	@Override
	public void onDownloadFailed() {
		// notify we end failed to download the apk; prompt download again.
		if (progressDialog != null && progressDialog.isShowing()) {
			// Clearing the field lets a later onResume pass its guard and start a new download
			// once permission flow completes again.
			progressDialog.dismiss();
			progressDialog = null;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				promptUpdate();
			}
		});
	}

	@Override
	public void onDownloadCompleted() {
		Log.d(LogTags.logTag, "onDownloadCompleted: ");

		// The listener is told before the installer opens. launchInstaller runs on the callback's
		// thread, not inside the posted runnable.
		listener.onDownloadFinished();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.setMessage("Running installer");
					progressDialog.setIndeterminate(true);
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

		launchInstaller();
	}

	private void launchInstaller() {
		// enable file uri exposure
		StrictMode.VmPolicy prev = StrictMode.getVmPolicy();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		// prompt user to install
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), apkMimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Asks the installer to return a result, which is what makes onActivityResult run
		// afterwards.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getApplicationInfo().packageName);

		startActivityForResult(intent, installRequestCode);

		StrictMode.setVmPolicy(prev);
	}

	@Override
	public void onProgress(final long bytesTransferred, final long totalBytes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.setIndeterminate(false);
					// Shifting by 10 converts bytes to KB. For example, 5242880 total and 1048576
					// done become max 5120 and progress 1024, shown as "1024 KB/5120 KB".
					progressDialog.setMax((int) (totalBytes >> 10));
					progressDialog.setProgress((int) (bytesTransferred >> 10));
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Marked as attempted whatever the resultCode is, so cancelling the installer also blocks
		// a re-download.
		if (requestCode == installRequestCode) {
			installAttempted = true;
		}

		// For a mandatory upgrade the dialog cannot be dismissed. Install relaunches the
		// installer, whose result comes back here again; Exit goes to the home screen and ends the
		// process.
		if (upgradeMandatory) {
			DialogHelper.createAlertDialogBuilder(this)
					.setTitle("Update required")
					.setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
					.setPositiveButton("Install",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									launchInstaller();
								}
							})
					.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							System.exit(0);
						}
					})
					.setIcon(android.R.drawable.ic_popup_sync).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is consumed for both down and up events, so it never closes this
					// dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}

					return false;
				}
			}).setOnCancelListener(null).show();
		} else {
			notifyListenerAndFinish(false);
		}
	}

	private File resolveDownloadDir(Context context) {
		File cacheDir;

		// Before API 8 the app cache path on external storage is built by hand and created if
		// missing. If creation fails, the method falls through to internal cache.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			String cacheDirPath = Environment.getExternalStorageDirectory().getPath() + "/" + 
							  "Android/data/" + context.getPackageName() + "/cache/";

			cacheDir = new File(cacheDirPath);
			if (cacheDir.exists() || cacheDir.mkdirs()) {
				return cacheDir;
			} else {
				cacheDir = null;
			}
		} else {
			// getExternalCacheDir is only available from API level 8
			cacheDir = context.getExternalCacheDir();
		}

		// getExternalCacheDir returns null when external storage is unavailable, in which case
		// internal cache is used instead.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}

		return cacheDir;
	}

	/**
	 * true reports onDeclined and false reports onAccepted. The activity finishes in every case,
	 * even with no listener set.
	 */
	private void notifyListenerAndFinish(boolean declined) {
		if(listener == null) {
			Log.e(LogTags.logTag, "AutoUpdateActivityListener must be set before starting AutoUpdateActivity");
		} else if(declined) {
			listener.onDeclined();
		} else {
			listener.onAccepted();
		}

		finish();
	}

	public interface AutoUpdateListener {
		void onDeclined();

		void onAccepted();

		void onDownloadStarted();

		void onDownloadFinished();
	}

	public static void setListener(AutoUpdateListener listener) {
		AutoUpdateActivity.listener = listener;
	}
}
