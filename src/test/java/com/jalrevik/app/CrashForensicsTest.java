/*
 * Robolectric tests of crash recording through MainActivity. They check that an uncaught exception
 * is written to crash/last-crash.txt with its cause and breadcrumbs and then handed on. They check
 * that a start after an unstopped run is reported, and that the breadcrumb file stays within its
 * size bound.
 */
package com.jalrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrashForensicsTest {

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    @Test public void anUncaughtExceptionIsRecordedThenHandedOn() throws Exception {
        // The default handler is global to the JVM, so it is saved here and restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before the activity is built, so MainActivity takes this recorder as the
        // previous handler to chain to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CrashLog.breadcrumb("about to fail");
            RuntimeException boom = new RuntimeException("boom", new IllegalStateException("root cause"));
            // Calls the handler directly instead of throwing, so the test thread survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            assertEquals(List.of(boom), handedOn);
            String crash = read(new File(activity.getFilesDir(), "crash/last-crash.txt"));
            assertTrue(crash, crash.contains("throwable: java.lang.RuntimeException: boom"));
            assertTrue(crash, crash.contains("cause: java.lang.IllegalStateException: root cause"));
            assertTrue(crash, crash.contains("about to fail"));
            assertTrue(CrashLog.report().startsWith("=== last crash ===\nthread: "));
            CrashLog.clear();
            assertEquals("", CrashLog.report());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test public void onlyARunWithoutACleanStopIsRecordedAtTheNextStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        File crash = new File(first.get().getFilesDir(), "crash/last-crash.txt");
        // Destroying the first activity runs onDestroy, which records a clean stop.
        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup(); // never stopped
        // The second start follows a clean stop, so no crash file is written.
        assertFalse(crash.exists());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The third start follows the second, which was never destroyed.
        assertTrue(CrashLog.report().contains("previous run ended without a clean stop"));
    }

    @Test public void breadcrumbsStayBounded() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 2000; i++) CrashLog.breadcrumb("step " + i + " of a long session ............................");
        long size = new File(activity.getFilesDir(), "crash/breadcrumbs.txt").length();
        // 2000 lines are written, yet the file may not pass 120,100 bytes, and the newest line
        // must still be last.
        assertTrue(size + " bytes", size <= 120_100);
        String[] lines = CrashLog.breadcrumbs().split("\n");
        assertTrue(lines[lines.length - 1].endsWith("step 1999 of a long session ............................"));
    }
}
