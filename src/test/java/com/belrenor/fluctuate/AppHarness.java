/*
 * Base class for Robolectric tests of the app. Before each test it signs in anonymously, grants
 * the overlay permission, makes AsyncTask work run inline, and starts an HTTP server on a free
 * local port that serves the pages map and records each request. The server is stopped after each
 * test. Helpers build product pages in the markup ProductSync reads, start the list, drive the
 * update service to completion, and write or read ItemEntry rows.
 */
package com.belrenor.fluctuate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;
import com.belrenor.fluctuate.sync.UpdateProductsService;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import io.realm.Realm;

/**
 * What the app's tests share: a signed-in user who has granted the overlay permission, the list
 * screen started as Android starts it, product pages served from this machine, and the update
 * service run as Android runs what the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected Application app;
    protected HttpServer server;
    /** Pages by path (bytes as ISO-8859-1): or "redirect:" and the path to go to; others are not found. */
    protected final Map<String, String> pages = new HashMap<>();
    /**
     * Written on the server's thread, and holds only the latest request's header.
     */
    protected String userAgentSeen;
    /** The paths asked for, in order. */
    protected final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    protected ActivityController<TrackingActivity> list;

    @Before
    public void startHarness() throws IOException {
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInAnonymously();
        ShadowSettings.setCanDrawOverlays(true);
        // Running AsyncTask work inline means it finishes before the call that started it returns,
        // so tests need no waiting for it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userAgentSeen = exchange.getRequestHeaders().getFirst("User-Agent");
                requested.add(exchange.getRequestURI().getPath());
                String page = pages.get(exchange.getRequestURI().getPath());
                if (page != null && page.startsWith("redirect:")) {
                    // substring(9) strips the nine-character "redirect:" prefix, so "redirect:/b"
                    // sends a 302 whose Location is url("/b").
                    exchange.getResponseHeaders().add("Location", url(page.substring(9)));
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    byte[] body = page == null ? new byte[0] : page.getBytes("ISO-8859-1");
                    // A length of -1 tells HttpServer there is no body. For example, a missing
                    // path gives 404 with no body, and an empty page gives 200 with no body.
                    exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopHarness() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    protected static String productPage(String name, String price, String currency) {
        // The currency sits in a meta content attribute while the price is span text, so both
        // branches of ProductSync's attribute-or-text lookup are exercised.
        return "<html><head><meta property=\"og:title\" content=\"" + name + "\">"
                + "<meta property=\"og:image\" content=\"/img.png\"></head><body><span itemprop=\"price\">"
                + price + "</span><meta itemprop=\"priceCurrency\" content=\"" + currency + "\"></body></html>";
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TrackingActivity startList() {
        return startList(new Intent(app, TrackingActivity.class));
    }

    protected TrackingActivity startList(Intent intent) {
        // setup drives create, start, postCreate, resume and visible, so onStart and onResume have
        // already run when it returns.
        list = Robolectric.buildActivity(TrackingActivity.class, intent).setup();
        idle();
        return list.get();
    }

    /** Runs each service the app has started, as Android would, until it stops itself; returns the last. */
    protected UpdateProductsService runServices() throws InterruptedException {
        Intent intent;
        UpdateProductsService service = null;
        // getNextStartedService consumes each recorded start, so services started while one is
        // running are picked up by later passes of the loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service = Robolectric.buildIntentService(UpdateProductsService.class, intent).create().get();
            // Called by hand because the built service is only created; IntentService then hands
            // the intent to its worker thread.
            service.onStartCommand(intent, 0, 1);
            // Polls up to 1000 times at 10 ms, about ten seconds, for the worker to call stopSelf;
            // a slower run is not waited for beyond that.
            for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            // Delivers what the service broadcast or posted to the main thread before the next
            // service runs.
            idle();
        }
        return service;
    }

    protected static ItemEntry storeProduct(final int id, String name, String price, String currency, String url) {
        final ItemEntry product = new ItemEntry();
        product.setId(id);
        product.setName(name);
        product.setPrice(price);
        product.setCurrencyCode(currency);
        product.setUrl(url);
        try (Realm db = Realm.getDefaultInstance()) {
            final ItemEntry[] stored = new ItemEntry[1];
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    // copyToRealm returns the managed copy, and later writes update that copy, not
                    // the unmanaged product built above.
                    stored[0] = db.copyToRealm(product);
                }
            });
            return stored[0];
        }
    }

    protected static ItemEntry product(int id) {
        try (Realm db = Realm.getDefaultInstance()) {
            return db.where(ItemEntry.class).equalTo("id", id).findFirst();
        }
    }
}
