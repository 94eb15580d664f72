// Stand-in for Google Play services' LocationRequest: how often location updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {

    private long mInterval;
    private long mFastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

}
