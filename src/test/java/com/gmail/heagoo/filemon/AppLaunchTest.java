/*
 * Drives the app chooser under Robolectric against a shadow package manager. Before each test,
 * three apps are installed, and only Notes gets a launcher activity. The tests check list order,
 * keyword search, the result handed back to MainActivity, the item-click rules, background
 * reloading and the alphabetic preference. Each test waits for the chooser's background load
 * through MainLooper.until before touching the list, because the adapter stays empty until the
 * loader's posted result runs on the main thread.
 */
package com.gmail.heagoo.filemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gmail.heagoo.applist.AppInfo;
import com.gmail.heagoo.filemon.testing.MainLooper;
import com.gmail.heagoo.resources.IdResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choose an installed app, which MainActivity records and starts. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with the shadow package manager. The installed time goes into
     * lastUpdateTime, which orders user apps newest first in the expected lists (Paint at 3000
     * before Notes at 2000). The system flag sends an app after all user apps.
     */
    private void install(String packageName, CharSequence label, long installed, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Only Notes receives a MAIN/LAUNCHER activity, so Paint and Clock have none;
     * appWithoutLauncherKeepsListOpenAndCloseFinishes relies on Paint lacking one.
     */
    @Before
    public void installApps() {
        install("com.example.notes", "Notes", 2000, false);
        // A styled label, as some apps have.
        install("com.example.paint", Html.fromHtml("<b>Paint</b>"), 3000, false);
        install("com.example.clock", "Clock", 4000, true);
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
    }

    /**
     * Reads each AppInfo's label in adapter order, so assertions compare plain strings even for
     * the styled Paint label.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppInfo) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    /**
     * Waits until the background load has filled the adapter, then checks that the searching
     * layout is hidden.
     */
    private static ListView loadedList(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(IdResources.application_list);
        MainLooper.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, activity.findViewById(IdResources.layout_app_searching).getVisibility());
        return list;
    }

    @Test
    public void launchesChosenApp() throws Exception {
        // setupActivity runs create, start and resume. The apps item then starts the chooser for a
        // result, which the test builds itself from the recorded request intent, since Robolectric
        // only records the start.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(MainLooper.menu(main).performIdentifierAction(R.id.action_apps, 0));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(AppLaunchActivity.class, request.intent).setup().get();
        assertEquals("select an app to launch",
                ((TextView) chooser.findViewById(IdResources.apptype)).getText().toString());
        ListView list = loadedList(chooser);
        // User apps newest first, system apps last.
        List<String> all = Arrays.asList("Paint", "Notes", "File Monitor", "Clock");
        assertEquals(all, labels(list));

        EditText keyword = (EditText) chooser.findViewById(IdResources.et_keyword);
        View find = chooser.findViewById(IdResources.btn_search);
        // Nothing holds focus yet: Robolectric's getCurrentFocus reads only what a test sets.
        find.performClick();
        // An empty keyword is refused with a toast, and the list still holds all four apps.
        assertEquals("keyword cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(all, labels(list));
        // The user taps the box.
        shadowOf(chooser).setCurrentFocus(keyword);
        // Upper-case NOT still finds Notes and nothing else, so the match ignores case.
        keyword.setText("NOT");
        find.performClick();
        assertEquals(Arrays.asList("Notes"), labels(list));

        // Position 0 of the filtered list is Notes. Clicking it finishes the chooser with
        // RESULT_OK and the package and label in the PackageName and AppName extras.
        list.performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("com.example.notes", result.getStringExtra("PackageName"));
        assertEquals("Notes", result.getStringExtra("AppName"));

        // Feeding the result to MainActivity adds an App Launched record at table index 1. The
        // record shows the label and then the package in parentheses, with its own background
        // colour, and the chosen package's launch activity is started.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        TableLayout table = (TableLayout) main.findViewById(R.id.dataTable);
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("App Launched", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("Notes (com.example.notes)", ((TextView) row.getChildAt(3)).getText().toString());
        assertEquals(0xFFBEDEF7, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals("com.example.notes", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void appWithoutLauncherKeepsListOpenAndCloseFinishes() throws Exception {
        // Paint has no launcher activity, so clicking it leaves the chooser open; only the close
        // button finishes it.
        Activity chooser = Robolectric.setupActivity(AppLaunchActivity.class);
        ListView list = loadedList(chooser);
        list.performItemClick(null, labels(list).indexOf("Paint"), 0);
        assertFalse(chooser.isFinishing());
        chooser.findViewById(IdResources.btn_close).performClick();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void reloadChangesTheListOnTheUiThreadOnly() throws Exception {
        // The controller is kept so that the same activity can be paused and resumed, and resuming
        // reloads the list after Maps is installed.
        ActivityController<AppLaunchActivity> controller = Robolectric.buildActivity(AppLaunchActivity.class).setup();
        ListView list = loadedList(controller.get());
        install("com.example.maps", "Maps", 5000, false);
        controller.pause().resume();
        // Waits in real time, without idling the looper, until the loader thread has posted to it,
        // so the posted result is still queued when the count is read. The 10 s limit stops a
        // hang.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The loader has posted its result: until the UI thread runs it, the list keeps its apps.
        assertEquals(4, list.getAdapter().getCount());
        // Once the looper runs the posted result, Maps appears as the fifth app.
        MainLooper.until(() -> list.getAdapter().getCount() == 5);
    }

    @Test
    public void byAlphaPreferenceSortsByName() {
        // commit writes synchronously, so getApps, called directly without any activity, reads
        // ByAlpha at once. User apps then sort by name, and the system app Clock still comes last.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AppListOrder", "ByAlpha").commit();
        List<String> labels = new ArrayList<>();
        for (Object info : new InstalledAppsProvider(app).getApps()) {
            labels.add(((AppInfo) info).label);
        }
        assertEquals(Arrays.asList("File Monitor", "Notes", "Paint", "Clock"), labels);
    }
}
