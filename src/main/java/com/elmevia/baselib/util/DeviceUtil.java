package com.elmevia.baselib.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeviceUtil {
    /**
     * Describes the device for the cloud config request: maker, model, API level and Android id.
     */
    public static String getDeviceInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.SDK_INT + ";" + androidId;
    }
}
