/*
 * Black full-screen view of a single asset: a FullViewItem fills the area and a TopBarSimple is
 * overlaid along the top. The bar's back label and caret share one listener that hides the full
 * view through MainActivity. setData passes the asset to both children. The view registers with
 * the asset event dispatcher when built, but its onAssetEvent handler does nothing. Deletion goes
 * through a confirmation dialog whose positive button deletes the stored asset and then sends a
 * deleted event to the dispatcher.
 */
package com.jalvonix.cloudcam.fullview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.main.MainActivity;

public class FullViewSimple extends ViewGroup implements AssetEventListener {

    FullViewItem itemView;

    public Asset asset;

    public FullViewSimple(Context context) {
        super(context);
        setBackgroundColor(0xff000000);
        itemView = new FullViewItem(context, false);
        addView(itemView);

        topBarSimple = new TopBarSimple(context);
        addView(topBarSimple);

        // A single listener serves both the back label and the caret, so tapping either one closes
        // the full view.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.instance.mainView.hideFullView();
            }
        };

        topBarSimple.backText.setOnClickListener(onClickListener);
        topBarSimple.caretLeft.setOnClickListener(onClickListener);

        // Registers this view so that it receives asset events.
        AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
        dispatcher.addListener(this);
    }

    public void setData(Asset asset) {
        // The field is set even when the asset is null, so later delete calls see null and do
        // nothing. The children keep their previous data.
        this.asset = asset;
        if (asset == null) {
            Trace.warn("ImageFullView.setData asset == null");
            return;
        }
        itemView.setData(asset);
        topBarSimple.setData(asset);
    }

    private TopBarSimple topBarSimple;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // The bar is 48 scaled units tall. The item view still gets the whole height; the bar was
        // added after it, so the bar draws on top.
        int thickness = Formatting.getInstance(getContext()).pixels(48f);
        Formatting.measureView(topBarSimple, w, thickness);
        topBarSimple.layout(0, 0, w, thickness);

        Formatting.measureView(itemView, w, h);
        itemView.layout(0, 0, w, h);
    }

    private void showDeleteConfirmation() {
        // With no current asset no dialog is shown.
        if (asset == null)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(getContext().getString(R.string.fullview_ask_delete_title));

        // set dialog message
        alertDialogBuilder
            .setCancelable(true)
            .setPositiveButton(getContext().getString(R.string.fullview_ask_delete_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSelectedItems();
                    }
                }).setNegativeButton(getContext().getString(R.string.fullview_ask_cancel_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setMessage(getContext().getString(R.string.fullview_ask_delete));

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void deleteSelectedItems() {
        if(asset != null) {
            // The asset is deleted first, and then a deleted event goes out so that listeners can
            // react to it.
            asset.delete(getContext());
            AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(getContext());
            dispatcher.dispatch(new AssetEvent(asset, AssetEvent.Type.deleted));
        }
    }

    @Override
    public void onAssetEvent(AssetEvent assetEvent) {
    }
}
