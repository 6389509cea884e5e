/*
 * Gets a one-off position at construction. It uses TrackService's coordinates when that service
 * reports a current location. Otherwise it takes the network provider's last known fix, or,
 * failing that, requests one update from that provider. getLat and getLng return 0 until a
 * position is stored.
 */
package com.minedor.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;

public class NetwokLocationHelper {
	/**
	 * 0 is the not-yet-set marker; the listener writes only while the latitude is still 0.
	 */
	private double wifiLAT, wifiLNG;
	private LocationManager mLocationManager;
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Unregistering on the first callback turns the request into a single fix.
			mLocationManager.removeUpdates(mLocationListener);
			if (location != null && wifiLAT == 0) {
				wifiLAT = location.getLatitude();
				wifiLNG = location.getLongitude();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public NetwokLocationHelper(Context context) {
		boolean hasPermission;
		try {
			// If the permission check throws, the constructor returns and both coordinates stay 0.
			hasPermission = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Without permission and without a TrackService position, nothing is requested and the
		// coordinates stay 0.
		if (!TrackService.locationActually()) {
			if (hasPermission) {
				mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					wifiLAT = location.getLatitude();
					wifiLNG = location.getLongitude();
				} else {
					try {
						mLocationManager.removeUpdates(mLocationListener);
						// A minimum time and distance of 0 deliver the next fix as soon as it is
						// available.
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
					} catch (Exception e) {
						Global.log(R.string.log_network_provider_not_respond, false);
						Global.log(e);
					}
				}
			}
		} else {
			wifiLAT = TrackService.infoLAT;
			wifiLNG = TrackService.infoLNG;
		}
	}

	public double getLat() {
		return wifiLAT;
	}

	public double getLng() {
		return wifiLNG;
	}

	public void removeUpdates() {
		// The manager is null when TrackService supplied the position or permission was missing,
		// so there is nothing to cancel in those cases.
		if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
	}
}
