/*
 * Robolectric tests of AppUtils using the app's default shared preferences, where the refresh
 * checks read last-refresh times in seconds, counted back from nowInSeconds(false). One test finds
 * the exact boundaries of the two refresh checks. One shows that recording a backup ends the
 * fresh-install state. One pins the outputs of the formatting, hashing, URL, counting, rounding
 * and unit helpers.
 */
package com.belrenor.fluctuate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void refreshesAreDueAfterMoreThanTenMinutesOrOverdueAfterMoreThan45Seconds() {
        long now = AppUtils.nowInSeconds(false);
        // 600 seconds ago is not yet due and 660 seconds is, so the limit is strictly more than
        // ten minutes.
        prefs.edit().putLong(AppUtils.KEY_LAST_REFRESH_A, now - 10 * 60).apply();
        assertFalse(AppUtils.isMinuteRefreshDue(app));
        prefs.edit().putLong(AppUtils.KEY_LAST_REFRESH_A, now - 11 * 60).apply();
        assertTrue(AppUtils.isMinuteRefreshDue(app));

        // The same kind of boundary at 45 seconds: 45 is on time and 46 is overdue.
        prefs.edit().putLong(AppUtils.KEY_LAST_REFRESH_M, now - 45).apply();
        assertFalse(AppUtils.isRefreshOverdue(app));
        prefs.edit().putLong(AppUtils.KEY_LAST_REFRESH_M, now - 46).apply();
        assertTrue(AppUtils.isRefreshOverdue(app));
        AppUtils.resetRefreshTimeM(app);
        assertTrue(AppUtils.isRefreshOverdue(app));
    }

    @Test
    public void aFreshInstallHasNeitherBackupNorHistory() {
        assertTrue(AppUtils.isFreshInstall(app));
        AppUtils.setHasBackup(app, true);
        assertFalse(AppUtils.isFreshInstall(app));
    }

    @Test
    public void helpers() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtils.md5("a"));
        // 1536 is 1.5 times 1024 and 1500 is 1.5 times 1000, so true picks decimal units; 999
        // stays in bytes.
        assertEquals("1.5 KiB", AppUtils.formatBytes(1536, false));
        assertEquals("1.5 kB", AppUtils.formatBytes(1500, true));
        assertEquals("999 B", AppUtils.formatBytes(999, true));
        assertNull(AppUtils.getHostFromUrl("not a url"));
        assertEquals("www.shop.example", AppUtils.getHostFromUrl("https://www.shop.example/p?id=1"));
        assertEquals("www_shop_example", AppUtils.toPreferenceKey("WWW.Shop.example"));
        assertEquals(2, AppUtils.countOccurrences(".", "1.234.5"));
        assertEquals(3, AppUtils.countSpecialChars("R$ 5,-"));
        // The float nearest 2.675 lies just below it, yet exactly 2.68 is expected.
        assertEquals(2.68f, AppUtils.roundFloat(2.675f, 2), 0f);
        // BigDecimal equality includes scale, so the result must carry exactly two decimals.
        assertEquals(new BigDecimal("2.68"), AppUtils.roundToBigDecimal(2.675f, 2));
        assertEquals(1000000L, AppUtils.getCalendar(1000).getTimeInMillis());
        assertEquals(-AppUtils.nowInSeconds(false), AppUtils.nowInSeconds(true));
        assertEquals(10f, AppUtils.dpToPx(app, 10), 0f);
    }
}
