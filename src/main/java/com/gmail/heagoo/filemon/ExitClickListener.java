/*
 * Dialog button listener whose click calls MainActivity.exitApp, which stops a running monitor and
 * then kills the app process.
 */
package com.gmail.heagoo.filemon;

import android.content.DialogInterface;

// A listener implementation for exit application
class ExitClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exitApp();
    }
}
