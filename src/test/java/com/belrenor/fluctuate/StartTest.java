package com.belrenor.fluctuate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;
import com.belrenor.fluctuate.presentation.trackingList.TrackingListFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void listStartsEmptyWithTheAlarmSet() {
        FirebaseAuth.getInstance().signInAnonymously();
        TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackingListFragment fragment = (TrackingListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.emptyView).getVisibility());
        AlarmManager alarm = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarm).getNextScheduledAlarm());
    }
}
