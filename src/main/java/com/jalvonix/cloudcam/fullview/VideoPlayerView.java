/*
 * Video view whose initVideo sets the source and starts playback at once.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView {
	public VideoPlayerView(Context context) {
		super(context);
	}

	public void initVideo(Uri uri) {
		setVideoURI(uri);
		start();
	}
}
