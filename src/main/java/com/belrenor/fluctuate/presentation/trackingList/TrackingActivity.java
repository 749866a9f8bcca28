/*
 * Hosts TrackingListFragment in the fragment container, adding it only on a first create and
 * finding it again after recreation. The floating button forwards clicks to the fragment, and the
 * fragment's toolbar becomes the action bar once its view exists. The only options-menu entry
 * opens CurrencyConfigureDialog. The amount-saved label is recomputed on every resume, including
 * the return from that dialog.
 */
package com.belrenor.fluctuate.presentation.trackingList;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belrenor.fluctuate.CurrencyConfigureDialog;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.util.AppUtils;

import org.joda.money.Money;

/** The launcher and the share target: hosts the list of tracked products. */
public class TrackingActivity extends AppCompatActivity {

    public static final String EXTRA_SKIP_EMPTY_CHECK = "skip_empty_check";

    public FloatingActionButton fab;
    public MaterialDialog dialog;
    TrackingListFragment fragment;
    private TextView savedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        savedView = findViewById(R.id.saved);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.fabClick();
            }
        });
        // After recreation the FragmentManager has already restored the fragment, so adding
        // another would put a second list in the container.
        if (savedInstanceState == null) {
            fragment = new TrackingListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        } else {
            fragment = (TrackingListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view, with its toolbar, is made while the activity starts.
        if (getSupportActionBar() == null && fragment.toolbar != null) {
            // The null check above keeps the action bar from being set again on every later start.
            setSupportActionBar(fragment.toolbar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSaved();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setIntent makes the item start the dialog activity when picked, so no
        // onOptionsItemSelected handling is needed.
        menu.add(R.string.select_default_currency).setIntent(new Intent(this, CurrencyConfigureDialog.class));
        return true;
    }

    public void showRefreshLimit() {
        Toast.makeText(this, R.string.refresh_limit, Toast.LENGTH_LONG).show();
    }

    public void showOpenCountPrompt() {
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.open_count_title)
                .content(R.string.open_count_content)
                .positiveText(R.string.ok)
                .show();
    }

    public void refreshSaved() {
        Money saved = AppUtils.getAmountSaved(this);
        // toPlainString avoids exponent notation. For example, a BigDecimal of 1E+3 reaches
        // formatPrice as "1000".
        savedView.setText(getString(R.string.amount_saved, AppUtils.formatPrice(
                saved.getAmount().toPlainString(), saved.getCurrencyUnit(), getApplicationContext())));
    }
}
