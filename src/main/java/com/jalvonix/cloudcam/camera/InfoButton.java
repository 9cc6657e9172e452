package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.widget.ImageView;

/** An icon that CameraView.setCameraOrientation turns with a rotate animation. */
public class InfoButton extends ImageView {

	public InfoButton(Context context) {
		super(context);
	}
}
