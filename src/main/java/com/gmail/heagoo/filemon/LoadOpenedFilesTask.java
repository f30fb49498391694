/*
 * Runs lsof through a root shell off the main thread, keeps lines mentioning the external storage
 * path and groups their file paths by process id. On the main thread the map becomes an
 * OpenedFilesAdapter on the owning dialog's list, and the dialog's progress bar is hidden.
 */
package com.gmail.heagoo.filemon;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.gmail.heagoo.filemon.logging.RootShell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LoadOpenedFilesTask extends AsyncTask<Void, Void, Map<Integer, List>> {

	final OpenedFilesDialog dialog;

	LoadOpenedFilesTask(OpenedFilesDialog dialog) {
		this.dialog = dialog;
	}

	@SuppressLint("UseSparseArrays")
	protected Map<Integer, List> loadOpenedFiles(Void... params) {
		Map<Integer, List> result = new HashMap<Integer, List>();
		String extDir = Environment.getExternalStorageDirectory().getPath();

		RootShell rootShell = new RootShell();
		// The grep filter runs inside the root shell, which is waited on for at most 10000 ms;
		// output stays null when the timeout expires or the shell can't be started, giving an
		// empty map.
		rootShell.runCommand("lsof |grep \"" + extDir + "\"", null, 10000);
		if (rootShell.output == null) {
			return result;
		}

		// Each lsof line has 9 columns: the pid is the second, the path the last
		String[] lines = rootShell.output.split("\n");
		for (String oneline : lines) {
			String[] items = oneline.split("\\s+");
			if (items.length != 9) {
				continue;
			}

			Integer pid = Integer.valueOf(items[1]);
			String path = items[8];
			// A pid seen on several lines collects all their paths, e.g. two lines for pid 1234
			// give one entry holding two paths.
			if (result.containsKey(pid)) {
				result.get(pid).add(path);
			} else {
				List paths = new ArrayList();
				paths.add(path);
				result.put(pid, paths);
			}
		}

		return result;
	}

	protected void showResult(Map<Integer, List> files) {
		// An empty result leaves the adapter unset; the progress bar is hidden either way.
		if (!files.isEmpty()) {
			dialog.listView
					.setAdapter(new OpenedFilesAdapter(dialog.activity, files));
		}
		dialog.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected Map<Integer, List> doInBackground(Void... params) {
		return loadOpenedFiles(params);
	}

	@Override
	protected void onPostExecute(Map<Integer, List> result) {
		showResult(result);
	}

}
