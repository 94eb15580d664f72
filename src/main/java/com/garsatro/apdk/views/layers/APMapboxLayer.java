package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.content.Intent;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import org.json.JSONObject;

/**
 * Mapbox map of the place given by the layer's JSON text: "lat", "lng" and "zoom", drawn with
 * the project's access token "token" and map style "style".
 */
public class APMapboxLayer extends APLayer {

    private static final String DEFAULT_STYLE = "mapbox://styles/mapbox/streets-v11";

    public APMapboxLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        final JSONObject place = APVideoLayer.parseOptions(layerDataSource.getText());

        // The access token must be set before a map view is created.
        Mapbox.getInstance(context.getApplicationContext(), place.optString("token", null));

        MapView mapView = new MapView(context);
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mapboxMap.setStyle(place.optString("style", DEFAULT_STYLE));
                // Without a place the map keeps its default camera.
                if (place.has("lat") && place.has("lng")) {
                    LatLng latLng = new LatLng(place.optDouble("lat"), place.optDouble("lng"));
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, place.optDouble("zoom", APGoogleMapsLayer.DEFAULT_ZOOM)));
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
        if ("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED".equals(intent.getAction())) {
            didEnterPage();
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
            willLeavePage();
        }
    }

    @Override
    protected void onReleaseMemory() {
        if (mView != null) {
            ((MapView) mView).onDestroy();
        }
    }
}
