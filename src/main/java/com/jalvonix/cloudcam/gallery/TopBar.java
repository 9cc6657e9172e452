/*
 * An orange bar with two sets of children: the title, camera button and Select in normal mode, and
 * the selected-count label and Cancel in edit mode. setEditMode swaps between the sets by
 * visibility. The owner wires the public Select and Cancel buttons, while the camera button
 * switches MainView's page itself. setAssetCount re-applies the current mode, so Select stays
 * hidden while there are no assets.
 */
package com.jalvonix.cloudcam.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.main.MainView;

public class TopBar extends ViewGroup {

    private ImageView cameraButton;
    public TextView selectButton;
    private TextView selectedCount;
    public TextView cancelButton;

    private TextView titleText;
    
    /**
     * Extra padding around tappable views that enlarges their touch area; onLayout shifts them by
     * this amount so their text still sits pad from the edge.
     */
    private int clickPadding;

    private boolean editMode = false;
    private int assetCount = 0;

    public TopBar(Context context) {
        super(context);
        
        clickPadding = Formatting.getInstance(context).pixels(10);
        
        setBackgroundColor(0xFFF57D3C);
        
        // Normal state.
        
        titleText = new TextView(context);
        titleText.setText("Photo Gallery");
        titleText.setTextSize(18);
        titleText.setTextColor(0xFFFFFFFF);
        addView(titleText);
        
        cameraButton = new ImageView(context);
        cameraButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
        cameraButton.setImageResource(R.drawable.bt_camera);
        addView(cameraButton);
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // MainView.instance can be null, so the tap does nothing in that case.
                if (MainView.instance != null) {
                    MainView.instance.showPage(1, true);
                }
            }
        });
        
        selectButton = new TextView(context);
        selectButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
        selectButton.setTextSize(18);
        selectButton.setTextColor(0xFFFFFFFF);
        selectButton.setText("Select");
        addView(selectButton);

        // Edit mode.
        
        selectedCount = new TextView(context);
        selectedCount.setTextSize(18);
        selectedCount.setTextColor(0xFFFFFFFF);
        selectedCount.setText("0 Selected");
        addView(selectedCount);
        
        cancelButton = new TextView(context);
        cancelButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
        cancelButton.setTextSize(18);
        cancelButton.setTextColor(0xFFFFFFFF);
        cancelButton.setText("Cancel");
        addView(cancelButton);
    }
    
    /**
     * Select is shown only outside edit mode and only with at least one asset; with assetCount 0
     * it stays hidden in both modes.
     */
    public void setEditMode(boolean value) {
        editMode = value;
        
        int visibleEdit = editMode ? View.VISIBLE : View.GONE;
        int visibleNotEdit = editMode ? View.GONE : View.VISIBLE;

        cancelButton.setVisibility(visibleEdit);
        selectedCount.setVisibility(visibleEdit);
        titleText.setVisibility(visibleNotEdit);
        cameraButton.setVisibility(visibleNotEdit);
        
        if (assetCount == 0) {
            selectButton.setVisibility(GONE);
        } else {
            selectButton.setVisibility(visibleNotEdit);
        }
    }
    
    public void setAssetCount(int count) {
        assetCount = count;
        setEditMode(editMode);
    }
    
    public void setSelectedCount(int count) {
        // Layout is requested so the label is laid out again for its new text.
        selectedCount.setText(count + " Selected");
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come straight from the specs; a spec of 0 falls back to the screen width and 48dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final Formatting formatting = Formatting.getInstance(getContext());
        if (width <= 0) {
            width = formatting.screenWidth;
        }
        if (height <= 0) {
            height = formatting.pixels(48);
        }
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = (r - l);
        int h = (b - t);
        final Formatting formatting = Formatting.getInstance(getContext());
        int pad = formatting.pixels(8);

        int[] size = Formatting.getViewSize(titleText);
        // The title is centred both ways in the bar.
        int x = (w - size[0]) / 2;
        int y = (h - size[1]) / 2;
        titleText.layout(x, y, x + size[0], y + size[1]);

        size = Formatting.getViewSize(selectButton);
        // Subtracting clickPadding lines the text up at pad from the left while its padding
        // extends past the edge, e.g. pad 8dp and clickPadding 10dp give x = -2dp.
        x = pad - clickPadding;
        y = (h - size[1]) / 2;
        selectButton.layout(x, y, x + size[0], y + size[1]);

        // The label runs from pad to the right edge and is centred vertically by its wrapped
        // height at the full width.
        int bodyHeight = Formatting.getViewHeight(selectedCount, w);
        x = pad;
        y = (h - bodyHeight) / 2;
        selectedCount.layout(x, y, w, y + bodyHeight);

        size = Formatting.getViewSize(cancelButton);
        // Cancel is mirrored on the right, with its padding extending clickPadding past pad.
        x = w - size[0] - pad + clickPadding;
        y = (h - size[1]) / 2;
        cancelButton.layout(x, y, x + size[0], y + size[1]);
        
        formatting.layoutCorner(cameraButton, w, 0, h, false);
    }

}
