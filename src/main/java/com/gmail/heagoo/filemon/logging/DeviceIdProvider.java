/*
 * Returns the build's serial number as this device's identifier.
 */
package com.gmail.heagoo.filemon.logging;

import android.os.Build;

/**
 * Identifies this phone to the native monitor.
 */
public class DeviceIdProvider {

    public static String getDeviceId() {
        return Build.SERIAL;
    }
}
