/*
 * Initialises Realm once when the process starts, before any activity, service or test calls
 * Realm.getDefaultInstance. Also offers lookup of a currency by its code through AppUtils.
 */
package com.belrenor.fluctuate;

import android.app.Application;

import com.belrenor.fluctuate.object.Currency2;
import com.belrenor.fluctuate.util.AppUtils;

import io.realm.Realm;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }

    /** The currency of that code in the currency asset. */
    public Currency2 getCurrency(String code) {
        return AppUtils.findCurrency(code, this);
    }
}
