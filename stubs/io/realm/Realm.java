// Stand-in for Realm's io.realm.Realm (its AAR needs Android's native library and Gradle's bytecode
// step): an object store kept in memory for the life of the process. init starts it empty; objects
// are stored by class and found by their fields; the field "id" is the primary key. Change listeners
// hear of every transaction, on the thread that added them, until their Realm closes or their
// object is deleted.
package io.realm;

import android.content.Context;
import android.os.Handler;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final ThreadLocal<Realm> instances = new ThreadLocal<>();

    private int references;

    public static void init(Context context) {
        synchronized (store) {
            store.clear();
            registrations.clear();
        }
    }

    /** One instance per thread; it stays open until each getDefaultInstance has been closed. */
    public static Realm getDefaultInstance() {
        Realm realm = instances.get();
        if (realm == null || realm.isClosed()) {
            realm = new Realm();
            instances.set(realm);
        }
        realm.references++;
        return realm;
    }

    @Override
    public void close() {
        if (references > 0 && --references == 0) {
            synchronized (store) {
                for (Registration registration : new ArrayList<>(registrations)) {
                    if (registration.realm == this) {
                        registrations.remove(registration);
                    }
                }
            }
        }
    }

    public boolean isClosed() {
        return references == 0;
    }

    public void executeTransaction(Transaction transaction) {
        List<Registration> toNotify;
        synchronized (store) {
            // If the transaction throws, its changes stay and no listener is told; Realm cancels
            // the transaction, undoing them, before rethrowing.
            transaction.execute(this);
            toNotify = new ArrayList<>(registrations);
            for (Registration registration : toNotify) {
                if (registration.target instanceof RealmObject && !((RealmObject) registration.target).isValid()) {
                    registrations.remove(registration);
                }
            }
        }
        for (final Registration registration : toNotify) {
            registration.handler.post(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onChange(registration.target);
                }
            });
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        // No transaction is needed, and an object whose id is already stored is added again; Realm
        // throws in both cases.
        RealmObject copy = ((RealmObject) object).copy();
        synchronized (store) {
            objects(object.getClass()).add(copy);
        }
        // The returned copy is a plain object whose fields can be set anywhere; Realm's managed
        // objects refuse writes outside a transaction.
        return (E) copy;
    }

    /** Updates the stored object with the same id in place, or stores a copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            for (RealmObject stored : objects(object.getClass())) {
                if (read(stored, "id").equals(read(object, "id"))) {
                    try {
                        for (Field field : object.getClass().getDeclaredFields()) {
                            if (!Modifier.isStatic(field.getModifiers())) {
                                field.setAccessible(true);
                                field.set(stored, field.get(object));
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return (E) stored;
                }
            }
            return copyToRealm(object);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Any object is copied, even one never stored or already deleted, and the copy is valid;
        // Realm throws for objects it does not manage.
        return (E) ((RealmObject) object).copy();
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmModel> List<E> all(Class<E> clazz) {
        synchronized (store) {
            return new ArrayList<>((List<E>) objects(clazz));
        }
    }

    static void remove(RealmObject object) {
        synchronized (store) {
            if (objects(object.getClass()).remove(object)) {
                object.markDeleted();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void addListener(Object target, RealmChangeListener<?> listener) {
        synchronized (store) {
            registrations.add(new Registration(target, (RealmChangeListener<Object>) listener, instances.get()));
        }
    }

    static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass(), e);
        }
    }

    private static List<RealmObject> objects(Class<?> clazz) {
        List<RealmObject> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return objects;
    }

    private static class Registration {
        final Object target;
        final RealmChangeListener<Object> listener;
        final Realm realm;
        final Handler handler = new Handler();

        Registration(Object target, RealmChangeListener<Object> listener, Realm realm) {
            this.target = target;
            this.listener = listener;
            this.realm = realm;
        }
    }
}
