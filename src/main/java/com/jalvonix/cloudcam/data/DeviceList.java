/*
 * Reads a raw CSV resource once, at construction, into a map from device model strings to names,
 * so checkModel can test whether the running device's Build.MODEL maps to a given name such as the
 * class's name constants. Rows with fewer than two comma-separated fields are skipped, a later row
 * overwrites an earlier one for the same model, and read or close failures become
 * RuntimeExceptions.
 */
package com.jalvonix.cloudcam.data;

import android.content.Context;
import android.os.Build;

import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceList {

	public static String SamsungS2 = "Galaxy S II";
	public static String SamsungS3 = "Galaxy S III";
	public static String Thunderbold = "Thunderbolt";
	public ConcurrentHashMap<String, String> modelLookup = new ConcurrentHashMap<String, String>();
	InputStream inputStream;
	
	private static DeviceList instance;
	
	public static DeviceList getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceList(context);
		}
		return instance;
	}

	/**
	 * True only when the model is listed and its mapped name equals type exactly; unlisted models
	 * return false without logging.
	 */
	public static boolean checkModel(Context context, String type){
		String model = Build.MODEL;
		DeviceList list = DeviceList.getInstance(context);
		if(list.modelLookup.containsKey(model)) {
			String matched_model = list.modelLookup.get(model);
			Trace.info("Device model " + model + ":" + matched_model);
			return type.equals(matched_model);
		}
		return false;
	}
	
	public DeviceList(Context context) {
		inputStream = context.getResources().openRawResource(R.raw.devices);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line = "";

		try {
			while ((line = reader.readLine()) != null) {
				// Split the line into different tokens (using the comma as a
				// separator).
				String[] tokens = line.split(",");
				// Fields after the second are ignored.
				if (tokens.length >= 2) {

					modelLookup.put(tokens[0], tokens[1]);
				}
			}
		} catch (IOException e1) {
			throw new RuntimeException("Error in reading CSV file: " + e1);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e2) {
				throw new RuntimeException(
						"Error while closing input stream: " + e2);
			}
		}
	}
}
