/*
 * Process-wide holder for the Application, set once by init and read through static getters. init
 * must run before either getter, because both dereference the instance directly.
 */
package com.elmevia.baselib.common;

import android.app.Application;
import android.content.Context;

public final class AppContext {

    private static AppContext instance;

    private final Application application;
    private boolean enabled;
    private long startTime;

    private AppContext(Application application) {
        this.application = application;
        this.enabled = false;
        this.startTime = System.currentTimeMillis();
    }

    public static void init(Application application) {
        // Only the first call stores an application; later calls are ignored.
        if (instance == null) {
            instance = new AppContext(application);
        }
    }

    public static Application getApplication() {
        return instance.application;
    }

    public static Context getContext() {
        return instance.application.getApplicationContext();
    }
}
