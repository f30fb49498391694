/*
 * Picker screen that lists installed apps so the user can choose one to launch while monitoring.
 * onCreate sets the heading and hands an InstalledAppsProvider and an AppListAdapter to the base
 * list screen, with this class as the menu handler. Tapping an app returns its package name and
 * label to the caller as the result and closes the screen.
 */
package com.gmail.heagoo.filemon;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.gmail.heagoo.applist.AppInfo;
import com.gmail.heagoo.applist.AppListActivity;
import com.gmail.heagoo.applist.AppListAdapter;
import com.gmail.heagoo.applist.AppMenuHandler;

public class AppLaunchActivity extends AppListActivity implements AppMenuHandler {

	@Override
	public void bindDescription(AppInfo app, TextView descriptionView) {
		descriptionView.setVisibility(View.GONE);
	}

	@Override
	/**
	 * On selecting one application
	 */
	public void onAppSelected(AppInfo app) {
		PackageManager pm = getPackageManager();
		try {
			// Only apps with a launch intent are returned; for any other app nothing happens and
			// the list stays open.
			Intent i = pm.getLaunchIntentForPackage(app.packageName);
			if (i != null) {
				// The extra keys "PackageName" and "AppName" are the ones
				// MainActivity.onActivityResult reads back.
				Intent resultI = new Intent();
				Bundle b = new Bundle();
				b.putString("PackageName", app.packageName);
				b.putString("AppName", app.label);
				resultI.putExtras(b);
				setResult(RESULT_OK, resultI);
				finish();
			}
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView t = (TextView) findViewById(R.id.apptype);
		t.setText(R.string.select_app_to_launch);

		/** Initialize application list by installed apps */
		InstalledAppsProvider provider = new InstalledAppsProvider(this);
		super.init(provider, new AppListAdapter(this, this));
	}

	@Override
	public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, AppInfo app) {
	}

}
