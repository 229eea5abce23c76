/*
 * Checks that IDManger's two entry points hand back the same device JSON on a device whose
 * ANDROID_ID is set. DeviceID reports no OAID service, so supportedOAID is false, oAID is empty
 * and clientId falls back to the ANDROID_ID. getId takes an Activity and getSystemId the
 * Application, and the main looper is run between the two calls.
 */
package com.github.gzuliyujiang.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDMangerTest {

    @Test
    public void getIdAndGetSystemIdGiveTheDeviceBeanAsJson() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before either call so that the JSON's androidID and the clientId fallback both see
        // this value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // A final array lets the lambdas hand their results back to the test.
        String[] received = new String[2];

        IDManger.getId(activity, data -> received[0] = data);
        // Lets any callback posted to the main looper by getId run before the second call.
        shadowOf(Looper.getMainLooper()).idle();
        IDManger.getSystemId(activity.getApplication(), data -> received[1] = data);

        JSONObject json = JSON.parseObject(received[0]);
        assertEquals("a1b2c3d4", json.getString("androidID"));
        assertEquals(Build.BRAND, json.getString("brand"));
        assertEquals(Build.MODEL, json.getString("model"));
        assertNotNull(json.getString("pseudoID"));
        assertNotNull(json.getString("gUID"));
        assertFalse(json.getBooleanValue("supportedOAID"));
        assertEquals("", json.getString("oAID"));
        // With the OAID empty, DeviceIdentifier.pickClientId takes the ANDROID_ID next, before the
        // kept GUID.
        assertEquals("a1b2c3d4", json.getString("clientId"));
        assertEquals(received[0], received[1]);
    }
}
