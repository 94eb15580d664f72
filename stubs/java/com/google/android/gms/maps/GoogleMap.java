// Stand-in for the Google Maps SDK map (play-services-maps), which can't render here: it keeps the
// camera it is moved to. Only the members the app calls (getCameraPosition reads it back).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMap {

    private CameraPosition mCameraPosition;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
