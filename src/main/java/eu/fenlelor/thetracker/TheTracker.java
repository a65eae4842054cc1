/*
 * Initializes Realm at process start, before any getDefaultInstance call.
 */
package eu.fenlelor.thetracker;

import android.app.Application;

import io.realm.Realm;

public class TheTracker extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
