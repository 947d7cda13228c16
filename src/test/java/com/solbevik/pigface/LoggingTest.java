/*
 * Checks the debug switch on the login logo, the logging it gates, and the pruning of dated log
 * files. Every tenth logo click toggles DebugUtil.DEBUG_OPEN and stores it, which a fresh
 * DebugUtil.init reads back. While the switch is on, LogUtility lines reach logcat, seen through
 * ShadowLog, and are also appended to a file named yyyyMMdd for the current day under logDir.
 */
package com.solbevik.pigface;

import static com.solbevik.pigface.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Debug mode (ten clicks on the login logo), LogUtility and the day's log file; the
 * click count and the 14-day expiry of log files.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static final String TAG = "t4log";
    /**
     * The directory holding the dated log files that the tests read and
     * Log2FileUtil.clearExpiredLog prunes.
     */
    private final File logDir = new File(Constants.SDCARD_HOME_PATH + "/Log");

    /** The application's start inits DebugUtil in the background (it logs the mode it read). */
    @Before
    public void awaitStart() {
        // Waiting keeps the background init from reading the stored mode after a test has already
        // changed it.
        waitUntil("DebugUtil.init", () -> !ShadowLog.getLogsForTag("DebugUtil").isEmpty());
    }

    @Test
    public void tenLogoClicksTurnOnLoggingToLogcatAndTheDaysFile() throws Exception {
        MainActivity login = AppTestSupport.launch();
        String id = String.valueOf(System.nanoTime());
        assertFalse(DebugUtil.DEBUG_OPEN);
        // Logged while debug mode is off, so it must appear neither in logcat nor in the day's
        // file.
        LogUtility.e(TAG, "hidden " + id);
        clickLogo(login, 10);
        assertTrue(DebugUtil.DEBUG_OPEN);
        // A fresh init reads the stored mode, proving the clicks persisted it and not just the
        // static field.
        DebugUtil.init(RuntimeEnvironment.getApplication());
        assertTrue("stored", DebugUtil.DEBUG_OPEN);

        LogUtility.d(TAG, "shown " + id);
        LogUtility.e(TAG, "first " + id);
        LogUtility.e(TAG, "second " + id);
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            shown.add(item.msg);
        }
        assertEquals(List.of("shown " + id, "first " + id, "second " + id), shown);
        File today = new File(logDir, day(0));
        // The file is written asynchronously; read yields an empty string until it exists, so the
        // wait keeps polling.
        waitUntil("the day's log file", () -> read(today).contains("first " + id) && read(today).contains("second " + id));
        assertTrue(read(today).contains("TAG: " + TAG));
        assertFalse(read(today).contains("hidden " + id));
    }

    @Test
    public void debugModeFlipsOnEveryTenthClick() throws Exception {
        MainActivity login = AppTestSupport.launch();
        clickLogo(login, 9);
        assertFalse(DebugUtil.DEBUG_OPEN);
        clickLogo(login, 1);
        assertTrue(DebugUtil.DEBUG_OPEN);
        clickLogo(login, 9);
        assertTrue(DebugUtil.DEBUG_OPEN);
        clickLogo(login, 1);
        assertFalse(DebugUtil.DEBUG_OPEN);
        DebugUtil.init(RuntimeEnvironment.getApplication());
        assertFalse("stored off", DebugUtil.DEBUG_OPEN);
    }

    @Test
    public void clearExpiredLogDropsFilesOlderThanFourteenDays() throws Exception {
        logDir.mkdirs();
        // By the expected results below, files 13 and 14 days old are kept, those 15 and 400 days
        // old are deleted, and a name that is not a date is left alone.
        String[] names = {day(13), day(14), day(15), day(400), "readme.txt"};
        for (String name : names) {
            Files.write(new File(logDir, name).toPath(), new byte[]{'x'});
        }
        Log2FileUtil.clearExpiredLog();
        boolean[] kept = {true, true, false, false, true};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], kept[i], new File(logDir, names[i]).exists());
        }
    }

    private static void clickLogo(MainActivity login, int times) {
        for (int i = 0; i < times; i++) {
            login.findViewById(R.id.logo).performClick();
        }
    }

    /** The log file name of the day n days ago. */
    private static String day(int n) {
        // Subtracts n days from now; for example, n = 0 gives today's file name.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -n);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so callers can poll for content without an exception.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
