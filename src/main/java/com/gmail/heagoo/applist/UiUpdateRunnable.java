package com.gmail.heagoo.applist;

import android.view.View;

/**
 * Posted by onAppsLoaded so that re-enabling search, hiding the progress layout and refreshing the
 * list happen on the UI thread.
 */
class UiUpdateRunnable implements Runnable {

    final AppListActivity activity;

    UiUpdateRunnable(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.keywordEdit.setEnabled(true);
        activity.searchButton.setEnabled(true);

        activity.searchingLayout.setVisibility(View.GONE);
        activity.listView.requestFocus();

        activity.adapter.notifyDataSetChanged();
    }

}
