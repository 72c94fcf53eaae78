// Stand-in for Tencent's location SDK (it cannot run on a JVM): only the members the app calls.
// It reads the device's position from Android's LocationManager: one fix per request.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class TencentLocationManager {
    public static final int ERROR_OK = 0;
    public static final int ERROR_NO_PERMISSION = 2;
    private final LocationManager locationManager;

    private TencentLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call makes a new manager here, unlike the Tencent SDK, whose getInstance returns one
     * shared instance.
     */
    public static TencentLocationManager getInstance(Context context) {
        return new TencentLocationManager(context.getApplicationContext());
    }

    public int requestSingleFreshLocation(TencentLocationRequest request, final TencentLocationListener listener, Looper looper) {
        String provider = request == null || request.allowGPS ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(final Location fix) {
                    listener.onLocationChanged(new TencentLocation() {
                        public double getLatitude() {
                            return fix.getLatitude();
                        }

                        public double getLongitude() {
                            return fix.getLongitude();
                        }

                        // Always empty in this stub; the Tencent SDK fills the address at request
                        // levels that ask for one.
                        public String getAddress() {
                            return "";
                        }
                    }, ERROR_OK, "OK");
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, looper);
            return ERROR_OK;
        } catch (SecurityException e) {
            return ERROR_NO_PERMISSION;
        }
    }
}
