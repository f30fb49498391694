/*
 * Feeds a ListView with one row per AppInfo and keeps its own copies of the entries given to
 * setApps. getView recycles rows through a ViewHolder kept in each row's tag and colors the label
 * by the system flag. It lets the AppMenuHandler fill the first description line and loads icons
 * through a small LRU cache keyed by package name.
 */
package com.gmail.heagoo.applist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.heagoo.resources.IdResources;
import com.gmail.heagoo.resources.LayoutResources;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
    /**
     * Written and read on the UI thread; every access locks this list.
     */
    public List apps = new ArrayList();

    private PackageManager packageManager;

    private AppMenuHandler menuHandler;

    /**
     * Holds up to 32 icons, since the cache counts entries; IconCache releases removed icons.
     */
    private LruCache iconCache = new IconCache(this, 32);

    private Context context;


    public AppListAdapter(Context context, AppMenuHandler menuHandler) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.menuHandler = menuHandler;
    }

    /**
     * Returns a new list so callers can index it outside the lock; the AppInfo objects inside are
     * the adapter's own, not copies.
     */
    public List getAppsCopy() {
        synchronized (apps) {
            List ret = new ArrayList();
            ret.addAll(apps);
            return ret;
        }
    }

    /**
     * Each entry is copied, so later changes to a row's AppInfo, such as selected, do not reach
     * the caller's list.
     */
    public void setApps(List result) {
        synchronized (apps) {
            apps.clear();
            for (Object obj : result) {
                apps.add(new AppInfo((AppInfo) obj));
            }
        }
    }

    protected AppMenuHandler getMenuHandler() {
        return menuHandler;
    }

    @Override
    public int getCount() {
        synchronized (apps) {
            return apps.size();
        }
    }

    @Override
    public Object getItem(int pos) {
        synchronized (apps) {
            return apps.get(pos);
        }
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids do not stay with an app across setApps calls.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = null;
        AppInfo app = (AppInfo) getItem(pos);
        if (app == null)
            return view;

        ViewHolder holder;
        if(convertView == null) {
            view = LayoutInflater.from(context).inflate(LayoutResources.applistutil_app_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(IdResources.app_icon);
            holder.name = (TextView) view.findViewById(IdResources.app_name);
            holder.desc1 = (TextView) view.findViewById(IdResources.app_desc1);
            holder.desc2 = (TextView) view.findViewById(IdResources.app_desc2);
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Any error while binding is caught below, and the row is still returned, possibly
            // only partly filled.
            holder.name.setText(app.label);
            if (app.isSystem) {
                holder.name.setTextColor(0xfff75343);
            } else {
                holder.name.setTextColor(0xff0028c6);
            }

            // Set application info
            menuHandler.bindDescription(app, holder.desc1);

            // load icon
            Drawable icon = (Drawable) iconCache.get(app.packageName);
            // On a miss the icon is loaded from the ApplicationInfo and cached only when non-null,
            // so a missing icon is retried on every bind.
            if (icon == null) {
                icon = app.applicationInfo.loadIcon(packageManager);
                if (icon != null) {
                    iconCache.put(app.packageName, icon);
                }
            }
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return view;
    }

}
