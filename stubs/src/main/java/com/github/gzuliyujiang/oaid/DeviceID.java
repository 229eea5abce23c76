/*
 * Stand-in for the OAID library's DeviceID (the library is not on Maven Central). The OAID comes
 * from the phone maker's system service, a device that is not here: this stand-in reports that
 * no such service is available.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {

    private DeviceID() {
    }

    public static boolean supportedOAID(Context context) {
        // Fixed false; the library asks the device.
        return false;
    }

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new IllegalStateException("no OAID service is available on this device"));
    }
}
