// Stand-in for the Mapbox Maps SDK map, which can't render here: it keeps its style and the camera
// it is moved to. Only the members the app calls (getCameraPosition reads the camera back).
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

public final class MapboxMap {

    private String mStyle;
    private CameraPosition mCameraPosition;

    MapboxMap() {
    }

    public void setStyle(String styleUrl) {
        mStyle = styleUrl;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.getCameraPosition(this);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
