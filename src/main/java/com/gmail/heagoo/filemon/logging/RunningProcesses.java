/*
 * Maps the requested process ids to the first package name of each matching running app process.
 */
package com.gmail.heagoo.filemon.logging;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunningProcesses {

	@SuppressLint("UseSparseArrays")
	public static Map<Integer, String> findPackages(Context context,
			Set<Integer> specified) {
		Map<Integer, String> result = new HashMap<Integer, String>();

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : procInfos) {
			// A process whose package list is empty or null throws here and is skipped, so its pid
			// is absent from the result.
			try {
				if (specified.contains(process.pid)) {
					String packageName = process.pkgList[0];
					result.put(process.pid, packageName);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

}
