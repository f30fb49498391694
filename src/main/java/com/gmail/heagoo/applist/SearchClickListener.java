/*
 * Reads the trimmed keyword field and filters the list through search.
 */
package com.gmail.heagoo.applist;

import android.view.View;
import android.widget.Toast;

import com.gmail.heagoo.resources.StringResources;

/**
 * Click the search button
 */
class SearchClickListener implements View.OnClickListener {

    final AppListActivity activity;

    SearchClickListener(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Searching
        String current = activity.keywordEdit.getText().toString().trim();
        // The toast appears only when both the last applied keyword and the field are empty;
        // search then runs regardless, and an empty keyword restores the full list.
        if (activity.keyword.equals("") && current.equals("")) {
            Toast.makeText(activity, StringResources.keyword_cannot_empty,
                    Toast.LENGTH_SHORT).show();
        }
        activity.search(current);
    }
}
