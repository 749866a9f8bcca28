/*
 * Tests how a product link reaches the tracking list: from the clipboard on start or through the
 * add button, from shared text, or through TrackingListFragment.startSearch. A link to a site
 * marked true in the user's Firebase record, or to a supported site, is fetched by the lookup
 * service and shown in the popup. There, correct stores the product, wrong forgets the site and
 * cancel drops it. Any other link, and any lookup that fails, opens in WebViewActivity. The
 * pending lookup is kept as product 0 and a confirmed one becomes product 1, which the tests check
 * through product(). Pages come from the local server in AppHarness, and runServices must be
 * called before the started lookup service does its work.
 */
package com.belrenor.fluctuate.presentation.trackingList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belrenor.fluctuate.AppHarness;
import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.DataStore.ProductHistory;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.WebViewActivity;
import com.belrenor.fluctuate.adapter.ItemTouchCallback;
import com.belrenor.fluctuate.database.DatabasePaths;
import com.belrenor.fluctuate.util.AppUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

public class AddProductTest extends AppHarness {

    private DatabaseReference siteRecord(String key) {
        // The record lives under the database root at private/<uid>/<site key>, so a user must be
        // signed in before this is called.
        return FirebaseDatabase.getInstance().getReference(DatabasePaths.getRoot()).child("private")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(key);
    }

    private boolean exists(DatabaseReference reference) {
        // A one-element array lets the anonymous listener write the result, since a captured local
        // variable must be effectively final.
        final boolean[] exists = new boolean[1];
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                exists[0] = dataSnapshot.exists();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // idle() runs before the result is read so that the single-value callback has been
        // delivered; a cancelled read leaves the result false.
        idle();
        return exists[0];
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void assertOpensInWebView(Activity activity, String url, String host) {
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra(WebViewActivity.EXTRA_URL));
        assertEquals(host, web.getStringExtra(WebViewActivity.EXTRA_HOST));
    }

    /** Looks the page up through the fragment and runs the service, as far as the popup. */
    private TrackingListFragment lookUp(String path) throws Exception {
        // The caller must already have started the list, since the fragment is taken from it.
        TrackingListFragment fragment = list.get().fragment;
        fragment.startSearch(url(path));
        idle();
        runServices();
        return fragment;
    }

