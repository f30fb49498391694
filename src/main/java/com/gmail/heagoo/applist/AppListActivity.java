/*
 * Base screen that loads an app list on a background thread, shows it through an AppListAdapter
 * and filters it by label. A subclass calls init with its source and adapter after onCreate has
 * set the layout. Each onResume then starts an AppListLoader, whose onAppsLoaded stores the full
 * list in allApps and posts it to the adapter on the UI thread. Search filters allApps, while taps
 * and context menus read the adapter's current entries and pass them to the adapter's
 * AppMenuHandler.
 */
package com.gmail.heagoo.applist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gmail.heagoo.resources.IdResources;
import com.gmail.heagoo.resources.LayoutResources;

import java.util.ArrayList;
import java.util.List;

public abstract class AppListActivity extends Activity implements AdapterView.OnItemClickListener,
        AppListListener {

    private AppSource source;

    AppListAdapter adapter;

    /**
     * Full loaded list, written on the loader thread and read by search on the UI thread, so both
     * lock it.
     */
    private List allApps = new ArrayList();

    /**
     * Last keyword applied by search; SearchClickListener checks it against the field text.
     */
    String keyword = "";

    ListView listView;
    LinearLayout searchingLayout;
    EditText keywordEdit;
    Button searchButton;

    private AppListLoader loaderThread;

    /**
     * Must run after onCreate, since the views come from the layout set there, and before
     * onResume, whose loader reads source.
     */
    protected void init(AppSource source, AppListAdapter adapter) {
        this.source = source;
        this.adapter = adapter;
        searchingLayout = (LinearLayout) findViewById(IdResources.layout_app_searching);
        listView = (ListView) findViewById(IdResources.application_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
    }

    @SuppressLint("DefaultLocale")
    protected void search(String current) {
        String c = current.toLowerCase();
        List searchResult = new ArrayList();
        // Lock order here is allApps first, then the adapter's list inside setApps.
        synchronized (allApps) {
            for (Object obj : allApps) {
                AppInfo appInfo = (AppInfo) obj;
                // Both sides are lower-cased, so "photo" matches a label "My Photos", and an empty
                // keyword matches every label.
                if (appInfo.label.toLowerCase().contains(c)) {
                    searchResult.add(appInfo);
                }
            }
            adapter.setApps(searchResult);
        }
        adapter.notifyDataSetChanged();
        // hide soft keyboard manually
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = getCurrentFocus();
        if (currentView != null) {
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Stored only after filtering, so keyword reflects the filter now shown.
        keyword = current;
    }

    @Override
    public void onAppsLoaded(List result) {
        synchronized (allApps) {
            allApps.clear();
            allApps.addAll(result);
        }
        // The adapter gets the full list on the UI thread, so any filter shown before the reload
        // is dropped.
        runOnUiThread(new UiUpdateRunnable(this, result));
    }

    @Override
    public void onLoadFinished() {
        // We don't do anything here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.applistutil_activity_app_list);

        // Click close button
        Button closeBtn = (Button) findViewById(IdResources.btn_close);
        closeBtn.setOnClickListener(new CloseClickListener(this));

        keywordEdit = (EditText) findViewById(IdResources.et_keyword);
        searchButton = (Button) findViewById(IdResources.btn_search);
        searchButton.setOnClickListener(new SearchClickListener(this));
    }

    //创建上下文菜单时触发该方法
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(v.getId() == IdResources.application_list) {
            // The menu position indexes the adapter's current, possibly filtered entries, not
            // allApps.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            AppMenuHandler menuHandler = adapter.getMenuHandler();
            List apps = adapter.getAppsCopy();
            if (apps != null) {
                AppInfo appInfo = (AppInfo) apps.get(acmi.position);
                if (appInfo != null) {
                    menuHandler.buildContextMenu(menu, v, menuInfo, appInfo);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        AppMenuHandler menuHandler = adapter.getMenuHandler();
        List apps = adapter.getAppsCopy();
        if (apps != null) {
            AppInfo appInfo = (AppInfo) apps.get(position);
            if (appInfo != null) {
                menuHandler.onAppSelected(appInfo);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        keywordEdit.setText("");
        // A new loader on each resume, so returning to the screen reloads the list while the
        // cleared field shows no keyword.
        loaderThread = new AppListLoader(source, this);
        loaderThread.start();
    }
}
