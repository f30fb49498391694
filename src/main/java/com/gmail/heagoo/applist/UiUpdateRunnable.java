package com.gmail.heagoo.applist;

import android.view.View;

import java.util.List;

/**
 * Posted by onAppsLoaded so that re-enabling search, hiding the progress layout and handing the
 * loaded list to the adapter happen on the UI thread.
 */
class UiUpdateRunnable implements Runnable {

    final AppListActivity activity;

    final List result;

    UiUpdateRunnable(AppListActivity activity, List result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        activity.keywordEdit.setEnabled(true);
        activity.searchButton.setEnabled(true);

        activity.searchingLayout.setVisibility(View.GONE);
        activity.listView.requestFocus();

        activity.adapter.setApps(result);
        activity.adapter.notifyDataSetChanged();
    }

}
