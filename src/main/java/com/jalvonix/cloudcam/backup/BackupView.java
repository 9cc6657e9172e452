/*
 * Shows the backup screen: a top bar, a scrolling list and a bottom bar. refresh sorts every
 * gallery asset by upload status into interrupted, uploading and backed-up groups. It flattens
 * them into one list of marker strings and assets, which the inner Adapter turns into views. The
 * section counts stored by refresh are read later by getView for the uploading heading and the
 * summary line, so they must be set before the adapter is notified. Asset events that change group
 * membership call refresh again. showFailedDialog offers to reset and requeue failed uploads.
 */
package com.jalvonix.cloudcam.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.BottomBar;
import com.jalvonix.cloudcam.ui.RoundedTextView;

import java.util.ArrayList;
import java.util.List;

public class BackupView extends ViewGroup implements AssetEventListener {
    private ListView list;
    private TopBar topBar;
    private BottomBar bottomBar;

    private Adapter listAdapter;
    private HeaderRow headerBar;
    private FackedUpText fackedUpText;
    private BackedUpText backedUpText;
    private BackingUpText backingUpText;
    private RoundedTextView backedUpSummaryText;

    private RetryAllButton retryAllButton;
    /**
     * Set by refresh and read by getView when it builds the section heading and summary views.
     */
    private int backingUpCount = 0;
    private int backedUpCount = 0;
    private int fackedUpCount = 0;
    private int backingUpPhotoCount = 0;
    private int backingUpVideoCount = 0;

    public BackupView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        list = new ListView(context);
        list.setDividerHeight(0);
        addView(list);

        topBar = new TopBar(context);
        addView(topBar);
        topBar.setText(getContext().getString(R.string.backup_top_bar));

        bottomBar = new BottomBar(context, true);
        addView(bottomBar);

        AssetEventDispatcher.getInstance(context).addListener(this);

