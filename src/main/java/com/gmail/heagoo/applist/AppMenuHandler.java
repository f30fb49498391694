/*
 * Per-app actions the list relies on: building the long-press menu, handling a tap and filling a
 * row's description.
 */
package com.gmail.heagoo.applist;

import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

public interface AppMenuHandler {

    void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, AppInfo appInfo);

    void onAppSelected(AppInfo appInfo);

    void bindDescription(AppInfo appInfo, TextView descriptionView);
}
