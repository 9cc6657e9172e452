/*
 * Builds a dark header row with a title and a dimmer subtitle on the left and a ToggleSwitch on
 * the right, all tied to one Settings value. setData stores the setting and syncs the switch and
 * texts to it. A click anywhere on the row then flips the stored value and the switch image
 * together. onMeasure takes the given width and falls back to 80 Formatting units of height.
 * onLayout right-aligns the switch, centres it vertically, and stacks the two texts as a centred
 * block in the width left over.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.settings.Settings;

public class ToggleHeader extends ViewGroup {

    private Formatting formatting;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private ToggleSwitch toggleSwitch;
    private Settings setting;

    public ToggleHeader(final Context context) {
        super(context);
        formatting = Formatting.getInstance(context);
        setBackgroundColor(0xFF323C46);

        TextView textView = new TextView(context);
        textView.setTypeface(formatting.normal);
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        addView(textView);
        titleTextView = textView;

        textView = new TextView(context);
        textView.setTypeface(formatting.normal);
        textView.setTextSize(12);
        textView.setTextColor(0x7FFFFFFF);
        addView(textView);
        subTitleTextView = textView;

        toggleSwitch = new ToggleSwitch(context);
        addView(toggleSwitch);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until setData has stored a setting. The switch image is set
                // from the negated value before that value is written back.
                if (setting != null) {
                    boolean value = setting.get(context);
                    toggleSwitch.setValue(!value);
                    setting.set(context, !value);
                }
            }
        });
    }

    public void setData(Settings setting, String title, String subTitle) {
        this.setting = setting;
        // The switch starts from the stored value, so it already matches the setting before the
        // first click.
        toggleSwitch.setValue(setting.get(this.getContext()));
        titleTextView.setText(title);
        subTitleTextView.setText(subTitle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height of zero, as an unspecified measure spec gives, is replaced by 80 units
        // converted to pixels.
        if (height <= 0) {
            Formatting formatting = Formatting.getInstance(this.getContext());
            height = formatting.pixels(80);
        }
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int pad = formatting.pixels(12);
        int[] size = Formatting.getViewSize(toggleSwitch);
        // Example: width 400, switch 100×60, height 80, pad 12 gives a switch at left 288 and top
        // (80-60)/2 = 10.
        l = width - size[0] - pad;
        t = (height - size[1]) / 2;
        toggleSwitch.layout(l, t, l + size[0], t + size[1]);

        // The text column runs from pad to the switch's left minus pad. With the numbers above
        // that is 288 - 24 = 264 wide, from x 12 to 276.
        width = toggleSwitch.getLeft() - pad * 2;
        int titleHeight = Formatting.getViewHeight(titleTextView, width);
        int subTitleHeight = Formatting.getViewHeight(subTitleTextView, width);
        l = pad;
        // Both texts are centred vertically as one block, and the subtitle starts at the title's
        // bottom edge.
        t = (height - titleHeight - subTitleHeight) / 2;
        titleTextView.layout(l, t, l + width, t + titleHeight);
        t = titleTextView.getBottom();
        subTitleTextView.layout(l, t, l + width, t + subTitleHeight);
    }
}
