/*
 * Base screen that adds shared dialogs, an options menu and a network check on top of
 * CommonActivity. On creation, unless AdmobUtil.hasAdver is true, it either blocks the screen with
 * a non-cancelable dialog that finishes the activity when no network is found, or, for
 * MainActivity only, requests a full-screen ad. The other helpers open installed apps or hand a
 * package to CommonUtil.goMarket, and show prompts limited to once a day or until declined, with
 * their state kept in the package's private preferences file.
 */
package com.simple.apps.gif.editor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.util.AdmobUtil;
import com.simple.apps.gif.editor.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseActivity extends CommonActivity {

	public boolean isExit;
	
	/**
	 * Runs on the main thread; a message whose what is 0 resets isExit to false, and any other
	 * what is ignored.
	 */
	public Handler _Handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				isExit = false;
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		if (!AdmobUtil.hasAdver(getApplicationContext())) {
			
			if (!isConnectedNetwork(BaseActivity.this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.popup_title_noti);
				builder.setMessage(R.string.popup_msg_network);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.btn_name_ok, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				// Skipped when the activity is already finishing, since the dialog would have no
				// live window to attach to.
				if (!isFinishing()) {
					AlertDialog dialog = builder.create();
					if (dialog != null) dialog.show();
				}
				
			} else {
				// Only the main screen requests the full-screen ad; other subclasses get just the
				// network check.
				if (this instanceof MainActivity) {
					AdmobUtil.showFullAdver(this);
					isAdmobShow = true;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled case breaks and still reaches the superclass call, whose return value
		// decides whether the selection counts as consumed.
		switch (item.getItemId()) {
		case R.id.menu_more_apps:
			try {
				// Opens the store's publisher search page in whatever app handles VIEW; with no
				// such app the exception is only logged.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menu_making:
			goSimpleApps("com.simple.apps.video.editor");
			break;
		case R.id.menu_privacy_policy:
			try {
				String url = "http://privacy.example/2?id=" + getPackageName();
				// Korean gets the first policy page, every other language the second.
				String lang = getResources().getConfiguration().locale.getLanguage();
				if ("ko".equalsIgnoreCase(lang)) {
					url = "http://privacy.example/1?id=" + getPackageName();
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void alert(int message) {
		// A single OK button set as the negative button with no listener, so pressing it only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.btn_name_ok, null);
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	@Override
	public void confirm(int message, DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		// Not cancelable, so the user must pick Cancel or OK; a null listener for either just
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.btn_name_cancel, negative);
		builder.setPositiveButton(R.string.btn_name_ok, positive);
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	/**
	 * True when a Wi-Fi, WiMAX, mobile or mobile-DUN network is available and connected or
	 * connecting; also true when the service is missing or a call throws, so a failed check never
	 * blocks the screen.
	 */
	public static boolean isConnectedNetwork(Context context) {
		try {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				// On API 23 and later the active network is tried first; if it does not qualify,
				// control still falls through to the scan of all networks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
					if (activeNetwork != null) {
						// connected to the internet
						int type = activeNetwork.getType();
						if (type == ConnectivityManager.TYPE_WIFI
								|| type == ConnectivityManager.TYPE_WIMAX
								|| type == ConnectivityManager.TYPE_MOBILE
								|| type == ConnectivityManager.TYPE_MOBILE_DUN) {
							if (activeNetwork.isAvailable() && (activeNetwork.isConnectedOrConnecting() || activeNetwork.getState() == NetworkInfo.State.CONNECTED)) {
								return true;
							}
						}

					}
				}

				// The only path on older APIs; the first entry of an allowed type that is
				// available and connected or connecting gives true.
				NetworkInfo[] networkInfo = conn.getAllNetworkInfo();
				if (networkInfo != null) {
					for (int i = 0; i < networkInfo.length; i++) {
						int type = networkInfo[i].getType();
						if (type == ConnectivityManager.TYPE_WIFI
								|| type == ConnectivityManager.TYPE_WIMAX
								|| type == ConnectivityManager.TYPE_MOBILE
								|| type == ConnectivityManager.TYPE_MOBILE_DUN) {
							if (networkInfo[i].isAvailable()
									&& (networkInfo[i].isConnectedOrConnecting() || networkInfo[i].getState() == NetworkInfo.State.CONNECTED)) {
								return true;
							}
						}
					}
				}
				// Reached only when the service exists and no network qualifies, the single way to
				// get false.
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}
	
	/**
	 * Starts the named package in a new task when it is installed; otherwise passes the package
	 * name to CommonUtil.goMarket.
	 */
	protected void goSimpleApps(String packageName) {
		
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (info.packageName.equals(packageName)) {
				Intent intent = getPackageManager().getLaunchIntentForPackage(info.packageName);
				if (intent != null) {
					// We found the activity now start the activity
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					// Installed but without a launch intent: a toast is shown and goMarket is not
					// called.
					Toast.makeText(this, "Could not launch", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
		
		CommonUtil.goMarket(this, packageName);
	}
	
	protected void goDownload() {
		String packageName = "com.simple.apps.wallpaper";
		// Nothing is shown when the offered package is already installed.
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (info.packageName.equals(packageName)) {
				return;
			}
		}
		
		final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// Holds the last day the prompt was answered, as yyyyMMdd in the default locale; the empty
		// default never matches, so a first call goes on to the dialog.
		String download = prefs.getString("download", "");
		Date today = new Date();
		final String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(today);
		// Example: answering late one evening stores that day's string, so later calls that day
		// return here, while the first call after midnight shows the prompt again.
		if (download.equals(currentDate)) {
			return;
		}

		if (isFinishing()) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setTitle(R.string.popup_title_noti);
		// The message resource is a format string whose placeholder gets the new_app_name text;
		// Locale.US keeps formatting independent of the device locale.
		builder.setMessage(String.format(Locale.US, getResources().getString(R.string.popup_msg_download), getResources().getString(R.string.new_app_name)));
		builder.setCancelable(false);
		// Both buttons store today's date and the dialog cannot be cancelled, so any prompt that
		// is shown and answered silences further prompts until the date changes.
		builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("download", currentDate);
				editor.commit();
			}
		});
		
		builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonUtil.goMarket(BaseActivity.this, "com.simple.apps.wallpaper");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("download", currentDate);
				editor.commit();
			}
		});
		
		AlertDialog dialog = builder.create();
		if (dialog != null && !isFinishing()) dialog.show();
	}
	
	/**
	 * Shows a Never/Yes prompt for the given message and URL and returns whether prompting is
	 * still enabled; Korean-language devices skip it and get false.
	 */
	protected boolean goNoti(final int message, final String url) {
		
		String lang = getResources().getConfiguration().locale.getLanguage();
		if (lang.equals(Locale.KOREAN.getLanguage())) {
			return false;
		}
		
		final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// Defaults to true, so the prompt appears until the user picks Never; Yes leaves the flag
		// set, so later calls prompt again.
		boolean noti = mPrefs.getBoolean("noti", true);
		if (noti) {
			// Returns true without a dialog when finishing, reporting only that prompting is still
			// enabled.
			if (isFinishing()) return noti;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_title_noti);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("noti", false);
					editor.commit();
				}
			});
			builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Opens the URL in whatever app handles VIEW.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			AlertDialog dialog = builder.create();
			if (dialog != null && !isFinishing()) dialog.show();

		}
		// This is the value read before the dialog, so a later Never tap does not change it.
		return noti;
	}
}
