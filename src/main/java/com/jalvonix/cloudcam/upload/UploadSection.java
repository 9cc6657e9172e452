/*
 * Lays out one status card: a left column with either a static icon or a looping gif and a small
 * label under it, and beside it a title, a large count followed by a type label, and a thin
 * divider. The icon and gif views are created on first use and swapped by toggling visibility, so
 * only one of them shows at a time. runLayout positions every child and returns the card height.
 * It serves both onMeasure, when the height is not exact, and onLayout. UploadView fills the
 * protected text views directly.
 */
package com.jalvonix.cloudcam.upload;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ui.GifViewRepeatRange;

public class UploadSection extends ViewGroup {
    protected TextView titleText;
    protected ImageView icon;
    protected GifViewRepeatRange gifView;
    protected View line;
    protected TextView textIcon;
    protected TextView countText;
    protected TextView typeText;
    /**
     * Starts at -1 so that the first setCount, even with 0, counts as a change and writes the
     * text. UploadView's delayed hide also reads this field.
     */
    public int count = -1;
    private Formatting formatting;

    public UploadSection(Context context) {
        super(context);

        formatting = Formatting.getInstance(context);

        View view = new View(context);
        view.setBackgroundColor(0x7f323c46);
        addView(view);
        this.line = view;

        TextView t;

        t = new TextView(context);
        t.setTypeface(formatting.normal);
        t.setTextColor(0xff323c46);
        t.setLinkTextColor(0x7f323c46);
        t.setTextSize(14);
        addView(t);
        this.titleText = t;

        t = new TextView(context);
        t.setTypeface(formatting.normal);
        t.setTextColor(0xfff57d3c);
        t.setLinkTextColor(0x7f323c46);
        t.setTextSize(28);
        addView(t);
        this.countText = t;

        t = new TextView(context);
        t.setTypeface(formatting.normal);
        t.setTextColor(0x7f323c46);
        t.setLinkTextColor(0x7f323c46);
        t.setTextSize(14);
        addView(t);
        this.typeText = t;

        t = new TextView(context);
        t.setTypeface(formatting.normal);
        t.setTextColor(0xffff4100);
        t.setTextSize(14);
        addView(t);
        this.textIcon = t;
    }

    public void setIcon(int resourceId) {
        if (this.icon == null) {
            this.icon = new ImageView(getContext());
            addView(icon);
        }
        this.icon.setImageResource(resourceId);
        if (this.gifView != null) {
            this.gifView.setVisibility(View.GONE);
        }
        this.icon.setVisibility(View.VISIBLE);
    }

    public void setGif(int resourceId) {
        // Restarts only when the gif is absent or hidden, so repeated refreshes during one upload
        // keep the running animation instead of reloading it. Coming back after setIcon hid it
        // reloads and replays it.
        if (this.gifView == null || this.gifView.getVisibility() != View.VISIBLE) {
            if (this.gifView == null) {
                this.gifView = new GifViewRepeatRange(getContext());
                addView(gifView);
                this.gifView.repeat = true;
            }
            this.gifView.loadGIFResource(getContext(), resourceId);
            if (this.icon != null) {
                this.icon.setVisibility(View.GONE);
            }
            this.gifView.setVisibility(View.VISIBLE);
            this.gifView.repeat = true;
            this.gifView.resetAndPlay();
        }
    }

    public void finishGifAnimation() {
        if (this.gifView != null) {
            // Clears only the repeat flag and leaves the gif visible; setGif sets it back to true
            // when the gif is shown again.
            this.gifView.repeat = false;
        }
    }

    public void setCount(int count) {
        // Unchanged values return early, so checkVisibility runs only on a real change.
        if (this.count != count) {
            this.count = count;
            this.countText.setText(""+count);
            checkVisibility();
        }
    }

    protected void checkVisibility() {
        // hook for subclasses.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Inside the vertical scroll list the height spec is not exact, and can be 0 or the list's
        // whole height. In that case the height is the content height from runLayout, which also
        // positions the children.
        if (height <= 0 || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = runLayout(width);
        }
        // With an exact positive height the spec is used as it is; onLayout still positions the
        // children through runLayout.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // The returned height is not needed here, since the size was already settled in onMeasure.
        runLayout(width);
    }

    private int runLayout(int width) {
        final int columnWidth = formatting.pixels(48);
        final int iconWidth = formatting.pixels(30);
        final int pad12 = formatting.pixels(12);
        int x,y;
        x = columnWidth;
        y = pad12;
        // Worked example with pixels(48) = 144, pixels(30) = 90 and pixels(12) = 36 at width 1080:
        // the title spans x from 144 to 1044, so w = 900, and its height is taken for that
        // wrapping width.
        int w = width - x - pad12;
        int h = Formatting.getViewHeight(titleText, w);
        titleText.layout(x, y, x + w, y + h);

        int y2 = y + h;
        int[] wh = Formatting.getViewSize(countText);
        countText.layout(x, y2, x+wh[0], y2+wh[1]);

        int[] wh2 = Formatting.getViewSize(typeText);
        x = countText.getRight() + formatting.pixels(4);
        // The type label goes right of the count, with its bottom pixels(4) above the count's
        // bottom, so both texts end at nearly the same line.
        y = countText.getBottom() - wh2[1] - formatting.pixels(4);
        typeText.layout(x, y, x+wh2[0], y+wh2[1]);

        x = columnWidth;
        y = countText.getBottom() + pad12;
        // A 1-pixel divider ends pad12 below the count, and its bottom y becomes the card height.
        // Continuing the example, a count ending at 186 puts the line at 221 to 222 and returns
        // 222.
        line.layout(x, y - 1, width - pad12, y);

        int top = y;

        if (icon != null) {
            x = (columnWidth - iconWidth)/2;
            // Centered in the left column and vertically in the card: (144 - 90) / 2 = 27 across
            // and (222 - 90) / 2 = 66 down.
            y = (top - iconWidth)/2;
            icon.layout(x, y, x + iconWidth, y + iconWidth);
        }

        if (gifView != null) {
            x = (columnWidth - iconWidth)/2;
            y = (top - iconWidth)/2;
            Formatting.measureView(gifView, iconWidth, iconWidth);
            gifView.layout(x, y, x+iconWidth, y+iconWidth);
        }

        // text under the icon
        int[] tiXY = Formatting.getViewSize(textIcon);
        x = (columnWidth - tiXY[0])/2;
        // The label starts at the bottom of the icon square, 156 in the example, whether or not an
        // icon exists, and is not counted in the returned height.
        y = (top - iconWidth)/2 + iconWidth;
        textIcon.layout(x, y, x + tiXY[0], y + tiXY[1]);
        return top;
    }

}
