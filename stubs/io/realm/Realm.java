// Stand-in for Realm (not served here): an in-memory store shared by every instance of the
// process, with the members the app calls.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Realm {
    private static final List<RealmObject> store = new ArrayList<>();

    /**
     * Returns a new object over one static in-memory list, unlike Realm, which keeps its data on
     * disk.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }

    /**
     * Only locks the list, so changes made before an exception stay, unlike Realm, which rolls
     * them back.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        List<E> objects = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store)
                if (type.isInstance(object))
                    objects.add(type.cast(object));
        }
        return new RealmQuery<>(objects);
    }

    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKey) {
        try {
            E object = type.newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    for (E existing : where(type).findAll())
                        if (primaryKey.equals(read(existing, field.getName())))
                            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
                    field.setAccessible(true);
                    field.set(object, primaryKey);
                }
            }
            synchronized (store) {
                store.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void remove(RealmObject object) {
        synchronized (store) {
            store.remove(object);
        }
    }

    static Object read(RealmObject object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name, e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
