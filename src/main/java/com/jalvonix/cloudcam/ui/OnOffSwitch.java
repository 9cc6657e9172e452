/*
 * A ViewGroup that shows an on or off image and, while inactive, one spinning indicator at the end
 * matching the state. setOn and setActive store their flag and call refresh, which picks one of
 * four drawables and sets which spinner is visible. onLayout stretches the image over the whole
 * view and places the two square spinners inset at the left and right ends. setPaused only
 * forwards to both spinners and leaves the on and active flags alone.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

/**
 * Displays an image representing on or off, overlaid with a spinning animation while the
 * switch is inactive.
 */

public class OnOffSwitch extends ViewGroup {

    /**
     * Writing these public fields directly does not call refresh, so the image only changes
     * through setOn or setActive.
     */
    public boolean on = false;
    public boolean active = true;

    private ImageView switchImage;
    private LoadingSpinner spinnerLeft;
    private LoadingSpinner spinnerRight;

    public boolean paused = false;

    public OnOffSwitch(Context context) {
        super(context);

        switchImage = new ImageView(context);
        switchImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(switchImage);

        int pad = (new Formatting(context)).pixels(4);

        spinnerLeft = new LoadingSpinner(context);
        spinnerLeft.setImageResource(R.drawable.spin_sycing);
        spinnerLeft.setPadding(pad, pad, pad, pad);
        addView(spinnerLeft);

        spinnerRight = new LoadingSpinner(context);
        spinnerRight.setImageResource(R.drawable.spin_sycing);
        spinnerRight.setPadding(pad, pad, pad, pad);
        addView(spinnerRight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // Spinner side is three quarters of the height, with the leftover split evenly as an
        // inset: h=40 gives s=30 and inset 5, so the left spinner spans 5..35 and the right one
        // spans w-35..w-5.
        int s = h * 3 / 4;
        int x, y;

        switchImage.layout(0, 0, w, h);

        x = (h - s) / 2;
        y = x;
        Formatting.measureView(spinnerLeft, s, s);
        spinnerLeft.layout(x, y, x + s, y + s);

        y = (h - s) / 2;
        x = w - y - s;
        Formatting.measureView(spinnerRight, s, s);
        spinnerRight.layout(x, y, x + s, y + s);
    }

    public void setOn(boolean on) {
        this.on = on;
        refresh();
    }

    public void setActive(boolean active) {
        this.active = active;
        refresh();
    }

    public void setPaused(boolean paused) {
        spinnerLeft.setPaused(paused);
        spinnerRight.setPaused(paused);
    }

    /**
     * Picks the active or inactive image for the current state.
     */
    private void refresh() {
        if (active) {
            switchImage.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
        } else {
            switchImage.setImageResource(on ? R.drawable.switch_on_inactive : R.drawable.switch_off_inactive);
        }
        // The left spinner shows only when inactive and off, and the right one only when inactive
        // and on, so at most one is visible at a time.
        spinnerLeft.setVisibility(active || on ? View.GONE : View.VISIBLE);
        spinnerRight.setVisibility(active || !on ? View.GONE : View.VISIBLE);
    }
}
