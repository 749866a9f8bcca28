// Stand-in for Firebase's DatabaseReference (not served): a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<Void> setValue(Object value) {
        synchronized (database.values) {
            // Keys below this path stay, and null is stored as a value; Firebase replaces the
            // whole subtree and treats null as removal.
            database.values.put(path, value);
        }
        return Tasks.forResult(null);
    }

    /** Removes the value here and every value below. */
    public Task<Void> removeValue() {
        synchronized (database.values) {
            for (String key : new ArrayList<>(database.values.keySet())) {
                if (isAtOrBelow(key)) {
                    database.values.remove(key);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Answers on the main thread, after the caller returns; the data exists where a value was set here or below. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        boolean exists = false;
        synchronized (database.values) {
            for (String key : database.values.keySet()) {
                exists |= isAtOrBelow(key);
            }
        }
        final DataSnapshot snapshot = new DataSnapshot(exists);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private boolean isAtOrBelow(String key) {
        return path.isEmpty() || key.equals(path) || key.startsWith(path + "/");
    }
}
