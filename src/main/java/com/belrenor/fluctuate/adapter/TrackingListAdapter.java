/*
 * Binds a live RealmResults of ItemEntry rows to the tracking RecyclerView. A change listener on
 * the results redraws the list on every change, so writes made elsewhere show without extra calls.
 * A swipe sets tempDeleted in a transaction and offers Undo in a snackbar on the given
 * CoordinatorLayout. After each such write the owning fragment refreshes its empty view.
 */
package com.belrenor.fluctuate.adapter;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.presentation.trackingList.TrackingListFragment;
import com.belrenor.fluctuate.util.AppUtils;
import com.bumptech.glide.Glide;

import org.joda.money.CurrencyUnit;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/** One row per tracked product: name, price in its currency and the icon of its site. */
public class TrackingListAdapter extends RecyclerView.Adapter<TrackingListAdapter.ViewHolder> {

    private final Context context;
    private final RealmResults<ItemEntry> products;
    private final CoordinatorLayout container;
    private final TrackingListFragment fragment;

    public TrackingListAdapter(Context context, RealmResults<ItemEntry> products, CoordinatorLayout container,
                               TrackingListFragment fragment) {
        this.context = context;
        this.products = products;
        this.container = container;
        this.fragment = fragment;
        // The plain RealmChangeListener reports no positions, so every row is rebound on each
        // change.
        products.addChangeListener(new RealmChangeListener<RealmResults<ItemEntry>>() {
            @Override
            public void onChange(RealmResults<ItemEntry> results) {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemEntry product = products.get(position);
        holder.name.setText(product.getName());
        // CurrencyUnit.of throws for a null or unknown code, so each stored row needs a currency
        // code that Joda-Money knows.
        holder.price.setText(AppUtils.formatPrice(product.getPrice(), CurrencyUnit.of(product.getCurrencyCode()), context));
        AppUtils.loadIcon(product.getUrl(), holder.icon, Glide.with(context), context);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /** Hides the product until the next start purges it; the snackbar's Undo brings it back. */
    void hideProduct(int position) {
        // Kept final so that Undo clears the flag on this same object, not on whatever row holds
        // the position by then.
        final ItemEntry product = products.get(position);
        setTempDeleted(product, true);
        Snackbar.make(container, R.string.product_removed, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTempDeleted(product, false);
                    }
                })
                .show();
    }

    private void setTempDeleted(final ItemEntry product, final boolean tempDeleted) {
        // On the same thread, getDefaultInstance returns the cached instance the results came
        // from, so the managed product can be changed in this transaction. Closing it only drops
        // this reference.
        try (Realm db = Realm.getDefaultInstance()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    product.setTempDeleted(tempDeleted);
                }
            });
        }
        // Called after the commit, so the fragment sees the new flag when it checks whether the
        // list is empty.
        fragment.updateEmptyView();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView price;
        final ImageView icon;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            icon = view.findViewById(R.id.icon);
        }
    }
}
