/*
 * Renders one gallery tile: a center-cropped thumbnail with a highlight frame on top, plus a
 * bottom gradient, icon and duration label that appear only for video assets. setData fills the
 * children from an Asset, and onLayout places them from the cell's own size, scaling the video
 * overlay to a quarter of the width. The Asset passed in is kept so callers can read it back.
 */
package com.jalvonix.cloudcam.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;

public class AssetCell extends ViewGroup {

    private Asset asset;
    private ImageView thumbnail;
    private HighlightFrame highlight;
    private View gradient;
    private ImageView videoIcon;
    private TextView videoDuration;

    public AssetCell(Context context) {
        super(context);

        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnail);

        gradient = new View(context);
        gradient.setBackgroundResource(R.drawable.gradient_b);
        addView(gradient);

        videoIcon = new ImageView(context);
        videoIcon.setImageResource(R.drawable.ic_vid);
        addView(videoIcon);

        videoDuration = new TextView(context);
        videoDuration.setTextSize(14);
        videoDuration.setTextColor(Color.WHITE);
        videoDuration.setGravity(Gravity.RIGHT);
        addView(videoDuration);

        // Added last, so it is drawn above the thumbnail and the video overlay; the cell starts
        // unhighlighted.
        highlight = new HighlightFrame(context);
        addView(highlight);

        highlight(false);
    }

    public void setData(Asset asset) {
        this.asset = asset;

        // A null asset is stored, but the children keep whatever the previous asset set.
        if (asset == null) {
            Trace.warn("ImageCell.setData asset == null");
            return;
        }

        Formatting fmt = Formatting.getInstance(getContext());
        // Requests a thumbnail sized to a quarter of the screen width.
        ImageUtils.showThumbnail(asset, thumbnail, fmt.screenWidth / 4, 0);

        int visibility = asset.isVideo ? VISIBLE : GONE;
        gradient.setVisibility(visibility);
        videoIcon.setVisibility(visibility);
        videoDuration.setVisibility(visibility);

        if (asset.isVideo) {
            long duration = asset.getVideoDuration(getContext());
            // A duration of zero or below shows a dash instead of a formatted time.
            if (duration > 0) {
                videoDuration.setText(Formatting.formatVideoDuration(duration));
            } else {
                videoDuration.setText("-");
            }
        }
    }

    public Asset getData() {
        return asset;
    }

    public void highlight(boolean show) {
        highlight.setHighlighted(show);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // All sizes are relative to the cell. With a 200 px width the icon is 50 px and the
        // padding is 16 px, so the gradient covers the bottom 82 px and the icon spans x 16..66,
        // ending 16 px above the bottom.
        int right2 = right - left;
        int bottom2 = bottom - top;
        int videoIconSize = right2 / 4;
        int padding = right2 / 12;

        thumbnail.layout(0, 0, right2, bottom2);
        Formatting.measureView(highlight, right2, bottom2);
        highlight.layout(0, 0, right2, bottom2);

        gradient.layout(
                0, bottom2 - padding * 2 - videoIconSize,
                right2, bottom2 - padding * 2 - videoIconSize + (padding * 2 + videoIconSize));

        videoIcon.layout(padding, bottom2 - padding - videoIconSize,
                padding + videoIconSize, bottom2 - padding - videoIconSize + videoIconSize);

        // The label fills the space right of the icon and ends one padding from the right edge.
        // For a 200 px cell it is 200 - 32 - 66 = 102 px wide, and its height is measured for that
        // width so it sits one padding above the bottom.
        int w = right2 - padding * 2 - videoIcon.getRight();
        int h = Formatting.getViewHeight(videoDuration, w);
        videoDuration.layout(
                right2 - w - padding, bottom2 - h - padding,
                right2 - w - padding + w, bottom2 - h - padding + h);
    }
}
