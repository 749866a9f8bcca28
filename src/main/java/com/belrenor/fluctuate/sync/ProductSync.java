/*
 * Refreshes one stored product from its web page in three steps. It reads the URL and currency
 * code in a short Realm session, fetches and parses the page with jsoup outside any transaction,
 * then writes the result in a new transaction that looks the row up by id again. Failures become
 * error codes on the row instead of exceptions.
 */
package com.belrenor.fluctuate.sync;

import android.content.Context;

import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.Logger;
import com.belrenor.fluctuate.object.Currency2;
import com.belrenor.fluctuate.util.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

import io.realm.Realm;

/** Reads a product's page and stores what it finds there. */
public class ProductSync {

    public static final int ERROR_FETCH = 1;
    public static final int ERROR_NO_PRICE = 2;

    /**
     * Stores the page's name, price (cleaned in its currency), currency and image with error -1, or
     * only an error code when the page can't be fetched or shows no price.
     */
    public static void update(Context ctx, final int id) {
        String url;
        String currencyCode;
        // Only plain strings leave this block, because a managed row cannot be used after its
        // Realm closes.
        try (Realm db = Realm.getDefaultInstance()) {
            ItemEntry product = db.where(ItemEntry.class).equalTo("id", id).findFirst();
            if (product == null) {
                return;
            }
            url = product.getUrl();
            currencyCode = product.getCurrencyCode();
        }

        Document page;
        try {
            page = Jsoup.connect(url).userAgent(AppUtils.getUserAgent(ctx)).get();
        } catch (IOException | IllegalArgumentException e) {
            Logger.log(ProductSync.class.getSimpleName(), "Can't fetch " + url + ": " + e);
            store(id, null, null, null, null, ERROR_FETCH);
            return;
        }

        // Each field tries the specific markup first. For example, a page without og:title falls
        // back to its title element's text.
        String name = content(page, "meta[property=og:title]");
        if (name == null) {
            name = page.title();
        }
        String price = content(page, "[itemprop=price]");
        if (price == null) {
            price = content(page, "meta[property=product:price:amount]");
        }
        String pageCurrency = content(page, "[itemprop=priceCurrency]");
        if (pageCurrency == null) {
            pageCurrency = content(page, "meta[property=product:price:currency]");
        }
        // A page currency is used only if the asset knows it; otherwise the product's stored code
        // decides how the price is parsed.
        Currency2 currency = pageCurrency == null ? null : AppUtils.findCurrency(pageCurrency.trim(), ctx);
        if (currency == null) {
            currency = AppUtils.findCurrency(currencyCode, ctx);
        }
        String amount = AppUtils.parseAmount(price, currency);
        // An empty amount means no price could be read, and the name and image found are dropped
        // with it.
        if (amount.isEmpty()) {
            store(id, null, null, null, null, ERROR_NO_PRICE);
            return;
        }
        // The currency actually used is stored, so a page quoting another currency changes the
        // product's code.
        store(id, name, amount, currency.getCode(), content(page, "meta[property=og:image]"), -1);
    }

    /** With an error only the error is stored; the product keeps what it had. */
    private static void store(final int id, final String name, final String price, final String currencyCode,
                              final String imageUrl, final int error) {
        try (Realm db = Realm.getDefaultInstance()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    // The row is fetched again inside the transaction because it may have gone
                    // while the page loaded; in that case nothing is written.
                    ItemEntry product = db.where(ItemEntry.class).equalTo("id", id).findFirst();
                    if (product == null) {
                        return;
                    }
                    product.setError(error);
                    if (error == -1) {
                        product.setName(name);
                        product.setPrice(price);
                        product.setCurrencyCode(currencyCode);
                        product.setImageUrl(imageUrl);
                    }
                }
            });
        }
    }

    /** The content attribute of the first match, else its text; null without a match. */
    private static String content(Document page, String query) {
        Element element = page.selectFirst(query);
        if (element == null) {
            return null;
        }
        // For example, a meta with itemprop priceCurrency and content "USD" gives "USD", while a
        // span with itemprop price holding 12.99 gives "12.99".
        return element.hasAttr("content") ? element.attr("content") : element.text();
    }
}
