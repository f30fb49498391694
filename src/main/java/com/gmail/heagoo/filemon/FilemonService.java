/*
 * Runs the native file monitor in the background and buffers the file operations it reports.
 * onStartCommand starts a MonitorThread, which reads events through the native methods and
 * enqueues them into a fixed ring of 1024 slots. MainActivity drains that ring with dequeue while
 * polling, or takes an oldest-first copy with getRecords after binding. The ring and its indices
 * are guarded by locking on the array, since the monitor thread writes while the UI thread reads.
 */
package com.gmail.heagoo.filemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gmail.heagoo.filemon.logging.DebugLog;
import com.gmail.heagoo.filemon.types.FileOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class FilemonService extends Service {

    static {
        System.loadLibrary("filemon");
    }

    protected native int startFilemon(String deviceId);

    protected native int stopFilemon();

    protected native int readEvent(FileOperation out);

    private FileOperation[] fileQueue = new FileOperation[1024];

    private int queueHead = 0;

    private int queueTail = 0;

    private FileOperation lastOperation = null;

    private int queueCount = 0;

    protected void enqueue(FileOperation newOperation) {
        // An operation that equals the one just before it, by FileOperation.equals, is logged and
        // dropped.
        if (newOperation.equals(lastOperation)) {
            DebugLog.log("Same with last: %d, %08X, %s", newOperation.id, newOperation.opCode,
                    newOperation.filePath);
            return;
        }
        DebugLog.log("Add to queue: %d, %08X, %s", newOperation.id, newOperation.opCode,
                newOperation.filePath);
        synchronized (fileQueue) {
            // When the slot after the tail is the head, the ring is full, so the head moves on
            // first and the oldest unread entry is lost; queueCount keeps counting past the
            // capacity, which is how getRecords knows the ring has wrapped.
            if ((queueTail + 1) % fileQueue.length == queueHead) {
                queueHead = (queueHead + 1) % fileQueue.length;
                fileQueue[queueTail] = newOperation;
                queueTail = (queueTail + 1) % fileQueue.length;
            } else {
                fileQueue[queueTail] = newOperation;
                queueTail = (queueTail + 1) % fileQueue.length;
            }
            queueCount++;
        }
        lastOperation = newOperation;
    }

    private MonitorThread monitor;

    public boolean isMonitoring() {
        return monitoring;
    }

    public void stopMonitor() {
        // Requires onStartCommand to have run, since monitor is only created there.
        monitor.stopMonitoring();
    }

    public FileOperation dequeue() {
        synchronized (fileQueue) {
            if (queueHead == queueTail) {
                return null;
            } else {
                FileOperation op = fileQueue[queueHead];
                queueHead = (queueHead + 1) % fileQueue.length;
                return op;
            }
        }
    }

    public List getRecords() {
        List ret = new ArrayList();
        synchronized (fileQueue) {
            // Once 1024 or more operations have arrived, every slot has been written, and reading
            // from the tail onward gives them oldest first; before that the tail equals the count,
            // so, for example, after 10 operations slots 0 to 9 are exactly the records.
            if (queueCount >= fileQueue.length) {
                for (int i = queueTail; i < queueTail + fileQueue.length; i++) {
                    ret.add(fileQueue[i % fileQueue.length]);
                }
            } else {
                for (int i = 0; i < queueTail; i++) {
                    ret.add(fileQueue[i]);
                }
            }
            // Marking everything read keeps dequeue from returning these operations a second time.
            queueHead = queueTail;
        }
        return ret;
    }

    // Difference between timezone and UTC, in seconds
    int timezoneOffset = 0;

    /**
     * Set by the monitor thread after startFilemon returns; MainHandler checks it through
     * isMonitoring to dismiss the start dialog.
     */
    boolean monitoring = false;

    // Binder given to clients
    private final IBinder binder = new FilemonBinder(this);

    /** A client is binding to the service with bindService() */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Make service in foreground
        startForeground(0, null);

        // Get timezone offset
        timezoneOffset = TimeZone.getDefault().getRawOffset() / 1000;

        // Cleared before the new thread starts, so isMonitoring reports false until that thread
        // has called startFilemon.
        monitoring = false;
        // Start monitoring
        monitor = new MonitorThread(this);
        monitor.start();

        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    /** Called when The service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
