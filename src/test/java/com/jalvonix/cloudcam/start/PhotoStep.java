/*
 * Drives one capture through the camera page and reports how the app stored and uploaded it.
 * CameraRig gets the JPEG and, if given, a position; the store's newest asset is remembered before
 * the capture button is pressed, and any other newest asset afterwards counts as the new photo.
 * Two waits follow: one until the asset appears, so the banner can be read, and one until its
 * upload has finished. Then the local file's EXIF and the server's stored original are read back.
 */
package com.jalvonix.cloudcam.start;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.widget.TextView;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.camera.CameraRig;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.stubs.server.BackendServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * J4, -Dsteps=photo:/path/to/photo.jpg[@latitude/longitude]: the camera delivers that JPEG (with the
 * EXIF a camera adds), the phone knows the position if one is given, and the capture button is
 * pressed; prints the asset, its sizes, the banner, the fileId and what the server holds.
 */
public class PhotoStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity activity, String arg) throws Exception {
		String[] pathAt = arg.split("@", 2);
		if (pathAt.length > 1) {
			String[] latLon = pathAt[1].split("/");
			CameraRig.locate(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
		}
		CameraRig.jpeg = Files.readAllBytes(new File(pathAt[0]).toPath());
		final AssetStore store = AssetStore.getInstance(activity);
		// Compared by reference below. When the store is empty, this is null and any asset that
		// appears counts as new.
		final Asset before = store.getLatestAsset();
		CameraRig.byDescription(activity.mainView.cameraView, "Camera Capture Button").performClick();
		AppHost.runUntil(3000, new Callable<Boolean>() {
			public Boolean call() {
				return store.getLatestAsset() != before;
			}
		});
		ArrayList<android.view.View> banners = new ArrayList<android.view.View>();
		activity.mainView.cameraView.findViewsWithText(banners, "saved", android.view.View.FIND_VIEWS_WITH_TEXT);
		for (android.view.View banner : banners) {
			if (banner.getVisibility() == android.view.View.VISIBLE) {
				System.out.println("banner: " + ((TextView) banner).getText().toString().replace('\n', ' '));
			}
		}
		// Also waits for sizeUploaded and a cleared tempPath, which are the values the report
		// prints, so it does not read them halfway through the upload.
		AppHost.runUntil(30000, new Callable<Boolean>() {
			public Boolean call() {
				Asset a = store.getLatestAsset();
				return a != before && a != null && a.sizeUploaded && a.tempPath == null;
			}
		});
		Asset asset = store.getLatestAsset();
		// Neither wait saw a new asset. Since before and the latest asset are then the same
		// (possibly both null), asset is non-null past this point.
		if (asset == before) {
			System.out.println("no photo was taken");
			return;
		}
		File local = asset.getFile();
		ExifInterface exif = new ExifInterface(local.getPath());
		System.out.println("asset " + local.getName() + ": was " + asset.originalFileSize + " bytes " + asset.originalWidth
				+ "x" + asset.originalHeight + ", now " + local.length() + " bytes " + BitmapFactory.decodeFile(local.getPath()).getWidth()
				+ "x" + BitmapFactory.decodeFile(local.getPath()).getHeight() + " (EXIF make " + exif.getAttribute(ExifInterface.TAG_MAKE)
				+ ", comment " + exif.getAttribute(ExifInterface.TAG_USER_COMMENT) + ")");
		System.out.println("fileId " + asset.fileId + ", uploaded " + asset.uploaded + ", size sent " + asset.sizeUploaded
				+ ", temp original removed " + (asset.tempPath == null));
		// There is no lookup without a fileId, and f is also null if the server holds no record
		// for that id.
		BackendServer.FileRecord f = asset.fileId == null ? null : host.server.files.get(asset.fileId);
		if (f != null) {
			byte[] original = host.server.objects.get(f.key);
			float[] latLong = new float[2];
			// getLatLong fills latLong and returns true only if the uploaded original carries GPS
			// tags. Otherwise the GPS part of the line is left out.
			boolean geo = new ExifInterface(new ByteArrayInputStream(original)).getLatLong(latLong);
			System.out.println("server: " + f.key + " " + original.length + " bytes " + f.width + "x" + f.height
					+ ", latitude " + f.latitude + ", longitude " + f.longitude + ", compressed size " + f.transcodedFileSize
					+ (geo ? ", EXIF GPS " + latLong[0] + "/" + latLong[1] : ""));
		}
	}
}
