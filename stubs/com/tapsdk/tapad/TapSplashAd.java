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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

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
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0));
        TextView label = new TextView(activity);
        label.setText("开屏广告");
        label.setTextColor(Color.WHITE);
        view.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button skip = new Button(activity);
        skip.setText("跳过");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                main.removeCallbacks(timeOver);
                listener.onAdSkip();
            }
        });
        view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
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
