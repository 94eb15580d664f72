// Stand-in for Google Play services' GeofencingEvent: reads a transition out of the intent the
// location service sends to a geofence's PendingIntent (extras EXTRA_TRANSITION, an int, and
// EXTRA_REQUEST_IDS, a String array).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";

    private final int mTransition;
    private final List<Geofence> mGeofences = new ArrayList<>();

    private GeofencingEvent(int transition, String[] requestIds) {
        mTransition = transition;
        if (requestIds != null) {
            for (String requestId : requestIds) {
                mGeofences.add(new Geofence.Builder().setRequestId(requestId).setCircularRegion(0, 0, 1)
                        .setTransitionTypes(transition).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                                   intent.getStringArrayExtra(EXTRA_REQUEST_IDS));
    }

    public boolean hasError() {
        return mTransition != Geofence.GEOFENCE_TRANSITION_ENTER && mTransition != Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
