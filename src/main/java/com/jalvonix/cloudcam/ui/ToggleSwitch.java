/*
 * Shows one of two drawables for an on or off state and keeps the boolean beside it, so getValue
 * matches the image shown. onMeasure uses the given sizes unless either is zero. In that case it
 * takes the pixel size of the switch_on asset from Formatting.dim3xAsset for both states.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class ToggleSwitch extends ImageView {

    private boolean value = false; // false=off, true=on

    public ToggleSwitch(Context context) {
        super(context);
        // Calling setValue here means an image is set from construction, not only after the first
        // change.
        setValue(false);
    }

    public void setValue(boolean value) {
        this.value = value;
        setImageResource(value ? R.drawable.switch_on : R.drawable.switch_off);
    }
    
    public boolean getValue() {
        return value;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs to satisfy the framework, and its result is then replaced by
        // setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width <= 0 || height <= 0) {
            Formatting formatting = Formatting.getInstance(this.getContext());
            int[] size = formatting.dim3xAsset(R.drawable.switch_on);
            width = size[0];
            height = size[1];
        }
        this.setMeasuredDimension(width, height);     
    }

}
