// Stand-in for Google Play services' FusedLocationProviderApi: keeps the listeners that asked the
// location service for updates (this stand-in has no location source of its own).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, LocationRequest> mRequests = new HashMap<>();

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     LocationListener listener) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(GeofencingApi.STATUS_NOT_CONNECTED, "GoogleApiClient is not connected yet"));
        }
        mRequests.put(listener, request);
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        mRequests.remove(listener);
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
