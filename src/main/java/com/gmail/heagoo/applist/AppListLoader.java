/*
 * Thread that asks an AppSource for apps and hands them to an AppListListener, calling both on
 * this thread.
 */
package com.gmail.heagoo.applist;

import java.util.List;

public class AppListLoader extends Thread {

    private AppSource source;

    private AppListListener listener;

    private boolean running = false;

    public AppListLoader(AppSource source, AppListListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The flag is per instance, so it only blocks overlapping runs of this same loader.
        synchronized (this) {
            if(running) {
                return;
            }
            running = true;
        }
        List apps = source.getApps();
        listener.onAppsLoaded(apps);
        listener.onLoadFinished();

        synchronized (this) {
            running = false;
        }
    }

}
