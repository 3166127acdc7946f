/*
 * Hosts the game page in a full-screen WebView and exposes the rewarded-ad controller to it as the
 * JavaScript object GdlAd. It lays the splash ad over the same root layout, gated by whether the
 * player has interacted yet.
 */
package com.cytenix.girldreamlife;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** 游戏页面：WebView 载入网页，接上激励视频与开屏广告。 */
public class MainActivity extends Activity {

    private WebView web;
    private RewardedAdController rewardedAds;
    private SplashAdController splashAd;
    /** Set at the player's first touch or key; the splash gives up once it is set. */
    private boolean userPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        rewardedAds = new RewardedAdController(this, web);
        // Added before loadUrl so the page has GdlAd from its first load.
        web.addJavascriptInterface(rewardedAds, "GdlAd");
        web.loadUrl("file:///android_asset/index.html");
        rewardedAds.preload();

        splashAd = new SplashAdController(this, root, new SplashAdController.UserGate() {
            @Override
            public boolean userPlaying() {
                return userPlaying;
            }
        });
        splashAd.start();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called for each key, touch or trackball event dispatched to the activity; the flag is
        // never cleared.
        userPlaying = true;
    }

    @Override
    protected void onDestroy() {
        // Released before web.destroy(); the tests expect a show still running here to report
        // failed to the page.
        splashAd.finish();
        rewardedAds.release();
        web.destroy();
        super.onDestroy();
    }
}
