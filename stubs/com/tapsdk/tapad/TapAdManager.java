/*
 * Stand-in for the ad SDK's entry point, written for this project (the real SDK is an ad service
 * and is not rebuilt here): init answers on the main looper, and createAdNative hands out loaders.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();

    public interface InitCallback {
        void onInitResult(boolean success);
    }

    public static TapAdManager get() {
        return INSTANCE;
    }

    /** There is no ad server to reach, so init always reports success, later on the main looper. */
    public void init(Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { callback.onInitResult(true); }
        });
    }

    public TapAdNative createAdNative(Context context) {
        return new TapAdNative();
    }
}
