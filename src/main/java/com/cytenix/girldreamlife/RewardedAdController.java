/*
 * Shows rewarded video ads for a WebView page and reports each outcome to it. The page calls show
 * with a space alias and a token, and later receives completed, skipped or failed through
 * window.__gdlAdResult with that same token. preload keeps one ready ad in cached. show uses that
 * ad on the UI thread, or falls back to startLoad, and both paths reach tryShow, which attaches
 * the interaction listener. Every path ends in settle: the settled flag lets each token get at
 * most one result, and settle disposes the shown ad and queues the next preload.
 */
package com.cytenix.girldreamlife;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频广告控制器：换装解锁、金币加送。
 *
 * <p>结果判定：广告关闭时，播完或拿到激励验证且全程无 {@code onVideoError} 记为 completed，否则记为 skipped；
 * 加载失败、超时或展示出错记为 failed。结果通过 {@code window.__gdlAdResult} 回传给网页。
 */
public class RewardedAdController {

    private static final String TAG = "GDLAd";

    /** 激励广告位 id。 */
    private static final long REWARD_SPACE_ID = 1076534L;

    /** JS 调用名 → 广告位 id。 */
    private static final Map<String, Long> SPACE_IDS = new HashMap<>();

    static {
        // 正式广告位，换装解锁 / 金币加送共用
        SPACE_IDS.put("1076534", REWARD_SPACE_ID);
        // Aliases and the numeric string all map to the same id, so resolveSpaceId finds them in
        // the map before trying to parse a number.
        SPACE_IDS.put("dress_unlock", REWARD_SPACE_ID);
        SPACE_IDS.put("coin_bonus", REWARD_SPACE_ID);
    }

    /**
     * Only the live load in startLoad arms this timeout; showing a cached ad never waits on it.
     */
    private static final long LOAD_TIMEOUT_MS = 10_000L;

    /** 预缓存有效期：10 分钟，超过即丢弃重拉。 */
    private static final long CACHE_TTL_MS = 10L * 60L * 1000L;

    private final Activity activity;
    private final WebView web;

