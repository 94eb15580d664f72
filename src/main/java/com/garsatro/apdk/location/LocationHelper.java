/*
 * Process-wide singleton that stores each project's geofences as one JSON object string in a
 * shared preferences file, keyed "accountId/projectId", and mirrors them into Play services
 * geofencing. The GoogleApiClient is built lazily, and connect queues listeners until the client
 * reports connected. registerGeofences builds Geofence requests from the stored JSON, removes
 * request ids of the same project the service still holds but storage no longer has, and adds the
 * rest; mRegisteredIds records ids the service confirmed. All geofences share one PendingIntent to
 * GeofenceTransitionReceiver, which reads the JSON back through getGeofence. Location updates use
 * a separate LocationRequest whose listener only logs.
 */
package com.garsatro.apdk.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Geofences of the projects, stored per account and project (shared preferences, JSON) and
 * registered with the location service of Google Play services.
 * The location service knows each geofence by the request id "accountId/projectId/geofenceId".
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";
    private static final String PREFS_NAME = "apdk_geofences";

    public interface GoogleClientConnectionListener {
        void onConnected();
    }

    public interface GeofenceStatusListener {
        void registerStatus(boolean isSuccess, @Nullable Status status);
    }

    private static LocationHelper sInstance;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Cleared after each connection, so every listener is called once.
     */
    private final List<GoogleClientConnectionListener> mConnectionListeners = new ArrayList<>();
    /**
     * Request ids currently registered with the location service.
     */
    private final Set<String> mRegisteredIds = new HashSet<>();
    private LocationRequest mLocationRequest;
    /**
     * Set before the service answers and reset on failure; not guarded by the lock.
     */
    private boolean mRequestingLocationUpdates;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Location update: " + location);
            }
        }
    };

    public static synchronized LocationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LocationHelper();
        }
        return sInstance;
    }

    private LocationHelper() {
    }

    private static Context getContext() {
        return Application.getInstance();
    }

    public synchronized void buildGoogleApiClient() {
        // Repeated calls keep the first client and its callbacks.
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        List<GoogleClientConnectionListener> listeners;
                        synchronized (LocationHelper.this) {
                            // Listeners are copied and cleared under the lock, then called outside
                            // it.
                            listeners = new ArrayList<>(mConnectionListeners);
                            mConnectionListeners.clear();
                        }
                        for (GoogleClientConnectionListener listener : listeners) {
                            listener.onConnected();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.w(TAG, "Connection to Google Play services suspended: " + cause);
                    }
                })
                .build();
    }

    public synchronized boolean isGoogleClientConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Connects to Google Play services; the listener is called once connected (at once when already
     * connected).
     */
    public void connect(Activity activity, GoogleClientConnectionListener listener) {
        // Builds the client if needed; the activity argument plays no part in the connection.
        buildGoogleApiClient();
        if (isGoogleClientConnected()) {
            listener.onConnected();
            return;
        }
        synchronized (this) {
            mConnectionListeners.add(listener);
            mGoogleApiClient.connect();
        }
    }

    public void addGeofence(String accountId, String projectId, String geofenceId, double latitude, double longitude,
                            int radius, RegionAction action, RegionTriggerOptions options) {
        try {
            JSONObject geofence = new JSONObject();
            geofence.put("latitude", latitude);
            geofence.put("longitude", longitude);
            geofence.put("radius", radius);
            geofence.put("action", action.toJson());
            geofence.put("options", options.toJson());

            // Load, change, save: a geofence stored under the same id is replaced. It reaches the
            // location service only on the next registerGeofences. JSONObject.put rejects NaN or
            // infinite doubles, so such a latitude logs an error and stores nothing.
            JSONObject geofences = loadGeofences(accountId, projectId);
            geofences.put(geofenceId, geofence);
            saveGeofences(accountId, projectId, geofences);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot store geofence " + geofenceId, e);
        }
    }

    /**
     * Registers the stored geofences of the project with the location service (and removes from it
     * the project's geofences that are no longer stored).
     */
    public void registerGeofences(String accountId, String projectId, @Nullable final GeofenceStatusListener listener) {
        // Builds the client but does not connect it; the Geofencing calls below rely on connect
        // having finished.
        buildGoogleApiClient();
        // Example: account "a1", project "p2" and id "home" give request id "a1/p2/home".
        String prefix = getRequestIdPrefix(accountId, projectId);
        JSONObject stored = loadGeofences(accountId, projectId);
        final List<Geofence> geofences = new ArrayList<>();
        final Set<String> requestIds = new HashSet<>();
        for (Iterator<String> ids = stored.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject geofence = stored.optJSONObject(id);
            // The stored radius is read as an int and passed as the circle radius; every geofence
            // never expires and reports both entering and exiting.
            geofences.add(new Geofence.Builder()
                                  .setRequestId(prefix + id)
                                  .setCircularRegion(geofence.optDouble("latitude"), geofence.optDouble("longitude"),
                                                     geofence.optInt("radius"))
                                  .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                  .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                                                              | Geofence.GEOFENCE_TRANSITION_EXIT)
                                  .build());
            requestIds.add(prefix + id);
        }

        final List<String> staleIds = new ArrayList<>();
        synchronized (this) {
            for (String registered : mRegisteredIds) {
                // The trailing slash of the prefix keeps projects apart: with prefix "a/p/",
                // "a/p2/x" is not matched. Example: registered "a/p/g1" and "a/p/g2" with only g1
                // stored makes "a/p/g2" stale.
                if (registered.startsWith(prefix) && !requestIds.contains(registered)) {
                    staleIds.add(registered);
                }
            }
        }
        if (!staleIds.isEmpty()) {
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, staleIds)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Ids leave mRegisteredIds only on success, so a failed removal is
                            // tried again on the next call.
                            if (status.isSuccess()) {
                                synchronized (LocationHelper.this) {
                                    mRegisteredIds.removeAll(staleIds);
                                }
                            } else {
                                Log.w(TAG, "Cannot remove geofences: " + status.getStatusMessage());
                            }
                        }
                    });
        }

        // With nothing stored the listener gets success at once, even while a stale removal is
        // still pending.
        if (geofences.isEmpty()) {
            if (listener != null) {
                listener.registerStatus(true, null);
            }
            return;
        }
        // Play services replaces an already registered geofence with the same request id, so
        // re-registering an unchanged project does not duplicate entries.
        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofences, getGeofencePendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Ids are recorded only when the service accepted them; the listener gets
                        // the status either way.
                        if (status.isSuccess()) {
                            synchronized (LocationHelper.this) {
                                mRegisteredIds.addAll(requestIds);
                            }
                        }
                        if (listener != null) {
                            listener.registerStatus(status.isSuccess(), status);
                        }
                    }
                });
    }

    public boolean isRequestingLocationUpdates() {
        return mRequestingLocationUpdates;
    }

    public void createLocationRequest(long intervalMs, long fastestIntervalMs) {
        // The fastest interval caps how often updates arrive when other clients cause more
        // frequent fixes.
        mLocationRequest = LocationRequest.create().setInterval(intervalMs).setFastestInterval(fastestIntervalMs);
    }

    public void startLocationUpdates() {
        // No-op until createLocationRequest has run, and while updates are already requested.
        if (mLocationRequest == null || mRequestingLocationUpdates) {
            return;
        }
        mRequestingLocationUpdates = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (!status.isSuccess()) {
                            Log.w(TAG, "Cannot request location updates: " + status.getStatusMessage());
                            // Reset so a later startLocationUpdates can try again.
                            mRequestingLocationUpdates = false;
                        }
                    }
                });
    }

    public void stopLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            return;
        }
        // The flag is cleared before the removal call and whatever its result.
        mRequestingLocationUpdates = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
    }

    /**
     * Removes the geofence from the stored ones (the location service is updated by
     * registerGeofences / unregisterGeofences).
     */
    public void removeGeofence(String accountId, String projectId, String geofenceId) {
        JSONObject geofences = loadGeofences(accountId, projectId);
        // JSONObject.remove returns null when the id is absent, so nothing is written then; an
        // emptied project loses its key in saveGeofences.
        if (geofences.remove(geofenceId) != null) {
            saveGeofences(accountId, projectId, geofences);
        }
    }

    /**
     * Number of stored geofences, over all accounts and projects.
     */
    public long geofencesCount() {
        long count = 0;
        // Each key holds one project's JSON object, whose key count is its number of geofences; a
        // value that cannot be parsed counts as zero.
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            count += parse(entry.getValue()).length();
        }
        return count;
    }

    /**
     * Removes every geofence of this app from the location service.
     */
    public void unregisterGeofences(final GeofenceStatusListener listener) {
        buildGoogleApiClient();
        // Removing by PendingIntent drops every geofence registered with it, for all accounts and
        // projects; the stored JSON is left as is. The listener is called without a null check,
        // unlike in registerGeofences.
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            synchronized (LocationHelper.this) {
                                mRegisteredIds.clear();
                            }
                        }
                        listener.registerStatus(status.isSuccess(), status);
                    }
                });
    }

    public synchronized void disconnect() {
        // The client object is kept, so a later connect reconnects the same one; mRegisteredIds is
        // not cleared.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * The stored geofence ("latitude", "longitude", "radius", "action", "options"), or null.
     */
    @Nullable
    JSONObject getGeofence(String accountId, String projectId, String geofenceId) {
        // optJSONObject yields null when the id is absent or its value is not an object.
        return loadGeofences(accountId, projectId).optJSONObject(geofenceId);
    }

    static String getRequestIdPrefix(String accountId, String projectId) {
        // The trailing slash lets the result be used as a startsWith prefix and joined directly
        // with a geofence id.
        return accountId + "/" + projectId + "/";
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(getContext(), GeofenceTransitionReceiver.class);
        // Same target, request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent on every
        // call, so removal by PendingIntent matches the one used when adding.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must state its mutability explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The location service adds the transition to the intent.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(getContext(), 0, intent, flags);
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONObject loadGeofences(String accountId, String projectId) {
        // A missing key gives null, which parse turns into an empty object.
        return parse(getPreferences().getString(accountId + "/" + projectId, null));
    }

    private void saveGeofences(String accountId, String projectId, JSONObject geofences) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // An empty project is removed rather than stored as "{}", keeping geofencesCount and
        // getAll to projects with geofences.
        if (geofences.length() == 0) {
            editor.remove(accountId + "/" + projectId);
        } else {
            editor.putString(accountId + "/" + projectId, geofences.toString());
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following load sees the new value.
        editor.apply();
    }

    private static JSONObject parse(Object json) {
        // Anything other than a String, or text that is not valid JSON, yields an empty object; a
        // later addGeofence for that project then overwrites the unreadable value.
        if (json instanceof String) {
            try {
                return new JSONObject((String) json);
            } catch (JSONException e) {
                Log.e(TAG, "Invalid stored geofences", e);
            }
        }
        return new JSONObject();
    }
}
