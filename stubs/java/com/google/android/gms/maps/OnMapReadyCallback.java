// Stand-in for the Google Maps SDK map-ready callback (play-services-maps). Only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
