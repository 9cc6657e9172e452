/*
 * Builds the orange header strip of the upload screen: a title and subtitle centered together, a
 * back button on the left and a lock button on the right. The constructor creates and styles the
 * four children, and onLayout places each from its own size. The bar's height therefore comes from
 * its parent, which is UploadView at formatting.pixels(48). Both buttons forward to the shared
 * MainView.instance and do nothing when it is null.
 */
package com.jalvonix.cloudcam.upload;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.main.MainView;

public class TopBar extends ViewGroup {
    private Formatting formatting;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView backButton;
    private ImageView lockButton;
    private int pad;

    public TopBar(Context context) {
        super(context);
        formatting = Formatting.getInstance(context);
        // Padding of formatting.pixels(12) on every side of each button widens the view around its
        // icon, and onLayout uses the padded size, so changing pad shifts both buttons' extents.
        pad = formatting.pixels(12);

        setBackgroundColor(0xfff57d3c);

        TextView t;

        t = new TextView(context);
        t.setTextColor(0xffffffff);
        t.setTextSize(18);
        t.setTypeface(formatting.light);
        addView(t);
        titleText = t;
        titleText.setText(context.getString(R.string.upload_title));

        t = new TextView(context);
        t.setTextColor(0xffffffff);
        t.setTextSize(12);
        t.setTypeface(formatting.light);
        addView(t);
        subtitleText = t;
        subtitleText.setText(context.getString(R.string.upload_subtitle));

        ImageView iv;

        iv = new ImageView(context);
        iv.setImageResource(R.drawable.caret_left_white);
        iv.setPadding(pad, pad, pad, pad);
        addView(iv);
        backButton = iv;
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainView.instance is a static that is checked here; when it is null the tap does
                // nothing.
                if (MainView.instance != null) {
                    MainView.instance.onBackPressed();
                }
            }
        });

        iv = new ImageView(context);
        iv.setImageResource(R.drawable.bt_lock);
        iv.setPadding(pad, pad, pad, pad);
        addView(iv);
        lockButton = iv;

        // Show the Lock button only in QA builds.
        boolean QA_VISIBLE = "prod".contains("qa");
        lockButton.setVisibility(QA_VISIBLE ? View.VISIBLE : View.GONE);

        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Trace.error("showing registration page");
                if (MainView.instance != null) {
                    MainView.instance.showRegisterPage();
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getWidth();
        final int height = getHeight();
        int x,y;

        Formatting.getInstance(getContext());

        // Back button
        int[] wh = Formatting.getViewSize(backButton);
        x = 0;
        // Each button is centered vertically at its own size: for height 144 and a button 90 tall,
        // y is 27 and the bottom, (90 + 144) / 2, is 117.
        y = (height - wh[1])/2;
        backButton.layout(x, y, x + wh[0], (wh[1] + height)/2);

        // Lock button
        wh = Formatting.getViewSize(lockButton);
        // The lock button sits flush with the right edge, taking its width from its own size.
        x = width - wh[0];
        y = (height - wh[1])/2;
        lockButton.layout(x, y, width, (wh[1] + height)/2);

        // Title
        int[] wh1 = Formatting.getViewSize(titleText);
        int[] wh2 = Formatting.getViewSize(subtitleText);
        x = (width - wh1[0])/2;
        // Title and subtitle are centered as one stacked block. For height 144, a title 50 tall
        // and a subtitle 34 tall, the title starts at 30 and the subtitle starts at the title's
        // bottom, 80, ending at 114. Each line is centered horizontally on its own width.
        y = (height - wh1[1] - wh2[1]) / 2;
        titleText.layout(x, y, x + wh1[0], y + wh1[1]);
        x = (width - wh2[0])/2;
        y = titleText.getBottom();
        subtitleText.layout(x, y, x + wh2[0], y + wh2[1]);
    }
}
