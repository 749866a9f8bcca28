/*
 * Runs product refreshes on IntentService's worker thread, one intent at a time. An intent without
 * the ID extra collects the ids of all rows not flagged temp or tempDeleted, refreshes each
 * through ProductSync, then broadcasts FINISHED_ALL and schedules the next run. An intent with ID
 * refreshes only that product. ACTION_UPDATING_PRODUCT is broadcast before each refresh, and
 * FINISHED_TEMP after id 0.
 */
package com.belrenor.fluctuate.sync;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Updates the product of the extra "ID" (0 is the product being looked up), or without it every
 * tracked product, and tells the list screen by broadcasts.
 */
public class UpdateProductsService extends IntentService {

    private static final String CHANNEL_ID = "sync";

    public UpdateProductsService() {
        super(UpdateProductsService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Oreo on it is started as a foreground service, so it must show its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW));
            // Called before super so it happens as soon as the start command arrives. The
            // notification id only needs to be non-zero.
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.sync_title))
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean all = !intent.hasExtra("ID");
        // Ids are copied into a plain list first, so no Realm results stay open while the slow
        // page fetches run.
        List<Integer> ids = new ArrayList<>();
        if (all) {
            try (Realm db = Realm.getDefaultInstance()) {
                for (ItemEntry product : db.where(ItemEntry.class)
                        .equalTo("temp", false).equalTo("tempDeleted", false).findAll()) {
                    ids.add(product.getId());
                }
            }
        } else {
            // The default of 0 is never returned here, because this branch runs only when the
            // extra exists.
            ids.add(intent.getIntExtra("ID", 0));
        }
        for (int id : ids) {
            sendBroadcast(new Intent("fluctuate.ACTION_UPDATING_PRODUCT"));
            ProductSync.update(this, id);
            if (id == 0) {
                sendBroadcast(new Intent("fluctuate.FINISHED_TEMP"));
            }
        }
        if (all) {
            sendBroadcast(new Intent("fluctuate.FINISHED_ALL"));
            // The alarm is one-shot, so the next run is set again.
            AppUtils.scheduleUpdate(this);
        }
    }
}
