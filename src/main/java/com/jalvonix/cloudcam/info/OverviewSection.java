/*
 * Shows the overview card: an orange strip, a header, three bullet lines (space saved, item count,
 * optimised count) and a FoxyProgressBar. update reads memory usage and counts from AssetStore and
 * pushes them into those children. It runs once in the constructor and again on each asset event,
 * after the section registers with AssetEventDispatcher. onLayout stacks the children vertically
 * by hand.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;

public class OverviewSection extends ViewGroup implements AssetEventListener {
    private View orangeBar;
    private SectionHeader header;

    private OverviewSubSection spaceSaved;
    private OverviewSubSection numberItems;
    private OverviewSubSection numberOptimized;

    private FoxyProgressBar progressBar;

    public OverviewSection(Context context) {
        super(context);

        orangeBar = new View(context);
        orangeBar.setBackgroundColor(0xFFF57D3C);
        addView(orangeBar);

        header = new SectionHeader(context);
        header.setText("Overview");
        addView(header);

        spaceSaved = new OverviewSubSection(context);
        addView(spaceSaved);

        numberItems = new OverviewSubSection(context);
        addView(numberItems);

        numberOptimized = new OverviewSubSection(context);
        addView(numberOptimized);

        progressBar = new FoxyProgressBar(context);
        addView(progressBar);

        update();

        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    private void update() {
        AssetStore assetStore = AssetStore.getInstance(getContext());
        // The saved figure is element 1 minus element 0, and the bar ratio is 1 - [0]/[1]. For
        // [0]=30 and [1]=120, 90 units are formatted as saved and the bar gets 0.75, shown as
        // "75%".
        long[] memoryUsage = assetStore.getMemoryUsage();
        spaceSaved.setText(Formatting.formatMemory(memoryUsage[1]-memoryUsage[0]), "SAVED");
        numberItems.setText("" + assetStore.getAssetCount(), "ITEMS");
        numberOptimized.setText("" + assetStore.getOptimizedAssetCount(), "OPTIMIZED");

        // Float division by a zero total would give NaN or infinity. NaN passes both comparisons
        // in setValue's clamp, so a non-positive total is routed to 0 here instead.
        if (memoryUsage[1] <= 0) progressBar.setValue(0);
        else progressBar.setValue(1 - (memoryUsage[0]*1f)/memoryUsage[1]);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        Formatting f = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Falls back to a fixed f.pixels(260) height when the spec gives none.
        if (h <= 0) h = f.pixels(260);
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;

        Formatting f = Formatting.getInstance(getContext());
        int pad = f.pixels(8);
        int orangeBarHeight = f.pixels(6);
        int headerHeight = f.pixels(44);

        f.measureView(orangeBar, w, orangeBarHeight);
        orangeBar.layout(0, 0, w, orangeBarHeight);

        f.measureView(header, w, headerHeight);
        l = 0;
        t = orangeBarHeight;
        r = w;
        b = t+headerHeight;
        header.layout(l, t, r, b);

        // The bullet lines start f.pixels(20) from the left and 30 px-units below the header. Each
        // line's height comes from getViewHeight at the shared width, and the next line starts at
        // the previous line's bottom plus pad.
        l        = f.pixels(20);
        t        = header.getBottom()+f.pixels(30);
        r        = l+w-l;
        b        = t+Formatting.getViewHeight(spaceSaved, r-l);
        spaceSaved.layout(l, t, r, b);

        t        = spaceSaved.getBottom()+pad;
        b        = t+Formatting.getViewHeight(numberItems, r-l);
        numberItems.layout(l, t, r, b);

        t        = numberItems.getBottom()+pad;
        b        = t+Formatting.getViewHeight(numberOptimized, r-l);
        numberOptimized.layout(l, t, r, b);

        t = numberOptimized.getBottom()+pad/2;
        // The progress bar spans the full width, and its height is a quarter of that width; w=1080
        // gives 270 px. It starts half a pad below the last bullet line.
        f.measureView(progressBar, w, w/4);
        progressBar.layout(0, t, w, t+w/4);
    }

    public void onAssetEvent(AssetEvent e) {
        update();
    }
}
