/*
 * Lays out a list row with text on the left, a check box on the right and a one-pixel divider
 * along the bottom. runLayout both places the children and returns the height they need. onMeasure
 * uses it for the height when none is given, and onLayout runs it again with the final width.
 * getChecked and setChecked expose the check box state.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class ToggleRow extends ViewGroup {

    private Formatting formatting;
    private int pad;
    private TextView textView;
    private CheckBox checkBox;
    private View divider;

    public ToggleRow(Context context) {
        super(context);
        formatting = Formatting.getInstance(this.getContext());
        pad = formatting.pixels(8);

        textView = new TextView(this.getContext());
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        this.addView(textView);

        checkBox = new CheckBox(this.getContext());
        this.addView(checkBox);
        // The check box ignores clicks, so its state changes only through setChecked.
        checkBox.setClickable(false);

        divider = new View(context);
        divider.setBackgroundColor(0xFFDDDDDD);
        addView(divider);
    }

    public void setText(String text) {
        textView.setText(text);
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The children are never measured here. runLayout sizes them through the Formatting
        // helpers and lays them out during measurement.
        if (height <= 0) {
            height = runLayout(width);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        runLayout(r - l);
    }

    private int runLayout(int width) {
        int l = pad;
        int t = pad;
        int[] size = Formatting.getViewSize(checkBox);
        // The text width is the row width minus three pads (left, between, right) and the check
        // box width. With width 480, pad 16 and a 64-wide box that is 368.
        int wText = width - pad * 3 - size[0];
        int hText = Formatting.getViewHeight(textView, wText);
        textView.layout(l, t, l + wText, t + hText);

        // The row is as tall as the taller of text and box plus a pad above and below. The box is
        // centred in that height, while the text stays pinned at the top pad.
        int height = Math.max(hText, size[1]) + pad * 2;
        // With the example above the box starts at 368 + 32 = 400 and ends at 464, leaving one pad
        // of 16 on the right.
        l = wText + pad * 2;
        t = (height - size[1]) / 2;
        checkBox.layout(l, t, l + size[0], t + size[1]);

        // The divider fills the last pixel row of the computed height across the full width.
        divider.layout(0, height - 1, width, height);
        return height;
    }

    public boolean getChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
}
