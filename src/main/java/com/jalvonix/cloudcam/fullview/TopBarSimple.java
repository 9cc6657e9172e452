/*
 * Orange top bar with a back caret and a "back" label at the left, and two centered text lines:
 * location above and time below. The caret and label are public so the owning view can attach
 * click handlers. setData fills the text lines from the asset's city and creation timestamp.
 * onLayout centers the caret vertically, fits the label to its text beside it, and stacks the two
 * lines across the full width starting one pad down.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;

public class TopBarSimple extends ViewGroup {

    public ImageView caretLeft;
    public TextView backText;
    private TextView locationText;
    private TextView timeText;

    public TopBarSimple(Context context) {
        super(context);

        setBackgroundColor(0xfff57d3c);

        Formatting fmt = Formatting.getInstance(context);

        caretLeft = new ImageView(context);
        caretLeft.setImageResource(R.drawable.caret_left_white);
        addView(caretLeft);

        backText = new TextView(context);
        backText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        backText.setTextColor(0xffffffff);
        // Text sizes here are in scaled pixels, the default unit of setTextSize(float).
        backText.setTextSize(14);
        backText.setText(getContext().getString(R.string.fullview_navigate_back));

        addView(backText);

        locationText = new TextView(context);
        locationText.setTextColor(0xffffffff);
        locationText.setTextSize(18);
        locationText.setTypeface(fmt.normal);
        locationText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        addView(locationText);

        timeText = new TextView(context);
        timeText.setTextColor(0xffffffff);
        timeText.setTextSize(12);
        timeText.setTypeface(fmt.normal);
        timeText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        addView(timeText);
    }

    public void setData(Asset asset) {
        String citystate = asset.getCity(getContext());
        // With an empty city, the date moves to the location line and the time goes on the line
        // below. Otherwise the city fills the location line and a combined timestamp fills the
        // time line. The literal-first equals does not throw on null, and a null city takes the
        // else branch.
        if ("".equals(citystate)) {
            locationText.setText(citystate);
            // A creation timestamp of 0 blanks the matching line and is not formatted.
            if (asset.createdTs == 0)
                locationText.setText("");
            else
                locationText.setText(Formatting.formatItemDate(asset.createdTs));

            if (asset.createdTs == 0)
                timeText.setText("");
            else
                timeText.setText(Formatting.formatItemTime(asset.createdTs));

        } else {
            locationText.setText(citystate);
            if (asset.createdTs == 0)
                timeText.setText("");
            else
                timeText.setText(Formatting.formatItemTimestamp(asset.createdTs));

        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        Formatting fmt = Formatting.getInstance(getContext());

        int pad = fmt.pixels(8f);

        int y;
        int x;
        int ww;
        int hh;

        // The caret's size comes from the dimensions of the caret_left_grey drawable, and the
        // caret is centered vertically with a left inset of one pad.
        int[] wh = fmt.dim3xAsset(R.drawable.caret_left_grey);
        y = (h - wh[1]) / 2;
        x = pad;
        caretLeft.layout(x, y, x + wh[0], y + wh[1]);

        // The label's width is measured for the full bar height, and the label sits half a pad
        // after the caret.
        ww = Formatting.getViewWidth(backText, h);
        hh = h;
        x = caretLeft.getRight() + pad / 2;
        y = 0;
        backText.layout(x, y, x + ww, y + hh);

        // Both text lines span the full width, so the centered text is centered on the whole bar.
        hh = Formatting.getViewHeight(locationText, w);
        x = 0;
        y = 0 + pad;
        locationText.layout(x, y, x + w, y + hh);

        x = 0;
        // The time line starts right below the location line; for example, a pad of 8 and a
        // location height of 30 put its top at 38.
        y += hh;
        hh = Formatting.getViewHeight(timeText, w);
        timeText.layout(x, y, x + w, y + hh);
    }
}
