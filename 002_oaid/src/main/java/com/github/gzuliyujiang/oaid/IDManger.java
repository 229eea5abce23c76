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

    static boolean isRegister = false;

    public static void register(Application context) {
        // The static flag makes DeviceIdentifier.register run at most once per process; it is not
        // synchronized, so concurrent first calls could both register.
        if (!isRegister) {
            isRegister = true;
            DeviceIdentifier.register(context);
        }
    }


    public static void getSystemId(Application context, OnIOAIDListener linster) {
        register(context);
        loadData(context, linster);
    }

    public static void getId(Activity context, OnIOAIDListener linster) {
        register(context.getApplication());
        getData(context, linster);

    }


    /**
     * Work is posted to the UI thread; the listener fires later from the OAID callback, not before
     * this method returns.
     */
    private static void getData(Activity context, OnIOAIDListener linster) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData(context, linster);
            }
        });


    }


    private static void loadData(Context context, OnIOAIDListener linster) {
        DeviceBean json = new DeviceBean();
        String androidID = DeviceIdentifier.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            json.setAndroidID("");
        } else {
            json.setAndroidID(androidID);
        }
        json.setBrand(Build.BRAND);
        json.setModel(Build.MODEL);
        json.setPseudoID(DeviceIdentifier.getPseudoID());
        json.setgUID(DeviceIdentifier.getGUID(context));
        json.setSupportedOAID(DeviceID.supportedOAID(context));
        // Provisional value that is replaced once DeviceID.getOAID reports back.
        json.setoAID(DeviceIdentifier.getOAID(context));

        // Both outcomes build the JSON and notify the listener, so the caller always gets
        // data, with an empty OAID on failure.
        DeviceID.getOAID(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String s) {

                json.setoAID(s);
                // Read after the OAID lookup finishes rather than up front.
                json.setClientId(DeviceIdentifier.getClientId());

                Log.i(TAG, "onOAIDGetComplete: " + JSON.toJSONString(json));
                // A null listener is allowed; the result is then only logged.
                if (linster != null) {
                    linster.onLoadData(JSON.toJSONString(json));
                }

            }

            @Override
            public void onOAIDGetError(Exception e) {
                // 获取 OAID 失败时，OAID 置空后照常回调
                json.setoAID("");
                json.setClientId(DeviceIdentifier.getClientId());
                Log.i(TAG, "onOAIDGetComplete: " + JSON.toJSONString(json));
                if (linster != null) {
                    linster.onLoadData(JSON.toJSONString(json));
                }

            }
        });
    }


    private void obtainDeviceId(Context mContext) {
    }

    public interface OnIOAIDListener {
        void onLoadData(String data);
    }
}
