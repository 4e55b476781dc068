// Stand-in for the cloud-config client's AppInfoProvider, whose code can't be had here:
// the app's identity that the client sends to the config server.
package com.ijinshan.cloudconfig.base;

public interface AppInfoProvider {
    String getVersionName();

    String getPackageName();

    String getChannel();

    String getAppId();

    String getUserId();

    String getToken();

    String getDeviceInfo();
}
