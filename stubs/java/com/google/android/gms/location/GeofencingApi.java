// Stand-in for Google Play services' GeofencingApi: the geofences registered with the location
// service of the device, each with the PendingIntent it fires on a transition. Registration needs a
// connected client and the fine location permission, as on a device.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps registered geofences and their PendingIntents in two maps keyed by request id, and never
 * fires those intents itself. Each call first needs a connected client holding fine location
 * permission, or it returns a failed Status and changes nothing. Adding an id again replaces its
 * geofence and intent.
 */
public class GeofencingApi {

    public static final int STATUS_NOT_CONNECTED = 1;
    public static final int STATUS_NO_LOCATION_PERMISSION = 2;

    private final Map<String, Geofence> mGeofences = new HashMap<>();
    private final Map<String, PendingIntent> mIntents = new HashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                                           PendingIntent pendingIntent) {
        Status error = checkClient(client);
        if (error != null) {
            return new PendingResult<>(error);
        }
        for (Geofence geofence : geofences) {
            mGeofences.put(geofence.getRequestId(), geofence);
            mIntents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        Status error = checkClient(client);
        if (error != null) {
            return new PendingResult<>(error);
        }
        for (String requestId : requestIds) {
            mGeofences.remove(requestId);
            mIntents.remove(requestId);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Status error = checkClient(client);
        if (error != null) {
            return new PendingResult<>(error);
        }
        List<String> requestIds = new ArrayList<>();
        for (Map.Entry<String, PendingIntent> entry : mIntents.entrySet()) {
            if (entry.getValue().equals(pendingIntent)) {
                requestIds.add(entry.getKey());
            }
        }
        for (String requestId : requestIds) {
            mGeofences.remove(requestId);
            mIntents.remove(requestId);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    private static Status checkClient(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new Status(STATUS_NOT_CONNECTED, "GoogleApiClient is not connected yet");
        }
        if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return new Status(STATUS_NO_LOCATION_PERMISSION, "Location permission not granted");
        }
        return null;
    }
}
