/*
 * Holds one installed app's display data, built from an ApplicationInfo by create and duplicated
 * by the copy constructor so the list adapter keeps entries apart from the loaded list.
 */
package com.gmail.heagoo.applist;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Date;

public class AppInfo {

    public ApplicationInfo applicationInfo;

    public String packageName;

    public String label;

    public int sortOrder;

    public Date updateDate;

    public Drawable icon;

    public String summary;

    public long lastUpdateTime;

    public String sortKey;

    public boolean isSystem;

    public boolean selected;

    public AppInfo() {}

    /**
     * Shallow copy: the ApplicationInfo, icon and date objects are shared with the source; only
     * the fields themselves are separate.
     */
    public AppInfo(AppInfo other) {
        this.applicationInfo = other.applicationInfo;
        this.packageName = other.packageName;
        this.label = other.label;
        this.sortOrder = other.sortOrder;
        this.updateDate = other.updateDate;
        this.icon = other.icon;
        this.summary = other.summary;
        this.lastUpdateTime = other.lastUpdateTime;
        this.sortKey = other.sortKey;
        this.isSystem = other.isSystem;
        this.selected = other.selected;
    }

    /**
     * Sets only the ApplicationInfo, label, package name, system flag and update time; the other
     * fields keep their defaults.
     */
    public static AppInfo create(PackageManager pm, ApplicationInfo ai) {
        AppInfo info = new AppInfo();
        info.applicationInfo = ai;
        info.label = ai.loadLabel(pm).toString();
        info.packageName = ai.packageName;
        info.isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        try {
            // Any failure, such as the package no longer being found, leaves the time at 0, which
            // sorts the app last in install-time order.
            info.lastUpdateTime = pm.getPackageInfo(ai.packageName, 0).lastUpdateTime;
        } catch (Throwable e) {
            info.lastUpdateTime = 0L;
        }
        return info;
    }

}
