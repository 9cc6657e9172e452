/*
 * Builds a white card that summarises the assets of a NativeAssetStore: a title with an estimated
 * space saving, a description with the asset count, a horizontal strip of up to ten thumbnails,
 * view and import buttons, and a close icon. Callers attach click handlers through the public
 * button fields. setNativeAssetStore fills the content and calls setCount to write both texts.
 * runLayout places every child from the top down and returns the height it used, so the same
 * routine serves both measuring and layout.
 */
package com.jalvonix.cloudcam.chathead;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.ui.TextButton;

public class Dialog extends ViewGroup
{
    private LinearLayout imageLayout;
    private TextView textView, titleText;
    private HorizontalScrollView scrollView;
    private Formatting formatting;

    /**
     * Converted once from density-independent units in the constructor and reused by runLayout for
     * thumbnail size and the close icon's touch padding.
     */
    private int thumbnailWidth, clickPadding;
    public NativeAssetStore nativeAssetStore;

    public TextButton viewButton, importButton;
    public ImageView closeButton;

    public Dialog(Context context)
    {
        super(context);

        setBackgroundColor(0xffffffff);

        formatting = Formatting.getInstance(context);
        thumbnailWidth = formatting.pixels(70);
        clickPadding = formatting.pixels(8);

        // close button
        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.x_grey);
        // The padding enlarges the touch area; runLayout sizes the close view as a 16-unit icon
        // plus this padding on both sides.
        closeButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
        addView(closeButton);

        // title
        titleText = new TextView(context);
        titleText.setTextColor(0xfff57d3c);
        titleText.setTypeface(formatting.medium);
        titleText.setTextSize(18);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(titleText);

        // scroll view
        scrollView = new HorizontalScrollView(context);
        addView(scrollView);

        imageLayout = new LinearLayout(context);
        imageLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(imageLayout);

        // description text
        textView = new TextView(context);
        textView.setTextColor(0xb3323c46);
        textView.setTextSize(14);
        textView.setTypeface(formatting.normal);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView);

        // buttons
        importButton = new TextButton(context);
        importButton.setOrange(context.getString(R.string.chat_head_import_button));
        addView(importButton);

        viewButton = new TextButton(context);
        viewButton.setWhite(context.getString(R.string.chat_head_view_button));
        addView(viewButton);
    }

    /**
     * Sums originalFileSize over every asset as the saving estimate, then rebuilds the strip from
     * at most the first ten assets. For example, a store of 25 assets shows indices 0 to 9.
     * removeAllViews keeps a repeated call from stacking old thumbnails.
     */
    public void setNativeAssetStore(NativeAssetStore store)
    {
        nativeAssetStore = store;
        // tell how many pics
        long estimatedSaving = 0;
        for (Asset asset : nativeAssetStore.getAllAssets()) {
            estimatedSaving += asset.originalFileSize;
        }
        setCount(nativeAssetStore.getCount(), estimatedSaving);
        int n = Math.min(10, store.getCount());
        imageLayout.removeAllViews();
        for (int i = 0; i<n; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setPadding(1,1,1,1);
            Asset asset = store.getAsset(i);
            ImageUtils.showThumbnail(asset, imageView, thumbnailWidth, 0);
            imageLayout.addView(imageView);
        }

    }

    /**
     * Formats 93 percent of the estimate, so 200,000,000 bytes is passed on as 186,000,000. It
     * substitutes that size for [size] in the title and count for [count] in the description.
     */
    public void setCount(int count, long estimatedSaving)
    {
        String size = Formatting.formatMB1(((long)(estimatedSaving*0.93))); // reduce estimate a bit
        Trace.info("estimated spacing saving: " + size);
        setText(Formatting.internationalize(getContext(), R.string.chat_head_dialog_description, "[count]", count));
        titleText.setText(Formatting.internationalize(getContext(), R.string.chat_head_dialog_title, "[size]", size));
    }

    public void setText(String text)
    {
        textView.setText(text);
        // A longer text can wrap to more lines, which changes the height onMeasure returns, so a
        // new layout pass is requested.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The super call's measured size is overwritten. The height comes from running the full
        // layout at the given width, which also positions every child as a side effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = runLayout(w);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int w = r - l;
        runLayout(w);
    }

    /**
     * Each block is placed from the bottom of the one above it, so the blocks must run in this
     * order. The returned height, the button bottom plus cornerGap, becomes the measured height.
     */
    private int runLayout(int w)
    {
        int x, y, ww, hh, closeSize, cornerGap, buttonH, gap, gapHorizontal;

        // Two pixels taller than a thumbnail to fit the one-pixel padding above and below each
        // image.
        int imageHeight = thumbnailWidth + 2;
        closeSize = formatting.pixels(16);
        buttonH = formatting.pixels(42);
        gap = formatting.pixels(12);
        cornerGap = formatting.pixels(20);
        gapHorizontal = formatting.pixels(20);

        // close
        ww = hh = closeSize + clickPadding*2;
        // The close view is pinned to the top-right corner and overlaps the full-width title row,
        // which starts at cornerGap.
        x = w - ww;
        y = 0;
        closeButton.layout(x, y, x + ww, y + hh);

        // title
        x = 0;
        y = cornerGap;
        ww = w;
        hh = Formatting.getViewHeight(titleText, ww);
        titleText.layout(x, y, x + ww, y + hh);

        // description
        x = gapHorizontal;
        y = titleText.getBottom();
        ww = w - gapHorizontal * 2;
        hh = Formatting.getViewHeight(textView, ww);
        textView.layout(x, y, x + ww, y + hh);

        // image
        x = gapHorizontal;
        y = textView.getBottom()+ gapHorizontal;
        ww = w - gapHorizontal * 2;
        hh = imageHeight;

        // The scroll view and its strip must be measured at the exact size before layout;
        // otherwise they have no measured size.
        Formatting.measureView(scrollView, ww, hh);
        scrollView.layout(x, y, x + ww, y + hh);

        // view button
        x = gapHorizontal;
        y = scrollView.getBottom()+ gap;
        // The view button takes a third of the full width, and the import button fills the rest up
        // to the right margin. For w = 900 the view button is 300 wide, and the import button
        // starts at gapHorizontal + 300 + gap.
        ww = w / 3;
        hh = buttonH;

        Formatting.measureView(viewButton, ww, hh);
        viewButton.layout(x, y, x + ww, y + hh);

        // import button
        x = viewButton.getRight()+ gap;
        ww = w - x - gapHorizontal;

        Formatting.measureView(importButton, ww, hh);
        importButton.layout(x, y, x + ww, y + hh);

        return viewButton.getBottom()+ cornerGap;
    }
}
