/*
 * Shows an asset's original and compressed sizes in a progress thermometer, with a delete icon
 * beside it. Each setData call works out the sizes and picks one of four thermometer states from
 * the asset's flags. While work is active it also passes a callback that polls the asset for its
 * progress. It always passes a caption callback that sends the thermometer's left and right
 * captions to the full view's pager. onLayout pins the inherited deleteButton to a corner and
 * gives the thermometer the space to its left.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.main.MainActivity;

public class BottomBar1 extends AbstractBottomBar {
    public BottomBar1(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);

        thermometer = new ProgressThermometer(context);
        // Seeds the thermometer before any asset arrives: no callbacks, the completed-compression
        // state, and two sizes in a 10:1 ratio, the same ratio setData assumes when no transcoded
        // size is known.
        thermometer.setValue(null, null, ProgressThermometer.State.compressionComplete, true,
            2300000L, 230000L);
        addView(thermometer);

        deleteButton = new ImageView(context);
        deleteButton.setImageResource(R.drawable.bt_delete);
        addView(deleteButton);
    }

    public ProgressThermometer thermometer;
    /**
     * Compared by reference in setData, so only a different Asset object counts as a new asset for
     * the thermometer.
     */
    private Asset previousAsset = null;

    @Override
    public View getCommandWidget() {
        return thermometer;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        Formatting formatting = Formatting.getInstance(getContext());

        // The delete button goes first because the thermometer's right edge comes from the
        // button's left edge.
        formatting.layoutCorner(deleteButton, w, 0, h, false);
        // Measured 20 px smaller in each dimension than the space left, to match the 10 px inset
        // on every side in the layout call below.
        Formatting.measureView(thermometer, deleteButton.getLeft() - 20, h - 20);
        thermometer.layout(10, 10, deleteButton.getLeft() - 10, h - 10);
    }

    @Override
    public String getTooltip(Asset asset) {
        return null;
    }

    @Override
    public void setData(final Asset asset) {
        // A null asset leaves the thermometer showing whatever it showed before.
        if(asset == null)
            return;

        boolean isNewAssetFlag = asset != previousAsset;
        previousAsset = asset;

        long original = asset.originalFileSize;
        // With no transcoded size, the compressed size is estimated as a tenth of the original;
        // for example, 5,000,000 bytes gives 500,000.
        long compressed = asset.transcodedFileSize > 0 ? asset.transcodedFileSize : asset.originalFileSize / 10;

        ProgressThermometer.GetProgress getProgressFunction = null;
        ProgressThermometer.State state;

        // Active assets get a live progress callback, in compression mode if the asset will be
        // optimized and download mode otherwise. Finished assets get no callback.
        if(showActiveText(asset)) {
            state = asset.willOptimize ? ProgressThermometer.State.compressionProgress : ProgressThermometer.State.downloadProgress;
            getProgressFunction = new ProgressThermometer.GetProgress() {
                @Override
                public float eval() {
                    return asset.getProgress(BottomBar1.this.getContext());
                }
            };
        } else {
            state = asset.optimized ? ProgressThermometer.State.compressionComplete : ProgressThermometer.State.downloadComplete;
        }

        ProgressThermometer.SetCaptions setCaptionsFunction = new ProgressThermometer.SetCaptions() {
            @Override
            public void exec(String leftCaption, String rightCaption) {
                // Looked up through the static MainActivity instance when the captions arrive, so
                // the full view and its pager must exist by then.
                AssetViewPager viewPager = MainActivity.instance.mainView.fullView.viewPager;
                viewPager.setCaptionsForAsset(asset, leftCaption, rightCaption);
            }
        };

        thermometer.setValue(getProgressFunction, setCaptionsFunction, state, isNewAssetFlag, original, compressed);

    }
}
