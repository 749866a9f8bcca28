/*
 * Drives the prompts TrackingActivity can show on start, and the AppUtils helpers behind them: the
 * rating dialog on the tenth open, the overlay-permission dialog and its notification, the
 * critical-update dialog, the open-count prompt, the saved-amount total and image loading. Each
 * prompt is set up by writing the default shared preferences first and then starting the list
 * through AppHarness, so the stored values decide what that start shows. Intent handling is tested
 * twice where it matters. The first time Robolectric resolves every intent; the second time
 * follows checkActivities(true), so an intent with no registered handler fails and the code must
 * fall back to a toast or another link. The latest dialog is read afresh through dialog(), since
 * each step of a prompt may replace the one shown.
 */
package com.belrenor.fluctuate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;
import com.belrenor.fluctuate.util.AppUtils;
import com.bumptech.glide.Glide;

import org.joda.money.Money;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

public class PromptsTest extends AppHarness {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.belrenor.fluctuate";

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the app for the tenth time, rates it and returns the dialog that follows. */
    private MaterialDialog rateOnTheTenthOpen(int stars) {
        // The start itself counts as an open, so storing 9 makes this the tenth open, which is
        // when the rating dialog appears.
        prefs().edit().putInt("num_opened", 9).apply();
        startList();
        assertEquals(app.getString(R.string.rate_app_title), dialog().getTitleView().getText().toString());
        ((RatingBar) dialog().getCustomView().findViewById(R.id.rating)).setRating(stars);
        // Submitting the rating replaces the dialog, so the caller gets the follow-up dialog
        // chosen by the star count.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        return dialog();
    }

