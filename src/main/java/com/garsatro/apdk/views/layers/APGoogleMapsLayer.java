/*
 * Shows a Google map centred on the place in the layer's options and forwards page and activity
 * lifecycle events to the MapView, which needs them to run and to free its resources. Entering the
 * page or an activity-resume broadcast resumes the map, leaving the page or an activity-pause
 * broadcast pauses it, and releasing the layer destroys it.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.content.Intent;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * Google map of the place given by the layer's JSON text: "lat", "lng" and "zoom".
 */
public class APGoogleMapsLayer extends APLayer {

    /** Zoom used when the layer names a place but no zoom. */
    static final double DEFAULT_ZOOM = 12;

    public APGoogleMapsLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        // Read once here and kept final because the map-ready callback uses it later.
        final JSONObject place = APVideoLayer.parseOptions(layerDataSource.getText());

        MapView mapView = new MapView(context);
        // The MapView lifecycle starts here with no saved state; resume, pause and destroy are
        // forwarded by the methods below.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Without a place the map keeps its default camera.
                if (place.has("lat") && place.has("lng")) {
                    // With the text {"lat":48.2,"lng":16.4} and no "zoom", the camera moves to
                    // that point at zoom 12; the zoom is narrowed to float for the camera update.
                    LatLng latLng = new LatLng(place.optDouble("lat"), place.optDouble("lng"));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, (float) place.optDouble("zoom", DEFAULT_ZOOM)));
                }
            }
        });
        // The map takes its own touches to pan and zoom.
        setViewWithoutListeners(mapView);
    }

    @Override
    public void didEnterPage() {
        if (mView != null) {
            ((MapView) mView).onResume();
        }
    }

    @Override
    public void willLeavePage() {
        if (mView != null) {
            ((MapView) mView).onPause();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // These checks run whatever the layerId extra is, so every live map layer follows the
        // activity's pause and resume.
        if ("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED".equals(intent.getAction())) {
            didEnterPage();
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
            willLeavePage();
        }
    }

    @Override
    protected void onReleaseMemory() {
        // Ends the map view's lifecycle; the layer is not used again after release.
        if (mView != null) {
            ((MapView) mView).onDestroy();
        }
    }
}
