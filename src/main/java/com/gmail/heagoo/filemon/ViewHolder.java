package com.gmail.heagoo.filemon;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {

	// The app icon
	public ImageView icon;

	// The app name
	public TextView nameView;

	/**
	 * Holds one TextView per opened file path, added as needed.
	 */
	public LinearLayout filesLayout;
	
}
