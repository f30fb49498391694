/*
 * Runs MainActivity's table updates on the UI thread as message codes that post one another.
 * Loading goes through 12 or 11 into pendingRecords, then 10 moves them into the table in batches
 * and, once none are left, shows the table and starts the 100 ms poll of code 0 if the service is
 * running. Code 20 waits for the monitor thread before dismissing the start dialog.
 */
package com.gmail.heagoo.filemon;

import android.os.Handler;
import android.os.Message;

import com.gmail.heagoo.filemon.logging.DebugLog;
import com.gmail.heagoo.filemon.types.FileOperation;

import java.util.List;

/**
 * Main handler: 0-poll; 11-add all new records; 10-show cached pending records;
 * 12-show init records; 20-monitor started;
 */
class MainHandler extends Handler {

    final MainActivity activity;

    MainHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Re-posts itself every 100 ms until removeMessages(0) in onPause, stopMonitor or a
            // disconnect.
            case 0: {
                // UI operations
                activity.pollOperations();
                // Delay to try again
                sendEmptyMessageDelayed(0, 100);
            }
                break;

            case 11: {
                // Needs a bound service; takes everything queued since polling stopped.
                FileOperation operation = activity.service.dequeue();
                while (operation != null) {
                    activity.pendingRecords.add(operation);
                    operation = activity.service.dequeue();
                }
                // Order push all new records
                sendEmptyMessage(10);
            }
                break;

            case 10: {
                if (activity.pendingRecords.isEmpty()) {
                    // Show table, hide progress
                    activity.showTable(true);

                    // Start the poll-top
                    if (activity.serviceRunning) {
                        sendEmptyMessage(0);
                    }
                } else {
                    DebugLog.log(System.currentTimeMillis() + ", before SHOW_INIT_RECORD");
                    // At most 64 records go in per message, with 10 re-posted for the rest so the
                    // UI thread handles other events between batches; for example, 150 pending go
                    // in as 64, 64 and 22, and a fourth message shows the table.
                    int sendCount = 64;
                    if (activity.pendingRecords.size() < 64) {
                        sendCount = activity.pendingRecords.size();
                    }
                    int i = 0;
                    while (i < sendCount) {
                        FileOperation op = (FileOperation) activity.pendingRecords.remove(0);
                        activity.addRecord(op);
                        ++i;
                    }
                    // Order push all pending records
                    sendEmptyMessage(10);
                    DebugLog.log(System.currentTimeMillis() + ", after SHOW_INIT_RECORD");
                }
            }
                break;

            case 12: {
                List newRecords = activity.service.getRecords();
                // Only the newest 300 are kept, matching the table cap; for example, 1024 records
                // keep indices 724 to 1023.
                if (newRecords.size() > 300) {
                    activity.pendingRecords.addAll(newRecords.subList(
                            newRecords.size() - 300, newRecords.size()));
                } else {
                    activity.pendingRecords.addAll(newRecords);
                }
                // Push pending records
                sendEmptyMessage(10);
            }
                break;

            case 20: {
                // Re-checks every 50 ms while the dialog still exists.
                if (activity.service.isMonitoring()) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                } else if (activity.progressDialog != null) {
                    sendEmptyMessageDelayed(20, 50);
                }
            }
                break;
        }
    }
}
