package com.jalvonix.cloudcam.start;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.importing.AssetCell;
import com.jalvonix.cloudcam.importing.ImportView;
import com.jalvonix.cloudcam.importing.Phone;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.splash.SimpleSplashView;
import com.jalvonix.cloudcam.stubs.server.BackendServer;
import com.jalvonix.cloudcam.ui.GalleryGrid;
import com.jalvonix.cloudcam.ui.TextButton;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * J9 as the user does it: closes the splash if it shows, goes to the photos page, taps "+", taps every
 * item of the Import page and then Import, and waits until each is imported and uploaded. The phone's
 * free space is that of the disk the run's files are on. Prints the selection, the counter, an alert
 * if one came, and per item the gallery file, the app's copy, its fileId and the server's record.
 */
public class ImportStep implements AppStart.Step {

	@Override
	public void run(AppHost host, final MainActivity activity, String arg) throws Exception {
		if (activity.mainView.getActiveView() instanceof SimpleSplashView) {
			activity.onBackPressed();
		}
		for (File dir : FileUtils.getStorageDirectories(activity, false)) {
			Phone.freeSpace(activity, dir.getUsableSpace());
		}
		activity.mainView.setPageIndex(0, false);
		AppHost.run(300);
		for (TextView v : Phone.find(activity.mainView, TextView.class)) {
			if ("+".equals(v.getText().toString())) {
				v.performClick();
			}
		}
		final ImportView importView = activity.mainView.importView;
		final GalleryGrid grid = Phone.find(importView, GalleryGrid.class).get(0);
		AppHost.runUntil(20000, () -> importView.getVisibility() == View.VISIBLE && !grid.childViews.isEmpty());
		AppHost.run(300);
		System.out.println("import: page shows " + grid.childViews.size() + " item(s)");

		final List<Asset> selected = new ArrayList<Asset>();
		for (int i = 0; grid.childViews.containsKey(i); i++) {
			AssetCell cell = (AssetCell) grid.childViews.get(i);
			cell.performClick();
			if (cell.getHighlighted()) {
				selected.add(cell.getData());
			}
			System.out.println("import: tapped " + cell.getData().originalPath + " (" + cell.getData().originalFileSize
					+ " bytes): " + (cell.getHighlighted() ? "selected" : "not selected"));
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("import: alert \"" + ((TextView) alert.findViewById(android.R.id.message)).getText() + "\"");
			alert.dismiss();
		}
		System.out.println("import: counter \"" + ((TextView) importView.getChildAt(2)).getText() + "\"");
		Phone.find(importView, TextButton.class).get(0).performClick();

		final AssetStore store = AssetStore.getInstance(activity);
		AppHost.runUntil(120000, () -> {
			if (AssetTaskManager.getInstance(activity).getImportingCount() > 0) {
				return false;
			}
			for (Asset a : selected) {
				if (a.fileId == null && store.getByPath(a.clientPath) != null) {
					return false;
				}
			}
			return true;
		});
		for (Asset a : selected) {
			BackendServer.FileRecord record = a.fileId == null ? null : host.server.files.get(a.fileId);
			System.out.println("import: " + a.originalPath + (new File(a.originalPath).exists() ? " (still in the gallery)" : " (gone from the gallery)")
					+ (store.getByPath(a.clientPath) == null ? " -> not imported"
					: " -> " + a.clientPath + " (" + a.getFile().length() + " bytes), fileId " + a.fileId)
					+ (record == null ? "" : "; server: imported=" + record.imported + ", originalFileSize=" + record.originalFileSize
					+ ", clientPath=" + record.clientPath));
		}
	}
}
