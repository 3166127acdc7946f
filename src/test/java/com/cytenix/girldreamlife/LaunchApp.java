/*
 * The app's start under Robolectric, its host here: not a test, and left out of the plain test run.
 * Run it with `mvn -q test -Dtest=LaunchApp`. It starts GdlApplication and MainActivity as Android
 * would, runs the main looper through the startup, makes the page's two ad requests, then closes the
 * activity, printing what is on the screen at each step.
 */
package com.cytenix.girldreamlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        ShadowLog.stream = System.out; // the app's own lines carry the tag GDLAd
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        WebView web = web(activity);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl()
                + ", JavaScript interface GdlAd: " + (shadowOf(web).getJavascriptInterface("GdlAd") != null));
        screen(activity, "MainActivity resumed");
        idle(2_500);
        screen(activity, "after 2.5 s");
        idle(5_000);
        screen(activity, "after the splash countdown");

        // Robolectric's WebView runs no JavaScript, so the page's button presses are made here,
        // through the interface the page calls.
        RewardedAdController ads = (RewardedAdController) shadowOf(web).getJavascriptInterface("GdlAd");
        ads.show("dress_unlock", "dress_unlock_1");
        idle(15_000);
        System.out.println("换装解锁 watched 15 s, then 关闭 pressed");
        press(ShadowDialog.getLatestDialog(), "关闭");
        idle(0);
        System.out.println("page got: " + shadowOf(web).getLastEvaluatedJavascript());
        ads.show("coin_bonus", "coin_bonus_2");
        idle(1_000);
        System.out.println("金币加送 closed after 1 s");
        press(ShadowDialog.getLatestDialog(), "关闭");
        idle(0);
        System.out.println("page got: " + shadowOf(web).getLastEvaluatedJavascript());

        app.pause().stop().destroy();
        System.out.println("activity closed");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static WebView web(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The splash overlay is the only view that joins the WebView in the root. */
    static boolean splashUp(MainActivity activity) {
        return root(activity).getChildCount() > 1;
    }

    static void press(View screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void press(Dialog dialog, String label) {
        press(dialog.getWindow().getDecorView(), label);
    }

    private static void screen(MainActivity activity, String step) {
        System.out.println(step + ": SDK ready " + GdlApplication.get().isAdReady()
                + ", splash ad " + (splashUp(activity) ? "up" : "not shown"));
    }
}
