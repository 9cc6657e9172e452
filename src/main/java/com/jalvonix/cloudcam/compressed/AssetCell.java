/*
 * Draws one tile for an Asset: a cropped thumbnail inset by one pixel, a gradient over the bottom
 * third, the current file size at the bottom right and, for videos, an icon and duration at the
 * bottom left. In large format it also shows the original size as a "was" value, plus a loading
 * spinner while a video has no transcoded size. setData binds the asset and fills the texts
 * through refresh. refresh runs again whenever the shared AssetEventDispatcher reports an event
 * for the same Asset object. A tap opens the asset in MainView's full view.
 */
package com.jalvonix.cloudcam.compressed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.ImageAnimator;
import com.jalvonix.cloudcam.ui.LoadingSpinner;

public class AssetCell extends ViewGroup implements AssetEventListener
{
    Formatting formatting;
    ImageView thumbnail;
    View gradient;
    LoadingSpinner loadingSpinner;
    ImageView videoIcon;
    /**
     * The was and now labels and the spinner are created only when this is true, so every use of
     * them in layout and refresh is guarded by this flag.
     */
    public boolean largeFormat;
    TextView wasText, wasValue, nowText, nowValue, videoDuration;
    /**
     * Null until setData; while null, onLayout places nothing and refresh does nothing.
     */
    private Asset asset;
    boolean recentlyTapped = false;

