/*
 * Lists every installed application as an AppInfo and sorts the list by an order read from the
 * default shared preferences when the provider is built.
 */
package com.gmail.heagoo.filemon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.gmail.heagoo.applist.AppComparator;
import com.gmail.heagoo.applist.AppInfo;
import com.gmail.heagoo.applist.AppSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Get all installed apps
 *
 */
public class InstalledAppsProvider implements AppSource {

	private String sortOrder;
	private PackageManager pm;

	public InstalledAppsProvider(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The "AppListOrder" key falls back to "ByInstallTime" when unset; it is read only once
		// here, so a later preference change needs a new provider.
		sortOrder = pref.getString("AppListOrder", "ByInstallTime");
		pm = context.getPackageManager();
	}

	@Override
	public List getApps() {
		List result = new ArrayList();

		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo ai : apps) {
			AppInfo appInfo = AppInfo.create(pm, ai);
			result.add(appInfo);
		}

		// Sort the apps with specified order
		Collections.sort(result, new AppComparator(sortOrder));

		return result;
	}

}
