/*
 * Shows a titled dialog listing files opened by processes, and its constructor starts a
 * LoadOpenedFilesTask that later fills listView and hides progressBar. The package-private fields
 * activity, listView and progressBar are read by that task, so they must be set before execute()
 * runs, as they are here.
 */
package com.gmail.heagoo.filemon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

public class OpenedFilesDialog extends Dialog implements View.OnClickListener {

	private Button closeButton;
	Activity activity;
	ListView listView;
	ProgressBar progressBar;

	@SuppressLint("InflateParams")
	public OpenedFilesDialog(Activity activity) {
		super(activity);

		this.activity = activity;
		View dialogView = activity.getLayoutInflater().inflate(
				R.layout.dialog_openedfiles, null);
		setContentView(dialogView);

		listView = (ListView) dialogView.findViewById(R.id.listView);
		this.progressBar = (ProgressBar) dialogView
				.findViewById(R.id.progressBar);
		closeButton = (Button) dialogView.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);

		setTitle(R.string.opened_files);
		new LoadOpenedFilesTask(this).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			this.dismiss();
			break;
		}
	}

}
