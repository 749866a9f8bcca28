/*
 * Covers the refresh paths of the list. A full update run reads each product page's title and
 * price metadata, stores them or an error code, broadcasts its progress and ends with
 * FINISHED_ALL. A second pull within the limit is refused, and the spinner follows the progress
 * broadcasts. The service sets a one-shot update alarm again on each run, and the sync_frequency
 * preference controls it. Products are seeded with storeProduct, and the service runs through
 * runServices, whose returned service is checked for its foreground notification.
 */
package com.belrenor.fluctuate.presentation.trackingList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.belrenor.fluctuate.AppHarness;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.sync.ProductSync;
import com.belrenor.fluctuate.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

public class RefreshTest extends AppHarness {

    @Test
    public void aFullRefreshUpdatesEveryProductAndEndsWithFinishedAll() throws Exception {
        pages.put("/a", productPage("Kettle", "10.50", "USD"));
        // The price uses a dot for grouping and a comma for decimals, as the EUR currency expects,
        // and must be stored as 1299.00.
        pages.put("/b", "<html><head><title>Toaster</title><meta property=\"product:price:amount\" content=\"1.299,00\">"
                + "<meta property=\"product:price:currency\" content=\"EUR\"></head></html>");
        storeProduct(1, "old", "1", "USD", url("/a"));
        storeProduct(2, "old", "1", "EUR", url("/b"));
        // The user agent set here must be the one the server records for the fetches.
        AppUtils.setUserAgent(app, "PriceCheck/1.0");
        TrackingListFragment fragment = startList().fragment;
        // The run must go to the foreground with notification id 1.
        assertEquals(1, shadowOf(runServices()).getLastForegroundNotificationId());

        assertEquals("Kettle", product(1).getName());
        assertEquals("10.50", product(1).getPrice());
        assertEquals("Toaster", product(2).getName());
        assertEquals("1299.00", product(2).getPrice());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The first broadcast marks a product being updated, and the last one must be
        // FINISHED_ALL.
        assertEquals("fluctuate.ACTION_UPDATING_PRODUCT", broadcasts.get(0).getAction());
        assertEquals("fluctuate.FINISHED_ALL", broadcasts.get(broadcasts.size() - 1).getAction());
        TextView price = fragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.price);
        assertEquals("$10.50", price.getText().toString());
        assertEquals("PriceCheck/1.0", userAgentSeen);
    }

    @Test
    public void aPageWithoutAPriceOrThatCantBeFetchedStoresAnError() throws Exception {
        pages.put("/noprice", "<html><head><title>Nothing here</title></head></html>");
        storeProduct(1, "Vase", "5", "USD", url("/noprice"));
        storeProduct(2, "Lamp", "6", "USD", url("/gone"));
        startList();
        runServices();
        // A page without price metadata keeps the old price and stores ERROR_NO_PRICE; an address
        // with no page stores ERROR_FETCH.
        assertEquals(ProductSync.ERROR_NO_PRICE, product(1).getError());
        assertEquals("5", product(1).getPrice());
        assertEquals(ProductSync.ERROR_FETCH, product(2).getError());
    }

    @Test
    public void aSecondPullWithin45SecondsShowsTheLimitAndTheSpinnerFollowsTheService() throws Exception {
        TrackingActivity activity = startList();
        // Clears the services started by the list's own start, so the next check sees only the one
        // started by the pull.
        shadowOf(app).clearStartedServices();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The refresh listener is read from the private mListener field so that the pull can be
        // triggered without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);

        pull.onRefresh();
        assertNotNull(shadowOf(app).getNextStartedService());
        // A second pull right after the first falls within the 45-second limit, so no service
        // starts and a toast says so.
        pull.onRefresh();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.refresh_limit), ShadowToast.getTextOfLatestToast());

        // The spinner follows the broadcasts: it turns on for a product update and off at
        // FINISHED_ALL.
        app.sendBroadcast(new Intent("fluctuate.ACTION_UPDATING_PRODUCT"));
        idle();
        assertTrue(swipe.isRefreshing());
        app.sendBroadcast(new Intent("fluctuate.FINISHED_ALL"));
        idle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void theServiceSetsTheOneShotAlarmAgainAndSyncFrequencyMinusOneTurnsItOff() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        startList();
        // The alarm set at start is cancelled first, so finding one afterwards shows that the run
        // itself set a new one.
        alarms.cancel(AppUtils.getUpdateIntent(app));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        runServices();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_frequency", "30").apply();
        AppUtils.scheduleUpdate(app);
        // sync_frequency is in minutes: 30 × 60000 ms puts the alarm 1,800,000 ms after the
        // current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // A value of -1 cancels the alarm and sets none.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_frequency", "-1").apply();
        AppUtils.scheduleUpdate(app);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
