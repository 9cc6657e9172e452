/*
 * Status bar under the gallery that reports background processing. While assets are pending it
 * shows a spinner and the pending-item count; for a short window after the queue empties it shows
 * a check mark and a completion message; otherwise it shows the space saved or a prompt.
 * updateProcessing picks the state from the asset store and task manager. It runs on construction,
 * on every asset event, on edit-mode changes and from a one-shot timer. In edit mode every status
 * child is hidden and a full-bar Edit label is shown, its color reflecting the selected item
 * count.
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
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.ui.LoadingSpinner;

import java.util.Timer;
import java.util.TimerTask;

public class BottomBar extends ViewGroup implements AssetEventListener {
    private View line;
    private ImageView checkMark;
    private LoadingSpinner spinner;
    private ImageView navRight;
    private TextView textView;
    private TextView editButton;

    /**
     * Set to false whenever items are pending, so the next update with nothing pending shows the
     * completion state once.
     */
    private boolean completeShown = true;
    long completeTime = 0;
    private boolean editMode;

    private long selectedItemCount = 0;

    public BottomBar(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        line = new View(context);
        line.setBackgroundColor(0xffa9aeb2);
        addView(line);

        checkMark = new ImageView(context);
        checkMark.setImageResource(R.drawable.ic_checkmark);
        addView(checkMark);

        spinner = new LoadingSpinner(context);
        addView(spinner);

        navRight = new ImageView(context);
        navRight.setImageResource(R.drawable.bt_caret_r_or);
        addView(navRight);

        textView = new TextView(context);
        textView.setTextColor(0x7f323c46);
        textView.setTextSize(14);
        addView(textView);

        editButton = new TextView(context);
        editButton.setTextColor(0xfff57d3c);
        editButton.setTextSize(18);
        editButton.setText("Edit");
        editButton.setGravity(Gravity.CENTER);
        addView(editButton);

        updateProcessing();
        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) selectedItemCount = 0;
        textView.setVisibility(editMode ? GONE : VISIBLE);
        editButton.setVisibility(!editMode ? GONE : VISIBLE);
        updateProcessing();
    }

    /**
     * Outside edit mode the count is only stored; in edit mode the Edit label is dimmed when
     * nothing is selected.
     */
    public void setSelectedItemCount( int count ) {
        this.selectedItemCount = count;
        if(editMode) {
            if(selectedItemCount > 0) {
                editButton.setTextColor(0xfff57d3c);
            } else {
                editButton.setTextColor(0x7f323c46);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        Formatting fmt = Formatting.getInstance(getContext());
        int padding = fmt.pixels(8);
        int left2 = padding;

        line.layout(0, 0, w, 1);

        int w2 = fmt.pixels(19);
        int h2 = fmt.pixels(19);
        int top2 = (h - h2) / 2;
        // The icon's left inset equals its vertical margin. For example, a 96 px bar with a 38 px
        // icon gets a top and a left of 29.
        int left3 = top2;

        // Check mark and spinner share one slot; whichever is visible moves the text start to its
        // right edge plus padding, and otherwise the text starts at padding.
        if (checkMark.getVisibility() == VISIBLE) {
            checkMark.layout(left3, top2, left3 + w2, top2 + h2);
            left2 = checkMark.getRight() + padding;
        }

        if (spinner.getVisibility() == VISIBLE) {
            Formatting.measureView(spinner, w2, h2);
            spinner.layout(left3, top2, left3 + w2, top2 + h2);
            left2 = spinner.getRight() + padding;

        }

        fmt.layoutCorner(navRight, w, 0, h, false);

        w2 = w - left2;
        // Leaves room on the right for the caret: a bar-height square plus padding.
        if (navRight.getVisibility() == VISIBLE) {
            w2 -= h + padding;
        }

        h2 = Formatting.getViewHeight(textView, w2);
        top2 = (h - h2) / 2;
        textView.layout(left2, top2, left2 + w2, top2 + h2);

        // The Edit label spans the whole bar; it is hidden outside edit mode.
        Formatting.measureView(editButton, w, h);
        editButton.layout(0, 0, w, h);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        updateProcessing();
    }

    private void updateProcessing() {

        if (editMode) {
            spinner.setVisibility(GONE);
            checkMark.setVisibility(GONE);
            navRight.setVisibility(GONE);
            textView.setVisibility(GONE);
            editButton.setVisibility(VISIBLE);
            return;
        }

        textView.setVisibility(VISIBLE);

        AssetStore store = AssetStore.getInstance(getContext());
        // The pending count decides the state; the spinner still shows but pauses when the task
        // manager reports data disabled.
        int nTotal = store.getWillProcessCount();
        boolean hasData = AssetTaskManager.getInstance(getContext()).dataEnabled();
        boolean isProcessing = nTotal > 0 && hasData;
        boolean hasSomethingToProcess = nTotal > 0;
        // True right after pending work ends, since completeShown is still false, or within 2000
        // ms of the moment the completion state was first entered.
        boolean isComplete = !completeShown || Formatting.getTime() < completeTime + 2000;

        if (hasSomethingToProcess) {
            checkMark.setVisibility(GONE);
            spinner.setVisibility(VISIBLE);
            spinner.setPaused(!isProcessing);
            navRight.setVisibility(VISIBLE);
            if (nTotal == 1) {
                textView.setText("1 item is being processed...");
            } else {
                textView.setText(nTotal + " items are being processed...");
            }
            completeShown = false;

        } else if (isComplete) {
            checkMark.setVisibility(VISIBLE);
            spinner.setVisibility(GONE);
            navRight.setVisibility(GONE);
            // On first entering completion, records the time and schedules a refresh after 2500
            // ms, past the 2000 ms window, so the bar then falls through to the idle text.
            if (!completeShown) {
                completeShown = true;
                completeTime = Formatting.getTime();
                final Timer timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // One run per Timer, so its thread ends here.
                                timer.cancel();
                                // The TimerTask runs on the timer's thread; posting moves the
                                // update onto the view's UI thread.
                                post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                updateProcessing();
                                            }
                                        });
                            }
                        },
                        2500);
            }
            completeShown = true;
            textView.setText("Processing completed!");

        } else {
            spinner.setVisibility(GONE);
            navRight.setVisibility(GONE);
            checkMark.setVisibility(GONE);

            long savedBytes = store.getSpaceSaved();
            // Saved space is shown only above 1 MiB (1,048,576 bytes); below that, the prompt
            // depends on whether any asset is already optimized.
            if (savedBytes > 1024 * 1024) {
                textView.setText(Formatting.formatMB(savedBytes) + " space saved");
            } else {
                if(store.atLeastOneOptimized()) {
                    textView.setText("Take photo/videos and save space!");
                } else {
                    textView.setText("Optimize to save space!");
                }
            }
        }
    }
}
