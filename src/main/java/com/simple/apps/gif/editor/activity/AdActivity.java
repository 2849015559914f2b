/*
 * Screenless activity that asks the ad helper for an ad at most once an hour and finishes at once,
 * keeping the last-shown time in private preferences.
 */
package com.simple.apps.gif.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.simple.apps.gif.editor.util.AdmobUtil;

public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFullAdver();
		finish();
	}

	@Override
	public void onRestart() {
		finish();
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		AdmobUtil.onDestroy();
		super.onDestroy();
	}

	private void showFullAdver() {

		long currentTime = System.currentTimeMillis();

		final SharedPreferences prefs = getSharedPreferences(
				getPackageName() + "_preferences", MODE_PRIVATE);
		// A first call only records the time, so no ad is requested until an hour after first use.
		long destroyTime = prefs.getLong("destroyTime", 0);
		if (destroyTime == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("destroyTime", currentTime);
			editor.commit();
		} else {
			// show at most once an hour
			if (destroyTime < currentTime - (1000l * 60 * 60)) {
				// Example: stored 10:00 and now 11:30 gives a cutoff of 10:30, later than 10:00,
				// so an ad is requested; at 10:45 the cutoff is 09:45 and nothing happens.
				AdmobUtil.showAdmob(this, new AdmobUtil.OnAdLoadedListener() {
					@Override
					public void OnAdLoaded() {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("destroyTime", currentTime);
						editor.commit();

						Intent intent = new Intent(getApplicationContext(), AdActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}

					@Override
					public void OnAdFailed() {
						
					}
				});
			}
		}
	}
}
