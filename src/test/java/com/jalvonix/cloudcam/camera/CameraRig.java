package com.jalvonix.cloudcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's camera for tests and start steps. Use with
 * {@code @Config(shadows = CameraRig.RigCamera.class)} and {@code @GraphicsMode(NATIVE)} (real JPEGs).
 * {@link #install()} registers a back camera (id 0, with flash and zoom) and a front one (id 1, no
 * flash) with Robolectric's ShadowCamera, and an accelerometer ({@link #tilt}). {@link #jpeg} (or, when
 * null, a made-up photo of the camera's picture size) is what the next takePicture delivers to the
 * app's picture callback, posted to the main looper as a device does, with the EXIF a camera writes
 * (make, model, date, and the orientation of the "rotation" parameter).
 */
@SuppressWarnings("deprecation")
public final class CameraRig {

	/** The JPEG bytes the camera delivers on the next capture. */
	public static volatile byte[] jpeg;
	/** The next takePicture throws (fails) or never answers (held), as a camera may. */
	public static volatile boolean fails, held;
	/** The camera that last had parameters set, and those parameters as it took them. */
	public static volatile RigCamera current;
	private static volatile String applied = "";

	private CameraRig() {
	}

	/** Registers the back and front cameras (clearing those of an earlier test). */
	public static void install() {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			// ShadowCamera keeps one Parameters per id from its first open, so it is set up here.
			Camera camera = Camera.open(id);
			Camera.Parameters p = camera.getParameters();
			p.unflatten(p.flatten() + ";zoom-supported=true;max-zoom=30;zoom=0"
					+ ";video-size-values=640x480,1280x720;video-size=1280x720"
					+ ";focus-mode-values=auto,continuous-picture");
			if (id == 1) {
				p.remove("flash-mode-values");
				p.remove("flash-mode");
			}
			camera.setParameters(p);
			camera.release();
		}
		jpeg = null;
		fails = held = false;
		current = null;
		applied = "";
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
	}

	/** Sends an accelerometer reading (m/s^2 along the screen's x, y, z) to the listeners. */
	public static void tilt(float x, float y, float z) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
	}

	/** A parameter as last set on the camera (null if never set). */
	public static String applied(String key) {
		for (String pair : applied.split(";")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return null;
	}

	/** The device's position fix, sent to the location listeners of the best provider. */
	public static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(manager.getBestProvider(new android.location.Criteria(), false));
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** The view under root with this content description (the camera page's buttons have one). */
	public static View byDescription(View root, String description) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	/** The bytes with the EXIF tags a phone camera writes; rotation as set in the parameters. */
	static byte[] withCameraExif(byte[] bytes, int rotation) throws Exception {
		File file = File.createTempFile("rig", ".jpg");
		try {
			Files.write(file.toPath(), bytes);
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_MAKE, "RigMake");
			exif.setAttribute(ExifInterface.TAG_MODEL, "RigCam");
			exif.setAttribute(ExifInterface.TAG_DATETIME, new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new java.util.Date()));
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
					: rotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
					: rotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
			exif.saveAttributes();
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}

	/** A real JPEG of the given size (a gradient with a mark, so it compresses like a photo). */
	public static byte[] makeJpeg(int width, int height, int quality) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		for (int y = 0; y < height; y += 4) {
			for (int x = 0; x < width; x += 4) {
				paint.setColor(Color.rgb((x * 255 / width) ^ (y & 0x1f), (y * 255 / height), ((x + y) * 7) & 0xff));
				canvas.drawRect(x, y, x + 4, y + 4, paint);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/** ShadowCamera with a takePicture that delivers {@link #jpeg} instead of an empty array. */
	@Implements(Camera.class)
	public static class RigCamera extends ShadowCamera {

		@RealObject
		private Camera real;

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			super.setParameters(parameters);
			applied = parameters.flatten();
			current = this;
		}

		/** Ends a pending autofocus as the camera would. */
		public void focusDone(boolean success) {
			invokeAutoFocusCallback(success, real);
		}

		@Implementation
		@Override
		protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
				final Camera.PictureCallback jpegCallback) {
			if (fails || held) {
				boolean failed = fails;
				fails = held = false;
				if (failed) {
					throw new RuntimeException("takePicture failed");
				}
				return;
			}
			Camera.Parameters p = real.getParameters();
			final byte[] bytes;
			try {
				bytes = withCameraExif(jpeg != null ? jpeg
						: makeJpeg(p.getPictureSize().width, p.getPictureSize().height, 95), p.get("rotation") == null ? 0 : p.getInt("rotation"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (shutter != null) {
						shutter.onShutter();
					}
					if (raw != null) {
						raw.onPictureTaken(null, real);
					}
					if (jpegCallback != null) {
						jpegCallback.onPictureTaken(bytes, real);
					}
				}
			});
		}
	}
}
