/*
 * Keeps one process-wide location fix in static fields. init picks a provider and seeds the last
 * known fix, and onResume and onPause start and stop updates that overwrite that fix.
 * getLocationCity turns a coordinate pair into a locality name. init must run first, because
 * onResume and onPause do nothing while the manager is still null.
 */
package com.jalvonix.cloudcam.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvonix.cloudcam.Trace;

import java.util.List;
import java.util.Locale;

public class LocationUtil {

	private static LocationManager locationManager;
	private static LocationListener listener;
	private static String provider;
	public static Location location;

	public static void init(Context context) {
		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		listener = new Listener();
	
		Criteria criteria = new Criteria();
		// An empty Criteria sets no requirements, and false lets a disabled provider be chosen, so
		// the seeded fix may be stale or null.
		provider = locationManager.getBestProvider(criteria, false);
		location = locationManager.getLastKnownLocation(provider);
	}

	public static void onResume() {
		if (locationManager != null) {
			// Updates arrive at most every 400 ms and only after a move of at least 1 metre, and
			// each one replaces the shared location.
			locationManager.requestLocationUpdates(provider, 400, 1, listener);
		}
	}

	public static void onPause() {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
	}

	public static String getLocationCity(Context context, Double lat, Double lng) {

		Geocoder gcd = new Geocoder(context,
				Locale.getDefault());


		List<Address> addresses;
		// This stays empty when geocoding throws, and getLocality can itself return null, so
		// callers may get either an empty string or null.
		String tLocation = "";

		try {

			addresses = gcd.getFromLocation(lat,lng, 1);

			// an empty result throws here and is logged below
			Address address = addresses.get(0);
			tLocation = address.getLocality();
		} catch (Exception e) {
			Trace.error("getLocationCity exception ", e);
		}

		return tLocation;
		
	}

// Define a listener that responds to location updates
	private static class Listener implements LocationListener {
		public void onLocationChanged(Location loc) {
			location = loc;
			Trace.error("Location: " + loc.getLatitude() + " " + loc.getLongitude());
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
			Trace.info("LocationUtil enabled new provider" + provider);

		}

		public void onProviderDisabled(String provider) {
			Trace.info("LocationUtil disabled provider" + provider);
		}
	}
}
