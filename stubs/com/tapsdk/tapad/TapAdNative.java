/*
 * Stand-in for the ad SDK's loader, written for this project (the real SDK is an ad service and is
 * not rebuilt here): loads answer on the main looper, with an ad for a positive space id and an
 * error for any other. The system property tapad.loadDelayMs stands for a slower network.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

public class TapAdNative {
    static final int ERROR_NO_SPACE = 40001;
    private static final long LOAD_DELAY_MS = 300L;

    private final Handler main = new Handler(Looper.getMainLooper());

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoad(TapRewardVideoAd ad);
        void onRewardVideoCached(TapRewardVideoAd ad);
        void onError(int code, String message);
    }

    public interface SplashAdListener {
        void onSplashAdLoad(TapSplashAd ad);
        void onError(int code, String message);
    }

    private static long loadDelayMs() {
        return Long.getLong("tapad.loadDelayMs", LOAD_DELAY_MS);
    }

    public void loadRewardVideoAd(final AdRequest request, final RewardVideoAdListener listener) {
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (request.spaceId <= 0) {
                    listener.onError(ERROR_NO_SPACE, "no ad space " + request.spaceId);
                    return;
                }
                TapRewardVideoAd ad = new TapRewardVideoAd(request.rewardName, request.rewardAmount);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            }
        }, loadDelayMs());
    }

    public void loadSplashAd(final AdRequest request, final SplashAdListener listener) {
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (request.spaceId <= 0) listener.onError(ERROR_NO_SPACE, "no ad space " + request.spaceId);
                else listener.onSplashAdLoad(new TapSplashAd());
            }
        }, loadDelayMs());
    }
}
