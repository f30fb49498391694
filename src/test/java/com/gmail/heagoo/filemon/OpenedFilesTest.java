/*
 * Checks the opened-files feature under Robolectric. lsof output is grouped into maps from pid to
 * paths. OpenedFilesAdapter turns the pids that belong to running apps into rows, and
 * OpenedFilesDialog shows those rows from the main menu. Files are held open with output streams
 * for the length of each test, so they appear under this JVM's pid, which setUp reports to
 * ActivityManager as the app's own process.
 */
package com.gmail.heagoo.filemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gmail.heagoo.filemon.logging.RootShell;
import com.gmail.heagoo.filemon.testing.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** lsof through su lists the apps that hold files open on external storage. */
@RunWith(RobolectricTestRunner.class)
public class OpenedFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * The real process id of this JVM, under which the files the tests hold open are listed.
     */
    private final int pid = (int) ProcessHandle.current().pid();

    /** ActivityManager reports this JVM as the app's own process. */
    @Before
    public void reportOwnProcess() {
        // 4242 is reported as a running process whose package, com.example.gone, is not installed;
        // the adapter test uses it for the pid label.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), pid, new String[] { app.getPackageName() }),
                new ActivityManager.RunningAppProcessInfo("gone", 4242, new String[] { "com.example.gone" })));
    }

    /**
     * Collects the text of each child in a row's file list, in order.
     */
    private static List<String> texts(LinearLayout layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void listsAppsWithTheirOpenFiles() throws Exception {
        File held = new File(storage, "held.txt");
        // The open stream keeps held.txt open until the dialog has been checked and closed.
        try (FileOutputStream out = new FileOutputStream(held)) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_opened_files));
            OpenedFilesDialog dialog = (OpenedFilesDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The adapter is set only when loading finishes, and by then the progress bar is
            // hidden.
            MainLooper.until(() -> dialog.listView.getAdapter() != null);
            assertEquals(View.INVISIBLE, dialog.progressBar.getVisibility());

            ListAdapter adapter = dialog.listView.getAdapter();
            // One row, for this app, labelled with its name and listing the held file among its
            // paths.
            assertEquals(1, adapter.getCount());
            View row = adapter.getView(0, null, dialog.listView);
            assertEquals("File Monitor", ((TextView) row.findViewById(R.id.appname)).getText().toString());
            assertTrue(texts((LinearLayout) row.findViewById(R.id.files_layout)).contains(held.getPath()));

            dialog.findViewById(R.id.btn_close).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void keepsNineColumnLinesGroupedByPid() throws Exception {
        File one = new File(storage, "one.txt");
        File two = new File(storage, "two.txt");
        File spaced = new File(storage, "with space.txt");
        try (FileOutputStream a = new FileOutputStream(one); FileOutputStream b = new FileOutputStream(two);
                FileOutputStream c = new FileOutputStream(spaced)) {
            // Passes null to the task's constructor and calls loadOpenedFiles directly, which
            // returns paths keyed by pid.
            Map<Integer, List> files = new LoadOpenedFilesTask(null).loadOpenedFiles();
            List paths = files.get(pid);
            assertTrue(paths.contains(one.getPath()));
            assertTrue(paths.contains(two.getPath()));
            // Ten columns once the path holds a space: that line is left out.
            assertFalse(paths.toString().contains("space"));
        }
    }

    @Test
    public void rootShellKeepsOutputsLargerThanAPipe() {
        RootShell shell = new RootShell();
        // Writes 100000 lines to each stream, more than a pipe buffer holds, so both streams must
        // be drained while the command runs. The captured output ends with an appended rc: 0 line.
        assertTrue(shell.runCommand("seq 100000; seq 100000 >&2", null, 10000));
        assertTrue(shell.output.endsWith("\n100000\nrc: 0\n"));
        assertTrue(shell.errorOutput.endsWith("\n100000\n"));
    }

    @Test
    public void showsRunningAppsOnlyPidWithoutLabelAndOnlyTheRowsPaths() {
        Map<Integer, List> files = new LinkedHashMap<>();
        files.put(pid, Arrays.asList("/sd/a", "/sd/b"));
        files.put(4242, Arrays.asList("/sd/x"));
        files.put(31337, Arrays.asList("/sd/y"));
        // Row order follows the map's insertion order among the running pids: this app first, then
        // 4242.
        OpenedFilesAdapter adapter = new OpenedFilesAdapter(app, files);
        // 31337 belongs to no running app; 4242's package is not installed, so its pid shows.
        assertEquals(2, adapter.getCount());
        // The two-path row handed back for 4242, as the ListView recycles it.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("pid=4242", ((TextView) row.findViewById(R.id.appname)).getText().toString());
        assertEquals(Arrays.asList("/sd/x"), texts((LinearLayout) row.findViewById(R.id.files_layout)));
    }
}
