/*
 * Gives the cloud-config library fixed identity values through its provider interface; only the
 * device info is computed on each call, from the application context.
 */
package com.elmevia.appinfo;

import com.ijinshan.cloudconfig.base.AppInfoProvider;
import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.util.DeviceUtil;

public final class AppInfo implements AppInfoProvider {
    @Override
    public String getVersionName() {
        return "1.00";
    }

    @Override
    public String getPackageName() {
        return "com.elmevia.tiptap";
    }

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public String getAppId() {
        return "10000000";
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getToken() {
        return "";
    }

    @Override
    public String getDeviceInfo() {
        return DeviceUtil.getDeviceInfo(AppContext.getContext());
    }
}
