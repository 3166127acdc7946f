/*
 * Stand-in for the ad SDK's rewarded video, written for this project (the real SDK is an ad service
 * and is not rebuilt here): a plain full-screen dialog plays the "video" for VIDEO_MS, then reports
 * it complete and verified; its 关闭 button closes it, as a skip when pressed before that.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class TapRewardVideoAd {
    private static final long VIDEO_MS = 15_000L;

    private final String rewardName;
    private final int rewardAmount;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;
    private Dialog dialog;
    private boolean valid = true;
    private boolean played;

    public interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd rewardVideoAd);
        void onAdValidShow(TapRewardVideoAd rewardVideoAd);
        void onAdClick(TapRewardVideoAd rewardVideoAd);
        void onVideoComplete(TapRewardVideoAd rewardVideoAd);
        void onVideoError(TapRewardVideoAd rewardVideoAd);
        void onSkippedVideo(TapRewardVideoAd rewardVideoAd);
        void onRewardVerify(TapRewardVideoAd rewardVideoAd, boolean verify, int rewardAmount,
                            String rewardName, int code, String errorMsg);
        void onAdClose(TapRewardVideoAd rewardVideoAd);
    }

    TapRewardVideoAd(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    private final Runnable videoEnd = new Runnable() {
        @Override public void run() {
            played = true;
            listener.onVideoComplete(TapRewardVideoAd.this);
            listener.onRewardVerify(TapRewardVideoAd.this, true, rewardAmount, rewardName, 0, null);
        }
    };

    public boolean isValid() {
        return valid;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        FrameLayout screen = AdScreen.build(activity, Color.BLACK, "广告视频", "关闭", new View.OnClickListener() {
            @Override public void onClick(View v) {
                main.removeCallbacks(videoEnd);
                dialog.dismiss();
                if (!played) listener.onSkippedVideo(TapRewardVideoAd.this);
                listener.onAdClose(TapRewardVideoAd.this);
            }
        });
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(screen);
        dialog.setCancelable(false);
        dialog.show();
        listener.onAdShow(this);
        listener.onAdValidShow(this);
        main.postDelayed(videoEnd, VIDEO_MS);
    }

    public void dispose() {
        valid = false;
        main.removeCallbacks(videoEnd);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