        refresh();
    }

    public void showFailedDialog() {
        AssetStore assetStore = AssetStore.getInstance(getContext());
        // The two entries are passed as the photo and video counts to getPhotoVideoPhrase, and the
        // dialog is skipped when both are zero.
        int uploadFailCount[] = assetStore.getFailedUploadsCount();
        if ((uploadFailCount[0]!=0) || (uploadFailCount[1]!=0)) {
            AlertDialog alert = new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.backup_retry_failed_title))
                    .setMessage(Formatting.internationalize(getContext(),R.string.backup_retry_failed_message,
                            "[photo video phrase]", Formatting.getPhotoVideoPhrase(getContext(), uploadFailCount[0], uploadFailCount[1])))
                    .setPositiveButton(getContext().getString(R.string.backup_retry_failed_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Failed uploads are reset before the store requeues tasks
                                    // through the task manager.
                                    assetStore.resetFailedUploads(false);
                                    assetStore.requeueTasks( AssetTaskManager.getInstance(getContext()) );
                                }
                            })
                    .setNegativeButton(getContext().getString(R.string.backup_retry_failed_cancel),null)
                    .create();
            alert.show();
        }
    }

    public void refresh() {
        // The marker strings must match the case labels in Adapter.getView exactly, or they fall
        // through to an empty view.
        List<Object> listData = new ArrayList<Object>();
        listData.add("header");

        List<Asset> backingUp = new ArrayList<Asset>();
        List<Asset> fackedUp = new ArrayList<Asset>();
        List<Asset> backedUp = new ArrayList<Asset>();
        // Assets with any status not listed here are left out of every section.
        for (Asset a : AssetStore.getInstance(getContext()).getGalleryAssets()) {
            switch (a.getUploadStatus(getContext())) {
                case WAITING_FOR_WIFI:
                case IN_PROGRESS:
                    backingUp.add(a);
                    break;
                case INTERRUPTED:
                    fackedUp.add(a);
                    break;
                case COMPLETE:
                    backedUp.add(a);
                    break;
            }
        }

        AssetStore.sortByDate(fackedUp);
        AssetStore.sortByDate(backingUp);
        AssetStore.sortByUploadDate(backedUp);

        fackedUpCount = fackedUp.size();
        // The interrupted heading and the retry-all button appear only when at least one upload
        // failed. They are followed by the failed assets in date order.
        if (fackedUpCount > 0) {
            listData.add("facked up");
            listData.add("retry all");
            listData.addAll(fackedUp);
        }

        backingUpCount = backingUp.size();
        if (backingUpCount > 0) {
            listData.add("backing up");
            listData.addAll(backingUp);
        }

        // These counts only feed the photo, video or both choice in the uploading heading.
        backingUpPhotoCount = 0;
        backingUpVideoCount = 0;
        for (Asset asset : backingUp) {
            if (!asset.isVideo) {
                backingUpPhotoCount++;
            } else {
                backingUpVideoCount++;
            }
        }

        // Only the first 20 backed-up assets are shown after sorting by upload date.
        // backedUpCount, and so the summary number, is capped at 20.
        if (backedUp.size() > 20) {
            backedUp = backedUp.subList(0, 20);
        }

        if (backedUp.size() > 0) {
            listData.add("backed up");
            listData.addAll(backedUp);
            listData.add("backup summary");
            backedUpCount = backedUp.size();
        }

        // Always last. Its fallback height of pixels(48) equals the band where the bottom bar
        // covers the list, so the last real row can scroll clear of it.
        listData.add("padding");

        if (listAdapter != null) {
            // Turning off auto-notify keeps clear and each add from redrawing the list one change
            // at a time. The single notifyDataSetChanged at the end publishes the whole new list.
            listAdapter.setNotifyOnChange(false);
            listAdapter.clear();
            // ArrayAdapter.addAll exists only from API 11, so older releases add the items one by
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listAdapter.addAll(listData); // Honeycomb 3.0
            } else {
                for (Object object:listData) {
                    listAdapter.add(object);
                }
            }
            listAdapter.notifyDataSetChanged();
        } else {
            // The first refresh, run from the constructor, creates the adapter with this list.
            listAdapter = new Adapter(getContext(), listData);
            list.setAdapter(listAdapter);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right-left;
        int h = bottom-top;

        final int barHeight = Formatting.getInstance(getContext()).pixels(48);

        Formatting.measureView(topBar, w, barHeight);
        topBar.layout(0, 0, w, barHeight);

        // The list is measured as h - 2*barHeight tall and placed from barHeight down. The bottom
        // bar is twice barHeight and laid out over the last barHeight of the list. Example: h=1920
        // and barHeight=96 give the list 96..1824 and the bar 1728..1920. The bottom bar was added
        // after the list, so it draws on top.
        Formatting.measureView(list, w, h-barHeight*2);
        list.layout(0, barHeight, w, h-barHeight);

        Formatting.measureView(bottomBar, w, barHeight*2);
        bottomBar.layout(0, h-barHeight*2, w, h);

    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Progress events are left to each BackupRow, so they don't rebuild the whole list.
        if (event.type == AssetEvent.Type.upload_queued ||
                event.type == AssetEvent.Type.upload_complete ||
                event.type == AssetEvent.Type.deleted ||
                event.type == AssetEvent.Type.connectivity_changed ||
                event.type == AssetEvent.Type.error ||
                event.type == AssetEvent.Type.wifi_only_changed) {
            refresh();
        }
    }

    private class Adapter extends ArrayAdapter<Object> {
        public Adapter(Context context, List<Object> objects) {
            super(context, 0, objects);
        }

        /**
         * convertView is never reused. The heading views are created once and returned every time.
         * Each asset gets a new BackupRow, and each new row also registers with the event
         * dispatcher.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Object object = getItem(position);

            if (object instanceof String) {
                Formatting formatting = Formatting.getInstance(getContext());
                String itemString = (String) object;
                switch (itemString) {
                    case "header":
                        if (headerBar == null) {
                            headerBar = new HeaderRow(getContext());
                        }
                        view = headerBar;
                        break;
                    case "facked up":
                        if (fackedUpText == null) {
                            fackedUpText = new FackedUpText(getContext());
                        }
                        view = fackedUpText;
                        break;
                    case "retry all":
                        if (retryAllButton == null) {
                            retryAllButton = new RetryAllButton(getContext());
                        }
                        view = retryAllButton;
                        break;
                    case "backing up":
                        if (backingUpText == null) {
                            backingUpText = new BackingUpText(getContext());
                        }
                        // The heading is updated here on every bind, so it always reflects the
                        // counts from the latest refresh.
                        backingUpText.setCount(backingUpCount, backingUpPhotoCount>0, backingUpVideoCount>0);
                        view = backingUpText;
                        break;
                    case "backed up":
                        if (backedUpText == null) {
                            backedUpText = new BackedUpText(getContext());
                        }
                        view = backedUpText;
                        break;
                    case "backup summary":
                        if (backedUpSummaryText == null) {
                            backedUpSummaryText = RoundedTextView.textOnly(getContext(), "", 16,
                                    0x66323C46, formatting.bold, 3).setBubble(0, 0, 8, 8);
                            backedUpSummaryText.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {

                                }
                            });
                        }
                        // backedUpCount is the number of rows listed, at most 20, not the total
                        // backed-up count.
                        String txt = Formatting.internationalize(getContext(),R.string.backup_summary,
                           "[item count]",backedUpCount);
                        backedUpSummaryText.setText(txt);
                        view = backedUpSummaryText;
                        break;
                    case "padding":
                        // A fresh spacer whose onMeasure falls back to the screen width and
                        // pixels(48) when the spec gives no size.
                        view = new View(getContext()) {
                            @Override
                            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                int width = MeasureSpec.getSize(widthMeasureSpec);
                                int height = MeasureSpec.getSize(heightMeasureSpec);
                                Formatting formatting = Formatting.getInstance(getContext());
                                if (width <= 0) {
                                    width = formatting.screenWidth;
                                }
                                if (height <= 0) {
                                    height = formatting.pixels(48);
                                }
                                this.setMeasuredDimension(width, height);
                            }
                        };
                        break;
                    default:
                        view = new View(getContext());
                        break;
                }
            } else if (object instanceof Asset) {
                Asset asset = (Asset) object;
                // setData runs right after construction, so the row's refresh sees its asset
                // before the list shows it.
                BackupRow backupRow = new BackupRow(getContext());
                backupRow.setData(asset);
                view = backupRow;
            } else {
                view = new View(getContext()); // should not happen
            }

            return view;
        }
    }
}
