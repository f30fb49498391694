/*
 * Runs a real FilemonService next to MainActivity under Robolectric. setUp creates the service,
 * routes the activity's bindService to that service's binder and builds the screen. Each test then
 * drives the menu, waits on the main looper for rows, and checks the table, the start icon, the
 * saved state or the process kill. The monitor thread is reached by reflection to check that it
 * ends, and tearDown stops monitoring after every test so the thread does not outlive it. The last
 * three tests call FileOperation, the service's queue and addRecord directly.
 */
package com.gmail.heagoo.filemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gmail.heagoo.filemon.testing.MainLooper;
import com.gmail.heagoo.filemon.types.FileOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Start, stop, recreate and exit, and the queue, record and table rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private ServiceController<FilemonService> service;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        // A zone offset of a non-whole hour makes any mix-up between local and UTC show in the
        // time column check.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        Intent intent = new Intent(app, FilemonService.class);
        service = Robolectric.buildService(FilemonService.class, intent).create();
        // Hands the activity the same binder the created service returns, so the screen and the
        // test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FilemonService.class), service.get().onBind(intent));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        service.get().stopFilemon();
    }

    /** The phone's part: ActivityManager lists the service while it runs. */
    private void reportRunning(boolean running) {
        // Sets what ActivityManager lists as running services. recreateKeepsRecords sets it to
        // false before its second recreation.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, FilemonService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    private void pressStart() {
        assertTrue(MainLooper.menu(screen.get()).performIdentifierAction(R.id.action_start, 0));
    }

    /**
     * Start first opens a ProcessingDialog. The service's start command is then delivered by hand
     * and the service reported running. The wait ends when the screen drops its progressDialog
     * reference.
     */
    private void startMonitor() throws Exception {
        pressStart();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProcessingDialog);
        service.startCommand(0, 1);
        reportRunning(true);
        MainLooper.until(() -> screen.get().progressDialog == null);
    }

    /**
     * Child 0 is skipped and children that are not TableRows are ignored; each row gives its
     * number, time, operation and path as text.
     */
    private List<String[]> rows() {
        TableLayout table = (TableLayout) screen.get().findViewById(R.id.dataTable);
        List<String[]> rows = new ArrayList<>();
        for (int i = 1; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) table.getChildAt(i);
                String[] cells = new String[4];
                for (int c = 0; c < 4; c++) {
                    cells[c] = ((TextView) row.getChildAt(c)).getText().toString();
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * Matches on the operation and path columns only.
     */
    private boolean hasRow(String operation, File file) {
        for (String[] row : rows()) {
            if (row[2].equals(operation) && row[3].equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    private void waitForRow(String operation, File file) throws Exception {
        MainLooper.until(() -> hasRow(operation, file));
    }

    private int startIconRes() {
        return shadowOf(MainLooper.menu(screen.get()).getItem(0).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsFileOperations() throws Exception {
        startMonitor();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once monitoring, the first item shows the stop icon.
        assertEquals(R.drawable.stop, startIconRes());

        // Events come from real changes under Robolectric's external storage directory, picked up
        // by the running monitor.
        File dir = new File(storage, "notes");
        assertTrue(dir.mkdir());
        waitForRow("Dir Created", dir);
        File file = new File(dir, "todo.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        assertTrue(file.delete());
        // The test waits only for File Deleted, the last event, and then checks the earlier ones
        // without waiting, so it relies on rows arriving in order.
        waitForRow("File Deleted", file);
        for (String op : new String[] { "File Created", "File Opened", "File Modified", "File Closed" }) {
            assertTrue(op, hasRow(op, file));
        }

        // Numbered from 1 in order; times are local (UTC+05:30 here), not UTC.
        int local = (int) ((System.currentTimeMillis() / 1000 + 19800) % 86400);
        int number = 0;
        for (String[] row : rows()) {
            // Row numbers must strictly increase down the table.
            assertTrue(Integer.parseInt(row[0]) > number);
            number = Integer.parseInt(row[0]);
            // row[1] is HH:MM:SS. The 19800 above is 5.5 × 3600 seconds, the +05:30 offset set in
            // setUp.
            String[] hms = row[1].split(":");
            int time = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
            // floorMod keeps the gap in 0..86399 across midnight. For example, local 5 (00:00:05)
            // against a row at 86399 (23:59:59) gives -86394, which becomes 6, inside the 10 s
            // allowance.
            assertTrue(row[1], Math.floorMod(local - time, 86400) <= 10);
        }
    }

    @Test
    public void startAgainStops() throws Exception {
        startMonitor();
        // Holds the service's monitor thread so the test can join it after stopping.
        Thread monitor = ReflectionHelpers.getField(service.get(), "monitor");
        File file = new File(storage, "a.txt");
        assertTrue(file.createNewFile());
        waitForRow("File Created", file);

        // Pressing start while monitoring stops the monitor. The thread ends within 5 s, a
        // stopService for FilemonService is recorded, serviceRunning clears and the icon returns
        // to start. Rows already shown stay.
        pressStart();
        monitor.join(5000);
        assertFalse(monitor.isAlive());
        assertEquals(FilemonService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(screen.get().serviceRunning);
        assertEquals(R.drawable.start, startIconRes());
        assertTrue(hasRow("File Created", file));
    }

    @Test
    public void recreateKeepsRecords() throws Exception {
        startMonitor();
        // The comma in the name checks that a path containing a comma survives as one whole cell.
        File file = new File(storage, "kept,1.txt");
        assertTrue(file.createNewFile());
        waitForRow("File Created", file);
        List<String> before = flatten(rows());

        // While monitoring, the new screen reads the service's records.
        screen.recreate();
        // Rows come back asynchronously after recreation, so the test waits again before comparing
        // every cell in order.
        waitForRow("File Created", file);
        assertEquals(before, flatten(rows()));

        // Stops monitoring and reports the service gone, so the next recreation has to restore
        // rows from the saved instance state.
        pressStart();
        reportRunning(false);
        // Not monitoring: the rows come back through the saved state.
        screen.recreate();
        MainLooper.until(() -> !rows().isEmpty());
        assertEquals(before, flatten(rows()));
    }

    private static List<String> flatten(List<String[]> rows) {
        List<String> cells = new ArrayList<>();
        for (String[] row : rows) {
            cells.addAll(Arrays.asList(row));
        }
        return cells;
    }

    @Test
    public void exitKillsAtOnceUnlessMonitoring() throws Exception {
        // When not monitoring, exit kills the process at once. The kill record is then cleared, so
        // the later check sees only the second exit.
        assertTrue(MainLooper.menu(screen.get()).performIdentifierAction(R.id.action_exit, 0));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();

        startMonitor();
        Thread monitor = ReflectionHelpers.getField(service.get(), "monitor");
        MainLooper.menu(screen.get()).performIdentifierAction(R.id.action_exit, 0);
        // While monitoring, exit asks first, and the negative button leaves both the process and
        // the monitor thread alive; idle runs whatever the click posted before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(monitor.isAlive());

        MainLooper.menu(screen.get()).performIdentifierAction(R.id.action_exit, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming with Sure kills the process, and the monitor thread ends within 5 s.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }

    @Test
    public void recordsReadBackAndNameTheirOperation() {
        // A round trip through toString and fromString keeps the id, the time and a path with a
        // comma. 3600 formats as 01:00:00 with no +05:30 shift, although setUp set that zone.
        FileOperation op = FileOperation.fromString(new FileOperation(7, 3600, 0x40000100, "/sd/a,b.txt").toString());
        assertEquals("7 01:00:00 /sd/a,b.txt", op.getId() + " " + op.getTime() + " " + op.filePath);
        assertEquals("Dir Created", op.getOperation());
        assertEquals("File Created", new FileOperation(1, 0, 0x100, "f").getOperation());
        // Flag bits above the low 16 (IN_ISDIR, IN_ONESHOT) do not change the event type.
        assertEquals("File Modified", new FileOperation(1, 0, 0x80000002, "f").getOperation());
        // The two-string constructor builds an App Launched record from a label and a package.
        assertEquals("App Launched", new FileOperation("Notes", "com.example.notes").getOperation());
    }

    /**
     * Every op has the File Created flag and a path unique to its id.
     */
    private static FileOperation op(int id) {
        return new FileOperation(id, 0, 0x100, "/sd/" + id);
    }

    private static List<Integer> ids(List records) {
        List<Integer> ids = new ArrayList<>();
        for (Object record : records) {
            ids.add(((FileOperation) record).id);
        }
        return ids;
    }

    @Test
    public void queueDropsRepeatsAndOldest() {
        FilemonService queue = service.get();
        queue.enqueue(op(1));
        // Same path as op(1), so this record is dropped as a repeat and id 2 never comes out.
        queue.enqueue(new FileOperation(2, 0, 0x100, "/sd/1"));
        queue.enqueue(op(3));
        assertEquals(1, queue.dequeue().id);
        assertEquals(3, queue.dequeue().id);
        assertNull(queue.dequeue());
        // Before wrapping, getRecords gives every record so far, dequeued or not.
        assertEquals(Arrays.asList(1, 3), ids(queue.getRecords()));

        // Adds 1027 more records, making 1029 written in all. Pending holds at most 1023, so 4 to
        // 7 are dropped and 8 comes out first. The last 1024 written start at 7, because 1, 3, 4,
        // 5 and 6 fall out.
        for (int i = 4; i <= 1030; i++) {
            queue.enqueue(op(i));
        }
        // 1023 pending at most: the oldest ones went.
        assertEquals(8, queue.dequeue().id);
        // Once wrapped, the last 1024 written, oldest first; nothing is left to dequeue.
        List<Integer> records = ids(queue.getRecords());
        assertEquals(1024, records.size());
        assertEquals(Integer.valueOf(7), records.get(0));
        assertEquals(Integer.valueOf(1030), records.get(1023));
        // After getRecords nothing is pending, even though 9 to 1030 were still queued before the
        // call.
        assertNull(queue.dequeue());
    }

    @Test
    public void tableKeepsNewest300Rows() {
        // Adds 301 records to a table that keeps 300. The first, numbered 1, is removed, so row 0
        // is numbered 2 and the last row holds /sd/301.
        for (int i = 1; i <= 301; i++) {
            screen.get().addRecord(op(i));
        }
        List<String[]> rows = rows();
        assertEquals(300, rows.size());
        assertEquals("2", rows.get(0)[0]);
        assertEquals("/sd/301", rows.get(299)[3]);
    }
}