    public AssetCell(Context context, boolean largeSize)
    {
        super(context);

        largeFormat = largeSize;
        formatting = Formatting.getInstance(context);

        // thumbnail
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children draw in the order they are added, so the gradient covers the thumbnail and the
        // labels added later sit above both.
        addView(thumbnail);

        // gradient
        gradient = new View(context);
        gradient.setBackgroundResource(R.drawable.gradient_b);
        addView(gradient);

        // current value
        nowValue = getLightText();

        // video icon
        videoIcon = new ImageView(context);
        videoIcon.setImageResource(R.drawable.ic_vid);
        addView(videoIcon);

        // video duration
        videoDuration = getLightText();

        if (largeSize)
        {
            wasValue = getLightText();
            wasText = getBoldText();
            wasText.setText(getContext().getString(R.string.photos_was));
            nowText = getBoldText();
            nowText.setText(getContext().getString(R.string.photos_now));
            loadingSpinner = new LoadingSpinner(context);
            addView(loadingSpinner);
        }

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When MainView.instance is null the tap is dropped without arming the debounce.
                if (!recentlyTapped && MainView.instance != null) {
                    MainView.instance.showFullView(asset, AssetCell.this);
                    // ignore taps until 200ms after the animation finished
                    recentlyTapped = true;
                    // With a 300 ms animation, for example, the flag clears 500 ms after the
                    // accepted tap.
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            recentlyTapped = false;
                        }
                    }, ImageAnimator.getDuration() + 200);
                }
            }
        });
        // Registered with the dispatcher from the context; events for other assets are filtered
        // out in onAssetEvent.
        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    /**
     * Both label factories add the new TextView as a child before returning it, so their call
     * order in the constructor sets drawing order. They differ only in typeface.
     */
    private TextView getBoldText()
    {
        TextView tv = new TextView(getContext());
        tv.setTextColor(0xFFffffff);
        tv.setTextSize(12);
        tv.setTypeface(formatting.medium);
        addView(tv);
        return(tv);
    }

    private TextView getLightText()
    {
        TextView tv = new TextView(getContext());
        tv.setTextColor(0xFFffffff);
        tv.setTextSize(12);
        tv.setTypeface(formatting.light);
        addView(tv);
        return(tv);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (asset != null) {
            int x, y, ww, hh, w = r - l, h = b - t, pad;
            pad = formatting.pixels(4);

            // current value
            {
                // Labels keep their natural size from getViewSize, width first then height, and
                // are anchored pad pixels from the bottom-right corner.
                int[] wh = Formatting.getViewSize(nowValue);
                x = w - wh[0] - pad;
                y = h - wh[1] - pad;
                nowValue.layout(x, y, x + wh[0], y + wh[1]);
            }

            // video duration
            {
                int[] wh = Formatting.getViewSize(videoDuration);
                int dimen = wh[1];
                // The video icon is as tall as the duration text and five quarters as wide, so 16
                // high gives 20 wide. The duration starts pad pixels to its right.
                ww = dimen * 5 / 4;
                hh = dimen;
                x = pad;
                y = h - hh - pad;
                videoIcon.layout(x, y, x + ww, y + hh);
                x = videoIcon.getRight() + pad;
                videoDuration.layout(x, y, x + wh[0], y + wh[1]);
            }

            // These labels stack upward from nowValue, each placed from the top of the one laid
            // out before it. nowText sits directly above nowValue, wasValue sits pad above
            // nowText, and wasText sits directly above wasValue.
            if (largeFormat) {
                // "Now"
                {
                    int[] wh = Formatting.getViewSize(nowText);
                    x = w - wh[0] - pad;
                    y = nowValue.getTop() - wh[1];
                    nowText.layout(x, y, x + wh[0], y + wh[1]);
                }
                // "Was" value
                {
                    int[] wh = Formatting.getViewSize(wasValue);
                    x = w - wh[0] - pad;
                    y = nowText.getTop() - wh[1] - pad;
                    wasValue.layout(x, y, x + wh[0], y + wh[1]);
                }
                // "Was" label
                {
                    int[] wh = Formatting.getViewSize(wasText);
                    x = w - wh[0] - pad;
                    y = wasValue.getTop() - wh[1];
                    wasText.layout(x, y, x + wh[0], y + wh[1]);
                }
                // loading icon
                {
                    // A square as wide as the "was" label; both its x and y offsets are computed
                    // from the width w.
                    ww = hh = Formatting.getViewSize(wasText)[0];
                    x = w - ww - pad;
                    y = w - hh - pad;
                    Formatting.measureView(loadingSpinner, ww, hh);
                    loadingSpinner.layout(x, y, x + ww, y + hh);
                }
            }

            // thumbnail
            x = y = 1;
            ww = w - 2;
            hh = h - 2;
            Formatting.measureView(thumbnail, ww, hh);
            thumbnail.layout(x, y, x + ww, y + hh);

            // gradient
            ww = w - 2;
            // For h = 300 the gradient is 100 high and spans y 199 to 299, keeping the one-pixel
            // inset at the bottom.
            hh = h / 3;
            x = 1;
            y = h - hh - 1;
            Formatting.measureView(gradient, ww, hh);
            gradient.layout(x, y, x + ww, y + hh);
        }
    }

    public void setData(Asset a)
    {
        asset = a;
        ImageUtils.showThumbnail(a, thumbnail, (largeFormat ? formatting.largeThumbnail : formatting.mediumThumbnail), 0);
        refresh();
    }

    private void refresh()
    {
        if (asset != null) {
            // An optimized asset shows its transcoded size as the current value; otherwise the
            // original size is shown.
            if (asset.optimized) {
                nowValue.setText(Formatting.formatMB1(asset.transcodedFileSize));
            } else {
                nowValue.setText(Formatting.formatMB1(asset.originalFileSize));
            }
            if (asset.isVideo) {
                videoDuration.setText(Formatting.formatVideoDuration(asset.getVideoDuration(getContext())));
                videoDuration.setVisibility(VISIBLE);
                videoIcon.setVisibility(VISIBLE);
            } else {
                videoDuration.setVisibility(GONE);
                videoIcon.setVisibility(GONE);
            }
            if (largeFormat)
            {
                if (asset.optimized) {
                    wasText.setVisibility(VISIBLE);
                    wasValue.setVisibility(VISIBLE);
                    wasValue.setText(Formatting.formatMB1(asset.originalFileSize));
                }
                else {
                    wasText.setVisibility(GONE);
                    wasValue.setVisibility(GONE);
                }
                // A video with no positive transcoded size gets the spinner in place of the
                // current size. The original size is forced visible, overriding the branch above
                // even for an unoptimized asset.
                if (asset.isVideo && asset.transcodedFileSize <= 0)
                {
                    nowText.setVisibility(GONE);
                    nowValue.setVisibility(GONE);
                    loadingSpinner.setVisibility(VISIBLE);
                    wasText.setVisibility(VISIBLE);
                    wasValue.setVisibility(VISIBLE);
                    wasValue.setText(Formatting.formatMB1(asset.originalFileSize));
                }
                else {
                    nowText.setVisibility(VISIBLE);
                    nowValue.setVisibility(VISIBLE);
                    loadingSpinner.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void onAssetEvent(AssetEvent evt)
    {
        // Compared by reference, so only an event carrying this very Asset object refreshes the
        // cell; an equal but separate object does not.
        if (evt.asset == asset)
        {
            refresh();
        }
    }
}
