/*
 * Displays one asset as a list row: a thumbnail that opens the photo or plays the video, the
 * current size, the bytes saved, and a button that compresses, restores the original, or imports
 * an external asset. While an operation runs, a cancel button takes that button's place. setData
 * binds the asset, and refresh derives the whole display from it, treating willOptimize differing
 * from optimized as an operation in progress. The row listens to asset events and refreshes only
 * for events about the same asset object. onLayout puts a square thumbnail on the left and stacks
 * labels and buttons beside it.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.ActiveThumbnail;
import com.jalvonix.cloudcam.ui.TextButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhotoRow extends ViewGroup implements AssetEventListener {
    private ActiveThumbnail thumbnail;
    private TextView sizeLabel;
    private TextView sizeText;
    private TextView savedText;
    private TextButton toggleButton;
    private TextButton cancelButton;
    private TextView savedLabel;

    /**
     * Bound by setData. The toggle and cancel handlers read it without a null check, so a row
     * needs data before its buttons are used.
     */
    private Asset asset;

    public PhotoRow(final Context context) {
        super(context);
        Formatting fmt = Formatting.getInstance(context);
        TextView sizeLabel = new TextView(context);
        sizeLabel.setTypeface(fmt.light);
        sizeLabel.setTextSize(12);
        sizeLabel.setTextColor(0xff323c46);
        addView(sizeLabel);
        this.sizeLabel = sizeLabel;
        this.sizeLabel.setText(getContext().getString(R.string.photos_loading_placeholder));

        TextView sizeText = new TextView(context);
        sizeText.setTypeface(fmt.light);
        sizeText.setTextSize(20);
        sizeText.setTextColor(0xff323c46);
        addView(sizeText);
        this.sizeText = sizeText;

        TextView savedLabel = new TextView(context);
        savedLabel.setTypeface(fmt.light);
        savedLabel.setTextSize(12);
        savedLabel.setTextColor(0xb3323c46);
        addView(savedLabel);
        this.savedLabel = savedLabel;
        this.savedLabel.setText(getContext().getString(R.string.photos_saved_label));

        TextView savedText = new TextView(context);
        savedText.setTypeface(fmt.light);
        savedText.setTextSize(20);
        savedText.setTextColor(0xb3323c46);
        addView(savedText);
        this.savedText = savedText;

        thumbnail = new ActiveThumbnail(context);
        addView(thumbnail);
        thumbnail.setContentDescription("Photo Thumbnail");
        thumbnail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Taps on the thumbnail are ignored until setData has bound an asset.
                if(asset == null) {
                    return;
                }
                // View the video or the image depending on the type
                if(asset.isVideo) {
                    asset.playVideo(context);
                }
                else if(MainView.instance != null) {
                    MainView.instance.showFullView(asset, thumbnail);
                }
            }
        });

        // External assets are queued for import on their own, with no log entry. Other assets are
        // logged and then toggled; the log name is read before userInitiatedToggle, so an asset
        // currently set to optimize logs "download" and one that isn't logs "compress".
        OnClickListener toggleState = new OnClickListener() {
            public void onClick(View v) {
                if(asset.external) {
                    // Import the external asset
                    AssetStore.getInstance(context).scheduleTasksForImport(Collections.singletonList(asset));
                }
                else {
                    List<String> params = new ArrayList<String>(Arrays.asList("asset_id", asset.clientId, "location", "photos"));
                    // fileId is appended as a name-value pair after the fixed pairs, and only when
                    // it is present and non-empty.
                    if(asset.fileId != null && asset.fileId.length() > 0)
                    {
                        params.add("fileId");
                        params.add(asset.fileId);
                    }
                    RestClient.getInstance(context).postLog(null, asset.willOptimize ? "download" :  "compress", params.toArray());

                    // Compress/decompress the asset
                    asset.userInitiatedToggle(context);
                    // Refreshes at once instead of waiting for an asset event about this asset.
                    PhotoRow.this.refresh();
                }
            }
        };
        toggleButton = new TextButton(context);
        addView(toggleButton);
        toggleButton.setOnClickListener(toggleState);

        // Cancel Button
        cancelButton = new TextButton(context);
        addView(cancelButton);
        cancelButton.setGray(getContext().getString(R.string.photos_cancel_button));
        // Stays hidden until refresh finds that willOptimize and optimized differ.
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels and refreshes first, then logs under "cancel" the same parameters the
                // toggle logs.
                asset.cancelOperation(context);
                PhotoRow.this.refresh();
                List<String> params = new ArrayList<String>(Arrays.asList("asset_id", asset.clientId, "location", "photos"));
                if(asset.fileId != null && asset.fileId.length() > 0)
                {
                    params.add("fileId");
                    params.add(asset.fileId);
                }
                RestClient.getInstance(context).postLog(null, "cancel", params.toArray());
            }
        });

        // Registered once. The same listener serves whichever asset setData binds later, because
        // onAssetEvent compares against the current field.
        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    /**
     * Rebinding points the thumbnail and the event filter at the new asset and redraws right away.
     */
    public void setData(Asset asset) {
        this.asset = asset;
        thumbnail.setData(asset);
        refresh();
    }

    /**
     * Does nothing until an asset is bound. The mode comes from comparing the target state
     * willOptimize with the current optimized: equal means idle, and different means compressing
     * when the target is optimized, or restoring otherwise.
     */
    private void refresh() {
        Context context = getContext();
        if(asset == null) {
            return;
        }

        // The thumbnail's background is set to the same color so its square blends into the row,
        // grey for external assets and white otherwise.
        if(asset.external) {
            this.setBackgroundColor(0xffdddddd);
            thumbnail.backgroundColor = 0xffdddddd;
        }
        else {
            this.setBackgroundColor(0xffffffff);
            thumbnail.backgroundColor = 0xffffffff;
        }

        if (asset.willOptimize == asset.optimized) {
            Formatting.getInstance(context);
            cancelButton.setVisibility(View.GONE);
            toggleButton.setVisibility(View.VISIBLE);
            sizeLabel.setText(context.getString(R.string.photos_size_label));
            sizeText.setTextColor(0xff323c46);

            // External asset - show only its size
            if(asset.external) {
                toggleButton.setVisibility(View.GONE);
                sizeText.setText(Formatting.formatMB1(
                        asset.originalFileSize));
                savedLabel.setVisibility(View.GONE);
                savedText.setVisibility(View.GONE);
            }
            // Asset is already optimized - set button to downloadOriginal and savings label
            else if(asset.optimized) {
                // The button names the full original size and the media type, taken from the
                // camera tab strings.
                String btnText = Formatting.internationalize(context, R.string.photos_download_button,
                        "[full space]", Formatting.formatMB1(asset.originalFileSize),
                        "[item type]", context.getString(
                                !asset.isVideo ? R.string.camera_photo_tab : R.string.camera_video_tab
                        ));
                toggleButton.setWhite(btnText);
                toggleButton.setVisibility(View.VISIBLE);

                sizeText.setText(Formatting.formatMB1(asset.displayedTranscodedSize()));
                savedLabel.setVisibility(View.VISIBLE);
                savedText.setVisibility(View.VISIBLE);
                savedText.setText(Formatting.formatMB1(
                        asset.getSpaceSavings()));
            }
            // Asset is raw - set button to optimize and assume estimated savings text
            else {
                // The "[size]" value is a tenth of the original, so 5,000,000 bytes gives 500,000;
                // the saved-space value comes from getSpaceSavings.
                String btnText = Formatting.internationalize(context, R.string.photos_compress_button,
                        "[saved space]", Formatting.formatMB1(
                                asset.getSpaceSavings()),
                        "[size]", Formatting.formatMB1(
                                asset.originalFileSize/10));
                toggleButton.setOrange(btnText);
                toggleButton.setVisibility(View.VISIBLE);
                sizeText.setText(Formatting.formatMB1(asset.originalFileSize));
                savedLabel.setVisibility(View.GONE);
                savedText.setVisibility(View.GONE);
            }
        } else {
            // An operation is in progress - show its state and the cancel button
            cancelButton.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.GONE);
            sizeText.setTextColor(0x7f323c46);
            savedLabel.setVisibility(View.GONE);
            savedText.setVisibility(View.GONE);

            if(asset.willOptimize) {
                // Shows the transcoded size once it is known, otherwise nine tenths of the
                // original. Multiplying first keeps integer precision, so 5,000,000 becomes
                // 4,500,000.
                long bytes = asset.transcodedFileSize > 0 ? asset.transcodedFileSize : (asset.originalFileSize * 9) / 10;
                sizeText.setText(Formatting.formatMB1(bytes));
                if(asset.isVideo) {
                    sizeLabel.setText(context.getString(R.string.photos_compressing_video));
                }
                else {
                    sizeLabel.setText(context.getString(R.string.photos_compressing_photo));
                }
            }
            else {
                sizeText.setText(Formatting.formatMB1(asset.originalFileSize));
                if(asset.isVideo) {
                    sizeLabel.setText(context.getString(R.string.photos_restoring_video));
                }
                else {
                    sizeLabel.setText(context.getString(R.string.photos_restoring_photo));
                }
            }
        }
        // Text changes alter label widths, and onLayout positions the columns from those widths,
        // so a new layout pass is requested.
        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Falls back to the screen width and fmt.pixels(100) when the spec reports a size of zero.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        Formatting fmt = Formatting.getInstance(getContext());
        if (w <= 0) {
            w = fmt.screenWidth;
        }
        if (h <= 0) {
            h = fmt.pixels(100);
        }
        this.setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        Formatting fmt = Formatting.getInstance(getContext());
        int padding = fmt.pixels(8);

        int x = padding;
        int y = padding;
        // The thumbnail is square, with a side equal to the row height minus the padding at top
        // and bottom.
        int sz = h - padding*2;
        Formatting.measureView(thumbnail, sz, sz);
        thumbnail.layout(x, y, x + sz, y + sz);
        x = thumbnail.getRight() + padding;
        y = padding;

        int[] xy = Formatting.getViewSize(sizeLabel);
        Formatting.measureView(sizeLabel, w, xy[1]);
        sizeLabel.layout(x, y, x + xy[0], y + xy[1]);

        // Subtracting half the padding pulls the value up close under its label; the same step is
        // used for the saved column.
        y += xy[1] - padding/2;
        xy = Formatting.getViewSize(sizeText);
        sizeText.layout(x, y, x + xy[0], y + xy[1]);

        // The saved column starts two paddings to the right of whichever of the size label or size
        // value ends further right.
        x = Math.max(sizeLabel.getRight(), sizeText.getRight()) + padding*2;
        y = padding;
        xy = Formatting.getViewSize(savedLabel);
        savedLabel.layout(x, y, x + xy[0], y + xy[1]);

        y += xy[1] - padding/2;
        xy = Formatting.getViewSize(savedText);
        savedText.layout(x, y, x + xy[0], y + xy[1]);
        // The buttons start below the saved column and fill the rest of the row to the right of
        // the thumbnail.
        y += xy[1] + padding/2;

        x = thumbnail.getRight() + padding;
        int btnW = w - x - padding;
        int btnH = h - y - padding;
        Formatting.measureView(toggleButton, btnW, btnH);
        toggleButton.layout(x, y, x + btnW, y + btnH);

        // The cancel button takes the same spot, with its width capped at fmt.pixels(115).
        btnW = Math.min(btnW, fmt.pixels(115));
        Formatting.measureView(cancelButton, btnW, btnH);
        cancelButton.layout(x, y, x + btnW, y + btnH);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Identity comparison: only events carrying this exact Asset object refresh the row, and a
        // distinct object with equal contents is ignored.
        if (event.asset == asset) {
            refresh();
        }
    }
}
