/*
 * Replacement for the OAID library's DeviceIdentifier (the library is not on Maven Central): the
 * members IDManger calls, written from its calls. The OAID itself is asked of DeviceID.
 */
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceIdentifier {

    private static final String PREFS = "device_identifier";
    private static final String KEY_GUID = "guid";

    private static Application application;
    private static String oaid = "";
    private static String clientId = "";

    private DeviceIdentifier() {
    }

    /** Keeps the application, asks DeviceID for the OAID once and picks the client id. */
    public static void register(Application app) {
        application = app;
        DeviceID.getOAID(app, new IGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
                oaid = result == null ? "" : result;
                pickClientId();
            }

            @Override
            public void onOAIDGetError(Exception error) {
                oaid = "";
                pickClientId();
            }
        });
    }

    private static void pickClientId() {
        String androidId = getAndroidID(application);
        clientId = !TextUtils.isEmpty(oaid) ? oaid
                : !TextUtils.isEmpty(androidId) ? androidId : getGUID(application);
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Derived from the build's fields only: the same device gives the same id. */
    public static String getPseudoID() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A random id made once and kept in the app's SharedPreferences. */
    public static String getGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(KEY_GUID, "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_GUID, guid).apply();
        }
        return guid;
    }

    public static String getOAID(Context context) {
        return oaid;
    }

    public static String getClientId() {
        return clientId;
    }
}
