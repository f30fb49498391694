/*
 * Orders AppInfo entries for a sorted app list. User apps always come before system apps. Within
 * each group, "ByInstallTime" puts the newest update first, and any other mode sorts by label.
 */
package com.gmail.heagoo.applist;

import java.util.Comparator;

public class AppComparator implements Comparator {

    private String sortBy;

    public AppComparator() {
        this("ByAlpha");
    }

    public AppComparator(String sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public int compare(Object lhs, Object rhs)
    {
        int ret;
        AppInfo a = (AppInfo) lhs;
        AppInfo b = (AppInfo) rhs;

        // system apps put in the end of list
        if (a.isSystem != b.isSystem) {
            ret = a.isSystem ? 1 : -1;
        }
        else if (sortBy.equals("ByInstallTime")) {
            if (a.lastUpdateTime == b.lastUpdateTime)
                ret = 0;
            else
                ret = a.lastUpdateTime >= b.lastUpdateTime ? -1 : 1;
        }
        else {
            // Any mode other than "ByInstallTime", including the default "ByAlpha", lands here;
            // String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
            ret = a.label.compareTo(b.label);
        }
        return ret;
    }
}
