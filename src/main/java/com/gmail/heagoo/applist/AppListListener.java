/*
 * Callbacks a loader invokes on its own thread: onAppsLoaded first, then onLoadFinished.
 */
package com.gmail.heagoo.applist;

import java.util.List;

public interface AppListListener {

    void onLoadFinished();

    void onAppsLoaded(List result);

}
