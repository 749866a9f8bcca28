/*
 * Shows the user's tracked products from a live Realm query and runs the flow that adds a new
 * product from a shared or copied link. A link from a share intent, the clipboard or the floating
 * button goes to startSearch, which shows a loading popup and resolves redirects on a background
 * task. searchUrl then checks the host against the remote-config sites and the user's private
 * Firebase entry, stores a temporary product with id 0 and asks UpdateProductsService to fetch it.
 * The service's FINISHED_TEMP broadcast reaches stopReceiver, which calls setupTempProduct so the
 * user can confirm, reject or cancel the fetched name, price and image. The busy flag, the id-0
 * row and the popup's visibility are shared across these callbacks, and the row is deleted on
 * pause, on resume and by each popup button. Startup asks the same service to update all products,
 * and pull-to-refresh does so only when AppUtils reports the refresh overdue.
 */
package com.belrenor.fluctuate.presentation.trackingList;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.belrenor.fluctuate.DataStore;
import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.DataStore.ProductHistory;
import com.belrenor.fluctuate.Logger;
import com.belrenor.fluctuate.OnboardActivity;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.WebViewActivity;
import com.belrenor.fluctuate.adapter.ItemTouchCallback;
import com.belrenor.fluctuate.adapter.TrackingListAdapter;
import com.belrenor.fluctuate.database.DatabasePaths;
import com.belrenor.fluctuate.sync.ProductSync;
import com.belrenor.fluctuate.sync.UpdateProductsService;
import com.belrenor.fluctuate.util.AppUtils;
import com.belrenor.fluctuate.util.RemoteConfigHelper;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.joda.money.CurrencyUnit;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Must be hosted by TrackingActivity: onCreateView casts getActivity() to it and reads its fab,
 * dialog, showRefreshLimit and showOpenCountPrompt, so any other host fails with a
 * ClassCastException.
 */
public class TrackingListFragment extends Fragment {

    /**
     * Returns the instance created in onCreateView, so it is null until the view has been created.
     */
    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    FirebaseAnalytics analytics;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Opened in onCreateView and closed in onDestroyView, and onResume reopens it when closed.
     * trackedProducts and the adapter read their rows through this instance.
     */
    Realm realm;
    private DatabaseReference databaseRef;
    public TrackingActivity activity;
    private View detailsContainer;
    View emptyView;
    TextView nameView;
    TextView priceView;
    TextView letterView;
    ImageView productImage;
    Button correctButton;
    Button wrongButton;
    Button cancelButton;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Live results of rows where temp and tempDeleted are both false. Realm keeps them current as
     * rows change, which is how a confirmed product appears in the list without a new query.
     */
    RealmResults<ItemEntry> trackedProducts;
    /**
     * Firebase uid filled by checkUser. It stays as it was when nobody is signed in, and searchUrl
     * and deleteById put it in the path private/<userId>.
     */
    String userId;
    CoordinatorLayout container;
    FloatingActionButton fabButton;
    RecyclerView recyclerView;
    TrackingListAdapter adapter;
    /**
     * Reset to false in onResume before handleShareIntent. The share handler sets it when it has
     * consumed shared text, and onResume then skips the clipboard check for that resume.
     */
    boolean fromShare = false;
    /**
     * Guards FINISHED_TEMP handling in stopReceiver. The comment on the receiver says when it is
     * set and when it is cleared.
     */
    boolean busy = false;
    /**
     * Both dialogs are kept so canShowDialog can tell whether one is open and hold back a new URL
     * offer while it is.
     */
    AlertDialog urlFoundDialog;
    AlertDialog permissionDialog;
    /**
     * Host of the last URL handled, written by extractUrl and searchUrl. It is read when
     * searchUrl's failure path or setupTempProduct's error path opens WebViewActivity.
     */
    String host;
    View autoLayout;
    ImageView iconImage;
    View iconLayout;
    View loadingView;
    /**
     * Last ResolveUrlTask started by startSearch. cancelRefresh cancels it with interruption when
     * the user cancels the popup.
     */
    AsyncTask refreshTask;
    View closeView;
    View overlay;
    Toolbar toolbar;
    /**
     * YourMarkerView reads its size to decide whether a highlighted point is the last one in the
     * series.
     */
    ArrayList<Entry> chartEntries;
    Typeface regularFont;
    Typeface boldFont;
    /**
     * Starts as the bundled string resource and is replaced by the remote-config value when the
     * fetch completes, whether it succeeded or not. searchUrl tests the host's preference key
     * against it.
     */
    String supportedSites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.doNothing(getContext());
        // Opened before setupRecyclerView runs, because that method builds the live query and the
        // adapter on this instance.
        realm = Realm.getDefaultInstance();
        Log.d("METHODS", "ONCREATE");
        View rootView = inflater.inflate(R.layout.fragment_tracking, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // When nobody is signed in, checkUser starts OnboardActivity and finishes the activity,
        // but the rest of this setup still runs in the same call.
        checkUser();
        fetchRemoteConfig();

        // Incremented once for each view creation. That count is what the prompt checks further
        // down compare against.
        AppUtils.incrementOpenCount(getActivity());
        // When overlay drawing is not permitted, the dialog shown is stored in permissionDialog,
        // so canShowDialog holds back URL offers while it is up.
        if (!AppUtils.canDrawOverlays(getActivity(), false)) {
            showOverlayPermissionDialog();
        }
        // Seeds the whitelist only once. Each line of the asset becomes an entry with the fixed
        // count 4, and then a flag marks the seeding as done. The flag is set even when reading
        // failed partway, so a failed read is not tried again on the next start.
        if (!AppUtils.isInitWhitelist(getContext())) {
            try (InputStream is = getContext().getAssets().open("whitelist_init.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                line = reader.readLine();
                while (line != null){
                    AppUtils.setWhitelistCount(getContext(), line, 4);
                    line = reader.readLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppUtils.setInitWhitelist(getContext());
        }
        regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        emptyView = rootView.findViewById(R.id.emptyView);
        // Root reference for the Firebase reads and writes here. searchUrl and deleteById append
        // private/<userId>/<key> to it.
        databaseRef = FirebaseDatabase.getInstance().getReference(DatabasePaths.getRoot());
        activity = ((TrackingActivity)getActivity());
        // The floating button belongs to the activity's layout. The scroll listener below hides
        // and shows it.
        fabButton = activity.fab;
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.colorPrimaryDefault);
        overlay = rootView.findViewById(R.id.overlay);
        this.container = (CoordinatorLayout) rootView.findViewById(R.id.container);
        // Must run after recyclerView, container and emptyView have been found, since it binds the
        // adapter and the empty view to them.
        setupRecyclerView();
        // Registers stopReceiver for the four broadcast actions. onPause unregisters it, and
        // onResume and pull-to-refresh register it again.
        registerReceivers();
        // Scheduling of background updates is left to AppUtils with the application context, so
        // the schedule does not hold a reference to this activity.
        AppUtils.scheduleUpdate(getContext().getApplicationContext());
        // Refresh on startup
        refreshAll();
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Manual refresh is rate limited. When AppUtils says the refresh is not yet
                // overdue, the activity shows its limit notice and the spinner stops at once.
                if (AppUtils.isRefreshOverdue(getContext())) {

                    // Registers the receiver again before the refresh starts, so
                    // ACTION_UPDATING_PRODUCT and FINISHED_ALL reach it and can drive the spinner.
                    registerReceivers();

                    refreshAll();
                    // Saves this refresh time for the next overdue check. stopRefreshDelayed then
                    // ends the spinner after 8 seconds even if FINISHED_ALL never arrives.
                    AppUtils.saveRefreshTimeM(getContext());
                    stopRefreshDelayed();
                } else {
                    activity.showRefreshLimit();
                    swipeContainer.setRefreshing(false);
                }


            }
        });

