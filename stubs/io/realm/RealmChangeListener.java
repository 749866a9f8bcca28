// Stand-in for Realm's io.realm.RealmChangeListener: told after a transaction that may have changed its target.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
