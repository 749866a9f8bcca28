/*
 * Declares the Realm model classes the app persists. ItemEntry holds a product's page URL, the
 * name, price, currency code and image read from that page, an error code and state flags.
 * ProductSync writes the scraped fields and the error, the update service selects rows by temp and
 * tempDeleted, and the list adapter reads name, price, currency and URL. ProductHistory records a
 * price under a product's id.
 */
package com.belrenor.fluctuate;

import io.realm.RealmObject;

/**
 * The stored classes. ItemEntry is a tracked product (id 0 is the product being looked up);
 * ProductHistory is a price it had.
 */
public class DataStore {

    /**
     * Rows are looked up with equalTo("id", ...).findFirst(), so only the first row with a given
     * id is ever read or updated.
     */
    public static class ItemEntry extends RealmObject {

        private int id;
        private String name;
        /**
         * Kept as a string: ProductSync stores what AppUtils.parseAmount returns, and the adapter
         * passes it to AppUtils.formatPrice together with the currency code below.
         */
        private String price;
        private String currencyCode;
        private String url;
        private String imageUrl;
        // -1 is no error.
        private int error = -1;
        private boolean initialized;
        private boolean active;
        /**
         * Rows with temp or tempDeleted set are left out of the update service's run over all
         * products. The adapter sets tempDeleted on a swipe and clears it on Undo.
         */
        private boolean temp;
        private boolean tempDeleted;
        private String firebaseKey;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public int getError() {
            return error;
        }

        public void setError(int error) {
            this.error = error;
        }

        public boolean isInitialized() {
            return initialized;
        }

        public void setInitialized(boolean initialized) {
            this.initialized = initialized;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setTemp(boolean temp) {
            this.temp = temp;
        }

        public void setTempDeleted(boolean tempDeleted) {
            this.tempDeleted = tempDeleted;
        }

        public String getFirebaseKey() {
            return firebaseKey;
        }

        public void setFirebaseKey(String firebaseKey) {
            this.firebaseKey = firebaseKey;
        }
    }

    public static class ProductHistory extends RealmObject {

        /**
         * The id of the ItemEntry this price belongs to.
         */
        private int id;
        private int productId;
        private String price;

        public ProductHistory(int id, int productId, String price) {
            this.id = id;
            this.productId = productId;
            this.price = price;
        }
    }
}
