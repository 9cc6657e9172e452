/*
 * Shows a section title row: a single-line orange title on the left and a WorkingBadge on the
 * right, both centred vertically. The badge starts hidden. setBadge hides it again for state -1
 * and otherwise shows it and passes the state on. When no height is given the row falls back to
 * f.pixels(44).
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class SectionHeader extends ViewGroup {
    TextView titleText;
    WorkingBadge badge;

    public SectionHeader(Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        titleText = new TextView(context);
        titleText.setTextColor(0xFFF57D3C);
        titleText.setTextSize(22);
        titleText.setTypeface(Formatting.getInstance(context).light);
        titleText.setText("-");
        titleText.setSingleLine();
        addView(titleText);

        badge = new WorkingBadge(context);
        badge.setVisibility(GONE);
        addView(badge);
    }

    public void setText(String text) {
        titleText.setText(text);
    }

    public void setBadge(int state) {
        // -1 is the only value that hides the badge; any other state makes it visible.
        if (state == -1) {
            badge.setVisibility(GONE);
        } else {
            badge.setVisibility(VISIBLE);
            badge.setState(state);
        }
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        Formatting f = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (h <= 0) h = f.pixels(44);
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;

        Formatting f = Formatting.getInstance(getContext());
        int pad = f.pixels(10);

        int[] wh = f.getViewSize(titleText);
        l = pad;
        t = (h-wh[1])/2;
        r = l+wh[0];
        b = t+wh[1];
        titleText.layout(l, t, r, b);

        // The badge is always sized from the ic_working_done asset, whatever its state, and sits
        // pad in from the right edge. For w=1080, pad 30 and a 60 px asset, l=990.
        wh = f.dim3xAsset(R.drawable.ic_working_done);
        l = w-wh[0]-pad;
        t = (h-wh[1])/2;
        r = l+wh[0];
        b = t+wh[1];
        badge.layout(l, t, r, b);
    }
}
