/*
 * Turns geofence broadcasts from the Play services location service into region actions. Each
 * triggering geofence's request id is split back into account, project and geofence id, the stored
 * geofence JSON is looked up through LocationHelper, and its action and options are handed to
 * RegionActionHelper with a direction. testGeofence feeds the same path with the current project
 * taken from JSSharedData.
 */
package com.garsatro.apdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garsatro.apdk.jsapi.JSSharedData;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONObject;

/**
 * Receives the geofence transitions of the location service and runs the stored region's action.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    private static final String TAG = "GeofenceTransition";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable geofence list, so the whole broadcast is ignored.
        if (event.hasError()) {
            Log.w(TAG, "Geofence event without a transition");
            return;
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Request ids are "accountId/projectId/geofenceId" (LocationHelper)
            String[] parts = geofence.getRequestId().split("/", 3);
            // The split limit of 3 keeps later slashes in the geofence id, e.g. "a/p/g/x" gives
            // "a", "p", "g/x"; ids with fewer than three parts are skipped.
            if (parts.length == 3) {
                onTransition(parts[0], parts[1], parts[2], event.getGeofenceTransition());
            }
        }
    }

    /**
     * Simulates a transition of the current project's geofence with the given id.
     */
    public static void testGeofence(String id, int transition) {
        onTransition(JSSharedData.getAccountId(), JSSharedData.getProjectId(), id, transition);
    }

    private static void onTransition(String accountId, String projectId, String id, int transition) {
        JSONObject geofence = LocationHelper.getInstance().getGeofence(accountId, projectId, id);
        if (geofence == null) {
            Log.i(TAG, "No geofence " + id + " for project " + projectId);
            return;
        }
        // Every transition other than ENTER maps to "exit", including any value passed to
        // testGeofence.
        String direction = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter" : "exit";
        RegionActionHelper.triggerRegionAction(accountId, projectId, id,
                                               RegionAction.fromJson(geofence.optJSONObject("action")),
                                               RegionTriggerOptions.fromJson(geofence.optJSONObject("options")),
                                               direction, 0L);
    }
}
