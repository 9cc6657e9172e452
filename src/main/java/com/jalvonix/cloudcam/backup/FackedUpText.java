/*
 * Shows a bold, padded heading with the full upload-interrupted string above the failed-uploads
 * section. Its click listener is empty, but setting one makes the label clickable.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class FackedUpText extends TextView {

    public FackedUpText(Context context) {
        super(context);
        final Formatting formatting = Formatting.getInstance(context);
        setTextSize(16);
        setTextColor(0xFFF57D3C);
        setTypeface(formatting.bold);
        final int padding = formatting.pixels(8);
        setPadding(padding, padding, padding, padding);
        setText(getContext().getString(R.string.backup_upload_interrupted_full));
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });
    }
}
