/*
 * A translucent black view, alpha 56 of 255, whose empty click listener consumes taps so views
 * under it get none.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.View;

public class ModalOverlay extends View {

	public ModalOverlay(Context context) {
		super(context);
		
		this.setBackgroundColor(56 << 24);
		
		setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // eat click events
            }
        });		
	}
}
