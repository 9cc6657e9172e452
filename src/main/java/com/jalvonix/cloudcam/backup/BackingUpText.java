/*
 * Builds the heading for the uploading section. setCount rewrites the text from an upload count
 * and whether photos, videos or both are uploading, picking the singular or plural string and the
 * matching tab name.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class BackingUpText extends TextView {

    public BackingUpText(Context context) {
        super(context);
        final Formatting formatting = Formatting.getInstance(context);
        setTextSize(16);
        setTextColor(0xFFF57D3C);
        setTypeface(formatting.bold);
        final int padding = formatting.pixels(8);
        setPadding(padding, padding, padding, padding);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

            }
        });
    }

    public void setCount(
            int uploadCount,
            boolean uploadingPhotos,
            boolean uploadingVideos) {
        // Negative counts are clamped so the plural string never shows a number below zero.
        uploadCount = Math.max(0, uploadCount);
        if (uploadCount == 1) {
            // For exactly one item, only uploadingPhotos is checked: true gives the photo tab
            // name, false gives the video tab name.
            setText(Formatting.internationalize(getContext(),R.string.backup_uploading_item,"[item type]",
                    getContext().getString(uploadingPhotos ? R.string.camera_photo_tab : R.string.camera_video_tab)));
        } else {
            // Video-only gives the video phrase and mixed gives the both phrase. Any case without
            // videos gives the photo phrase, including zero items. Example: count 3 with photos
            // and videos fills the pairs "[item count]"=3 and "[item type]"=both phrase.
            final int phraseID = (!uploadingVideos) ? R.string.camera_photo_tab :
                    uploadingPhotos ? R.string.camera_both_tab : R.string.camera_video_tab;
            setText(Formatting.internationalize(getContext(),R.string.backup_uploading_items,
                    "[item count]",uploadCount,"[item type]", getContext().getString(phraseID)));
        }
    }
}