        // These views make up the confirmation popup: startSearch shows it in its loading state,
        // setupTempProduct shows it with details, and hideAutoLayout hides it.
        nameView = (TextView)rootView.findViewById(R.id.textView4);
        priceView = (TextView)rootView.findViewById(R.id.textView5);
        autoLayout = rootView.findViewById(R.id.autoLayout);
        detailsContainer = rootView.findViewById(R.id.detailsContainer);
        loadingView = rootView.findViewById(R.id.loadingView);

        correctButton = (Button)rootView.findViewById(R.id.btnCorrect);
        cancelButton = (Button)rootView.findViewById(R.id.btnCancel);
        wrongButton = (Button)rootView.findViewById(R.id.btnWrong);
        iconImage = (ImageView) rootView.findViewById(R.id.imageViewIcon);
        iconLayout = rootView.findViewById(R.id.iconLayout);
        letterView = (TextView) rootView.findViewById(R.id.letterTv);
        productImage = (ImageView) rootView.findViewById(R.id.productImg);
        closeView = rootView.findViewById(R.id.close);
        // Closing the popup also deletes the id-0 temporary product, so a FINISHED_TEMP that
        // arrives later finds nothing to show.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteTempProducts();
                hideAutoLayout();
            }
        });
        // Removes any id-0 row left from an earlier session before the list is shown.
        deleteTempProducts();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // A downward scroll (dy > 0) hides the button. Any other scroll, including a
                    // dy of 0, shows it again.
                    if (dy > 0){
                        activity.fab.hide();
                    } else {
                        activity.fab.show();
                    }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Rows flagged tempDeleted are removed for good here, together with the ProductHistory
        // rows whose productId matches. The list query already leaves these rows out. This work
        // uses its own Realm instance, which try-with-resources closes.
        try(Realm db = Realm.getDefaultInstance()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    for (ItemEntry product: db.where(ItemEntry.class).equalTo("tempDeleted", true).findAll()) {
                        // History is deleted first, while product.getId() can still be read,
                        // because the object is invalid after deleteFromRealm.
                        db.where(ProductHistory.class).equalTo("productId", product.getId()).findAll().deleteAllFromRealm();
                        product.deleteFromRealm();
                    }
                }
            });

        }

        // The counter was incremented above, so the first launch counts as 1. The equality tests
        // make each prompt appear on one launch only: the seventh for a fresh install and the
        // tenth for the rating dialog.
        int openCount = AppUtils.getOpenCount(getActivity());
        if (openCount == 7 && AppUtils.isFreshInstall(getActivity())) {
            activity.showOpenCountPrompt();
        }

        if (openCount == 10) {
            // Rating dialog. A rating of 5 or more offers to open the store listing, and any lower
            // rating offers to send feedback by email instead.
            new MaterialDialog.Builder(getContext())
                    .title(R.string.rate_app_title)
                    .customView(R.layout.rate_view, true)
                    .positiveText(getContext().getString(R.string.ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The rating bar comes from the custom rate_view layout. getRating
                            // returns a float, so 4.5 takes the feedback branch and only 5 or more
                            // reaches the store prompt.
                            final RatingBar rateBar = (RatingBar) dialog.getView().findViewById(R.id.rating);
                            if (rateBar.getRating() >= 5) {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.rate_play_store_title)
                                        .content(R.string.rate_play_store_desc)
                                        .negativeText(android.R.string.no)
                                        .positiveText(getContext().getString(android.R.string.yes))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Opens the store listing with a plain ACTION_VIEW
                                                // intent, which leaves the choice of handler to the
                                                // system.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.belrenor.fluctuate"));
                                                startActivity(intent);
                                            }
                                        })
                                        .show();
                            } else {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.menu_feedback)
                                        .content(R.string.feedback_desc)
                                        .negativeText(android.R.string.no)
                                        .positiveText(getContext().getString(android.R.string.yes))
                                        .inputType(InputType.TYPE_CLASS_TEXT)
                                        .input(
                                                getResources().getString(R.string.menu_feedback),
                                                null,
                                                new MaterialDialog.InputCallback() {
                                                    @Override
                                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                                        // The typed feedback becomes the message body under
                                                        // a fixed subject. When no app can take the intent,
                                                        // the ActivityNotFoundException is caught and a
                                                        // toast explains that there is no email app.
                                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@support.example"});
                                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                                                        intent.putExtra(Intent.EXTRA_TEXT, input.toString());
                                                        try {
                                                            startActivity(intent);
                                                        } catch (android.content.ActivityNotFoundException ex) {
                                                            Toast.makeText(getActivity(),
                                                                    R.string.feedback_no_email,
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }).show();
                            }

                        }
                    })
                    .show();
        }


        // setupRecyclerView has already set the empty view once. This second update runs unless
        // the launching intent carries EXTRA_SKIP_EMPTY_CHECK.
        if (!getActivity().getIntent().hasExtra(TrackingActivity.EXTRA_SKIP_EMPTY_CHECK)) {
            updateEmptyView();
        }


        return rootView;
    }

    /**
     * Reads the signed-in Firebase user and copies its uid into userId. With nobody signed in it
     * starts OnboardActivity and finishes the host activity, leaving userId unchanged.
     */
    private void checkUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            userId = user.getUid();
        } else {
            // User is signed out
            startActivity(new Intent(getActivity(), OnboardActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Sets supportedSites from the bundled string right away, then fetches remote config in the
     * background. On completion the fetched values are activated only on success, but
     * supportedSites is read from the config either way. After a failed fetch it therefore holds
     * the defaults set through RemoteConfigHelper, or values activated earlier.
     */
    private void fetchRemoteConfig() {
        supportedSites = getContext().getString(R.string.supported_sites);
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
        RemoteConfigHelper.setDefaults(getContext(), config);

        config.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    config.activateFetched();
                } else {
                    Logger.log(ProductSync.class.getSimpleName(), "Fetch Failed");
                }
                supportedSites = config.getString("supported_sites");
                Logger.log(ProductSync.class.getSimpleName(), "Supported sites: " + supportedSites);
            }
        });
    }

    /**
     * Reads the id-0 temporary product that the update service filled and takes one of three
     * paths. A fetch error (error other than -1) deletes the row and opens the page in
     * WebViewActivity. A name and a price fill the popup and wire up its buttons. Anything else
     * leaves the popup as it is. busy is cleared on every return path, and stopReceiver then
     * decides whether to set it again.
     */
    public void setupTempProduct() {
        overlay.setVisibility(View.GONE);
        Log.d("METHODS", "setupTempProd");
        letterView.setVisibility(View.GONE);
        final ItemEntry product;
            try (Realm db = Realm.getDefaultInstance()) {
                product  = db.where(ItemEntry.class).equalTo("id", 0).findFirst();
            }

        // With no id-0 row the call only clears busy and leaves every view untouched.
        if (product == null) {
            busy = false;
            return;
        }
            // -1 marks a fetch without error. Any other value deletes the temporary row and sends
            // the user to the page itself, using the host remembered from the last URL handled.
            if (product.getError() != -1) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, product.getUrl());
                intent.putExtra(WebViewActivity.EXTRA_HOST, host);
                try (Realm db = Realm.getDefaultInstance()) {
                    db.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            product.deleteFromRealm();
                        }
                    });
                }
                Log.d(TrackingListFragment.class.getSimpleName(), "Reason:error");
                hideAutoLayout();
                startActivity(intent);
                busy = false;
                return;
            } else if (product.getName() != null && product.getPrice() != null) {
                if (!product.isValid()) {
                    busy = false;
                    return;
                }
                // If the row is deleted elsewhere while the popup is up, for example by
                // deleteTempProducts on pause or by the close button, the listener finds it
                // invalid and closes the popup.
                product.addChangeListener(new RealmChangeListener<RealmModel>() {
                    @Override
                    public void onChange(RealmModel element) {
                        if (!product.isValid()) {
                            hideAutoLayout();
                        }
                    }
                });
                // Switches the popup from the loading state that startSearch set to the details
                // state. stopReceiver later checks the visibility of autoLayout and
                // detailsContainer to decide whether busy stays set.
                autoLayout.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.VISIBLE);
                Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.popup_slide);
                autoLayout.startAnimation(slideUp);
                loadingView.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.VISIBLE);
                correctButton.setVisibility(View.VISIBLE);
                wrongButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                productImage.setVisibility(View.VISIBLE);
                // The image loads through AppUtils with a Glide request manager tied to this
                // fragment's lifecycle.
                AppUtils.loadImage(product.getImageUrl(), productImage, Glide.with(this), true, null, getContext());
                if (product == null) {
                    busy = false;
                    return;
                }
                // loadingView was set to GONE above, so showProductIcon does not return early and
                // shows the site icon.
                showProductIcon(product);
                nameView.setText(product.getName());
                // The price is formatted in the product's stored currency code.
                // CurrencyUnit.getInstance throws for a code that joda-money does not know.
                priceView.setText(AppUtils.formatPrice(product.getPrice(), CurrencyUnit.getInstance(product.getCurrencyCode()), getActivity().getApplicationContext()));
                // Confirming copies the temporary row into a detached object, gives it a new id
                // from AppUtils.nextPurchaseId, clears temp and stores it, then records its first
                // price and deletes the id-0 row. The new row then matches the list query and
                // shows up in trackedProducts. Both stored refresh times are also reset through
                // AppUtils.
                correctButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try (Realm db = Realm.getDefaultInstance()) {
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm db) {
                                    busy = false;
                                    if (!product.isValid()) {
                                        hideAutoLayout();
                                        return;
                                    }
                                    // copyFromRealm returns an unmanaged copy, so giving it a new
                                    // id does not change the id-0 row that is deleted below.
                                    ItemEntry itemEntry = db.copyFromRealm(product);
                                    itemEntry.setId(AppUtils.nextPurchaseId(db));
                                    itemEntry.setTemp(false);
                                    db.copyToRealmOrUpdate(itemEntry);
                                    AppUtils.saveProduct(db, itemEntry.getId(), itemEntry.getPrice());
                                    product.deleteFromRealm();
                                    adapter.notifyDataSetChanged();
                                    AppUtils.resetRefreshTimeM(getContext());
                                    AppUtils.resetRefreshTimeA(getContext());
                                }
                            });

                        }
                        hideAutoLayout();
                    }
                });
                // Rejecting removes the Firebase entry named by the product's firebaseKey when it
                // has one. It then deletes the temporary row and opens the page in
                // WebViewActivity, with the host taken from the product's own URL.
                wrongButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        busy = false;
                        if (!product.isValid()) {
                            hideAutoLayout();
                            return;
                        }
                        // The key and the URL are read here, before the row is deleted below,
                        // because a deleted Realm object can no longer be read.
                        deleteById(userId, product.getFirebaseKey(), product.getUrl());
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_URL, product.getUrl());
                        intent.putExtra(WebViewActivity.EXTRA_HOST, AppUtils.getHostFromUrl(product.getUrl()));
                        try (Realm db = Realm.getDefaultInstance()) {
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm db) {
                                    if (product.isValid()) {
                                        product.deleteFromRealm();
                                    }
                                }
                            });
                        }
                        hideAutoLayout();
                        startActivity(intent);
                    }
                });
                // Cancel also stops a pending ResolveUrlTask and deletes every id-0 row by query,
                // which works even when the captured product object is no longer valid.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        busy = false;
                        cancelRefresh();
                        try (Realm db = Realm.getDefaultInstance()) {
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm db) {
                                    db.where(ItemEntry.class)
                                            .equalTo("id", 0)
                                            .findAll()
                                            .deleteAllFromRealm();
                                }
                            });
                        }
                        hideAutoLayout();
                    }
                });
                // Tapping the dimmed overlay outside the popup does exactly what the Cancel button
                // does.
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelButton.callOnClick();
                    }
                });

                busy = false;
                return;
            }
        // Reached when error is -1 but the name or the price is still null. The popup keeps
        // whatever state startSearch left it in.
        busy = false;
    }

    /**
     * One receiver handles four broadcast actions. FINISHED_TEMP opens the confirmation popup only
     * while busy is false, then sets busy to true if the popup shows a product. Duplicate
     * FINISHED_TEMP broadcasts are ignored until the correct, wrong or cancel button, or onResume,
     * clears busy again. setupTempProduct clears busy on every path, so the assignment after the
     * call is what leaves it set.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("METHODS", "reciever");
            // ACTION_UPDATING_PRODUCT turns the spinner on and schedules it to stop 8 seconds
            // later, so it stops even when FINISHED_ALL does not arrive.
            if (intent.getAction().equals("fluctuate.ACTION_UPDATING_PRODUCT")) {
                    swipeContainer.setRefreshing(true);
                stopRefreshDelayed();
            } else if (intent.getAction().equals("fluctuate.FINISHED_SYNC")) {
                // nothing to do when a sync finishes
            } else if (intent.getAction().equals("fluctuate.FINISHED_ALL")) {
                    swipeContainer.setRefreshing(false);

            } else if (intent.getAction().equals("fluctuate.FINISHED_TEMP")) {
                // busy stays set only while the popup shows a product.
                if (!busy) {
                    setupTempProduct();
                    busy = autoLayout.getVisibility() == View.VISIBLE && detailsContainer.getVisibility() == View.VISIBLE;
            }

        }
    }
    };
    /**
     * Shows the site icon only once the popup has left its loading state. The placeholder is set
     * and then cleared before AppUtils loads the icon for the product URL.
     * Context.getDrawable(int) needs API 21 or later.
     */
    private void showProductIcon(ItemEntry product) {
        if (loadingView.getVisibility() != View.GONE) return;
        iconLayout.setVisibility(View.VISIBLE);
        iconImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_placeholder));
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setImageBitmap(null);

        AppUtils.loadIcon(product.getUrl(), iconImage, Glide.with(this), getContext());
    }

    /**
     * Cancels only the resolve task held in refreshTask, and leaves any work the update service
     * has already started alone. A cancelled AsyncTask skips onPostExecute, so searchUrl does not
     * run for that link.
     */
    private void cancelRefresh() {
        Log.d("METHODS", "stoprefresh");
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel(true);
        }
    }

    /**
     * The icon, the overlay and the product image are cleared on every call. The exit animation
     * runs only when autoLayout was visible, so a second call does not play it again.
     */
    public void hideAutoLayout() {
        Log.d("METHODS", "hideAuto");
        iconLayout.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        iconImage.setVisibility(View.GONE);
        productImage.setImageDrawable(null);
        if (autoLayout.getVisibility() != View.VISIBLE) return;
        autoLayout.setVisibility(View.GONE);
        Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_exit);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        autoLayout.startAnimation(slideDown);
    }


    /**
     * Builds the live query, marks any row that is not yet initialized as initialized, then sets
     * up the adapter, the layout manager and the touch helper. The ItemTouchCallback is given the
     * adapter, so touch gestures on rows are routed to it.
     */
    private void setupRecyclerView() {
        trackedProducts = realm.where(ItemEntry.class)
            .equalTo("temp", false)
                .equalTo("tempDeleted", false).findAll();
        updateEmptyView();
        // Each flag change runs in its own transaction on the fragment's realm. The query does not
        // filter on initialized, so changing the flag keeps the rows in trackedProducts.
        for (final ItemEntry product : trackedProducts) {
            if (!product.isInitialized()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm db) {
                        product.setInitialized(true);
                    }
                });
            }
        }

        adapter = new TrackingListAdapter(getActivity().getApplicationContext(), this.trackedProducts, container, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads the size of the live results, so calling it after a Realm change reflects the current
     * count, and an empty list shows emptyView.
     */
    public void updateEmptyView() {
        if (trackedProducts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to the calling thread's looper, so it has to be called on the main thread. Each call
     * posts its own stop 8000 ms later.
     */
    private void stopRefreshDelayed() {
        Handler delay = new Handler();
        delay.postDelayed(new Runnable() {
            public void run() {
                swipeContainer.setRefreshing(false);
            }
        }, 8000);
    }

    /**
     * getType() returns the MIME type, not the intent action. EXTRA_TEXT is removed so a later
     * onResume does not process the same share again. fromShare keeps that onResume from also
     * offering the clipboard URL.
     */
    private void handleShareIntent() {
        Log.d("METHODS", "SHARECHECK");
        Intent intent = getActivity().getIntent();
        String type = intent.getType();
        if (intent.getType() != null) {
            // Only text/plain shares are handled. Any other type returns with fromShare still
            // false, so onResume goes on to check the clipboard.
            if (type.equals("text/plain"))  {

                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text == null) {
                    return;
                }
                // Handle shared text data
                String url = extractUrl(text);
                getActivity().getIntent().removeExtra(Intent.EXTRA_TEXT);
                fromShare = true;
                // A share without a URL still counts as handled: a dialog explains that no URL was
                // found, and the clipboard is not offered on this resume.
                if (url == null) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.tracking_list_dialog_no_url_found_title)
                            .content(R.string.tracking_list_dialog_shared_no_url_found_message)
                            .negativeText(android.R.string.cancel)
                            .positiveText(getContext().getString(R.string.ok))
                            .show();
                } else {
                    startSearch(url);
                }
            }
        }
    }

    /**
     * Closes any open popup through Cancel, which also stops a pending resolve and deletes the
     * id-0 row, and then offers the URL from the clipboard. If the popup is still visible
     * afterwards, for example because no cancel listener has been set yet, the click does nothing
     * more. checkClipboard(false) ignores the remembered rejected URL, and a false result opens
     * the no-URL dialog.
     */
    public void fabClick() {
        cancelButton.callOnClick();
        deleteTempProducts();
        Log.d("METHODS", "FABCLICK");

        if (autoLayout.getVisibility() == View.VISIBLE) return;

        if (!checkClipboard(false)) {
            new MaterialDialog.Builder(getContext())
                    .title(R.string.tracking_list_dialog_no_url_found_title)
                    .content(R.string.tracking_list_dialog_no_url_found_message)
                                .positiveText(getContext().getString(R.string.ok))
                                .show();
        }

    }


    /**
     * Registers the same receiver for four separate filters. onPause unregisters it with a single
     * unregisterReceiver call, which removes every filter registered for that receiver.
     */
    public void registerReceivers() {
        Log.d("METHODS", "REG");
        // Sync complete
        getActivity().registerReceiver(stopReceiver,
                new IntentFilter("fluctuate.FINISHED_SYNC"));
        getActivity().registerReceiver(stopReceiver,
                new IntentFilter("fluctuate.FINISHED_ALL"));
        // Product update started
        getActivity().registerReceiver(stopReceiver,
                new IntentFilter("fluctuate.ACTION_UPDATING_PRODUCT"));
        getActivity().registerReceiver(stopReceiver,
                new IntentFilter("fluctuate.FINISHED_TEMP"));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
     * that is caught here. Deleting the temporary row means a FINISHED_TEMP that arrives after
     * resume finds no id-0 row to show.
     */
    @Override
    public void onPause() {
        Log.d("METHODS", "PAUSE");
        try {
            getActivity().unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        deleteTempProducts();
        super.onPause();
    }

    /**
     * Closes the Realm opened in onCreateView, which trackedProducts and the adapter's data read
     * through.
     */
    @Override
    public void onDestroyView() {
        realm.close();
        Log.d("METHODS", "DESTROY");
        super.onDestroyView();
    }

    /**
     * Resolves redirects off the main thread and passes the final URL to searchUrl on the main
     * thread. An exception or a null result keeps the original link, so searchUrl gets either the
     * input or its redirect target.
     */
    class ResolveUrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return resolveInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResolved(result);
        }

        protected String resolveInBackground(String... params) {
            Log.d("METHODS", "RSOLVE");
            String url = params[0];
            Log.d("URLSh", "Before " + url);
            String resolved;
            try {
                resolved = resolveRedirect(url, 0);
            } catch (Exception e) {
                resolved = url;
            }
            Log.d("URLSh", "After " + resolved);
            if (resolved == null) {
                return url;
            }
            return resolved;
        }

        protected void onResolved(String result) {
            Log.d("METHODS", "RESOVVEDONE");
            searchUrl(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Returns true when a URL offer was shown, or when another dialog is open and the clipboard is
     * left alone. Returns false when the clipboard is empty or not plain text, or holds no URL, or
     * when checkWhitelist is set and the URL matches the last rejected one. A NullPointerException
     * while reading the clip, such as from an item without text, counts as no URL.
     */
    public boolean checkClipboard(boolean checkWhitelist) {
        Log.d("METHODS", "CCIP");
        if (!canShowDialog()) return true; //returns true to prevent overwriting 'dialog' UI
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            String url = null;
            try {
                url = extractUrl(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
                return offerUrl(url, checkWhitelist);
            } catch (NullPointerException e ) {
                return false;
            }


        } else {
            return false;
        }
    }

    /**
     * Deletes every row with id 0, the slot that searchUrl uses for the product being looked up.
     * It opens its own Realm instance and runs a synchronous transaction, so the calling thread
     * waits for the write.
     */
    public void deleteTempProducts() {
        Log.d("METHODS", "DEL");
        try (Realm db = Realm.getDefaultInstance()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    db.where(ItemEntry.class).equalTo("id", 0).findAll().deleteAllFromRealm();
                }
            });
        }
    }

    /**
     * Recurses while the response carries a Location header and returns the first URL without one.
     * An IOException, also thrown past 20 redirects, propagates, and resolveInBackground then falls
     * back to the unresolved URL.
     */
    private String resolveRedirect(String link, int redirects) throws IOException {
        // Open connection to that url
        Log.d("METHODS", "CRAWL");
        // followRedirects(false) makes every hop visible, so its Location header can be read. Each
        // request uses the user agent that AppUtils supplies.
        Connection.Response response = Jsoup.connect(link)
                .userAgent(AppUtils.getUserAgent(getContext()))
                .followRedirects(false)
                .execute();
        System.out.println(response.statusCode() + " : " + link);
        // For a link that redirects twice, the calls run with redirects 0, 1 and 2, and the third
        // URL, which has no Location header, is returned. A relative Location value makes
        // Jsoup.connect throw, and resolveInBackground then keeps the starting URL.
        if (response.hasHeader("location")) {
            if (redirects == 20) {
                throw new IOException("Too many redirects: " + link);
            }
            return resolveRedirect(response.header("location"), redirects + 1);
        } else {
            return link;
        }
    }



    /**
     * Puts the popup in its loading state: the loading view is shown, the details and buttons are
     * hidden, and the overlay and panel appear with the slide animation. Any earlier id-0 row is
     * deleted first. The resolve task is stored in refreshTask so that Cancel can stop it.
     */
    public void startSearch(String link) {
        Log.d("METHODS", "USE");
        deleteTempProducts();
        loadingView.setVisibility(View.VISIBLE);
        detailsContainer.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        priceView.setVisibility(View.GONE);
        correctButton.setVisibility(View.GONE);
        wrongButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        iconImage.setVisibility(View.GONE);
        productImage.setVisibility(View.GONE);
        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.popup_slide);
        overlay.setVisibility(View.VISIBLE);
        autoLayout.setVisibility(View.VISIBLE);

        autoLayout.startAnimation(slideUp);
        refreshTask = new ResolveUrlTask().execute(link);


    }

    /**
     * checkUser runs first so userId is current before it forms part of the database path
     * private/<userId>/<preferenceKey>. A site listed in supportedSites starts a lookup without
     * looking at the snapshot. Otherwise a snapshot that passes the exists() check starts the same
     * lookup. Anything else opens the URL in WebViewActivity.
     */
    public void searchUrl(String url) {
        checkUser();
        Log.d("METHODS", "USEURL2");

        if (url != null) {
            Bundle params = new Bundle();
            params.putString("domain", AppUtils.getHostFromUrl(url));
            analytics.logEvent("use_url", params);
        }

        // host is overwritten here. The failure path below and setupTempProduct's error path read
        // it when they open WebViewActivity.
        host = AppUtils.getHostFromUrl(url);

        // The key serves both as the Firebase child name and as the text searched for in
        // supportedSites.
        String preferenceKey = AppUtils.toPreferenceKey(host);
        databaseRef.child("private").child(userId)
                .child(preferenceKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The single-value listener can fire after the fragment has been detached. Without
                // a context the result is dropped.
                if (getContext() == null) {
                    return;
                }

                boolean foundSite = false;
                CurrencyUnit defaultCurrency = AppUtils.getDefaultCurrencyUnit(getContext());

                // String.contains looks for the key anywhere in the whole supportedSites text.
                if (supportedSites.contains(preferenceKey)) {
                    // Id 0 marks the single temporary slot. temp true keeps the row out of
                    // trackedProducts, and copyToRealmOrUpdate replaces any earlier id-0 row.
                    final DataStore.ItemEntry product = new DataStore.ItemEntry();
                    product.setId(0);
                    product.setInitialized(false);
                    product.setActive(true);
                    product.setTemp(true);
                    product.setCurrencyCode(defaultCurrency.getCurrencyCode());
                    product.setUrl(url);
                    try (Realm db = Realm.getDefaultInstance()) {
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm db) {
                                db.copyToRealmOrUpdate(product);
                            }
                        });
                    }
                    // Asks UpdateProductsService to fetch id 0. Its FINISHED_TEMP broadcast later
                    // leads to setupTempProduct.
                    refreshProduct(0);
                    return;
                }

                if (dataSnapshot != null) {
                    if (dataSnapshot.exists()) {
                        // This branch deletes the old id-0 row before writing the new one. The
                        // supported-site branch relies on copyToRealmOrUpdate alone.
                        deleteTempProducts();
                        final DataStore.ItemEntry product = new DataStore.ItemEntry();
                        product.setId(0);
                        product.setInitialized(false);
                        product.setActive(true);
                        product.setTemp(true);
                        product.setCurrencyCode(defaultCurrency.getCurrencyCode());
                        product.setUrl(url);
                        try (Realm db = Realm.getDefaultInstance()) {
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm db) {
                                    db.copyToRealmOrUpdate(product);
                                }
                            });
                        }
                        refreshProduct(0);
                        foundSite = true;
                    }
                    // A snapshot that does not exist ends here. Cancel clears the temporary row
                    // and stops the resolve, and then the page opens in WebViewActivity.
                    if (!foundSite) {
                        Log.d(TrackingListFragment.class.getSimpleName(), "Reason:failed");
                        cancelButton.callOnClick();
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_URL, url);
                        intent.putExtra(WebViewActivity.EXTRA_HOST, host);
                        hideAutoLayout();
                        startActivity(intent);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                onFirebaseCancelled();
            }
        });
    }

    /**
     * Runs when the Firebase read is cancelled, for example because it was denied. It closes the
     * popup and shows a general setup error dialog.
     */
    public void onFirebaseCancelled() {
        Log.d("METHODS", "CANCELLED");
        hideAutoLayout();
        new MaterialDialog.Builder(getContext())
                .title(R.string.error_general_title)
                .content(R.string.error_setup)
                .negativeText(android.R.string.cancel)
                .positiveText(getContext().getString(R.string.ok))
                .show();
    }

    /**
     * Shows the URL-found dialog with the host put in place of *** in the message resource. Yes
     * starts startSearch, and No stores the URL as rejected so that checkClipboard(true) skips it
     * next time. Returns false only for a null URL or, with checkWhitelist, one equal to the last
     * rejected URL. Otherwise it returns true, even when no dialog was shown because another one
     * was already open.
     */
    public boolean offerUrl(final String url, boolean checkWhitelist) {
        Log.d("METHODS", "UF");
        if (AppUtils.getRejectedUrl(getContext()).equals(url) && checkWhitelist) {
            return false;
        }
        if (url == null) {
            return false;
        }
        // The message is parsed as HTML, so markup in the string resource is rendered in the
        // dialog.
        String message = getContext().getString(R.string.tracking_list_dialog_url_found_message).replace("***", AppUtils.getHostFromUrl(url));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.new_product_alert, null);
        ((TextView)dialogLayout.findViewById(R.id.message)).setText(Html.fromHtml(message));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.NewProductDialog);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startSearch(url);
            }
        });
        dialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppUtils.setRejectedUrl(getContext(), url);
                dialog.dismiss();
            }
        });
        // canShowDialog also checks urlFoundDialog itself, so a second offer made while the first
        // is still open returns true without stacking a second dialog.
        if (urlFoundDialog != null) {
            if (!canShowDialog()) {
                return true;
            } else {
                urlFoundDialog = dialogBuilder.show();
            }
        } else {
            urlFoundDialog =dialogBuilder.show();
        }
        return true;
    }

    private boolean isMaterialDialogShowing(MaterialDialog dialog) {
        Log.d("METHODS", "IDS");
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    private boolean isAlertDialogShowing(AlertDialog dialog) {
        Log.d("METHODS", "ISD2");
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    /**
     * True only when none of the activity's MaterialDialog, the URL offer or the overlay
     * permission dialog is showing. A dialog that was never created counts as not showing.
     */
    private boolean canShowDialog() {
        Log.d("METHODS", "CSD");
        return !isMaterialDialogShowing(activity.dialog)
                && !isAlertDialogShowing(urlFoundDialog)
                && !isAlertDialogShowing(permissionDialog);
    }

    /**
     * The dialog has only a grant button. The settings intent comes from AppUtils, and a device
     * with no matching screen gets a toast. The dialog is kept in permissionDialog for
     * canShowDialog.
     */
    private void showOverlayPermissionDialog() {
        Log.d("METHODS", "PERMDIAG");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.notif_channel_overlay_permission).setMessage(R.string.overlay_permission_long).setPositiveButton(getString(R.string.grant_permission), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    startActivity(AppUtils.getOverlayPermissionIntent(getActivity()));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.overlay_activity_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        permissionDialog = dialogBuilder.show();
    }


    public void refreshSaved() {
        Log.d("METHODS", "REFRESHSAVED");
        activity.refreshSaved();
    }

    /**
     * When AppUtils.checkForUpdate returns true, the rest of the resume is skipped: busy is not
     * reset, no share or clipboard check runs and the receiver is not registered again. Otherwise
     * the share intent is handled before the clipboard, so a share takes priority over clipboard
     * content.
     */
    @Override
    public void onResume() {
        if (AppUtils.checkForUpdate(getContext(), true)) {
            super.onResume();
            return;
        }
        Log.d("METHODS", "RESUME");
        busy = false;
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // adapter is read outside the null check above. onCreateView sets it, and onCreateView
        // runs before onResume.
        Log.d("METHODS", "RESUME adapter size: " + adapter.getItemCount());
        fromShare = false;
        handleShareIntent();
        if (!fromShare) {
            checkClipboard(true);
        }

        // Runs after handleShareIntent may have called startSearch. The new id-0 row is written
        // only later, in searchUrl after the resolve, so this delete does not remove it.
        deleteTempProducts();
        registerReceivers();
        super.onResume();
    }

    /**
     * Splits on single whitespace characters and returns the first piece that java.net.URL
     * accepts, setting host as a side effect. A piece without a known protocol, such as a bare
     * host name or a word like 'Look:', throws MalformedURLException and is skipped, as are empty
     * pieces from doubled spaces. Trailing punctuation stays on the returned piece. Returns null
     * when no piece parses.
     */
    public String extractUrl(String phrase) {
        Log.d("METHODS", "URLFROMSTRING");
        // Return the first whitespace-separated word that parses as a URL
            String[] words = phrase.split("\\s");
            for (String string : words) {
                URL url = null;
                try {
                    url = new URL(string);
                    host = url.getHost();
                    return string;
                } catch (MalformedURLException e) {

                    System.out.print(string + " ");
                }
            }
        return null;
    }


    /**
     * The id is passed as a string through the AsyncTask and parsed back to an int in
     * updateProducts.
     */
    public void refreshProduct(int productId) {
        Log.d("METHODS", "REFRESH1");
        new UpdateProductsTask().execute(String.valueOf(productId));
    }

    /**
     * Passing no parameters tells updateProducts to start the service without an ID extra, which
     * is the update of every product.
     */
    public void refreshAll() {
        Log.d("METHODS", "REFRESH2");
        new UpdateProductsTask().execute();
    }

    /**
     * Only starts UpdateProductsService from a background thread and returns an empty string that
     * nobody uses. On API 26 and later it uses startForegroundService, which requires the service
     * to call startForeground soon after starting. Older versions use startService.
     */
    class UpdateProductsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return updateProducts(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        protected String updateProducts(String... params) {
            // Returns early when the fragment was detached before the background work ran.
            if (getContext() == null) {
                return "";
            }
            if (params.length == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent i = new Intent(getContext(), UpdateProductsService.class);
                    getContext().startForegroundService(i);
                } else {
                    Intent i = new Intent(getContext(), UpdateProductsService.class);
                    getContext().startService(i);
                }
            } else {
                Intent i = new Intent(getContext(), UpdateProductsService.class);
                i.putExtra("ID", Integer.parseInt(params[0]));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(i);
                } else {
                    getContext().startService(i);
                }
            }
            return "";
        }

        protected void onResult(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Chart marker that shows the highlighted price in the given currency. The last entry gets a
     * different background and anchor. refreshContent sets isLastEntry and getOffset reads it, so
     * it relies on MPAndroidChart calling refreshContent before it draws.
     */
    public class YourMarkerView extends MarkerView {

        private TextView valueView;
        LinearLayout container;
        boolean isLastEntry;
        String currency;
        TrackingListFragment fragment;

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            highlight.getX();
            String price = AppUtils.formatPrice(String.valueOf(e.getY()), CurrencyUnit.getInstance(currency), fragment.getActivity().getApplicationContext());
            valueView.setText("" + price);
            // X is compared with the last index of fragment.chartEntries. With 5 entries, the
            // point at x 4 counts as the last one.
            if (e.getX() == fragment.chartEntries.size() - 1) {
                isLastEntry = true;
                container.setBackgroundResource(R.drawable.marker_end);
            } else {
                isLastEntry = false;
                container.setBackgroundResource(R.drawable.marker_centre);
            }
            super.refreshContent(e, highlight);
        }

        private MPPointF offset;

        @Override
        public MPPointF getOffset() {
            // For the last entry the marker moves left by its whole width, so its right edge sits
            // on the point. Other entries are centred by half the width. A width of 120 gives x
            // offsets of -120 and -60, and the y offset of minus the height places the marker
            // above the point.
            if (isLastEntry) {
                offset = new MPPointF(-getWidth(), -getHeight());
            } else {
                offset = new MPPointF(-(getWidth() / 2), -getHeight());
            }
            return offset;
        }

        protected YourMarkerView() {
            super(null, 0);
        }
    }

    /**
     * Removes the user's Firebase child named by firebaseKey. When the key is null, nothing is
     * removed.
     */
    private void deleteById(final String userId, final String firebaseKey, final String url) {
        Log.d("METHODS", "DELETEID");
        if (firebaseKey != null) {
            databaseRef.child("private").child(userId).child(firebaseKey).removeValue();
        }
    }

}
