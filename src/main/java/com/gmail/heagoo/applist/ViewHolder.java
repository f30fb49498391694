/*
 * A row's child views, kept in the row's tag for reuse by getView.
 */
package com.gmail.heagoo.applist;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    public ImageView icon;

    public TextView name, desc1, desc2;
}
