/*
 * Header bar shown while work is held back waiting for a network. It holds a fixed orange title on
 * the left, a red status line on the right, and a badge image just left of that status line. The
 * constructor builds and adds the three children once. setText and setBadge change them later.
 * onLayout places each child from its current size, centred vertically in the bar.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class SectionHeaderWaiting extends ViewGroup
{

    TextView titleText;

    TextView rightText;

    ImageView badge;

    public SectionHeaderWaiting(Context context)
    {
        super(context);

        // Background color...
        setBackgroundColor(Color.WHITE);

        titleText = new TextView(context);
        titleText.setTextColor(0xFFF57D3C);
        titleText.setTextSize(22);
        titleText.setTypeface(Formatting.getInstance(context).light);
        titleText.setText("Working");
        titleText.setSingleLine();
        addView(titleText);

        rightText = new TextView(context);
        rightText.setTextColor(0xFFFF0000);
        rightText.setTextSize(14);
        rightText.setTypeface(Formatting.getInstance(context).light);
        rightText.setText("Waiting for Wifi...");
        addView(rightText);

        badge = new ImageView(context);
        badge.setImageResource(R.drawable.ic_working_waiting);
        addView(badge);
    }

    public void setText(String text)
    {
        titleText.setText(text);
    }

    /**
     * A resource id of -1 hides the badge with GONE, so it takes no space. Any other value makes
     * it visible and loads that drawable.
     */
    public void setBadge(int resources, String debugName)
    {
        if (resources==-1)
        {
            badge.setVisibility(View.GONE);
        }
        else
        {
            badge.setVisibility(View.VISIBLE);
            badge.setImageResource(resources);
        }
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        final Formatting formatting = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height spec, such as one from an UNSPECIFIED measure, falls back to a 44-unit bar
        // in Formatting.pixels units.
        if (h <= 0)
        {
            h = formatting.pixels(44);
        }
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int w = r - l;
        final int h = b - t;
        int x, y;

        final Formatting formatting = Formatting.getInstance(getContext());

        final int pad = formatting.pixels(8);
        int[] wh;

        // Title.
        wh = Formatting.getViewSize(titleText);
        y = (h - wh[1])/2;
        x = formatting.pixels(10);
        titleText.layout(x, y, x + wh[0], y + wh[1]);

        // Right text.
        wh = Formatting.getViewSize(rightText);
        y = (h - wh[1])/2;
        // Right-aligns the status text with a 10-unit margin. With w = 400, a 120-wide label and
        // pixels(10) giving 10, x = 400 - 120 - 10 = 270.
        x = w - wh[0] - formatting.pixels(10);
        rightText.layout(x, y, x + wh[0], y + wh[1]);

        // Badge.
        wh = formatting.dim3xAsset(badge);
        // The badge is placed from rightText.getLeft(), so rightText must be laid out first. It
        // ends pad units before the status text: with a left edge of 270, a 24-wide badge and pad
        // 8, x = 238.
        x = rightText.getLeft() - wh[0] - pad;
        y = (h - wh[1])/2;
        badge.layout(x, y, x + wh[0], y + wh[1]);
    }
}
