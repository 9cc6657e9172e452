/*
 * Lays out one bullet line from the left edge: bullet icon, orange value text, then grey label
 * text, side by side. setText replaces both strings and requests layout, because the text widths
 * decide where each piece goes. When no height is given, the line is as tall as the orange text.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class OverviewSubSection extends ViewGroup {
    private ImageView badge;
    private TextView orangeText, grayText;

    public OverviewSubSection(Context context) {
        super(context);

        badge = new ImageView(context);
        badge.setImageResource(R.drawable.ic_bullet_point);
        addView(badge);

        orangeText = new TextView(context);
        orangeText.setText("-");
        orangeText.setTextColor(0xFFF57D3C);
        orangeText.setTextSize(14);
        orangeText.setTypeface(Formatting.getInstance(context).condensedBold);
        addView(orangeText);

        grayText = new TextView(context);
        grayText.setText("-");
        grayText.setTextColor(0x7F323C46);
        grayText.setTextSize(14);
        grayText.setTypeface(Formatting.getInstance(context).condensedBold);
        addView(grayText);
    }

    public void setText(String orange, String gray) {
        orangeText.setText(orange);
        grayText.setText(gray);
        requestLayout();
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int[] wh = Formatting.getViewSize(orangeText);
        // Only a zero spec height falls back to the orange text's height.
        if (h <= 0) h = wh[1];
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Formatting f = Formatting.getInstance(getContext());
        int pad = f.pixels(6);
        int textPad = f.pixels(5);
        int givenPad = f.pixels(12);
        int[] wh;
        int x = 0;
        int y = 0;

        // The bullet is pushed down by textPad so it lines up with the text instead of the top
        // edge; with textPad 15 and a 30 px icon it spans y 15..45.
        wh = f.dim3xAsset(R.drawable.ic_bullet_point);
        badge.layout(x, y+textPad, x+wh[0], y+textPad+wh[1]);

        wh = f.getViewSize(orangeText);
        // Each text starts pad past the previous child's right edge, so the badge, orange and grey
        // texts must be laid out in this order.
        x = badge.getRight()+pad;
        orangeText.layout(x, y, x+wh[0], y+wh[1]);

        x = orangeText.getRight()+pad;
        wh = f.getViewSize(grayText);
        grayText.layout(x, y, x+wh[0], y+wh[1]);
    }
}
