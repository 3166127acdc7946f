/*
 * Tries to show one splash ad over the host view at startup, and gives up when the player starts
 * interacting or a 20-second window runs out. start sets the deadline and calls tryLoad. Each
 * attempt has a 4-second timeout, and every failure goes through retryOrFinish, which queues
 * another tryLoad 2 seconds later while the deadline has not passed. A loaded ad is placed in a
 * white full-screen overlay on host. Skip, countdown end or any error calls finish, which runs
 * once and removes pending runnables, views and the ad.
 */
package com.cytenix.girldreamlife;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;

public class SplashAdController {
    private static final String TAG = "GDLAd";
    private static final long TOTAL_WAIT_MS = 20_000L;
    private static final long RETRY_DELAY_MS = 2_000L;
    private static final long SPACE_ID = 1076530L;
    private static final long LOAD_TIMEOUT_MS = 4_000L;

    /**
     * Polled before each attempt and again when an ad arrives, so a player who is already acting
     * never sees the splash.
     */
    public interface UserGate {
        boolean userPlaying();
    }

    private final Activity activity;
    private final ViewGroup host;
    private final UserGate userGate;
    private TapAdNative adNative;
    private TapSplashAd splashAd;
    private View splashView;
    private FrameLayout overlay;
    /**
     * Absolute wall-clock time, set once in start.
     */
    private long deadline;
    /**
     * Stops overlapping attempts; every outcome of an attempt clears it.
     */
    private boolean loading;
    /**
     * Numbers the attempts; the timeout moves it on, so a timed-out attempt's late callbacks are
     * dropped.
     */
    private int attempt;
    /**
     * Never reset, so once finish runs this controller neither loads nor shows again.
     */
    private boolean finished;

    private final Runnable attemptTimeout = new Runnable() {
        @Override public void run() {
            // Clearing loading lets the queued retry start a new attempt.
            loading = false;
            attempt++;
            Log.i(TAG, "开屏广告本次加载超时");
            retryOrFinish();
        }
    };

    private final Runnable nextAttempt = new Runnable() {
        @Override public void run() { tryLoad(); }
    };

    public SplashAdController(Activity activity, ViewGroup host, UserGate userGate) {
        this.activity = activity;
        this.host = host;
        this.userGate = userGate;
    }

    public void start() {
        // On a finishing activity, start returns without setting finished.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        deadline = System.currentTimeMillis() + TOTAL_WAIT_MS;
        tryLoad();
    }

    private void tryLoad() {
        if (finished || loading) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            finish();
            return;
        }
        if (userGate != null && userGate.userPlaying()) {
            Log.i(TAG, "玩家已开始操作，放弃开屏");
            finish();
            return;
        }
        // A not-ready SDK counts as a failed attempt, so it is checked again every 2 s until the
        // deadline.
        if (!GdlApplication.get().isAdReady()) {
            Log.i(TAG, "广告 SDK 还没初始化好，稍后重试开屏");
            retryOrFinish();
            return;
        }

        loading = true;
        final int thisAttempt = ++attempt;
        try {
            adNative = TapAdManager.get().createAdNative(activity);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // 按 16:9 算高度，并限制在屏高的 75%–100% 之间
            int acceptedHeight = Math.round(width * 16f / 9f);
            // Example: 1080x2400 gives 1920 (at most 2400, at least 1800); 1600x2560 caps 2844 to
            // 2560; 1080x2800 raises 1920 to 2100.
            if (acceptedHeight > height) acceptedHeight = height;
            if (acceptedHeight < Math.round(height * 0.75f)) acceptedHeight = Math.round(height * 0.75f);

            AdRequest request = new AdRequest.Builder()
                    .withSpaceId(SPACE_ID)
                    .withExpressViewAcceptedSize(width, acceptedHeight)
                    .build();

            // Posted before loadSplashAd so that either callback can cancel it.
            host.postDelayed(attemptTimeout, LOAD_TIMEOUT_MS);
            adNative.loadSplashAd(request, new TapAdNative.SplashAdListener() {
                @Override public void onSplashAdLoad(TapSplashAd ad) {
                    if (thisAttempt != attempt) {
                        if (ad != null) ad.dispose();
                        return;
                    }
                    host.removeCallbacks(attemptTimeout);
                    loading = false;
                    // finish may run during the load, for example when the player starts, so a
                    // late ad is disposed and never shown.
                    if (finished) {
                        if (ad != null) ad.dispose();
                        return;
                    }
                    if (ad == null || !ad.isValid()) {
                        Log.i(TAG, "开屏广告无效或已过期，稍后重试");
                        retryOrFinish();
                        return;
                    }
                    if (userGate != null && userGate.userPlaying()) {
                        Log.i(TAG, "玩家已开始操作，拉到也不展示了");
                        try { ad.dispose(); } catch (Throwable ignored) { }
                        finish();
                        return;
                    }
                    // Kept so finish can destroy its view and dispose it.
                    splashAd = ad;
                    show(ad);
                }

                @Override public void onError(int code, String message) {
                    Log.i(TAG, "开屏广告加载失败 code=" + code + " message=" + message);
                    if (thisAttempt != attempt) return;
                    host.removeCallbacks(attemptTimeout);
                    loading = false;
                    retryOrFinish();
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "开屏广告异常：" + t.getMessage());
            loading = false;
            retryOrFinish();
        }
    }

    private void retryOrFinish() {
        if (finished) return;
        // Example: if an attempt fails at 19.5 s, a retry is still queued for 21.5 s; if that one
        // fails too, this check ends the splash.
        if (System.currentTimeMillis() >= deadline) {
            Log.i(TAG, "开屏广告放弃：重试窗口已过");
            finish();
            return;
        }
        host.postDelayed(nextAttempt, RETRY_DELAY_MS);
    }

    private void show(TapSplashAd ad) {
        try {
            ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                @Override public void onAdShow() { Log.i(TAG, "开屏广告开始展示"); }
                @Override public void onAdValidShow() { Log.i(TAG, "开屏广告有效曝光"); }
                @Override public void onAdClick() { }
                @Override public void onAdSkip() {
                    Log.i(TAG, "用户跳过开屏广告");
                    finish();
                }
                @Override public void onAdTimeOver() {
                    Log.i(TAG, "开屏广告倒计时结束");
                    finish();
                }
            });

            splashView = ad.getSplashView(activity);
            if (splashView == null) {
                finish();
                return;
            }
            overlay = new FrameLayout(activity);
            // The opaque overlay hides the host content around the splash view while the ad is up.
            overlay.setBackgroundColor(Color.WHITE);
            host.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // A view may have only one parent, so the SDK view is detached before it is added to
            // the overlay.
            if (splashView.getParent() != null) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
            }
            overlay.addView(splashView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            Log.w(TAG, "展示开屏广告失败：" + t.getMessage());
            finish();
        }
    }

    public void finish() {
        if (finished) return;
        finished = true;
        try {
            // Removing both runnables means no timeout or retry runs after finish.
            host.removeCallbacks(attemptTimeout);
            host.removeCallbacks(nextAttempt);
            if (splashView != null && splashView.getParent() != null) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
            }
            if (splashAd != null) {
                // The view is destroyed before dispose, and the field is cleared so the ad is
                // never released twice.
                splashAd.destroyView();
                splashAd.dispose();
                splashAd = null;
            }
            if (overlay != null && overlay.getParent() != null) {
                host.removeView(overlay);
            }
            overlay = null;
            splashView = null;
        } catch (Throwable t) {
            Log.w(TAG, "关闭开屏广告时出错：" + t.getMessage());
        }
    }
}
