package com.gmail.heagoo.filemon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gmail.heagoo.filemon.logging.DebugLog;

/** Service connecting callback */
class MainServiceConnection implements ServiceConnection {

    final MainActivity activity;

    MainServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        DebugLog.log("service connected!");
        // We've bound to the service, cast the IBinder and get
        // the FilemonService instance
        FilemonBinder filemonBinder = (FilemonBinder) binder;
        activity.service = filemonBinder.getService();
        // Load the records kept by the service
        activity.handler.sendEmptyMessage(12);
        // progressDialog is set only when startMonitor started this binding.
        if (activity.progressDialog != null) {
            // Wait for the monitor to start
            activity.handler.sendEmptyMessage(20);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        DebugLog.log("service disconnected!");
        activity.service = null;
        // Since service disconnected, stop polling
        activity.handler.removeMessages(0);
    }
}
