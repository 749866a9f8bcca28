// Stand-in for Firebase's DataSnapshot (not served): what a read of the in-memory tree found.
package com.google.firebase.database;

public class DataSnapshot {

    private final boolean exists;

    DataSnapshot(boolean exists) {
        this.exists = exists;
    }

    public boolean exists() {
        return exists;
    }
}
