/*
 * Application subclass whose onCreate only calls the superclass and adds no behaviour.
 */
package com.lanlerel.wn_snore;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
