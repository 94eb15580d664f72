// Stand-in for Google Play services' LocationServices: entry point to the geofencing and fused
// location parts of the location service.
package com.google.android.gms.location;

public class LocationServices {

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