    /** 激励广告结果必须成对回给同一个 token；上一段没结束就拒绝新展示，避免两次请求共享回调。 */
    private boolean settled = true;
    /**
     * The per-show flags are reset in show before each attempt and read together in onAdClose to
     * choose the result.
     */
    private boolean shown;
    private boolean videoCompleted;
    private boolean rewardVerified;
    private boolean videoError;
    /**
     * Cleared in settle before the callback, so any late listener event after settling sends
     * nothing.
     */
    private String token;
    /** SDK 未就绪时预拉的重试次数。 */
    private int preloadRetry;
    /** 预缓存：提前把一条激励广告 preload 好，用户点“看广告”直接 showRewardVideoAd，免去现场加载等待。 */
    private TapRewardVideoAd cached;
    /** 缓存这条广告的时刻，用于判断是否还在有效期内。 */
    private long cachedAt;
    /**
     * Set from the preload request until keepCached or onError runs, so overlapping preload calls
     * are dropped instead of stacking requests.
     */
    private boolean preloading;
    /**
     * The ad currently on screen, kept only so settle can dispose it.
     */
    private TapRewardVideoAd rewardAd;
    private TapAdNative adNative;
    /**
     * Armed by startLoad and cancelled by tryShow or settle. If it fires before any ad was shown,
     * the attempt ends as failed. Once settled, settle ignores it.
     */
    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            if (shown) return;
            Log.i(TAG, "激励视频加载超时");
            settle("failed");
        }
    };

    public RewardedAdController(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Checked fresh on every call, so readiness can change between preload retries and show.
     */
    public boolean isSupported() {
        GdlApplication app = GdlApplication.get();
        return app != null && app.isAdReady();
    }

    /**
     * 预缓存一条激励广告；SDK 未就绪时每 1.5 秒重试，最多 3 次。
     * 已在预拉或缓存仍在有效期内时不重复拉取。
     */
    public void preload() {
        // After release, as the activity goes, no new ad is fetched that nothing would dispose.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!isSupported()) {
            // Up to three retries 1.5 s apart, about 4.5 s in total. After that preload stops
            // quietly until it is called again, for example by settle.
            if (preloadRetry < 3) {
                preloadRetry++;
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        preload();
                    }
                }, 1_500L);
            }
            return;
        }
        // Resetting the counter once the SDK is ready gives every later call its full set of
        // retries.
        preloadRetry = 0;
        if (preloading) return;
        // Example: an ad cached at minute 0 makes a call at minute 9 return here, while a call at
        // minute 11 fetches a new one.
        if (cached != null && cached.isValid()
                && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) return; // 还在有效期内，无需重拉
        // Set before posting to the UI thread, so a second call made before the post runs is
        // already rejected.
        preloading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TapAdNative an = TapAdManager.get().createAdNative(activity);
                    AdRequest req = new AdRequest.Builder()
                            .withSpaceId(REWARD_SPACE_ID)
                            .withRewardName("金币")
                            .withRewardAmount(1)
                            .build();
                    // Load and cached callbacks both go to keepCached; if the same ad object
                    // arrives twice, it only refreshes cachedAt.
                    an.loadRewardVideoAd(req, new TapAdNative.RewardVideoAdListener() {
                        @Override
                        public void onRewardVideoAdLoad(TapRewardVideoAd ad) { keepCached(ad); }
                        @Override
                        public void onRewardVideoCached(TapRewardVideoAd ad) { keepCached(ad); }
                        @Override
                        public void onError(int code, String message) {
                            preloading = false;
                            Log.i(TAG, "激励视频预拉失败 code=" + code + " message=" + message);
                        }
                    });
                } catch (Throwable t) {
                    // Clearing the flag lets the next preload call try again after createAdNative
                    // or the load throws.
                    preloading = false;
                    Log.w(TAG, "激励视频预拉出错：" + t.getMessage());
                }
            }
        });
    }

    /** 收下预拉到的广告做缓存；已有一条有效缓存时丢弃新来的，旧的失效才替换。 */
    private void keepCached(TapRewardVideoAd ad) {
        // Cleared first, so even a rejected or invalid ad ends the preload and allows another.
        preloading = false;
        if (ad == null || !ad.isValid()) return;
        if (cached != null && cached != ad) {
            // A still-valid cached ad within its ten minutes wins and the newcomer is disposed; an
            // expired one is disposed and replaced.
            if (cached.isValid() && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) {
                try { ad.dispose(); } catch (Throwable ignore) {} return;
            }
            try { cached.dispose(); } catch (Throwable ignore) {}
        }
        cached = ad;
        cachedAt = System.currentTimeMillis();
    }

    /**
     * 展示一条激励视频，结束后通过 {@code window.__gdlAdResult} 异步回传 completed/skipped/failed。
     * @param spaceKey 广告位别名（见 SPACE_IDS）
     * @param token    回传回执，防乱序
     */
    @JavascriptInterface
    public void show(String spaceKey, final String token) {
        // While a show is running, the new token gets failed directly through callback rather than
        // settle, so the running show's token and flags stay untouched.
        if (!settled) {
            Log.i(TAG, "上一段激励视频还没结束，本次直接返回失败");
            callback(token, "failed");
            return;
        }
        if (!isSupported()) {
            Log.i(TAG, "广告 SDK 没准备好，跳过激励视频");
            callback(token, "failed");
            return;
        }

        final long spaceId = resolveSpaceId(spaceKey);
        if (spaceId <= 0) {
            Log.w(TAG, "未知的广告位标识：" + spaceKey);
            callback(token, "failed");
            return;
        }
        // These fields are reset on the caller's thread before the UI post, so a concurrent show
        // already sees settled as false and fails.
        settled = false;
        shown = false;
        videoCompleted = false;
        rewardVerified = false;
        videoError = false;
        this.token = token;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 预缓存命中：直接展示，无需现场 loadRewardVideoAd 等待。
                TapRewardVideoAd hit = cached;
                // Taking the cached ad and clearing the field means an ad is shown at most once;
                // settle's preload refills the cache. A cache hit is shown whatever spaceKey was,
                // because spaceId is only used by startLoad.
                cached = null;
                if (hit != null && hit.isValid() && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) {
                    tryShow(hit);
                    return;
                }
                // An expired or invalid cached ad is disposed before the live load replaces it.
                if (hit != null) { try { hit.dispose(); } catch (Throwable ignore) {} }
                startLoad(spaceId); // 兜底：预拉没来得及 / 过期 / 上一条已消费
            }
        });
    }

    /** 广告位别名 → 真实广告位 id；未知别名返回 0。 */
    private static long resolveSpaceId(String spaceKey) {
        // Examples: " coin_bonus " is trimmed and found as an alias, "42" parses to 42, and null,
        // "", "-5" or "abc" all end at 0.
        String key = spaceKey == null ? "" : spaceKey.trim();
        Long id = SPACE_IDS.get(key);
        if (id != null) return id;
        // 也接受直接传数字广告位 id
        try {
            long parsed = Long.parseLong(key);
            if (parsed > 0) return parsed;
        } catch (NumberFormatException ignored) { }
        return 0;
    }

    /** 现场拉广告位：仅预缓存未命中时走（首次 / 过期 / 上一条已消费 / 预拉失败）。 */
    private void startLoad(final long spaceId) {
        try {
            adNative = TapAdManager.get().createAdNative(activity);
            AdRequest req = new AdRequest.Builder()
                    .withSpaceId(spaceId)
                    .withRewardName("金币")
                    .withRewardAmount(1)
                    .build();
            // Armed before the load call so that removeTimeout in tryShow or settle always finds
            // it, even if the SDK answers at once.
            activity.getWindow().getDecorView().postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
            adNative.loadRewardVideoAd(req, new TapAdNative.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                    tryShow(ad);
                }

                @Override
                public void onRewardVideoCached(TapRewardVideoAd ad) {
                    // 加载与缓存回调谁先到都展示；tryShow 保证只展示一次。
                    tryShow(ad);
                }

                @Override
                public void onError(int code, String message) {
                    Log.i(TAG, "激励视频加载失败 code=" + code + " message=" + message);
                    settle("failed");
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "拉起激励视频出错：" + t.getMessage());
            settle("failed");
        }
    }

    /** 展示一条（预缓存的或刚拉到的）激励视频；已 shown / 已结束 / 为空则忽略。 */
    private void tryShow(TapRewardVideoAd ad) {
        // When settled is already true, a timeout or error has answered the token, so a late ad is
        // disposed. The shown check stops the second of the load and cached callbacks.
        if (settled && !shown && ad != null) { try { ad.dispose(); } catch (Throwable ignore) {} return; }
        if (settled || shown || ad == null) return;
        if (!ad.isValid()) {
            Log.i(TAG, "激励视频无效或已过期");
            settle("failed");
            return;
        }
        // Setting shown before removing the timeout means a timeout that is already running does
        // nothing.
        shown = true;
        rewardAd = ad;
        try {
            removeTimeout();
            ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow(TapRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "激励视频开始播放");
                }

                @Override
                public void onAdValidShow(TapRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "激励视频有效曝光");
                }

                @Override
                public void onAdClick(TapRewardVideoAd rewardVideoAd) {
                }

                @Override
                public void onVideoComplete(TapRewardVideoAd rewardVideoAd) {
                    videoCompleted = true;
                }

                @Override
                public void onVideoError(TapRewardVideoAd rewardVideoAd) {
                    videoError = true;
                }

                @Override
                public void onSkippedVideo(TapRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "玩家跳过了激励视频");
                }

                @Override
                public void onRewardVerify(TapRewardVideoAd rewardVideoAd,
                                           boolean verify,
                                           int rewardAmount,
                                           String rewardName,
                                           int code,
                                           String errorMsg) {
                    // Keeps the latest verify value, so a later false overrides an earlier true.
                    rewardVerified = verify;
                    Log.i(TAG, "激励验证 verify=" + verify + " code=" + code);
                }

                @Override
                public void onAdClose(TapRewardVideoAd rewardVideoAd) {
                    // 播完或验证通过、且全程无播放错误才算完成。
                    boolean completed = (videoCompleted || rewardVerified) && !videoError;
                    settle(completed ? "completed" : "skipped");
                }
            });
            ad.showRewardVideoAd(activity);
        } catch (Throwable t) {
            // rewardAd is already set at this point, so settle disposes the ad that failed to
            // show.
            Log.w(TAG, "展示激励视频出错：" + t.getMessage());
            settle("failed");
        }
    }

    private void settle(String result) {
        // settled is marked first so that re-entrant or late calls from the timeout, the listener
        // or release return at once.
        if (settled) return;
        settled = true;
        removeTimeout();
        TapRewardVideoAd ad = rewardAd;
        rewardAd = null;
        if (ad != null) {
            try { ad.dispose(); } catch (Throwable ignore) { }
        }
        String t = token;
        token = null;
        if (t != null) callback(t, result);
        // Posted to the UI thread so the cache is refilled for the next show; it runs in place if
        // already on that thread.
        activity.runOnUiThread(new Runnable() { @Override public void run() { preload(); } });
    }

    /** 结束尚未完成的展示（回传 failed）并丢弃预缓存。 */
    public void release() {
        // Any pending token is answered as failed before the cached ad is disposed.
        if (!settled) settle("failed");
        TapRewardVideoAd cachedRelease = cached;
        cached = null;
        if (cachedRelease != null) { try { cachedRelease.dispose(); } catch (Throwable ignore) {} }
    }

    private void removeTimeout() {
        try { activity.getWindow().getDecorView().removeCallbacks(loadTimeout); } catch (Throwable ignore) { }
    }

    private void callback(String token, String result) {
        if (web == null || token == null) return;
        // Only letters, digits and underscores survive, so the token cannot break out of the JS
        // string; for example, ab-c'1 becomes abc1, and a token with nothing left sends no result.
        String safeToken = token.replaceAll("[^A-Za-z0-9_]", "");
        if (safeToken.isEmpty()) return;
        // The guard skips the call when the page has not defined the handler; result is always one
        // of this class's fixed strings.
        final String js = "window.__gdlAdResult&&window.__gdlAdResult('" + safeToken + "','" + result + "');";
        web.post(new Runnable() {
            @Override
            public void run() {
                try { web.evaluateJavascript(js, null); }
                catch (Throwable t) { Log.w(TAG, "回传广告结果失败：" + t.getMessage()); }
            }
        });
    }
}
