package com.elmevia;

import android.app.Application;

import com.elmevia.appinfo.CloudConfigHelper;
import com.elmevia.baselib.common.AppContext;

/**
 * Sets up the process-wide context and the cloud config client before any screen starts.
 */
public final class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        CloudConfigHelper.init();
        CloudConfigHelper.registerConfigReceiver();
    }
}
