/*
 * Expanding "Working" panel that reports pending optimize and restore work. It listens to
 * AssetEventDispatcher, and each event runs refresh. refresh reads the counts from AssetStore and
 * AssetTaskManager.dataEnabled, picks between the normal header and the Wi-Fi waiting header,
 * fills the two WorkingSubsection rows and sets expanded. onMeasure and onLayout depend on
 * expanded. Collapsed, the panel is one 44-unit header. Expanded, it grows to 224 and lays out the
 * rows plus a flying animation under a circle mask. Tapping a row opens details page 0 or 1.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.backup.FlyingAnimation;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.ui.CircleMaskView;

public class WorkingSection extends ViewGroup implements AssetEventListener
{

    private View flyingBackground;

    private FlyingAnimation flyingAnimation;

    private CircleMaskView circleMask;

    private SectionHeader header;

    private SectionHeaderWaiting headerWaiting;

    private WorkingSubsection optimizing;

    private WorkingSubsection restoring;

    /**
     * -1 before the first refresh, 0 when collapsed, 1 when expanded. refresh asks the parent for
     * a new layout only when this value changes.
     */
    private int expanded = -1;

    public WorkingSection(Context context)
    {
        super(context);

        flyingBackground = new View(context);
        flyingBackground.setBackgroundColor(0xFFF7F7F7);
        addView(flyingBackground);

        flyingAnimation = new FlyingAnimation(context);
        addView(flyingAnimation);

        circleMask = new CircleMaskView(context);
        addView(circleMask);

        header = new SectionHeader(context);
        header.setText("Working");
        addView(header);

        headerWaiting = new SectionHeaderWaiting(context);
        addView(headerWaiting);
        headerWaiting.setVisibility(View.GONE);

        optimizing = new WorkingSubsection(context);
        addView(optimizing);
        optimizing.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reaches the main view through the MainActivity.instance static, which must be
                // set before a tap. Page 0 is for optimizing and page 1 for restoring.
                MainActivity.instance.mainView.showDetailsPage(0);
            }
        });

        restoring = new WorkingSubsection(context);
        addView(restoring);
        restoring.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.instance.mainView.showDetailsPage(1);
            }
        });

        // Runs before the view has a parent; refresh's getParent null checks cover that case.
        refresh();

        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        final Formatting formatting = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (h <= 0)
        {
            // Height follows expanded only when the parent gives no size. The 224 figure leaves
            // room below the 44 header for the rows and the animation.
            if (expanded==1)
            {
                h = formatting.pixels(224);
            }
            else
            {
                h = formatting.pixels(44);
            }
        }
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int w = r - l;
        int x, y, ww, hh;

        final Formatting formatting = Formatting.getInstance(getContext());

        final int barH = formatting.pixels(44);

        final int pad = formatting.pixels(8);

        Formatting.measureView(header, w, barH);
        x = 0;
        y = 0;
        header.layout(x, y, x + w, y + barH);

        // Both headers share the same top rectangle; refresh keeps exactly one of them visible.
        Formatting.measureView(headerWaiting, w, barH);
        x = 0;
        y = 0;
        headerWaiting.layout(x, y, x + w, y + barH);

        // When collapsed, only the headers are placed and the rows and animation are skipped.
        if (expanded==1)
        {
            y = barH + formatting.pixels(40);

            // With optimizing gone, restoring takes its spot at barH + 40. Otherwise restoring
            // goes 30 units below optimizing's bottom edge.
            if (optimizing.getVisibility()==View.VISIBLE)
            {
                x = formatting.pixels(20);
                ww = w - x;
                hh = Formatting.getViewHeight(optimizing, ww);
                optimizing.layout(x, y, x + ww, y + hh);
                y = optimizing.getBottom() + formatting.pixels(30);
            }

            if (restoring.getVisibility()==View.VISIBLE)
            {
                x = formatting.pixels(20);
                ww = w - x;
                hh = Formatting.getViewHeight(restoring, ww);
                restoring.layout(x, y, x + ww, y + hh);
            }

            // Flying.
            if (flyingAnimation.getVisibility()==View.VISIBLE)
            {
                // The animation, mask and background share one rectangle sized to the first
                // animation frame, 160 units from the right edge just under the header. The mask
                // was added after the animation, so it is drawn over it.
                x = w - formatting.pixels(160);
                y = header.getBottom();
                int wh[] = formatting.dim3xAsset(R.drawable.foxy_fly0001);
                Formatting.measureView(flyingAnimation, wh[0], wh[1]);
                flyingAnimation.layout(x,y, x + wh[0], y + wh[1]);

                Formatting.measureView(circleMask, wh[0], wh[1]);
                circleMask.layout(x, y, x + wh[0], y + wh[1]);

                Formatting.measureView(flyingBackground, wh[0], wh[1]);
                flyingBackground.layout(x, y, x + wh[0], y + wh[1]);
            }


        }
    }

    @Override
    public void onAssetEvent(AssetEvent event)
    {
        refresh();
    }

    private void refresh()
    {
        int nWillOptimize;
        int nWillRestore;
        // progress starts true but is only read in the not-done branch. There, at least one count
        // is positive, so willProcess was true and progress was recomputed.
        boolean progress = true;
        boolean waiting = false;
        boolean done = false;
        AssetStore assetStore = AssetStore.getInstance(getContext());
        nWillOptimize = assetStore.getWillOptimizeCount();
        nWillRestore = assetStore.getWillRestoreCount();
        boolean willProcess = (nWillOptimize>0 || nWillRestore>0);
        if (willProcess)
        {
            AssetTaskManager taskManager = AssetTaskManager.getInstance(getContext());
            // Taken together, the two lines give progress when either count is positive and data
            // is enabled. waiting is the opposite.
            progress = (nWillRestore>0) && taskManager.dataEnabled();
            progress = progress || ((nWillOptimize>0) && taskManager.dataEnabled());
            waiting = !progress;
        }
        // When both counts are zero this is true, and the panel collapses to the header with the
        // done badge.
        done = (nWillOptimize + nWillRestore)<=0;

        if (done)
        {
            header.setVisibility(View.VISIBLE);
            headerWaiting.setVisibility(View.GONE);
            header.setBadge(R.drawable.ic_working_done);
            if (expanded != 0)
            {
                expanded = 0;
                if (getParent() != null)
                {
                    getParent().requestLayout();
                }
            }
        }
        else
        {
            if (waiting)
            {
                header.setVisibility(View.GONE);
                headerWaiting.setVisibility(View.VISIBLE);
                // Both waiting and syncing expand the panel. They differ only in which header
                // shows and, for syncing, the badge.
                if (expanded != 1)
                {
                    expanded = 1;
                    if (getParent() != null)
                    {
                        getParent().requestLayout();
                    }
                }
            }
            else
            {
                header.setVisibility(View.VISIBLE);
                headerWaiting.setVisibility(View.GONE);
                header.setBadge(R.drawable.ic_working_syncing);
                if (expanded != 1)
                {
                    expanded = 1;
                    if (getParent() != null)
                    {
                        getParent().requestLayout();
                    }
                }

            }
            if (nWillOptimize>0)
            {
                // Memory figures are read only when there is something to optimize. For
                // memoryData[3] = 1,000,000, totalTarget = 930,000, which matches the "SAVE 93%"
                // text; the long cast drops any fraction.
                optimizing.setVisibility(View.VISIBLE);
                // Refresh optimizing data.
                long[] memoryData = assetStore.getMemoryUsage();
                // Save 93% percent of currently evicting.
                long totalTarget = (long)(0.93*memoryData[3]);
                if (nWillOptimize==1)
                {
                    optimizing.setText("OPTIMIZING 1 ITEM\n"
                            + "TARGET: SAVE 93%");
                }
                else
                {
                    optimizing.setText("OPTIMIZING " + nWillOptimize
                            + " ITEMS\n"
                            + "TARGET: SAVE 93%");
                }
                optimizing.setSubText("Freeing " + Formatting.formatMemory(
                        totalTarget) + " of " + Formatting.formatMemory(
                        memoryData[3]));
            }
            else
            {
                optimizing.setVisibility(View.GONE);
            }
            if (nWillRestore>0)
            {
                restoring.setVisibility(View.VISIBLE);
                // One item gets singular wording; any other count is written into the text.
                if (nWillRestore==1)
                {
                    restoring.setText("RESTORING 1 ITEM");
                }
                else
                {
                    restoring.setText("RESTORING " + nWillRestore + " ITEMS");
                }
            }
            else
            {
                restoring.setVisibility(View.GONE);
            }
        }
    }
}
