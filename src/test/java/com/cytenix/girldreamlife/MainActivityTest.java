package com.cytenix.girldreamlife;

import static com.cytenix.girldreamlife.LaunchApp.idle;
import static com.cytenix.girldreamlife.LaunchApp.press;
import static com.cytenix.girldreamlife.LaunchApp.splashUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test builds its own activity.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start() {
        return app.setup().get();
    }

    private RewardedAdController page(MainActivity activity) {
        return (RewardedAdController) shadowOf(LaunchApp.web(activity)).getJavascriptInterface("GdlAd");
    }

    private String pageGot(MainActivity activity) {
        // Runs what is already due on the looper first, so answers that are posted rather than
        // sent at once are seen.
        idle(0);
        return shadowOf(LaunchApp.web(activity)).getLastEvaluatedJavascript();
    }

    private static String result(String token, String result) {
        // The exact script the page receives: it calls the page's handler only if one is
        // installed, with the token and the result in single quotes.
        return "window.__gdlAdResult&&window.__gdlAdResult('" + token + "','" + result + "');";
    }

    private static Dialog adOnScreen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one has been dismissed, so a closed ad
        // reads as nothing on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void startLoadsThePageWithGdlAdAndReadiesTheSdk() {
        MainActivity activity = start();
        WebView web = LaunchApp.web(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(page(activity) != null);
        assertTrue(GdlApplication.get().isAdReady());
    }

    @Test
    public void splashIsRetriedUntilTheSdkIsReadyAndGoesAfterItsCountdown() {
        MainActivity activity = start();
        idle(1_900);
        assertFalse(splashUp(activity));
        // The retry's load starts at 2.0 s and the stub answers 300 ms later, so the splash is
        // absent at 1.9 s and up at 2.4 s.
        idle(500);
        assertTrue(splashUp(activity));
        // Its 5 s countdown ends at 7.3 s, before this check at 7.4 s.
        idle(5_000);
        assertFalse(splashUp(activity));
    }

    @Test
    public void splashThatLoadsPastItsTimeoutGivesWayToTheRetry() {
        // Every stub load requested while this is set takes 4.5 s instead of 300 ms.
        System.setProperty("tapad.loadDelayMs", "4500");
        MainActivity activity = start();
        idle(2_100); // the retry's load is under way: its timeout comes at 6 s, its ad at 6.5 s
        // The delay is read when a load is requested, so only loads already under way stay slow.
        System.clearProperty("tapad.loadDelayMs");
        // Runs to 6.6 s, past both the 6 s timeout and the late ad at 6.5 s.
        idle(4_500);
        assertFalse("the late ad is dropped", splashUp(activity));
        // By 8.5 s a further attempt, at the default load speed, has put the splash up.
        idle(1_900);
        assertTrue(splashUp(activity));
        idle(5_000);
        assertFalse(splashUp(activity));
    }

    @Test
    public void splashGoesWhenSkipped() {
        MainActivity activity = start();
        idle(2_500);
        press(LaunchApp.root(activity), "跳过");
        assertFalse(splashUp(activity));
    }

    @Test
    public void noSplashOnceThePlayerHasTouchedTheScreen() {
        MainActivity activity = start();
        long now = SystemClock.uptimeMillis();
        // Activity.dispatchTouchEvent calls onUserInteraction, so the gate is set before the 2 s
        // retry.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(2_500);
        assertFalse(splashUp(activity));
    }

    @Test
    public void preloadedAdWatchedToTheEndAnswersCompleted() {
        MainActivity activity = start();
        // Waits past the stub's 300 ms preload, so the show finds a cached ad.
        idle(2_000);
        page(activity).show("dress_unlock", "t1");
        Dialog ad = adOnScreen();
        assertTrue("the preloaded ad shows at once", ad != null);
        // 15 s is the stub's video length, so completion has been reported before 关闭 is pressed.
        idle(15_000);
        press(ad, "关闭");
        assertEquals(result("t1", "completed"), pageGot(activity));
    }

    @Test
    public void adClosedEarlyAnswersSkipped() {
        MainActivity activity = start();
        idle(2_000);
        page(activity).show("coin_bonus", "t2");
        // 5 s is short of the 15 s video, so closing now counts as a skip.
        idle(5_000);
        press(adOnScreen(), "关闭");
        assertEquals(result("t2", "skipped"), pageGot(activity));
    }

    @Test
    public void numericSpaceIsLoadedLiveWhenNothingIsCached() {
        MainActivity activity = start();
        // No idle before this, so the preload has not arrived yet; the space, a number padded with
        // spaces, is still accepted and loaded on demand.
        page(activity).show(" 1076999 ", "t3");
        assertTrue(adOnScreen() == null);
        idle(300);
        assertTrue(adOnScreen() != null);
    }

    @Test
    public void refusedShowsAnswerFailedWithACleanToken() {
        // Only create() has run, so the SDK's init callback has not run and the flag is still
        // false.
        MainActivity activity = app.create().get();
        assertFalse(GdlApplication.get().isAdReady());
        page(activity).show("dress_unlock", "t4");
        app.start().resume().visible();
        assertEquals(result("t4", "failed"), pageGot(activity));
        idle(2_000);

        // An unknown space fails at once, and the token comes back with its dash and quote
        // removed: ab-c'5 becomes abc5.
        page(activity).show("no_such_space", "ab-c'5");
        assertEquals(result("abc5", "failed"), pageGot(activity));

        // While t6's ad is on screen, a second show is refused as failed, and t6 still ends as
        // skipped when closed.
        page(activity).show("dress_unlock", "t6");
        page(activity).show("coin_bonus", "t7");
        assertEquals(result("t7", "failed"), pageGot(activity));
        press(adOnScreen(), "关闭");
        assertEquals(result("t6", "skipped"), pageGot(activity));
    }

    @Test
    public void leavingTheAppFailsTheRunningShowAndRemovesTheSplash() {
        MainActivity activity = start();
        idle(2_500);
        page(activity).show("dress_unlock", "t8");
        assertTrue(splashUp(activity));
        // Leaving while the show runs answers it failed and takes the splash, up since 2.3 s, off
        // the root.
        app.pause().stop().destroy();
        assertFalse(splashUp(activity));
        assertEquals(result("t8", "failed"), pageGot(activity));
    }
}
