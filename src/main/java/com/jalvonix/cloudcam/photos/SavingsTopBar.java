/*
 * Shows a 48dp banner with white bold centered text over a GIF view. showSavings puts the size
 * into the text and shows the bar. At 3 s it slides both children up by the bar height over one
 * second, and at 5 s it hides the whole bar.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.ui.GifView;

public class SavingsTopBar extends ViewGroup {
    private GifView bubbles;
    private TextView tv;
    private TranslateAnimation easeIn;
    private TranslateAnimation easeOut;

    public SavingsTopBar(Context context) {
        super(context);
        Formatting formatting = Formatting.getInstance(context);
        int h = formatting.pixels(48);
        bubbles = new GifView(context);
        addView(bubbles);
        tv = new TextView(context);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(23);
        tv.setTypeface(formatting.condensedBold);
        tv.setGravity(Gravity.CENTER);
        addView(tv);
        // Slides from -48dp to 0 and from 0 to -48dp, converted to pixels, each taking 1000 ms.
        easeIn = new TranslateAnimation(0, 0, -h, 0);
        easeIn.setDuration(1000);
        easeOut = new TranslateAnimation(0, 0, 0, -h);
        easeOut.setDuration(1000);
        tv.setText(context.getString(R.string.photos_savings));
    }

    public void showSavings(long size) {
        // The "[size]" placeholder is replaced with the size as passed, without unit formatting.
        tv.setText(Formatting.internationalize(getContext(), R.string.photos_savings, "[size]", size));
        setVisibility(VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bubbles.startAnimation(easeOut);
                tv.startAnimation(easeOut);
            }
        }, 3000);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hiding at 5000 ms comes after the slide-out has ended at 4000 ms.
                setVisibility(GONE);
            }
        }, 5000);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        Formatting.measureView(bubbles, w, h);
        bubbles.layout(0, 0, w, h);
        // Both children fill the bar; the text was added later, so it draws over the GIF.
        Formatting.measureView(tv, w, h);
        tv.layout(0, 0, w, h);
    }
}
