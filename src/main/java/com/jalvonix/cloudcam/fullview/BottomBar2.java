/*
 * Bottom bar that shows an asset's file size, with a fox icon and a saved-space caption once the
 * asset is optimized, plus a delete button. setData stores the asset and refresh rebuilds the
 * caption and icon visibility. onAssetEvent calls refresh again when the same asset is optimized
 * or restored. onLayout places a hairline divider on top, the optional square icon at the left,
 * the vertically centered label after it, and a square delete button at the right.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventListener;

public class BottomBar2 extends ViewGroup implements AssetEventListener {
    public BottomBar2(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);

        // Eight scaled units of padding, used inside both icons and as the label's left margin
        // when the icon is hidden.
        int pad = Formatting.getInstance(getContext()).pixels(8f);

        divider = new View(context);
        // A translucent line, with alpha 0x4c.
        divider.setBackgroundColor(0x4c323c46);
        addView(divider);

        textView = new TextView(context);
        addView(textView);

        deleteButton = new ImageView(context);
        deleteButton.setImageResource(R.drawable.bt_delete);
        addView(deleteButton);
        deleteButton.setPadding(pad, pad, pad, pad);
        deleteButton.setContentDescription("Delete Item Button");

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks can arrive before setData, so a null asset is ignored here.
                if(asset != null)
                    asset.delete(getContext());
            }
        });

        foxIcon = new ImageView(context);
        foxIcon.setImageResource(R.drawable.foxie_icon);
        addView(foxIcon);
        foxIcon.setPadding(pad, pad, pad, pad);
    }

    public ImageView deleteButton;
    private ImageView foxIcon;
    private TextView textView;
    private View divider;
    private Asset asset;

    public void setData(final Asset asset) {
        this.asset = asset;
        refresh();
    }

    private void refresh() {
        // A null asset leaves the previous caption and icon in place.
        if(asset == null)
            return;

        String text;
        if(asset.optimized) {
            foxIcon.setVisibility(View.VISIBLE);
            // The localized template's "[size]" and "[saved space]" placeholders are replaced with
            // the transcoded size and the savings, each formatted in MB.
            text = Formatting.internationalize(getContext(), R.string.fullview_compressed_caption, "[size]", Formatting.formatMB1(asset.transcodedFileSize),
                "[saved space]", Formatting.formatMB1(asset.getSpaceSavings()));
        } else {
            foxIcon.setVisibility(View.GONE);
            text = Formatting.internationalize(getContext(), R.string.fullview_original_caption, "[size]", Formatting.formatMB1(asset.originalFileSize));
        }

        textView.setText(text);
        // The label's width and the icon's visibility both feed onLayout, so a changed caption
        // needs a new layout pass.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        Formatting formatting = Formatting.getInstance(getContext());

        divider.layout(0, 0, w, formatting.pixels(1f));

        int x;
        // The visible icon is an h-by-h square and the label starts right after it. Without the
        // icon, the label starts at the 8-unit margin.
        if(foxIcon.getVisibility() == View.VISIBLE) {
            foxIcon.layout(0, 0, h, h);
            x = h;
        } else {
            x = formatting.pixels(8f);
        }

        // Center label vertically.
        int[] wh = Formatting.getViewSize(textView);
        // For example, a bar height of 48 and a label height of 20 give y = 14.
        int y = (h - wh[1]) / 2;
        textView.layout(x, y, x + wh[0], y + wh[1]);

        // The delete button is a square of bar height flush with the right edge.
        deleteButton.layout(w - h, 0, w, h);
    }

    @Override
    public void onAssetEvent(AssetEvent assetEvent) {
        // Matched by Asset reference, and only the optimized and restored events change what this
        // bar shows.
        if(assetEvent.asset == asset && (assetEvent.type == AssetEvent.Type.optimized || assetEvent.type == AssetEvent.Type.restored))
            refresh();
    }
}
