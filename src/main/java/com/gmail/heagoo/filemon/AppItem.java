/*
 * Holds one list row: a process id, the paths it has open, and its package's name, label and icon.
 */
package com.gmail.heagoo.filemon;

import android.graphics.drawable.Drawable;

import java.util.List;

class AppItem {
	
	public Drawable icon;
	public int pid;
	public List files;
	public String packageName;
	public String label;

	public AppItem(Integer pid, List files, String packageName, String label, Drawable icon) {
		this.pid = pid;
		this.files = files;
		this.packageName = packageName;
		this.label = label;
		this.icon = icon;
	}

}
