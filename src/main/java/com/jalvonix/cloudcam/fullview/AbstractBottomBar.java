/*
 * Base for the full-view bottom bars: subclasses supply the command widget, the asset binding and
 * the tooltip, while showActiveText is shared.
 */
package com.jalvonix.cloudcam.fullview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.io.AssetTaskManager;

public abstract class AbstractBottomBar extends ViewGroup {
	public ImageView deleteButton;
	
	public AbstractBottomBar(Context context) {
		super(context);
	}
	
	public abstract View getCommandWidget();
	
	public abstract void setData(Asset data);
	
	public abstract String getTooltip(Asset data);
	
	/**
	 * True only when data is enabled and the asset's optimized flag differs from willOptimize;
	 * e.g. willOptimize true, optimized false, data enabled gives true.
	 */
	public boolean showActiveText(Asset data) {
		boolean dataEnabled = AssetTaskManager.getInstance(getContext()).dataEnabled();
		if (data.willOptimize) {
			return !data.optimized && dataEnabled;
		}
		else return data.optimized && dataEnabled;
	}
}
