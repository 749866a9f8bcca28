/*
 * Covers the first start of the list. With a user signed in, the start shows the empty view,
 * counts the open, schedules the update alarm and starts a refresh. With nobody signed in, the
 * list hands over to onboarding, whose sign-in button signs in and returns to the list. Both paths
 * go through startList from AppHarness, and the signed-out case builds OnboardActivity from the
 * intent the list started.
 */
package com.belrenor.fluctuate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;
import com.belrenor.fluctuate.sync.UpdateProductsService;
import com.belrenor.fluctuate.util.AppUtils;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void theListStartsEmptyCountsTheOpenSetsTheAlarmAndRefreshes() {
        TrackingActivity activity = startList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        // The count starts from zero on a fresh install, so one start gives 1.
        assertEquals(1, AppUtils.getOpenCount(app));
        assertEquals(4, AppUtils.getWhitelistCount(app, "www_amazon_com"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(UpdateProductsService.class.getName(), refresh.getComponent().getClassName());
        // The service is started with no ID extra, which asks for a refresh of every product
        // rather than a single one.
        assertFalse(refresh.hasExtra("ID"));
    }

    @Test
    public void withNobodySignedInTheListOpensOnboardingWhichSignsInAndReturns() {
        FirebaseAuth.getInstance().signOut();
        TrackingActivity list = startList();
        // The list does not stay open for a signed-out user: it finishes and starts onboarding.
        assertTrue(list.isFinishing());
        Intent onboarding = shadowOf(list).getNextStartedActivity();
        assertEquals(OnboardActivity.class.getName(), onboarding.getComponent().getClassName());

        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, onboarding).setup().get();
        onboard.findViewById(R.id.signIn).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(TrackingActivity.class.getName(), shadowOf(onboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboard.isFinishing());
    }
}
