// Stand-in for Realm's io.realm.RealmQuery: field equality conditions over the in-memory store.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmModel> {

    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        // A second condition on the same field replaces the first; Realm keeps both.
        conditions.put(field, value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The largest value of a number field, or null when nothing matches. */
    public Number max(String field) {
        Long max = null;
        for (E object : find()) {
            // Fractional values are cut to whole numbers here; Realm returns the field's own
            // number type.
            long value = ((Number) Realm.read(object, field)).longValue();
            if (max == null || value > max) {
                max = value;
            }
        }
        return max;
    }

    List<E> find() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.all(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                Object value = Realm.read(object, condition.getKey());
                if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                    matches = false;
                }
            }
            if (matches) {
                found.add(object);
            }
        }
        return found;
    }
}
