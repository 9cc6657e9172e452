/*
 * A text row with padding on all sides and a one-pixel divider across its bottom. runLayout places
 * both children and returns the resulting height. onMeasure uses that height when the spec gives
 * none, and onLayout reuses it to place the children.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class InfoRow extends ViewGroup {
    private Formatting formatting;
    private TextView textView;
    private View divider;

    private int pad;

    public InfoRow(Context context) {
        super(context);

        formatting = Formatting.getInstance(context);

        pad = formatting.pixels(8);

        textView = new TextView(context);
        textView.setTextSize(18);
        textView.setTextColor(0xFF000000);
        addView(textView);

        divider = new View(context);
        divider.setBackgroundColor(0xFFDDDDDD);
        addView(divider);
    }

    public void setText(String text) {
        textView.setText(text);
        requestLayout();
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // A positive spec height is used as given; only a zero height makes the row measure its
        // own content.
        if (h <= 0) h = runLayout(w);
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        runLayout(r-l);
    }

    private int runLayout(int w) {
        int l = pad;
        int t = pad;
        // The text spans the width minus both paddings; for w=300 and pad=16 that is 268 px.
        int r = l+w-pad*2;
        int b = t+Formatting.getViewHeight(textView, r-l);
        textView.layout(l, t, r, b);

        // The row height is the text height plus top and bottom padding, and the divider fills the
        // last pixel row.
        int height = b-t+pad*2;
        divider.layout(0, height-1, w, height);

        return height;
    }
}
