// Stand-in for Realm's io.realm.RealmResults: a live result that runs its query again on each read.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.find().get(location);
    }

    @Override
    public int size() {
        return query.find().size();
    }

    /** Iterates over a snapshot, so objects may be deleted while iterating. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(query.find()).iterator();
    }

    public boolean deleteAllFromRealm() {
        // Needs no transaction here; Realm throws outside one.
        boolean any = false;
        for (E object : this) {
            Realm.remove((RealmObject) object);
            any = true;
        }
        return any;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.addListener(this, listener);
    }
}
