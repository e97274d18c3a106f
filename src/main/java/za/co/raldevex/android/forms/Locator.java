/*
 * Holds one process-wide location fix, fed by platform updates from the GPS and network providers.
 * start registers a single shared listener whose callbacks pass each fix through
 * locationAcquiredExternally; stop unregisters it and clears the fix. All state is static, and
 * every access holds the class lock. A non-null locationManager doubles as the listening flag.
 */
package za.co.raldevex.android.forms;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the newest location fix while a form that needs geostamps is in use. Fixes are only kept
 * between start and stop.
 */
public final class Locator {

	/**
	 * Passed to the platform as the minimum time and distance between updates for each provider.
	 */
	private static final long MIN_UPDATE_INTERVAL_MS = 10000L;
	private static final float MIN_UPDATE_DISTANCE_M = 10f;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private static LocationManager locationManager;
	private static Location currentLocation;

	/**
	 * A single shared instance, so the one removeUpdates call in stop removes every registration
	 * that start made.
	 */
	private static final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationAcquiredExternally(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private Locator() {
	}

	/**
	 * Listens on every enabled provider. Calling it again while listening does nothing. Updates are
	 * delivered on the main looper, so it can be called from any thread.
	 */
	public static synchronized void start(Context context) {
		if (locationManager != null)
			return;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without a location service nothing is stored, so a later start tries again.
		if (manager == null)
			return;
		locationManager = manager;
		for (String provider : PROVIDERS) {
			try {
				// A provider disabled at start is not listened to even if enabled later, since
				// start returns early while listening.
				if (manager.isProviderEnabled(provider))
					manager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, listener, Looper.getMainLooper());
			} catch (SecurityException e) {
				FormsLog.logErrorLocally("Locator", "start", e);
			}
		}
	}

	/**
	 * Stops listening and forgets the last fix.
	 */
	public static synchronized void stop() {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager = null;
		}
		currentLocation = null;
	}

	/**
	 * Null when no fix has come in since start.
	 */
	public static synchronized Location currentLocation() {
		return currentLocation;
	}

	/**
	 * Kept only while listening, and only when it is not older than the fix already held.
	 */
	public static synchronized void locationAcquiredExternally(Location location) {
		// An equal timestamp replaces the held fix, so the later of two same-time reports wins.
		// GPS and network fixes are compared together, and the newer is kept.
		if (locationManager != null && location != null
				&& (currentLocation == null || location.getTime() >= currentLocation.getTime()))
			currentLocation = location;
	}
}