    @Test
    public void fiveStarsOfferTheStorePage() {
        rateOnTheTenthOpen(5).getActionButton(DialogAction.POSITIVE).performClick();
        // With five stars, the follow-up dialog's positive button opens the web store page for the
        // app's package.
        assertEquals(STORE_PAGE, shadowOf(list.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void fewerStarsAskForFeedbackForAnEmailAppOrSayThereIsNone() {
        MaterialDialog feedback = rateOnTheTenthOpen(3);
        feedback.getInputEditText().setText("More shops, please");
        feedback.getActionButton(DialogAction.POSITIVE).performClick();
        Intent mail = shadowOf(list.get()).getNextStartedActivity();
        // With three stars the follow-up asks for feedback, and sending it starts a mailto: intent
        // that carries the typed text.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("More shops, please", mail.getStringExtra(Intent.EXTRA_TEXT));

        // From here on, starting an activity that nothing can handle fails, so the mail intent has
        // no taker and the toast saying there is no email app must appear instead.
        shadowOf(app).checkActivities(true);
        feedback = rateOnTheTenthOpen(2);
        feedback.getInputEditText().setText("Slow");
        feedback.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.feedback_no_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheOverlayPermissionADialogOffersTheSettingsScreenOrSaysItIsMissing() {
        // With the overlay permission denied, the list shows a dialog whose positive button opens
        // the system overlay settings.
        ShadowSettings.setCanDrawOverlays(false);
        TrackingActivity activity = startList();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).checkActivities(true);
        startList();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.overlay_activity_not_found), ShadowToast.getTextOfLatestToast());

        // The null check shows that starting the list did not post notification 5; calling
        // canDrawOverlays with true as its second argument posts it when the permission is
        // missing.
        assertNull(shadowOf(notifications()).getNotification(5));
        assertFalse(AppUtils.canDrawOverlays(app, true));
        assertNotNull(shadowOf(notifications()).getNotification(5));
    }

    @Test
    public void aNewerCriticalVersionShowsTheUpdateDialogAndNotifiesOnce() {
        // A stored critical version newer than the app's own makes the start show the out-of-date
        // dialog and post notification 12.
        prefs().edit().putString("latest_critical_update", "3.3.0.0").apply();
        TrackingActivity activity = startList();
        assertEquals(app.getString(R.string.out_of_date_title), dialog().getTitleView().getText().toString());
        assertNotNull(shadowOf(notifications()).getNotification(12));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // With every intent resolvable, the update button opens the market: link.
        assertEquals("market://details?id=com.belrenor.fluctuate", shadowOf(activity).getNextStartedActivity().getDataString());

        // Without a store app the web page opens; the notification is not posted again.
        notifications().cancelAll();
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web store page has a handler now, so the market: link fails and the button must
        // fall back to opening the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        activity = startList();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        // The notifications were cancelled before this start, so the null result shows the start
        // did not post the update notification again.
        assertNull(shadowOf(notifications()).getNotification(12));

        // A newer version written with fewer parts is newer too.
        MaterialDialog shown = dialog();
        prefs().edit().putString("latest_critical_update", "4.0").apply();
        startList();
        assertNotSame(shown, dialog());
        assertEquals(app.getString(R.string.out_of_date_title), dialog().getTitleView().getText().toString());
    }

    @Test
    public void theSeventhOpenOfAFreshInstallShowsTheOpenCountPrompt() {
        // Storing 6 makes this start the seventh open.
        prefs().edit().putInt("num_opened", 6).apply();
        TrackingActivity activity = startList();
        assertTrue(activity.dialog.isShowing());
        assertEquals(app.getString(R.string.open_count_title), activity.dialog.getTitleView().getText().toString());

        // The start above raised the count to 7, so 6 is written back; with history recorded, the
        // seventh open shows no prompt and the activity's dialog stays null.
        prefs().edit().putInt("num_opened", 6).apply();
        AppUtils.setHasHistory(app, true);
        assertNull(startList().dialog);
    }

    @Test
    public void theAmountSavedAddsUpInItsCurrencyAndIsShown() {
        AppUtils.resetAmountSaved(app);
        // Only the first amount counts: the negative USD amount and the EUR amount leave the total
        // at USD 5.25, which the list shows with the dollar symbol.
        AppUtils.addAmountSaved(app, Money.parse("USD 5.25"));
        AppUtils.addAmountSaved(app, Money.parse("USD -2"));
        AppUtils.addAmountSaved(app, Money.parse("EUR 3"));
        assertEquals(Money.parse("USD 5.25"), AppUtils.getAmountSaved(app));
        assertEquals("Saved: $5.25", ((TextView) startList().findViewById(R.id.saved)).getText().toString());
    }

    @Test
    public void iconsFallBackToThePlaceholderAndImagesShowWhenLoadedUnlessSkipped() throws Exception {
        // Reading the bytes as ISO-8859-1 maps each byte to exactly one char, so the PNG's bytes
        // survive being held as a String.
        pages.put("/img.png", new String(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_placeholder.png")), "ISO-8859-1"));
        TrackingActivity activity = startList();
        ImageView icon = activity.findViewById(R.id.imageViewIcon);
        ImageView image = activity.findViewById(R.id.productImg);
        // As in the lookup popup, where both are shown.
        activity.findViewById(R.id.autoLayout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.detailsContainer).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.iconLayout).setVisibility(View.VISIBLE);

        // The .invalid host never resolves, so the icon must still end up with the placeholder
        // drawable.
        AppUtils.loadIcon("https://nowhere.invalid/p", icon, Glide.with(activity), activity);
        AppUtils.loadImage(url("/img.png"), image, Glide.with(activity), true, null, activity);
        // Glide loads asynchronously, so the loop polls up to 500 times, 10 ms apart, until the
        // image has a drawable.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(icon.getDrawable());

        requested.clear();
        // With images limited to Wi-Fi and the active network set to mobile, loadImage must hide
        // the image at once and send no request; the 200 ms wait gives a stray request time to
        // show up in the recorded list.
        prefs().edit().putBoolean("images_wifi_only", true).apply();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // The query string makes this a different URL from the first load.
        AppUtils.loadImage(url("/img.png?again"), image, Glide.with(activity), true, null, activity);
        assertEquals(View.GONE, image.getVisibility());
        Thread.sleep(200);
        assertTrue(requested.isEmpty());
    }
}
