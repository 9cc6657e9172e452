/*
 * One settings row: an orange label and a gray label side by side on the left, a ToggleSwitch
 * pinned to the right edge, and a thin gray line along the bottom. setText replaces both labels
 * and requests a new layout, because their widths decide where the gray label sits. setOn only
 * forwards the state to the switch.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ui.ToggleSwitch;

public class ToggleText extends ViewGroup
{

    private View grayLine;

    private TextView orangeText;

    private TextView grayText;

    private ToggleSwitch toggleSwitch;

    public ToggleText(Context context)
    {
        super(context);

        grayLine = new View(context);
        grayLine.setBackgroundColor(0x7F323C46);
        addView(grayLine);

        orangeText = new TextView(context);
        orangeText.setText("-");
        orangeText.setTextColor(0xFFF57D3C);
        orangeText.setTextSize(14);
        orangeText.setTypeface(Formatting.getInstance(context).condensedBold);
        addView(orangeText);

        grayText = new TextView(context);
        grayText.setText("-");
        grayText.setTextColor(0xFF323C46);
        grayText.setTextSize(14);
        grayText.setTypeface(Formatting.getInstance(context).light);
        addView(grayText);

        toggleSwitch = new ToggleSwitch(context);
        addView(toggleSwitch);
    }

    public void setOn(boolean on)
    {
        toggleSwitch.setValue(on);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int[] wh = Formatting.getViewSize(orangeText);
        // Without a given height, the row takes the orange label's natural height.
        if (h<=0)
        {
            h = wh[1];
        }
        setMeasuredDimension(w, h);
    }

    public void setText(String orange, String gray)
    {
        orangeText.setText(orange);
        grayText.setText(gray);
        // Label widths feed onLayout, so new text needs a fresh layout pass to get correct bounds.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int w = r - l;
        final int h = b - t;
        int x, y;
        int[] wh;

        Formatting formatting = Formatting.getInstance(getContext());

        final int pad = formatting.pixels(6);

        x = 0;
        y = pad;
        wh = Formatting.getViewSize(orangeText);
        orangeText.layout(x, y, x + wh[0], y + wh[1]);

        // The gray label starts pad units after the orange one ends, on the same top line.
        x = orangeText.getRight() + pad;
        wh = Formatting.getViewSize(grayText);
        grayText.layout(x, y, x + wh[0], y + wh[1]);

        Formatting.measureView(grayLine, w, 1);
        // A one-unit-high line across the full width at the very bottom of the row.
        grayLine.layout(0, h-1, w, h);

        // orangeText was laid out above, so getHeight matches its size here. The switch is the
        // label height plus pad above and below, and twice that wide. A 20-high label with pad 6
        // gives a 32 by 64 switch at x = w - 64.
        int hh = orangeText.getHeight() + pad*2;
        int ww = hh*2;
        x = w - ww;
        y = 0;
        Formatting.measureView(toggleSwitch, ww, hh);
        toggleSwitch.layout(x, y, x + ww, y + hh);
    }
}
