/*
 * Turns a map of process ids to opened file paths into list rows, one per process whose package is
 * found among running app processes. Each row shows the app icon and label, or "pid=" plus the id
 * when no label is known, followed by one TextView per opened path. Rows reuse their inflated
 * views through a ViewHolder kept in the view's tag.
 */
package com.gmail.heagoo.filemon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gmail.heagoo.filemon.logging.RunningProcesses;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenedFilesAdapter extends BaseAdapter {

	private Context context;
	private List items;
	
	public OpenedFilesAdapter(Context context, Map<Integer, List> openedFiles) {
		this.context = context;
		this.items = new ArrayList<AppItem>();
		PackageManager pm = context.getPackageManager();
		
		// Pids with no matching running app process are absent from this map and are dropped from
		// the list below.
		Map<Integer, String> packages = RunningProcesses.findPackages(context, openedFiles.keySet());
		for (Integer pid : openedFiles.keySet()) {
			String name = packages.get(pid);
			if (name == null) {
				continue;
			}
			String label = null;
			Drawable icon = null;
			// A package the PackageManager doesn't know keeps a null label and icon, so its row
			// falls back to the pid text and an empty icon.
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(name, 0);
				label = pm.getApplicationLabel(appInfo).toString();
				icon = appInfo.loadIcon(pm);
			} catch (PackageManager.NameNotFoundException e) {
			}
			AppItem item = new AppItem(pid, openedFiles.get(pid), name, label, icon);
			items.add(item);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_openedfile, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.appicon);
			holder.nameView = (TextView) convertView.findViewById(R.id.appname);
			holder.filesLayout = (LinearLayout) convertView.findViewById(R.id.files_layout);
			
			convertView.setTag(holder);
		} else {			
			holder = (ViewHolder) convertView.getTag();
		}
		
		AppItem ai = (AppItem) items.get(position);
		if (ai.icon != null) {
			holder.icon.setImageDrawable(ai.icon);
		} else {
			// Clearing the image is needed because a recycled view may still show the previous
			// row's icon.
			holder.icon.setImageDrawable(null);
		}
		if (ai.label != null) {
			holder.nameView.setText(ai.label);
		} else {
			holder.nameView.setText("pid=" + ai.pid);
		}
		
		// File TextViews are reused by index; a new one is added when this row has more files than
		// the layout has children, and those past this row's files are removed.
		for (int i = 0; i < ai.files.size(); i++) {
			TextView tv = (TextView) holder.filesLayout.getChildAt(i);
			if (tv == null) {
				tv = new TextView(context);
				holder.filesLayout.addView(tv);
			}
			tv.setText((CharSequence)ai.files.get(i));
		}
		// Removes the children from index files.size() to the end; e.g. a recycled row holding 5
		// file views that now shows 3 files loses 2, and equal counts remove none.
		holder.filesLayout.removeViews(ai.files.size(), holder.filesLayout.getChildCount() - ai.files.size());
		
		return convertView;
	}

}
