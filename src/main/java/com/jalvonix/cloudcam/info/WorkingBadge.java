/*
 * Small status icon that shows whether asset work is done, waiting or syncing. It listens to
 * AssetEventDispatcher. On every event it recomputes the state from AssetStore's pending count and
 * AssetTaskManager.dataEnabled, then swaps the image and the visibility of a LoadingSpinner
 * overlay. The constructor sets the done state and runs one update with a null event, which is
 * fine because the event argument is not read. Only then does it register for events.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.ui.LoadingSpinner;

public class WorkingBadge extends ViewGroup implements AssetEventListener
{

    private ImageView imageView;

    private LoadingSpinner spinner;

    /**
     * The three states accepted by setState; any other int leaves the view unchanged.
     */
    public static final int STATE_DONE = 0;

    public static final int STATE_WAITING = 1;

    public static final int STATE_SYNCING = 2;

    public WorkingBadge(Context context)
    {
        super(context);

        imageView = new ImageView(context);
        addView(imageView);

        spinner = new LoadingSpinner(context);
        spinner.setImageResource(R.drawable.ic_syncing_spin);
        addView(spinner);

        setState(STATE_DONE);

        onAssetEvent(null);

        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    public void setState(int state)
    {
        if (state==STATE_DONE)
        {
            imageView.setImageResource(R.drawable.ic_working_done);
            spinner.setVisibility(View.GONE);
        }
        else if (state==STATE_WAITING)
        {
            imageView.setImageResource(R.drawable.ic_working_waiting);
            spinner.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE); // Waiting for wifi connection.
        }
        else if (state==STATE_SYNCING)
        {
            imageView.setImageResource(R.drawable.ic_working_syncing);
            spinner.setVisibility(View.VISIBLE);
            spinner.setPaused(false);
        }
    }


    /**
     * The image fills the whole badge. The spinner keeps its asset size and starts at 55% of the
     * width and height, so in a 40 by 40 badge its top-left corner is at (22, 22).
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int w = r - l;
        final int h = b - t;
        int x, y;

        final Formatting formatting = Formatting.getInstance(getContext());

        imageView.layout(0, 0, w, h);

        int[] wh;

        wh = formatting.dim3xAsset(R.drawable.ic_syncing_spin);
        Formatting.measureView(spinner, wh[0], wh[1]);
        x = (int)(w*0.55);
        y = (int)(h*0.55);
        spinner.layout(x, y, x + wh[0], y + wh[1]);
    }

    @Override
    public void onAssetEvent(AssetEvent assetEvent)
    {
        // Done/Waiting/Progress.
        boolean waiting;
        AssetStore assetStore = AssetStore.getInstance(getContext());
        int nProcessing = assetStore.getWillProcessCount();
        // Only pending work counts: with zero pending items the badge shows done, whatever the
        // data state.
        boolean willProcess = (nProcessing > 0);
        boolean progress;
        AssetTaskManager taskManager = AssetTaskManager.getInstance(getContext());
        // progress and waiting never both hold. Pending work with data enabled syncs; pending work
        // without it waits.
        progress = (willProcess && taskManager.dataEnabled());
        waiting = willProcess && !progress;

        if (progress)
        {
            setState(STATE_SYNCING);
        }
        else if (waiting)
        {
            setState(STATE_WAITING);
        }
        else
        {
            setState(STATE_DONE);
        }

    }

}
