// Stand-in for Realm (not served here): the objects a query found.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    /**
     * Works outside a write transaction too, unlike Realm, which throws there.
     */
    public void deleteAllFromRealm() {
        for (E object : this)
            Realm.remove(object);
        clear();
    }
}
