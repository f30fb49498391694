/*
 * Checks the first screen and the help page under Robolectric. launch() starts whatever activity
 * the package's launcher intent names. The first test reads the header row and the options menu
 * for an unrooted phone. The second follows the help item into HelpActivity and its bundled asset
 * page.
 */
package com.gmail.heagoo.filemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gmail.heagoo.filemon.logging.RootChecker;
import com.gmail.heagoo.filemon.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Opening the app (also the README's start command) and its help page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Starts the app as a launcher does: from its package's launcher intent. */
    static Activity launch() throws Exception {
        // Resolving the class from the launcher intent ties the test to the launcher entry the
        // package manager reports.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void opensWithHeaderAndMenu() throws Exception {
        Activity main = launch();

        TableRow header = (TableRow) ((TableLayout) main.findViewById(R.id.headerTable)).getChildAt(0);
        // Each header text ends with a space, and the comparison is exact.
        String[] titles = { "NO ", "Time ", "Operation ", "File Path " };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) header.getChildAt(i)).getText().toString());
        }

        // /system/xbin/which is missing here, so RootChecker finds no su and the no-root menu shows.
        assertFalse(new RootChecker().isRooted());
        Menu menu = MainLooper.menu(main);
        // Exactly these four items, in this order, and no others.
        int[] ids = { R.id.action_start, R.id.action_apps, R.id.action_help, R.id.action_exit };
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
        // The first item shows the start icon while nothing is monitored; MonitorTest sees it
        // switch to the stop icon and back.
        assertEquals(R.drawable.start, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
    }

    @Test
    public void helpShowsTheBundledPage() throws Exception {
        Activity main = launch();
        // The help item starts HelpActivity, which the test then builds from the recorded intent,
        // because Robolectric only records the start.
        assertTrue(MainLooper.menu(main).performIdentifierAction(R.id.action_help, 0));

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        Activity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        WebView web = (WebView) help.findViewById(R.id.helpWeb);
        // The page is loaded from the app's assets through the android_asset URL, and the asset
        // itself is read to check that it mentions Opened Files.
        assertEquals("file:///android_asset/help.htm", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help.htm")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Opened Files"));
        }
    }
}
