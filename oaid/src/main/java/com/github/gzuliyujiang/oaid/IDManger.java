/*
 * Collects device identifiers into a DeviceBean and hands them to a listener as a JSON string.
 * Both entry points first call register, which runs DeviceIdentifier.register once per process
 * behind a static flag. getSystemId then loads the data directly, while getId runs the load
 * through the Activity's runOnUiThread. The load fills the fields it can read at once, then waits
 * for DeviceID.getOAID and reports from its success or error callback.
 */
package com.github.gzuliyujiang.oaid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

public class IDManger {
    private static final String TAG = "IDManger";

    /**
     * Static and never reset, so later calls skip registration even with a different Application.
     */
    static boolean isRegister = false;

    public static void register(Application context) {
        if (!isRegister) {
            isRegister = true;
            DeviceIdentifier.register(context);
        }
    }


    public static void getSystemId(Application context, OnIOAIDListener listener) {
        register(context);
        loadData(context, listener);
    }

    public static void getId(Activity context, OnIOAIDListener listener) {
        register(context.getApplication());
        getData(context, listener);

    }


    private static void getData(Activity context, OnIOAIDListener listener) {
        // Runs immediately if already on the UI thread; otherwise it is posted to the UI thread
        // and the load happens later.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData(context, listener);
            }
        });


    }


    private static void loadData(Context context, OnIOAIDListener listener) {
        DeviceBean deviceBean = new DeviceBean();
        String androidID = DeviceIdentifier.getAndroidID(context);
        // A null Android ID becomes an empty string as well.
        if (TextUtils.isEmpty(androidID)) {
            deviceBean.setAndroidID("");
        } else {
            deviceBean.setAndroidID(androidID);
        }
        deviceBean.setBrand(Build.BRAND);
        deviceBean.setModel(Build.MODEL);
        deviceBean.setPseudoID(DeviceIdentifier.getPseudoID());
        deviceBean.setgUID(DeviceIdentifier.getGUID(context));
        deviceBean.setSupportedOAID(DeviceID.supportedOAID(context));
        // Only a provisional value; either callback below replaces it.
        deviceBean.setoAID(DeviceIdentifier.getOAID(context));

        // The bean and listener are captured here, and the listener is called once for each
        // callback DeviceID invokes.
        DeviceID.getOAID(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {

                deviceBean.setoAID(oaid);
                deviceBean.setClientId(DeviceIdentifier.getClientId());

                Log.i(TAG, "onOAIDGetComplete: " + JSON.toJSONString(deviceBean));
                // A null listener is allowed; the result is then only logged.
                if (listener != null) {
                    listener.onLoadData(JSON.toJSONString(deviceBean));
                }

            }

            @Override
            public void onOAIDGetError(Exception e) {
                // 获取 OAID 失败时，OAID 置空后照常回调
                deviceBean.setoAID("");
                // Same output as on success except the OAID is empty, so callers cannot tell a
                // failure from an empty OAID.
                deviceBean.setClientId(DeviceIdentifier.getClientId());
                Log.i(TAG, "onOAIDGetComplete: " + JSON.toJSONString(deviceBean));
                if (listener != null) {
                    listener.onLoadData(JSON.toJSONString(deviceBean));
                }

            }
        });
    }


    private void obtainDeviceId(Context mContext) {
    }

    /**
     * Receives the DeviceBean serialized to JSON.
     */
    public interface OnIOAIDListener {
        void onLoadData(String data);
    }
}
