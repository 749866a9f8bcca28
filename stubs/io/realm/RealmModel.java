// Stand-in for Realm's io.realm.RealmModel (Realm's AAR needs its native library): marks a stored class.
package io.realm;

public interface RealmModel {
}
