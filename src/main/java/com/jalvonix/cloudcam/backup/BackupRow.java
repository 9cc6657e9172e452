/*
 * Draws one list row for a single asset: a square thumbnail on the left, and to its right a status
 * line, the file size, and a bottom strip holding a progress bar, a done icon or a failure icon.
 * setData binds the asset and refresh derives the text and visibility from its backup progress and
 * upload status. The row registers itself with the shared event dispatcher when constructed.
 * Events for this same asset object, or any connectivity change, then trigger refresh.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.ui.OriginalThumbnail;

public class BackupRow extends ViewGroup implements AssetEventListener {

    private Asset asset;

    private OriginalThumbnail thumbnail;
    private TextView statusText;
    private TextView fileSizeText;
    private BackupProgress progressBar;
    private ImageView backedUpIcon;
    private ImageView fackedUpIcon;

    public BackupRow(Context context) {
        super(context);

        final Formatting formatting = Formatting.getInstance(context);

        statusText = new TextView(context);
        statusText.setTypeface(formatting.light);
        statusText.setTextSize(12);
        statusText.setTextColor(0xFF323C46);
        addView(statusText);

        fileSizeText = new TextView(context);
        fileSizeText.setTypeface(formatting.light);
        fileSizeText.setTextSize(20);
        fileSizeText.setTextColor(0xFF323C46);
        addView(fileSizeText);

        thumbnail = new OriginalThumbnail(context);
        addView(thumbnail);

        progressBar = new BackupProgress(context);
        addView(progressBar);

        backedUpIcon = new ImageView(context);
        backedUpIcon.setImageResource(R.drawable.ic_backup_done_on);
        backedUpIcon.setVisibility(GONE);
        addView(backedUpIcon);

        fackedUpIcon = new ImageView(context);
        fackedUpIcon.setImageResource(R.drawable.ic_upload_fail);
        fackedUpIcon.setVisibility(GONE);
        addView(fackedUpIcon);

        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

            }
        });

        // Registration happens for every constructed row, and nothing shown here removes the
        // listener.
        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    /**
     * bgAsset must be non-null, because its file size is read right away.
     */
    public void setData(Asset bgAsset) {
        asset = bgAsset;
        thumbnail.setData(asset);
        fileSizeText.setText(Formatting.formatMB1(asset.originalFileSize));
        refresh();
    }

    /**
     * Does nothing until setData has bound an asset, so events that arrive earlier are ignored.
     */
    private void refresh() {
        if (asset != null) {
            final float progress = asset.getBackupProgress(getContext());
            // The status text is chosen by exact comparison. Only exactly 0 reads as waiting and
            // only exactly 1 reads as uploaded; every value in between reads as uploading.
            if (progress == 0) {
                statusText.setText(getContext().getString(R.string.backup_waiting_to_upload));
            } else if (progress == 1) {
                statusText.setText(asset.isVideo ? getContext().getString(R.string.backup_video_uploaded)
                                                 : getContext().getString(R.string.backup_photo_uploaded));
            } else {
                statusText.setText(asset.isVideo ? getContext().getString(R.string.backup_video_uploading)
                                                 : getContext().getString(R.string.backup_photo_uploading));
            }

            // Each case leaves exactly one of the bar, done icon and fail icon visible, because
            // all three share the same spot in onLayout. The interrupted case also replaces the
            // status text chosen above.
            switch(asset.getUploadStatus(getContext())){
                case WAITING_FOR_WIFI:
                    backedUpIcon.setVisibility(View.GONE);
                    fackedUpIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setValue(progress);
                    // Waiting hides the fill and shows the waiting text, but the value is still
                    // stored for when uploading resumes.
                    progressBar.setWaiting(true);
                    progressBar.setInterrupted(false);
                    break;
                case INTERRUPTED:
                    backedUpIcon.setVisibility(View.GONE);
                    fackedUpIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    statusText.setText(getContext().getString(R.string.backup_upload_interrupted));
                    break;
                case COMPLETE:
                    backedUpIcon.setVisibility(View.VISIBLE);
                    fackedUpIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case IN_PROGRESS:
                    backedUpIcon.setVisibility(View.GONE);
                    fackedUpIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setValue(progress);
                    progressBar.setWaiting(false);
                    progressBar.setInterrupted(false);
                    break;
                // Any status not listed is logged and shown like a failure.
                default:
                    Trace.warn("BackupRow.refresh() asset.getUploadStatus invalid");
                    backedUpIcon.setVisibility(View.GONE);
                    fackedUpIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        Formatting formatting = Formatting.getInstance(getContext());
        // A zero measure spec size, such as an unspecified height from a list, falls back to the
        // screen width and a height of pixels(100).
        if (width <= 0) {
            width = formatting.screenWidth;
        }
        if (height <= 0) {
            height = formatting.pixels(100);
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right-left;
        int h = bottom-top;
        int padding = Formatting.getInstance(getContext()).pixels(8);

        int x = padding;
        int y = padding;
        // The thumbnail is a square as tall as the row minus top and bottom padding. Example:
        // h=200 and padding=16 give a 168-pixel square at (16,16).
        int ww = h-padding*2;
        int hh = ww;
        Formatting.measureView(thumbnail, ww, hh);
        thumbnail.layout(x, y, x+ww, y+hh);

        x = thumbnail.getRight() + padding;
        y = padding;
        // The two text lines run to the right edge with no right padding. Each is as tall as its
        // text needs at that width, and they are stacked under each other.
        ww = w-x;
        hh = Formatting.getViewHeight(statusText, ww);
        statusText.layout(x, y, x + ww, y+hh);

        y += hh;
        hh = Formatting.getViewHeight(fileSizeText, ww );
        fileSizeText.layout(x, y, x + ww, y+hh);

        y += hh+padding;
        // The bottom strip keeps right padding, and its height is whatever is left below the texts
        // after two paddings. With tall text this can reach zero or less.
        ww = w-x-padding;
        hh = h-y-padding;
        Formatting.measureView(progressBar, ww, hh);
        progressBar.layout(x, y, x+ww, y+hh);

        // Both icons are squares as tall as the strip, placed at its left end so they occupy the
        // spot the bar uses.
        Formatting.measureView(backedUpIcon, hh, hh);
        backedUpIcon.layout(x, y, x + hh, y + hh);

        Formatting.measureView(fackedUpIcon, hh, hh);
        fackedUpIcon.layout(x, y, x + hh, y + hh);

    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Connectivity changes refresh every row. Other events need the same asset instance by
        // reference, so an equal but different Asset object will not refresh this row.
        if (event.type == AssetEvent.Type.connectivity_changed) {
            refresh();
        } else if ((event.asset == asset) && (event.type == AssetEvent.Type.upload_complete ||
                event.type == AssetEvent.Type.progress)) {
            refresh();
        }
    }
}
