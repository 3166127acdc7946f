/*
 * Stand-in for the ad SDK's splash ad, written for this project (the real SDK is an ad service and
 * is not rebuilt here): a plain solid view with a 跳过 button, whose countdown ends it after
 * COUNTDOWN_MS.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TapSplashAd {
    private static final long COUNTDOWN_MS = 5_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdInteractionListener listener;
    private boolean valid = true;

    public interface AdInteractionListener {
        void onAdShow();
        void onAdValidShow();
        void onAdClick();
        void onAdSkip();
        void onAdTimeOver();
    }

    private final Runnable timeOver = new Runnable() {
        @Override public void run() { listener.onAdTimeOver(); }
    };

    public boolean isValid() {
        return valid;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getSplashView(Activity activity) {
        View view = AdScreen.build(activity, Color.rgb(0x30, 0x60, 0xC0), "开屏广告", "跳过", new View.OnClickListener() {
            @Override public void onClick(View v) {
                main.removeCallbacks(timeOver);
                listener.onAdSkip();
            }
        });
        listener.onAdShow();
        listener.onAdValidShow();
        main.postDelayed(timeOver, COUNTDOWN_MS);
        return view;
    }

    public void destroyView() {
        main.removeCallbacks(timeOver);
    }

    public void dispose() {
        valid = false;
        main.removeCallbacks(timeOver);
    }
}
