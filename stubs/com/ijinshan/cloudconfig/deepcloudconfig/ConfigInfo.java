// Stand-in for the cloud-config client's ConfigInfo, whose code can't be had here: one config.
package com.ijinshan.cloudconfig.deepcloudconfig;

public class ConfigInfo {
    private final String data;

    ConfigInfo(String data) {
        this.data = data;
    }

    /** The config's JSON text. */
    public String getData() {
        return data;
    }
}
