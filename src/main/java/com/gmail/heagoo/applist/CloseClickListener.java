/*
 * Ends the list screen by finishing the activity it was created with when clicked.
 */
package com.gmail.heagoo.applist;

import android.view.View;

/**
 * Click the close button
 */
class CloseClickListener implements View.OnClickListener {

    final AppListActivity activity;

    CloseClickListener(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
