/*
 * Shows text tabs side by side, each as wide as the widest label, centred as a block and aligned
 * to the bottom, with a bar along the top that slides to the selected tab. setTabs builds the tab
 * views and must run before setSelection or layout, which read them. setSelection recolours the
 * labels and starts the slide from the bar's current x. onDraw eases the bar toward the selected
 * tab's left edge and invalidates until it arrives.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

import java.util.ArrayList;
import java.util.List;

public class TextTabs extends ViewGroup {
    private ArrayList<TextView> tabs;
    private List<String> labels;

    private int pad;
    private int barHeight;
    private int tabWidth;
    private int preferredWidth;

    public int textColor = 0xffffffff;
    public int highlightColor = 0xffffffff;

    private long transitionTime = 250;
    private long tabSelectionTime = 0;
    private int xStart = 0;
    private int xCurrent = 0;
    private int selectedIndex = 0;
    private Paint paint = new Paint();

    public TextTabs(Context context) {
        super(context);
        // ViewGroups skip onDraw by default, and the bar is drawn there.
        setWillNotDraw(false);
        Formatting f = Formatting.getInstance(getContext());
        pad = f.pixels(16);
        barHeight = f.pixels(4);
        tabWidth = f.pixels(100);
        preferredWidth = tabWidth * 2 + pad * 3;
    }

    public void setTabs(final List<String> newLabels) {
        removeAllViews();
        this.labels = newLabels;
        tabs = new ArrayList<TextView>();
        int width = 0;
        for (String label : labels) {
            TextView view = new TextView(getContext());
            view.setText(label);
            view.setTextColor(textColor);
            view.setTextSize(14);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(view);
            tabs.add(view);
            int[] size = Formatting.getViewSize(view);
            width = Math.max(size[0], width);
        }
        tabWidth = width;
        // Example: 3 tabs 80 wide with pad 16 need 240 + 64 = 304.
        preferredWidth = tabs.size() * width + pad * (tabs.size() + 1);
    }

    public void setSelection(String label, boolean snap) {
        // A missing label gives −1: no tab is highlighted and onDraw draws no bar.
        int index = labels.indexOf(label);
        setSelection(index, snap);
    }

    public void setSelection(final int index, boolean snap) {
        for (int i = 0; i < tabs.size(); ++i) {
            TextView v = tabs.get(i);
            v.setTextColor(i == index ? highlightColor : textColor);
        }
        this.selectedIndex = index;
        // Snap sets the start time to 0, so the elapsed time is already past transitionTime and
        // the bar jumps straight to the tab.
        tabSelectionTime = snap ? 0 : Formatting.getTime();
        xStart = xCurrent;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        // Example: width 400 and preferred width 304 give a first left edge of 48 + 16 = 64.
        int left2 = (w - preferredWidth) / 2 + pad;
        for (TextView v : tabs) {
            int hh = Formatting.getViewHeight(v, tabWidth);
            int top2 = h - hh;
            v.layout(left2, top2, left2 + tabWidth, top2 + hh);
            left2 += tabWidth + pad;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(highlightColor);
        float t = Formatting.getTime() - tabSelectionTime;
        if (tabs != null && selectedIndex >= 0 && selectedIndex < tabs.size()) {
            View v = tabs.get(selectedIndex);
            int xFinal = v.getLeft();
            int dX = xFinal - xStart;
            if (t >= transitionTime) {
                xCurrent = xFinal;
            } else {
                // ease in-out over the transition time
                t /= transitionTime / 2;
                if (t < 1) {
                    xCurrent = (int)(xStart + dX / 2f * t * t);
                } else {
                    xCurrent = (int)(xFinal - dX / 2f * (2 - t) * (2 - t));
                }
                invalidate();
            }
            canvas.drawRect(xCurrent, 0, xCurrent + tabWidth, barHeight, paint);
        }
    }
}
