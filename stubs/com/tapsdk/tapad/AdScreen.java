/*
 * Part of the ad SDK stand-in, written for this project (the real SDK is an ad service and is not
 * rebuilt here): the plain solid screen that both of its ad kinds show, a label in the middle and
 * one button in the top corner.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class AdScreen {
    private AdScreen() {}

    static FrameLayout build(Context context, int color, String label, String button,
                             View.OnClickListener onButton) {
        FrameLayout screen = new FrameLayout(context);
        screen.setBackgroundColor(color);
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        screen.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button press = new Button(context);
        press.setText(button);
        press.setOnClickListener(onButton);
        screen.addView(press, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        return screen;
    }
}
