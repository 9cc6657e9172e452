/*
 * Lists the app's screens, each tied to a View class built by reflection through its Context
 * constructor. Retained pages cache one view, which makeView returns again and which onResume and
 * onPause call into. Other pages get a fresh view on every call and receive no lifecycle calls.
 * Because enum constants live for the whole process, a retained view outlives its activity until
 * onDestroy clears it.
 */
package com.jalvonix.cloudcam.main;

import android.content.Context;
import android.view.View;

import com.jalvonix.cloudcam.camera.CameraView;
import com.jalvonix.cloudcam.compressed.CompressedView;
import com.jalvonix.cloudcam.faq.FaqView;
import com.jalvonix.cloudcam.fullview.FullView;
import com.jalvonix.cloudcam.importing.ImportView;
import com.jalvonix.cloudcam.register.RegisterView;
import com.jalvonix.cloudcam.splash.SimpleSplashView;
import com.jalvonix.cloudcam.upload.UploadView;

import java.lang.reflect.Method;

public enum MainPage {

	CAMERA_PAGE(CameraView.class, true),
	COMPRESSED_PAGE(CompressedView.class, true),
	FULL_PAGE(FullView.class, false),
	IMPORT_PAGE(ImportView.class, false),
	UPLOAD_PAGE(UploadView.class, true),
	REGISTER_PAGE(RegisterView.class, true),
	FAQ_PAGE(FaqView.class, false),
	SPLASH_PAGE(SimpleSplashView.class, false);

	private Class<? extends View> viewClass;
	private View instance;
	private boolean retain;

	private MainPage(Class<? extends View> viewClass, boolean retain) {
		this.viewClass = viewClass;
		this.retain = retain;
	}

	public View makeView(Context context) {
		View view = null;

		try {
			if (retain) {
				if (instance == null) {
					instance = viewClass.getConstructor(Context.class).newInstance(context);

				}
				view = instance;
			} else {
				view = viewClass.getConstructor(Context.class).newInstance(context);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	public void onResume() {
		if (instance != null) {
			// getMethods lists public methods, inherited ones included, so every public method
			// named onResume is invoked. An overload that takes arguments fails inside invoke, and
			// that failure is only printed.
			Method[] mthds = instance.getClass().getMethods();

			for (Method mthd : mthds) {
				if (mthd.getName().equals("onResume")) {
					try {
						mthd.invoke(instance);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void onPause() {
		if (instance != null) {
			Method[] mthds = instance.getClass().getMethods();

			for (Method mthd : mthds) {
				if (mthd.getName().equals("onPause")) {
					try {
						mthd.invoke(instance);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void onDestroy() {
		onPause();
		instance = null;
	}
}
