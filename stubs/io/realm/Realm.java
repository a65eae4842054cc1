/*
 * Stand-in for Realm (io.realm), which runs only with its Android-only native library and its Gradle
 * plugin. A small in-memory store with just the members TheTracker calls; objects live as long as
 * the process (init starts an empty store) and are shared by all instances and threads.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    static List<RealmObject> store;
    private static final ReentrantLock writeLock = new ReentrantLock();

    public static synchronized void init(Context context) {
        store = new ArrayList<>();
    }

    public static synchronized Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance");
        }
        return new Realm();
    }

    /** Write transactions are serialised across threads, as in Realm. */
    public void beginTransaction() {
        // Reentrant, so nesting passes; Realm throws on nested transactions.
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /**
     * Works outside a transaction; Realm throws there.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (Realm.class) {
                store.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a public no-argument constructor", e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void close() {
    }
}
