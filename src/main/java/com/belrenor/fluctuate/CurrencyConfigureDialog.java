/*
 * Opens straight into the shared currency picker over an activity with no layout of its own, with
 * the current default currency's code preselected. A tap maps the chosen display name back to a
 * currency from the currency asset, saves its code as the default through AppUtils and ends the
 * activity, so the screen lasts only while the picker is up.
 */
package com.belrenor.fluctuate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;

import com.belrenor.fluctuate.object.Currency2;
import com.belrenor.fluctuate.util.AppUtils;

/** Asks for the default currency, stores the pick and closes. */
public class CurrencyConfigureDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.showCurrencyDialog(AppUtils.getDefaultCurrencyUnit(this).getCode(), this, this,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is of the filtered list, so the currency is found by its item.
                        String displayName = (String) parent.getItemAtPosition(position);
                        // Display names are compared with equals. If none matches, nothing is
                        // saved; if several match, each is saved in turn and the last one wins.
                        for (Currency2 currency : AppUtils.loadCurrencies(CurrencyConfigureDialog.this)) {
                            if (currency.getDisplayName().equals(displayName)) {
                                AppUtils.setCurrency(CurrencyConfigureDialog.this, currency.getCode());
                            }
                        }
                        // Runs whether or not a currency was saved, so any tap closes the screen.
                        finish();
                    }
                }, true, true).show();
    }
}
