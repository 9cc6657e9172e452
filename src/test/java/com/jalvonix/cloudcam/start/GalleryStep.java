package com.jalvonix.cloudcam.start;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.main.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The gallery's part of J9 and J17: the media files named in the arg (paths separated by ';', .jpg or
 * .mp4) land in the phone's camera folder, as the camera app leaves them, and the media store indexes
 * them. Prints each row, and how many items the app's own gallery query then offers for import.
 */
public class GalleryStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity activity, String arg) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		for (String path : arg.split(";")) {
			SystemClock.sleep(1000); // the photos are taken a while apart
			File file = new File(dir, new File(path.trim()).getName());
			Files.copy(new File(path.trim()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Uri uri = host.media.addFile(file);
			if (uri == null) {
				System.out.println("gallery: " + file.getName() + " is not a photo or video, not indexed");
				continue;
			}
			Cursor row = activity.getContentResolver().query(uri,
					new String[] { "mime_type", "_size", "width", "height", "duration" }, null, null, null);
			row.moveToFirst();
			System.out.println("gallery: " + file + " -> " + uri + ", " + row.getString(0) + ", " + row.getLong(1)
					+ " bytes, " + row.getString(2) + "x" + row.getString(3)
					+ (row.isNull(4) ? "" : ", " + row.getLong(4) + " ms"));
			row.close();
		}
		System.out.println("gallery: the app's import query offers " + new NativeAssetStore(activity).getCount() + " item(s)");
	}
}
