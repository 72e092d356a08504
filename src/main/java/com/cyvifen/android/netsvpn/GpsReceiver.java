package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import location.LocationClient;

public class GpsReceiver extends BroadcastReceiver {

    /**
     * Remembers the last state handled so repeated broadcasts with no real change don't refresh
     * geofences again.
     */
    private static int providerState = 0;//0 - unknown, 1 - providerEnabled, -1 - providerDisabled

    @SuppressWarnings("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
            return;
        }

        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        try {
            boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Geofences are refreshed only on a move into enabled, from unknown (0) or disabled
            // (-1).
            if (providerEnabled && providerState <= 0) {
                providerState = 1; // if there is more than 0, mean that the last handle was GPS enable
                LocationClient.refreshGeofences();
            }

            if (!providerEnabled && providerState >= 0) {
                providerState = -1;
            }

        } catch (Exception ex) {
        }
    }
}
