/*
 * Shows a card with a square fox image in the right half and up to two label/value pairs in a
 * left-hand column. In layout a pair is placed only while its label is VISIBLE, so a hidden pair
 * leaves no gap and the next pair moves up. onAssetEvent leads to update, which sets the value
 * texts and requests layout.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventListener;

public class RightNowSection extends ViewGroup implements AssetEventListener {
    ImageView foxImage;

    TextView targetLabel, targetValue, processingLabel, processingValue;

    public RightNowSection(Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        foxImage = new ImageView(context);
        foxImage.setImageResource(R.drawable.foxy0019);
        addView(foxImage);

        targetLabel = new TextView(context);
        targetLabel.setTextColor(0xFFF57D3C);
        targetLabel.setText("TARGET SAVINGS");
        addView(targetLabel);

        targetValue = new TextView(context);
        targetValue.setText("90% off 18MB");
        addView(targetValue);

        processingLabel = new TextView(context);
        processingLabel.setTextColor(0xFFF57D3C);
        processingLabel.setText("PROCESSING");
        addView(processingLabel);

        processingValue = new TextView(context);
        processingValue.setText("5/10 photos");
        addView(processingValue);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        Formatting f = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Falls back to a fixed f.pixels(200) height when the spec gives none.
        if (h <= 0) h = f.pixels(200);
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;

        // The fox is a square with side w/2, centred on the three-quarter mark horizontally and
        // centred vertically. For w=800 and h=600 its bounds are (400,100)-(800,500).
        int w2 = w/2;
        int h2 = w2;
        int x = w*3/4-w2/2;
        int y = (h-h2)/2;

        foxImage.layout(x, y, x+w2, y+h2);

        // The text column starts w/8 in from the left and down from the top; w=800 gives
        // (100,100).
        x = w/8;
        y = w/8;

        if (targetLabel.getVisibility() == View.VISIBLE) {
            int[] wh = Formatting.getViewSize(targetLabel);
            targetLabel.layout(x, y, x+wh[0], y+wh[1]);
            // getHeight() returns the height just set by layout, so the value text starts directly
            // below its label.
            y += targetLabel.getHeight();

            wh = Formatting.getViewSize(targetValue);
            targetValue.layout(x, y, x+wh[0], y+wh[1]);
            // A gap of w/12 separates the two pairs; w=800 gives 66 px.
            y += targetValue.getHeight()+w/12;
        }

        if (processingLabel.getVisibility() == View.VISIBLE) {
            int[] wh = Formatting.getViewSize(processingLabel);
            processingLabel.layout(x, y, x+wh[0], y+wh[1]);
            y += processingLabel.getHeight();

            wh = Formatting.getViewSize(processingValue);
            processingValue.layout(x, y, x+wh[0], y+wh[1]);
            y += processingValue.getHeight()+w/12;
        }
    }

    public void onAssetEvent(AssetEvent e) {
        update();
    }

    private void update() {
        targetValue.setText("90% off 18MB");
        processingValue.setText("5/10 photos");
        // The value texts are replaced, so their sizes have to be taken again on the next layout.
        requestLayout();
    }
}
