// Stand-in for the Mapbox Maps SDK map-ready callback. Only the members the app calls.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
