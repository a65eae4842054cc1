/* Stand-in for Realm's query results (see Realm.java): a snapshot of the matching objects. */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    public boolean deleteAllFromRealm() {
        synchronized (Realm.class) {
            return Realm.store.removeAll(this);
        }
    }
}
