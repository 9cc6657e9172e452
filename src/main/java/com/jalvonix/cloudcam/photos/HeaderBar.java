/*
 * Shows a header strip in one of three modes: import progress with a cancel control, a temporary
 * canceled banner, or gallery compression statistics with a savings bar and percentage. The
 * constructor builds every child once and registers for asset events. refresh decides the mode
 * from the importing task list, the cancel timestamp and the peak import count, then toggles child
 * visibility and fills in the text. onAssetEvent adds up estimated bytes saved by imports; that
 * total is handed to the photos top bar when an import finishes or is canceled, then cleared.
 * onLayout places the modes at fixed offsets in overlapping areas.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.compressed.CompressedView;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTask;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.ProgressBarRounded;

import java.util.ArrayList;

public class HeaderBar extends ViewGroup implements AssetEventListener {
    /**
     * The first three fields belong to statistics mode and the next three to progress mode;
     * cancelIcon and cancelText form the canceled banner, and refresh never hides divider.
     */
    private TextView savingsText;
    private SavingsBar savingsBar;
    private TextView savingPct;
    private ProgressBarRounded progressBar;
    private TextView progressText;
    private ImageView cancelButton;
    private View divider;
    private ImageView cancelIcon;
    private TextView cancelText;

    /**
     * Padding inside the cancel button's touch area; onLayout raises the button by the same amount
     * so its icon lines up with the progress bar.
     */
    private int clickPadding;
    /**
     * Time of the last cancel tap from Formatting.getTime(); refresh shows the canceled banner
     * while the time since it is under BANNER_DURATION - 1.
     */
    private long cancelTime = 0;
    /**
     * Largest number of importing tasks seen since the last reset; it is the denominator of the
     * progress fraction, and while it stays above zero with no tasks left the bar reports
     * completion.
     */
    private int totalImportCount = 0;
    /**
     * Estimated savings from imported assets, passed to the top bar's bubbles and zeroed when an
     * import completes or is canceled, so each batch is shown once.
     */
    private long bytesSaved = 0;

    public HeaderBar(final Context context) {
        super(context);
        Formatting fmt = Formatting.getInstance(context);

        clickPadding = fmt.pixels(8);

        divider = new View(context);
        divider.setBackgroundColor(0x4c323c46);
        addView(divider);

        savingsText = new TextView(context);
        savingsText.setTextSize(16);
        savingsText.setTypeface(fmt.condensedBold);
        savingsText.setText(" ");
        addView(savingsText);

        savingsBar = new SavingsBar(context);
        addView(savingsBar);

        savingPct = new TextView(context);
        savingPct.setTextSize(12);
        savingPct.setTypeface(fmt.condensedBold);
        savingPct.setTextColor(0xb3323c46);
        addView(savingPct);

        progressBar = new ProgressBarRounded(context);
        addView(progressBar);

        progressText = new TextView(context);
        progressText.setTextSize(14);
        progressText.setTextColor(0x4c323c46);
        progressText.setTypeface(fmt.normal);
        addView(progressText);

        cancelIcon = new ImageView(context);
        cancelIcon.setImageResource(R.drawable.exclamation_mark);
        addView(cancelIcon);

        cancelText = new TextView(context);
        cancelText.setTextSize(16);
        cancelText.setTypeface(fmt.condensedBold);
        cancelText.setTextColor(0xff323c46);
        cancelText.setText(context.getString(R.string.import_canceled));
        addView(cancelText);

        cancelButton = new ImageView(context);
        cancelButton.setImageResource(R.drawable.x_grey);
        cancelButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
        addView(cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Stamping cancelTime and zeroing the peak before refreshing makes the banner
                // replace the progress bar at once; the delayed refresh after BANNER_DURATION
                // zeroes the peak again and lets the banner expire into statistics mode.
                cancelTime = Formatting.getTime();
                RestClient.getInstance(context).postLog(null, "cancel", "location", "import", "importing", "true");
                AssetTaskManager.getInstance(context).cancelImportingTasks();
                totalImportCount = 0;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        totalImportCount = 0;
                        HeaderBar.this.refresh();
                    }
                }, TopBar.BANNER_DURATION);
                HeaderBar.this.refresh();
            }
        });

        AssetEventDispatcher.getInstance(context).addListener(this);
        // Setting a click listener makes the whole bar clickable, so taps on empty parts of it are
        // consumed here instead of reaching views underneath; the handler only writes a trace.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Trace.error("captured");
            }
        });

        // Defer the first refresh to the message queue
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Recomputes everything on each call. The canceled banner hides progress and statistics.
     * Progress widgets show while tasks import or right after they finish. Statistics show only
     * when none of these apply.
     */
    private void refresh() {
        int compressedCount = 0;
        int totalAssetCount = 0;
        long totalCompressedBytes = 0;
        long totalOriginalBytes = 0;
        AssetTaskManager taskManager = AssetTaskManager.getInstance(getContext());
        ArrayList<AssetTask> importTasks = taskManager.getImportingTasks();
        int nImport = importTasks.size();
        // update the maximum number of imported seen
        totalImportCount = Math.max(totalImportCount, nImport);
        // The banner window is one less than the delay the cancel handler waits before its
        // follow-up refresh.
        boolean showCanceled = (Formatting.getTime() - cancelTime) < (TopBar.BANNER_DURATION - 1);
        boolean showImport = nImport > 0;
        // Complete means nothing is importing but a peak is still recorded; it lasts until the
        // delayed reset below zeroes totalImportCount.
        boolean showComplete = !showImport && totalImportCount > 0;
        boolean showStats = !showImport && !showComplete && !showCanceled;
        // The banner wins over progress: the progress widgets stay hidden while it shows, even if
        // tasks are still importing.
        int visProgress = (showCanceled || showStats) ? View.GONE : View.VISIBLE;
        int visCanceled = showCanceled ? View.VISIBLE : View.GONE;
        int visStats = showStats ? View.VISIBLE : View.GONE;

        progressBar.setVisibility(visProgress);
        progressText.setVisibility(visProgress);
        cancelButton.setVisibility(visProgress);

        savingPct.setVisibility(visStats);
        savingsBar.setVisibility(visStats);
        savingsText.setVisibility(visStats);

        cancelIcon.setVisibility(visCanceled);
        cancelText.setVisibility(visCanceled);

        // The cancel path passes the accumulated savings to the top bar and clears them, then
        // picks a message from the recent import counts, where index 0 fills the photos
        // placeholder and index 1 the videos placeholder.
        if(showCanceled) {
            if(MainView.instance != null) {
                MainView.instance.getPhotosView().topBar.showBubbles(bytesSaved);
            }
            bytesSaved = 0;
            int[] importCount = AssetStore.getInstance(getContext()).getRecentImportCount();
            if (importCount[0] <= 0 && importCount[1] <= 0) {
                cancelText.setText(Formatting.internationalize(getContext(), R.string.import_all_canceled));
            }
            else {
                cancelText.setText(Formatting.internationalize(getContext(), R.string.import_canceled,
                        "[photos]", importCount[0],
                        "[videos]", importCount[1],
                        "[photo video phrase]", Formatting.getPhotoVideoPhrase(getContext(), importCount[0], importCount[1]),
                        "[to have]", getContext().getString(importCount[0] + importCount[1] > 1 ?
                            R.string.grammar_verb_to_have_plural : R.string.grammar_verb_to_have_singular)
                ));
            }
        }

        if (showImport) {
            // Example: with a peak of 10 and 4 still importing, 6 are finished and the bar sits at
            // 0.6. totalImportCount is at least nImport, which is above zero here, so the division
            // never divides by zero.
            int nFinished = totalImportCount - nImport;
            String progressS = Formatting.internationalize(getContext(),
                    R.string.import_progress,
                    "[imported]", nFinished,
                    "[total]", totalImportCount);
            progressText.setText(progressS);
            progressText.setTextColor(0x7f323c46);
            progressBar.setValue(1f * nFinished / totalImportCount);
            cancelButton.setImageResource(R.drawable.x_grey);
        } else if (showComplete) {
            progressText.setText(getContext().getString(R.string.import_complete));
            progressText.setTextColor(0xfff57d3c);
            progressBar.setValue(1f);
            cancelButton.setImageResource(R.drawable.checkmark_orange);

            // Every refresh in complete mode schedules this reset. After BANNER_DURATION it
            // refreshes the import screen, zeroes the peak and refreshes again, which falls
            // through to statistics unless new imports have started.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainView mainView = MainView.instance;
                    if (mainView != null && mainView.importView != null) {
                        mainView.importView.refresh();
                    }
                    totalImportCount = 0;
                    HeaderBar.this.refresh();
                }
            }, TopBar.BANNER_DURATION);
            MainView mainView = MainView.instance;
            if(mainView != null) {
                CompressedView photosView = mainView.getPhotosView();
                if(photosView != null) {
                    photosView.topBar.showBubbles(bytesSaved);
                }
            }
            bytesSaved = 0;
        } else if (showStats) {
            // Statistics are rebuilt from the full gallery list on each refresh; only optimized
            // assets count toward the byte totals.
            ArrayList<Asset> assets = AssetStore.getInstance(getContext()).getGalleryAssets();
            for(Asset a : assets) {
                // Count assets and sum the sizes of the compressed ones
                totalAssetCount ++;
                if(a.optimized) {
                    compressedCount ++;
                    totalOriginalBytes += a.originalFileSize;
                    totalCompressedBytes += a.transcodedFileSize;
                }
            }

            // Each number placeholder closes the grey font and reopens it, and the whole string is
            // wrapped in that grey font, so after Html.fromHtml only the numbers keep the view's
            // own text color.
            String totalStatsS = Formatting.internationalize(getContext(),
                    R.string.photos_statistics,
                    "[compressed count]", String.format("</font>%d<font color='#989da2'>", compressedCount),
                    "[saved count]", String.format("</font>%s<font color='#989da2'>", Formatting.formatMB1(totalOriginalBytes - totalCompressedBytes)),
                    "[total count]", String.format("</font>%d<font color='#989da2'>", totalAssetCount));
            totalStatsS = "<font color='#989da2'>" + totalStatsS + "</font>";
            savingsText.setText(Html.fromHtml(totalStatsS), TextView.BufferType.SPANNABLE);
            long percentSaved = 0;
            if(totalOriginalBytes > 0) {
                // Multiplying before dividing keeps integer precision: 200 MB original and 50 MB
                // compressed give 100 * 150 / 200 = 75. With no optimized bytes the percent stays
                // 0.
                percentSaved = 100 * (totalOriginalBytes - totalCompressedBytes) / totalOriginalBytes;
            }
            String percentSavedS = Formatting.internationalize(getContext(),
                    R.string.photos_percent_saved,
                    "[percent saved]", percentSaved);
            savingPct.setText(percentSavedS);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Falls back to the screen width and fmt.pixels(78) when the spec reports a size of zero.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        Formatting fmt = Formatting.getInstance(getContext());
        if (w <= 0) {
            w = fmt.screenWidth;
        }
        if (h <= 0) {
            h = fmt.pixels(78);
        }
        this.setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        Formatting fmt = Formatting.getInstance(getContext());
        int pixels8 = fmt.pixels(8);

        // Statistics layout: savingsText sits at the top left, savingPct is right-aligned on the
        // next row, and savingsBar fills the space to the left of it.
        int x = pixels8;
        int y = pixels8;
        int[] xy = Formatting.getViewSize(savingsText);
        savingsText.layout(x, y, x + xy[0], y + xy[1]);
        y += xy[1] + pixels8;

        xy = Formatting.getViewSize(savingPct);
        x = w - xy[0] - pixels8;
        savingPct.layout(x, y, x + xy[0], y + xy[1]);

        int savingsWidth = x - pixels8*2;
        x = pixels8;
        // savingsText was laid out just above, so its height is its measured text height and the
        // bar matches one line of that text.
        int savingsHeight = savingsText.getHeight();
        Formatting.measureView(savingsBar, savingsWidth, savingsHeight);
        savingsBar.layout(x, y, x + savingsWidth, y + savingsHeight);

        // Progress layout uses fixed offsets and leaves fmt.pixels(48) on the right for the cancel
        // button, placed 4 pixels past the bar's right edge.
        x = fmt.pixels(18);
        y = fmt.pixels(26);
        int rightPadding = fmt.pixels(48);
        int progressSz = w - x - rightPadding;
        int height = fmt.pixels(8);
        Formatting.measureView(progressBar, progressSz, height);
        progressBar.layout(x, y, x + progressSz, y + height);
        y += height;

        height = Formatting.getViewHeight(progressText, progressSz);
        progressText.layout(x, y + pixels8, x + progressSz, y + height + pixels8);

        x = progressBar.getRight() + 4;
        // Raising the button by its own padding aligns the top of its icon with the top of the
        // bar.
        y = progressBar.getTop() - clickPadding;
        height = fmt.pixels(40);
        cancelButton.layout(x, y, x + height, y + height);

        height = fmt.pixels(40);
        // Using one value for x and y centres the icon vertically and gives it an equal left
        // inset; for example, h of 78 and an icon of 40 put it 19 from the left and the top.
        x = (h - height)/2;
        y = x;
        cancelIcon.layout(x, y, x + height, y + height);
        x += height + pixels8;

        int textWidth = w - x - pixels8;
        height = Formatting.getViewHeight(cancelText, textWidth);
        cancelText.layout(x, y, x + textWidth, y + height);

        // A one-unit line along the bottom edge, drawn in every mode.
        divider.layout(0, h - fmt.pixels(1), w,h);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Savings are added before the refresh below, so a refresh that ends an import already
        // includes the last imported asset.
        if (event.type == AssetEvent.Type.imported) {
            if (event.asset.isVideo) {
                // Estimate video savings as 90% of the original size
                bytesSaved += (event.asset.originalFileSize * 0.9);
            } else {
                bytesSaved += event.asset.getSpaceSavings();
            }

        }
        // Other event types leave the header unchanged.
        if (event.type == AssetEvent.Type.created
                || event.type == AssetEvent.Type.deleted
                || event.type == AssetEvent.Type.optimized
                || event.type == AssetEvent.Type.restored
                || event.type == AssetEvent.Type.import_queued
                || event.type == AssetEvent.Type.imported) {
            refresh();
        }
    }
}
