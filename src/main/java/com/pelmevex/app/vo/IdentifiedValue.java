/*
 * Realm record keyed by id; consume() deletes it, which Realm allows only on a managed object
 * inside a write transaction.
 */
package com.pelmevex.app.vo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One extra query earned by a rewarded video on the given day (dd.MM.yyyy).
 */
public class IdentifiedValue extends RealmObject {
    @PrimaryKey
    int id;
    String date;

    public void setDate(String date) {
        this.date = date;
    }

    // Uses up this extra query.
    public void consume() {
        deleteFromRealm();
    }
}
