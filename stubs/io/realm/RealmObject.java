// Stand-in for Realm (not served here): base of stored objects.
package io.realm;

public abstract class RealmObject {

    /**
     * Works outside a write transaction too, unlike Realm, which throws there.
     */
    public void deleteFromRealm() {
        Realm.remove(this);
    }
}
