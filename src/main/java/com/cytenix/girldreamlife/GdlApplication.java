/*
 * Starts the ad SDK once the process starts and exposes, through the static instance, whether its
 * init succeeded. The flag stays false until the SDK's callback arrives, and a failed init leaves
 * it false.
 */
package com.cytenix.girldreamlife;

import android.app.Application;
import android.util.Log;

import com.tapsdk.tapad.TapAdManager;

/** 应用入口：启动广告 SDK，并告诉两个广告控制器它是否已就绪。 */
public class GdlApplication extends Application {

    private static GdlApplication instance;

    /** Written by the SDK's init callback on the main looper; read by the controllers. */
    private volatile boolean adReady;

    public static GdlApplication get() {
        // Null until Application.onCreate has run.
        return instance;
    }

    public boolean isAdReady() {
        return adReady;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TapAdManager.get().init(this, new TapAdManager.InitCallback() {
            @Override
            public void onInitResult(boolean success) {
                adReady = success;
                Log.i("GDLAd", "广告 SDK 初始化" + (success ? "成功" : "失败"));
            }
        });
    }
}
