// Stand-in for Realm's io.realm.RealmObject: an object of the in-memory store kept by the Realm stand-in.
package io.realm;

public abstract class RealmObject implements RealmModel, Cloneable {

    private boolean deleted;

    public final void deleteFromRealm() {
        // Needs no transaction and ignores an object that was never stored; Realm throws for
        // either.
        Realm.remove(this);
    }

    /** A deleted object is no longer valid; an object that was never stored is. */
    public final boolean isValid() {
        return !deleted;
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Realm.addListener(this, listener);
    }

    void markDeleted() {
        deleted = true;
    }

    RealmObject copy() {
        try {
            RealmObject copy = (RealmObject) super.clone();
            copy.deleted = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
