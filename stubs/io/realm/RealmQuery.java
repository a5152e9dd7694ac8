// Stand-in for Realm (not served here): filters the stored objects of one class by field values.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    /**
     * Works on the copy taken in Realm.where, so later changes are missed, unlike Realm, whose
     * queries read the data when run.
     */
    RealmQuery(List<E> objects) {
        this.objects = new ArrayList<>(objects);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return filter(field, value, true);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return filter(field, value, false);
    }

    private RealmQuery<E> filter(String field, Object value, boolean equal) {
        List<E> kept = new ArrayList<>();
        for (E object : objects)
            if (equal == value.equals(Realm.read(object, field)))
                kept.add(object);
        return new RealmQuery<>(kept);
    }

    public Number max(String field) {
        Number max = null;
        for (E object : objects) {
            Number value = (Number) Realm.read(object, field);
            if (max == null || value.doubleValue() > max.doubleValue())
                max = value;
        }
        return max;
    }

    public long count() {
        return objects.size();
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(objects);
        return results;
    }
}