    @Test
    public void copiedLinkOfAKnownSiteIsLookedUpAndAdded() throws Exception {
        // The short link redirects, so the stored URL must be the final /p1 address, not the
        // copied one.
        pages.put("/short", "redirect:/p1");
        pages.put("/p1", productPage("Red Kettle", "$1,234.50", "USD"));
        siteRecord("localhost").setValue(true);
        // Only the link inside the copied text is picked up; the words around it are ignored.
        copy("look at " + url("/short"));
        TrackingListFragment fragment = startList().fragment;
        runServices();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) offer.findViewById(R.id.message)).getText().toString();
        // The offer names the site's host; the message is also passed as the assertion text so
        // that a failure shows it.
        assertTrue(message, message.contains("localhost"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runServices();

        assertEquals(View.VISIBLE, fragment.autoLayout.getVisibility());
        assertEquals("Red Kettle", fragment.nameView.getText().toString());
        // $1,234.50 from the page is parsed to 1234.50 and shown without its grouping comma.
        assertEquals("$1234.50", fragment.priceView.getText().toString());
        assertEquals(url("/p1"), product(0).getUrl());

        // Correct turns pending entry 0 into stored product 1, writes its first history price and
        // hides the popup.
        fragment.correctButton.performClick();
        idle();
        assertNull(product(0));
        assertEquals("Red Kettle", product(1).getName());
        try (Realm db = Realm.getDefaultInstance()) {
            assertNotNull(db.where(ProductHistory.class).equalTo("productId", 1).equalTo("price", "1234.50").findFirst());
        }
        assertEquals(1, fragment.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, fragment.autoLayout.getVisibility());
    }

    @Test
    public void noKeepsALinkFromBeingOfferedOnResumeButTheButtonOffersIt() {
        copy(url("/p2"));
        TrackingActivity activity = startList();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Rejecting stores the URL, which is why the resume below does not offer the same link
        // again.
        assertEquals(url("/p2"), AppUtils.getRejectedUrl(app));

        list.pause().resume();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The add button still offers the clipboard link even though it was rejected.
        activity.fab.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theButtonSaysSoWhenTheClipboardHoldsNoLink() {
        copy("no link here");
        startList().fab.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tracking_list_dialog_no_url_found_message), dialog.getContentView().getText().toString());
    }

    @Test
    public void sharedTextWithALinkStartsTheLookupAndWithoutOneSaysSo() throws Exception {
        pages.put("/p3", productPage("Teapot", "9.99", "GBP"));
        siteRecord("localhost").setValue(true);
        TrackingActivity activity = startList(share("Have a look: " + url("/p3")));
        runServices();
        assertEquals("Teapot", activity.fragment.nameView.getText().toString());
        // GBP 9.99 is shown with the pound symbol.
        assertEquals("£9.99", activity.fragment.priceView.getText().toString());

        startList(share("nothing to see"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tracking_list_dialog_shared_no_url_found_message), dialog.getContentView().getText().toString());
    }

    @Test
    public void aSupportedSiteIsLookedUpWithoutARecord() throws Exception {
        pages.put("/itm/1", productPage("Desk Lamp", "20", "EUR"));
        // Requests for other hosts go to the local server, as to a proxy.
        System.setProperty("http.proxyHost", "localhost");
        // The finally block clears both properties so that tests run after this one are not sent
        // through the local server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            TrackingActivity activity = startList(share("http://www.ebay.com/itm/1"));
            runServices();
            assertEquals("Desk Lamp", activity.fragment.nameView.getText().toString());
            // EUR 20 is formatted with two decimals and a comma decimal mark.
            assertEquals("€20,00", activity.fragment.priceView.getText().toString());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aSiteNeitherSupportedNorKnownOpensInTheWebView() {
        // localhost has no record in this test and is not a supported site, so nothing is looked
        // up and no pending product appears.
        TrackingActivity activity = startList(share(url("/p4")));
        assertOpensInWebView(activity, url("/p4"), "localhost");
        assertNull(product(0));
    }

    @Test
    public void aLookupThatFailsOpensInTheWebView() throws Exception {
        siteRecord("localhost").setValue(true);
        startList();
        // /missing has no page, so the fetch fails.
        lookUp("/missing");
        assertOpensInWebView(list.get(), url("/missing"), "localhost");
        assertNull(product(0));

        // A page that redirects to itself must also end in the web view rather than looping
        // without end.
        pages.put("/loop", "redirect:/loop");
        lookUp("/loop");
        assertOpensInWebView(list.get(), url("/loop"), "localhost");
    }

    @Test
    public void wrongForgetsTheSiteAndOpensInTheWebView() throws Exception {
        pages.put("/p6", productPage("Mug", "4", "USD"));
        siteRecord("localhost").setValue(true);
        startList();
        TrackingListFragment fragment = lookUp("/p6");
        try (Realm db = Realm.getDefaultInstance()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    // The pending product is given the site key, and that key decides which record
                    // wrong deletes.
                    product(0).setFirebaseKey("localhost");
                }
            });
        }
        fragment.wrongButton.performClick();
        assertOpensInWebView(list.get(), url("/p6"), "localhost");
        assertFalse(exists(siteRecord("localhost")));
        assertNull(product(0));
    }

    @Test
    public void cancelTheOverlayAndTheCloseMarkDropTheLookup() throws Exception {
        pages.put("/p5", productPage("Clock", "15", "USD"));
        siteRecord("localhost").setValue(true);
        TrackingListFragment fragment = startList().fragment;
        // The same lookup is repeated for each of the three controls, and each one must drop the
        // pending product and hide the popup.
        for (View view : new View[]{fragment.cancelButton, fragment.overlay, fragment.closeView}) {
            lookUp("/p5");
            assertEquals(View.VISIBLE, fragment.autoLayout.getVisibility());
            view.performClick();
            idle();
            assertNull(product(0));
            assertEquals(View.GONE, fragment.autoLayout.getVisibility());
        }

        // Cancelled while the link is still being resolved, the lookup goes no further.
        fragment.startSearch(url("/p5"));
        fragment.overlay.performClick();
        idle();
        runServices();
        assertNull(product(0));
        assertEquals(View.GONE, fragment.autoLayout.getVisibility());
    }

    @Test
    public void aSwipedProductComesBackWithUndoOrIsPurgedAtTheNextStart() {
        storeProduct(1, "Kettle", "12.5", "EUR", url("/k"));
        try (Realm db = Realm.getDefaultInstance()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    // Writes a history entry at 12.5 for product 1, which the purge at the next
                    // start must remove along with the product.
                    AppUtils.saveProduct(db, 1, "12.5");
                }
            });
        }
        TrackingListFragment fragment = startList().fragment;
        RecyclerView.ViewHolder row = fragment.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Kettle", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("€12,50", ((TextView) row.itemView.findViewById(R.id.price)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.itemView.findViewById(R.id.icon)).getDrawable());

        // onSwiped is called directly instead of simulating a drag gesture.
        ItemTouchCallback swipe = new ItemTouchCallback(fragment.adapter);
        swipe.onSwiped(row, ItemTouchHelper.LEFT);
        idle();
        // The swipe removes the row at once and shows the empty view; the snackbar's action undoes
        // it.
        assertEquals(0, fragment.adapter.getItemCount());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        fragment.container.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(1, fragment.adapter.getItemCount());

        // This time no undo is clicked, so the restart below must purge the product and its whole
        // history.
        swipe.onSwiped(fragment.recyclerView.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        startList();
        assertNull(product(1));
        try (Realm db = Realm.getDefaultInstance()) {
            assertEquals(0, db.where(ProductHistory.class).equalTo("productId", 1).findAll().size());
        }
    }
}
