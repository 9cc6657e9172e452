/*
 * Lays out a padded text line with a 2-pixel divider along its bottom. runLayout positions both
 * children and returns the height, so onMeasure can size the view from it and onLayout repeats it
 * with the final width.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class SectionHeader extends ViewGroup {
    private TextView textView;
    private View divider;
    private Formatting formatting;
    private int pad;

    public SectionHeader(Context context) {
        super(context);
        formatting = Formatting.getInstance(context);
        pad = formatting.pixels(8);

        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(0xff000000);
        addView(textView);

        divider = new View(context);
        divider.setBackgroundColor(0xffdddddd);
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
        // A positive height from the parent is kept as is; only a zero height lets the text decide
        // it.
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
        int x = pad;
        int y = pad;
        // Example: width 300 and pad 8 place the text 284 wide at (8, 8), and the view's height is
        // the text height plus 16.
        width -= pad * 2;
        int height = Formatting.getViewHeight(textView, width);
        textView.layout(x, y, x + width, y + height);
        height += pad * 2;
        divider.layout(0, height - 2, width + pad * 2, height);
        return height;
    }
}
