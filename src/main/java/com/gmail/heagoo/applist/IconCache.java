/*
 * LRU cache of app icons that clears the callback of each icon it drops, whether evicted, replaced
 * or removed, so a dropped Drawable no longer refers to the view it was last drawn in.
 */
package com.gmail.heagoo.applist;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

class IconCache extends LruCache {

    final AppListAdapter adapter;

    IconCache(AppListAdapter adapter, int maxCapacity) {
        super(maxCapacity);
        this.adapter = adapter;
    }

    protected void releaseIcon(boolean evicted, String key, Drawable oldValue, Drawable newValue)
    {
        oldValue.setCallback(null);
    }

    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
    {
        this.releaseIcon(evicted, (String) key, (Drawable) oldValue, (Drawable) newValue);
    }

}
