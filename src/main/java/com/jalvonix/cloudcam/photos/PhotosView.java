/*
 * Builds the photos screen by hand: an orange top bar, a scrolling list of gallery assets, a
 * bottom bar and an import tooltip, all placed in onLayout. refresh rebuilds the list from the
 * asset store, wrapping the assets between a "header" string and a "padding" string, and the
 * adapter turns each item into a view cached in listObjects. The view listens to the asset event
 * dispatcher: create, delete and import events rebuild the list, and badge changes update the top
 * bar badge and the tooltip. The tooltip and badge both stay visible until the stored
 * "badgeClearedCount" becomes nonzero.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.graphics.Color;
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
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.BottomBar;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.ui.RoundedTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotosView extends ViewGroup implements AssetEventListener {
    public TopBar topBar;
    private ListView list;
    private Adapter adapter;
    /**
     * Caches the view built for each list item, keyed by the item itself. The views are held
     * weakly, so a row nothing else references can be collected and is then rebuilt on the next
     * getView.
     */
    private HashMap<Object, WeakReference<View>> listObjects;
    private BottomBar bottomBar;
    private RoundedTextView importTooltip;
    private HeaderBar headerBar;

    public PhotosView(final Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // The adapter starts empty and refresh fills it at the end of the constructor.
        adapter = new Adapter(getContext(), new ArrayList<Object>());
        listObjects = new HashMap<Object, WeakReference<View>>();
        list = new ListView(context);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        addView(list);
        topBar = new TopBar(context);
        addView(topBar);
        topBar.setOnImportTrigger(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainView.instance != null) {
                    MainView.instance.showImportPage();
                }
                // Each tap on "+" logs the tap with location "photos" and clears the badge state,
                // whether or not the main view exists.
                RestClient.getInstance(context).postLog(null, "import_plus", "location", "photos");
                NativeAssetStore.clearBadgeState(context);
            }
        });
        bottomBar = new BottomBar(context, false);
        addView(bottomBar);
        Formatting formatting = Formatting.getInstance(context);
        importTooltip = RoundedTextView.textOnly(context, context.getString(R.string.import_trigger), 15, Color.WHITE, formatting.normal, 0)
                .setBubble(0xFF37B4C8, 8, 15, 8)
                .setTopTooltip(30, 17, RoundedTextView.Position.RIGHT);
        // Visibility is set before the tooltip is added, so it is right from the first frame.
        // onLayout places the tooltip even when import is disabled and it was never added.
        refreshImportTooltip();
        if (Settings.ENABLE_IMPORT.get(context)) {
            addView(importTooltip);
        }
        // Registration comes before the first refresh, so later asset events also rebuild the
        // list.
        AssetEventDispatcher.getInstance(context).addListener(this);
        refresh();
    }

    public void refresh() {
        ArrayList<Asset> assets = AssetStore.getInstance(getContext()).getGalleryAssets();
        ArrayList<Object> listItems = new ArrayList<Object>();
        listItems.add("header");
        listItems.addAll(assets);
        listItems.add("padding");
        int newTop = 0;
        int newIndex = 0;
        // Saves the scroll position across the rebuild: the first visible item and the pixel top
        // of its view. For example, if position 5 shows with top -20 and one asset is inserted
        // before it, newIndex becomes 6 and the offset of -20 is kept.
        int index = list.getFirstVisiblePosition();
        // Before the first refresh getCount is 0, so the guard keeps index 0 and offset 0.
        if (index < list.getCount()) {
            Object topItem = list.getItemAtPosition(index);
            // child views are indexed from the first visible position
            View topView = list.getChildAt(0);
            newTop = topView == null ? 0 : topView.getTop();
            newIndex = listItems.indexOf(topItem);
        }

        // Auto-notify is off, so clear and each add don't each redraw the list; a single
        // notifyDataSetChanged follows the batch.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // ArrayAdapter.addAll exists only from API 11 (Honeycomb), so older devices add items one
        // at a time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (Object item : listItems) adapter.add(item);
        } else {
            adapter.addAll(listItems);
        }
        adapter.notifyDataSetChanged();
        // Positive tops are clamped to 0 so the restored item never sits below the list's top
        // edge; a top of 12 px becomes 0, while -30 stays.
        list.setSelectionFromTop(newIndex, Math.min(newTop, 0));
        refreshImportProgress();
    }

    private void refreshImportProgress() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The top bar is 48dp tall and the list fills the space below it down to h - 48dp. The
        // bottom bar is twice that height and overlaps the list's lower 48dp; it was added after
        // the list, so it draws on top.
        int w = r - l;
        int h = b - t;
        Formatting formatting = Formatting.getInstance(getContext());
        int barH = formatting.pixels(48);

        Formatting.measureView(topBar, w, barH);
        topBar.layout(0, 0, w, barH);
        Formatting.measureView(list, w, h - barH * 2);
        list.layout(0, barH, w, h - barH);
        Formatting.measureView(bottomBar, w, barH * 2);
        bottomBar.layout(0, h - barH * 2, w, h);

        int tooltipPadding = formatting.pixels(8);
        // The tooltip spans the width minus 8dp on each side, with its height measured at that
        // width. For example, w=1080 with 24 px padding gives a width of 1032, placed from 24 to
        // 1056.
        int[] wh = new int[]{w - tooltipPadding * 2, Formatting.getViewHeight(importTooltip, w - tooltipPadding * 2)};
        // The top is raised by getTooltipHeight(), so that part of the tooltip reaches above the
        // top bar's bottom edge.
        importTooltip.layout((w - wh[0]) / 2, topBar.getBottom() + tooltipPadding - importTooltip.getTooltipHeight(),
                (wh[0] + w) / 2, topBar.getBottom() + tooltipPadding - importTooltip.getTooltipHeight() + wh[1]);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Only events that change the set of gallery assets rebuild the list; other types except
        // badge_changed are ignored.
        if (event.type == AssetEvent.Type.created ||
                event.type == AssetEvent.Type.deleted ||
                event.type == AssetEvent.Type.imported) {
            refresh();
        } else if (event.type == AssetEvent.Type.badge_changed) {
            topBar.refreshAssetBadge();
            refreshImportTooltip();
        }
    }

    // show/hide importTooltip
    public void refreshImportTooltip() {
        //force show until the badge has been cleared once
        if (Long.parseLong(Variables.getInstance(getContext(), Variables.IDENTIFICATION_STORE).getValue("badgeClearedCount", "0")) == 0)
            importTooltip.setVisibility(View.VISIBLE);
        else {
            // After the first badge clear, visibility follows the tooltip state stored by
            // NativeAssetStore.
            importTooltip.setVisibility(NativeAssetStore.getImportTooltipState(getContext()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignores the recycled view. Each item keeps its own cached view, so row views are never
     * reused across different items.
     */
    private class Adapter extends ArrayAdapter<Object> {
        public Adapter(Context context, List<Object> data) {
            // Resource id 0 is never inflated, because getView is overridden.
            super(context, 0, data);
        }

        @Override
        public View getView(int index, View recycled, ViewGroup parent) {
            Object item = getItem(index);
            WeakReference<View> viewReference = listObjects.get(item);
            View view = viewReference != null ? viewReference.get() : null;
            if (view == null) {
                if (item instanceof String) {
                    String data = (String) item;
                    if (data.equals("header")) {
                        // A single HeaderBar is kept strongly in a field, so the header survives
                        // even when its weak cache entry is cleared.
                        if (headerBar == null) headerBar = new HeaderBar(getContext());
                        listObjects.put(item, new WeakReference<View>(headerBar));
                        view = headerBar;
                    } else if (data.equals("padding")) {
                        // Spacer row: it takes the width from its spec, or the screen width, and
                        // its height from its spec, or 48dp when the spec gives no size.
                        view = new View(getContext()) {
                            @Override
                            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                int width = MeasureSpec.getSize(widthMeasureSpec);
                                int height = MeasureSpec.getSize(heightMeasureSpec);
                                Formatting formatting = Formatting.getInstance(getContext());
                                if (width <= 0) width = formatting.screenWidth;
                                if (height <= 0) height = formatting.pixels(48);
                                setMeasuredDimension(width, height);
                            }
                        };
                        listObjects.put(item, new WeakReference<View>(view));
                    } else {
                        // Any other string gets a fresh blank view that is not cached.
                        view = new View(getContext());
                    }
                } else if (item instanceof Asset) {
                    Asset data = (Asset) item;
                    // Each asset gets its own PhotoRow bound to that asset, with a fixed content
                    // description, cached weakly under the asset.
                    PhotoRow itemRow = new PhotoRow(getContext());
                    itemRow.setData(data);
                    view = itemRow;
                    view.setContentDescription("Photo Item");
                    listObjects.put(item, new WeakReference<View>(view));
                } else {
                    view = new View(getContext());
                }
            }
            return view;
        }
    }
}
