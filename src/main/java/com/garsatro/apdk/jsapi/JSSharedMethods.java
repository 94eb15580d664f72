/*
 * Implements the native side of a JavaScript API shared by device-specific wrapper subclasses,
 * which supply the two abstract hooks: callback, which delivers a JSON result to a JS callback
 * address, and addEventListener, which wraps a callback for events. Requests arrive as JSONObject
 * arguments and fan out to app singletons: the project activity for alerts and navigation, the
 * download library for HTTP and playlists, location and beacon helpers for regions, an ORMLite DAO
 * for per-project key-value storage, local broadcasts for layer changes, and MediaPlayer or a
 * media browser for audio. Most asynchronous results come back through callback, often from
 * library callbacks or a main-thread Handler. Individual players are tracked per instance by
 * integer id, while the streaming-audio controller, the media browser and the id counter are
 * static and shared by all instances.
 */
package com.garsatro.apdk.jsapi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.location.EstimoteHelper;
import com.garsatro.apdk.location.GeofenceTransitionReceiver;
import com.garsatro.apdk.location.LocationHelper;
import com.garsatro.apdk.location.RegionAction;
import com.garsatro.apdk.location.RegionActionHelper;
import com.garsatro.apdk.location.RegionTriggerOptions;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.LocalStorageData;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.security.SecurityHelper;
import com.garsatro.apdk.services.StreamingAudioService;
import com.garsatro.apdk.util.APCrypto;
import com.garsatro.apdk.util.IniFileParser;
import com.garsatro.apdk.util.MediaUtils;
import com.garsatro.apdk.util.URIUtils;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.DownloadReadyCallback;
import com.garsatro.downloadlibrary.HttpMethod;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that contains helper methods that will be utilized by the device-specific API wrapper
 * classes in case their implementation is the same across devices.
 */
public abstract class JSSharedMethods {

  /*********************************************************************************************************************
   * Constants
   *********************************************************************************************************************/
  private static final String TAG = "JSSharedMethods";

  /*********************************************************************************************************************
   * Properties
   *********************************************************************************************************************/
  private SparseArray<WeakReference<MediaPlayer>> mediaPlayers;
  /**
   * Analytics path handed to URIUtils.openUrlExternally when openUrl opens a link; set once by the
   * constructor.
   */
  private String mAnalyticsPath;
  /**
   * Controller for the streaming-audio session. It is static, so every instance sees and stops the
   * same stream. It is set only after the media browser connects, and cleared when a new playlist
   * replaces a playing one.
   */
  private static MediaControllerCompat mMediaController;
  /**
   * Browser connected to StreamingAudioService; replaced on each new playlist, and its session
   * token is what builds mMediaController.
   */
  private static MediaBrowserCompat mMediaBrowser;
  /**
   * Next id to hand out for an individual MediaPlayer. It starts at 1 and only grows, so 0, the
   * value optInt returns for a missing or unparsable mediaId, never names a player; audioPlay
   * relies on this to tell a replay from a new asset.
   */
  private static int nextMediaId = 1;

  /*********************************************************************************************************************
   * Constructor
   *********************************************************************************************************************/
  JSSharedMethods(String analyticsPath) {
    // Maps ids taken from nextMediaId to weak references to their players.
    mediaPlayers = new SparseArray<>();
    mAnalyticsPath = analyticsPath;
  }

  /*********************************************************************************************************************
   * JavaScript API methods
   *********************************************************************************************************************/

  /**
   * Shows an alert with the given data. JSON data should contain a title and message, plus at most 3 buttons with their
   * respective titles.
   *
   * @param jsonObject       alert data
   * @param callbackFunction callback function address
   */
  protected void alert(JSONObject jsonObject, final Object callbackFunction) {
    // The dialog is built on the project activity, so without one nothing is shown and the JS
    // callback is never invoked.
    ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
    if (projectActivity == null) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "Project activity is no longer available");
      }
      return;
    }

    String title = jsonObject.optString("title", "");
    String message = jsonObject.optString("msg", "");

    // Either a title or a message is enough; both empty, including both absent, cancels the alert
    // without a callback.
    if(TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "Alert without title or text");
      }
      return;
    }

    List<String> buttons = new LinkedList<>();
    JSONArray buttonsArray = jsonObject.optJSONArray("buttons");
    if (buttonsArray == null) {
      buttonsArray = new JSONArray(); // Empty array to handle default button
    }

    // Extra buttons are dropped rather than rejected, because a dialog offers only the positive,
    // negative and neutral slots: with five entries only the first three are used.
    int buttonsCount = buttonsArray.length();
    if (buttonsCount > 3) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "Too many buttons found");
      }
      buttonsCount = 3;
    }

    // Fallback labels by position, used when a button entry can't be read; index 0 also labels the
    // single button shown when no buttons are given. Position 2 has the literal label Default.
    String[] defaultStrings = new String[]{projectActivity.getString(android.R.string.ok),
        projectActivity.getString(android.R.string.cancel),
        "Default"
    };

    for (int i = 0; i < buttonsCount; i++) {
      buttons.add(buttonsArray.optString(i, defaultStrings[i]));
    }
    // An empty or absent buttons array still yields one button labelled with the localized OK
    // string, so the dialog always has a button.
    if (buttons.isEmpty()) {
      buttons.add(defaultStrings[0]);
    }

    DialogInterface.OnClickListener alertButtonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Maps the dialog's slot constant back to the position in the JS buttons array. Example:
        // buttons ["Yes","No"] puts No in the negative slot, so tapping it sends {buttonIndex: 1}.
        // Any other value leaves the index at 0.
        int index = 0;
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            index = 0;
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            index = 1;
            break;
          case DialogInterface.BUTTON_NEUTRAL:
            index = 2;
            break;
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
          Log.i(TAG, "Alert dialog button " + index + " was pressed");
        }

        // Only a button tap reaches this point, so this listener is the sole path back to JS for
        // the alert; each tap answers once with the chosen index.
        try {
          JSONObject response = new JSONObject();
          response.put("buttonIndex", index);

          callback(response, callbackFunction);
        } catch (JSONException e) {
          if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Error creating JSON response");
            return;
          }
        }
      }
    };

    // Buttons fill slots in array order (first positive, second negative, third neutral), matching
    // the indices decoded in the listener above.
    AlertDialog.Builder builder = new AlertDialog.Builder(projectActivity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(buttons.get(0), alertButtonListener);

    if (buttons.size() >= 2) {
      builder.setNegativeButton(buttons.get(1), alertButtonListener);
    }
    if (buttons.size() >= 3) {
      builder.setNeutralButton(buttons.get(2), alertButtonListener);
    }

    builder.create().show();
  }

  /**
   * Makes a HTTP request and returns the response
   *
   * @param jsonObject A json object containing url, method, headers and data
   */
  void httpRequest(JSONObject jsonObject, final Object callback) {
    // Without a URL the request is abandoned after a warning, which is also sent to Rollbar when
    // it's initialized; the JS callback is never called.
    String url = jsonObject.optString("url");

    if (TextUtils.isEmpty(url)) {
      Log.w(TAG, "No URL specified");
      if (Rollbar.isInit()) {
        Rollbar.reportMessage("No URL specified", "warning");
      }
      return;
    }

    // The method string is matched case-insensitively; an unknown or empty method falls back to
    // GET.
    String methodString = jsonObject.optString("method", "GET");
    final HttpMethod method = getHttpMethod(methodString);

    String tempData = jsonObject.optString("data");
    final String data;
    final boolean hasRequestBody;
    // GET and DELETE carry their data in the query string: the data JSON is flattened by
    // encodeJsonData and appended after a '?'. Example: url "/items" with data {"q":"a b"} becomes
    // "/items?q=a+b". Data that isn't a JSON object encodes to empty and leaves the URL unchanged.
    if (method == HttpMethod.HTTP_GET || method == HttpMethod.HTTP_DELETE) {
      hasRequestBody = false;
      tempData = encodeJsonData(tempData);
      if (!tempData.isEmpty()) {

        if (!url.endsWith("?")) {
          url += "?";
        }
        url += tempData;
      }
      // data now holds the encoded query string, not the original JSON, so the optional hash below
      // is computed over that string.
      data = tempData;
    } else {
      // optString yields an empty string, not null, for a missing key, so every POST or PUT takes
      // the request-body path below, sending an empty body when no data was given.
      hasRequestBody = tempData != null;
      data = tempData;
    }

    // Header values are read with optString, so numbers and booleans in the headers object are
    // sent as their string form.
    Map<String, String> headersMap = new HashMap<>();
    JSONObject headers = jsonObject.optJSONObject("headers");
    if (headers != null) {
      Iterator<String> iterator = headers.keys();
      while (iterator.hasNext()) {
        String headerName = iterator.next();
        String headerValue = headers.optString(headerName, "");
        headersMap.put(headerName, headerValue);
      }
    }

    // When both a hash secret and a header name are given, a keyed hash of data is added under
    // that header name, replacing any header of the same name passed in headers.
    JSONObject options = jsonObject.optJSONObject("options");
    if (options != null) {
      final String hashSecret = options.optString("hashSecret");
      final String hashHeaderName = options.optString("hashHeader");

      if (!TextUtils.isEmpty(hashSecret) && !TextUtils.isEmpty(hashHeaderName)) {
        String hash = APCrypto.getHashWithKey(hashSecret, data);
        headersMap.put(hashHeaderName, hash);
      }
    }

    // An empty header map is passed to the download library as null.
    if (headersMap.isEmpty()) {
      headersMap = null;
    }

    // Final copies let the anonymous callbacks capture the request details for error reporting.
    final String finalURL = url;
    final Map<String, String> finalHeadersMap = headersMap;

    // Builds the JS result for a failed request. error holds the HTTP status, or -1 when no status
    // was received (status 0). response holds the body parsed as JSON when the content type says
    // JSON, else the raw body text, else the library's error message. JS is answered first, then
    // the failure may be reported to Rollbar.
    DownloadErrorCallback errorCallback = new DownloadErrorCallback(Application.getInstance()) {
      @Override
      public void downloadError(byte[] bytes, AssetError assetError, String errMessage, int status,
                                String contentType) {
        Map<String, Object> dataReturn = new HashMap<>();
        int finalStatus = (status == 0) ? -1 : status;
        dataReturn.put("error", finalStatus);
        if (contentType != null && contentType
            .toLowerCase(Locale.ENGLISH)
            .contains("application/json")) {
          // Assume there's JSON
          String jsonData;
          // An empty JSON body becomes an empty object; a body that isn't a JSON object is passed
          // back as its raw string.
          if (bytes != null && bytes.length > 0) {
            jsonData = new String(bytes);
          } else {
            jsonData = "{}";
          }

          try {
            dataReturn.put("response", new JSONObject(jsonData));
          } catch (JSONException e) {
            dataReturn.put("response", jsonData);
          }
        } else {
          dataReturn.put("response", (bytes != null) ? new String(bytes) : errMessage);
        }
        JSONObject dataReturnJson = new JSONObject(dataReturn);
        callback(dataReturnJson, callback);

        reportHttpError(finalStatus, assetError, errMessage, finalURL, method, finalHeadersMap,
                        hasRequestBody, data, contentType, dataReturnJson);
      }
    };

    DownloadReadyCallback readyCallback = new DownloadReadyCallback(Application.getInstance()) {

      @Override
      public void downloadReady(byte[] bytes, int status, String contentType) {
        // A success with no body is turned into a PARSE_ERROR failure, so JS sees the error shape
        // rather than an empty response.
        if (bytes == null) {
          errorCallback.downloadError(null, AssetError.PARSE_ERROR, "No data returned", status,
                                      contentType);
        } else {
          String dataString = new String(bytes);

          // A JSON content type whose body isn't a JSON object throws here and is redirected to
          // the error callback as a PARSE_ERROR, keeping the HTTP status of the otherwise
          // successful response.
          JSONObject dataReturn = new JSONObject();
          try {
            if (contentType != null && contentType
                .toLowerCase(Locale.ENGLISH)
                .contains("application/json")) {
              // Assume there's JSON
              dataReturn.put("response", new JSONObject(dataString));
            } else {
              dataReturn.put("error", null);
              dataReturn.put("response", dataString);
            }

            callback(dataReturn, callback);
          } catch (JSONException ex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
              Log.e(TAG, "Error creating return object", ex);
            }

            errorCallback.downloadError(bytes, AssetError.PARSE_ERROR,
                                        ErrorTranslator.getErrorString(AssetError.PARSE_ERROR),
                                        status, contentType);
          }
        }
      }
    };
    // Both paths hand the same callbacks to the download library; only the body-bearing one sends
    // data, labelled with a JSON content type.
    if (hasRequestBody) {
      APDL.getInstance().downloadUrlWithRequestBody(url, method, data, "application/json",
                                                    headersMap, readyCallback, errorCallback, null);
    } else {
      APDL.getInstance().downloadUrl(url, method, headersMap, readyCallback, errorCallback, null);
    }

  }

  /**
   * Maps the JS method name to the library enum; only GET, POST, PUT and DELETE are recognized, in
   * any letter case, and anything else becomes GET.
   */
  private HttpMethod getHttpMethod(String stringMethod) {
    if (TextUtils.isEmpty(stringMethod)) {
      return HttpMethod.HTTP_GET;
    }

    if ("GET".equalsIgnoreCase(stringMethod)) {
      return HttpMethod.HTTP_GET;
    } else if ("POST".equalsIgnoreCase(stringMethod)) {
      return HttpMethod.HTTP_POST;
    } else if ("PUT".equalsIgnoreCase(stringMethod)) {
      return HttpMethod.HTTP_PUT;
    } else if ("DELETE".equalsIgnoreCase(stringMethod)) {
      return HttpMethod.HTTP_DELETE;
    } else {
      return HttpMethod.HTTP_GET;
    }
  }

  @NotNull
  private String encodeJsonData(String jsonData) {
    if (TextUtils.isEmpty(jsonData)) {
      return "";
    }

    StringBuilder params = new StringBuilder();
    try {
      JSONObject dataJson = new JSONObject(jsonData);

      Iterator<String> keys = dataJson.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Nested objects and arrays are turned into their JSON text by optString before encoding.
        String value = dataJson.optString(key);
        params.append(URLEncoder.encode(key, "UTF-8"));
        params.append("=");
        params.append(URLEncoder.encode(value, "UTF-8"));
        // separate params with &, except after the last one
        if (keys.hasNext()) {
          params.append("&");
        }
      }
    } catch (JSONException e) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Could not parse json data");
      }
      return "";
    } catch (UnsupportedEncodingException e) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Could not encode parameter");
      }
      return "";
    }

    return params.toString();
  }

  private void reportHttpError(int httpStatus, AssetError assetError, String errmessage,
                               String url, HttpMethod httpMethod, Map<String, String> requestHeaders, boolean hasRequestBody, String requestBody, String contentType,
                               JSONObject dataToBeReturned) {

    // Reporting is skipped when Rollbar isn't initialized, when the request was aborted, when no
    // HTTP status arrived (-1) or for 401 Unauthorized; only the remaining failures reach Rollbar.
    if (!Rollbar.isInit() || assetError == AssetError.ABORTED || httpStatus == -1
        || httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
      return;
    }

    // The extra data carries the full request (URL, method, each header as request_header_<name>,
    // and the body when one was sent) plus the payload returned to JS, so a report can be matched
    // to what the script saw.
    Map<String, String> extraInfoForRollbar = new HashMap<>();
    extraInfoForRollbar.put("url", url);
    extraInfoForRollbar.put("method", httpMethod.toString());
    if (requestHeaders != null) {
      for (String header : requestHeaders.keySet()) {
        extraInfoForRollbar.put("request_header_" + header, requestHeaders.get(header));
      }
    }
    if (hasRequestBody) {
      extraInfoForRollbar.put("postdata", requestBody);
    }
    extraInfoForRollbar.put("dataforcallback", dataToBeReturned.toString());

    extraInfoForRollbar.put("errorenum", assetError.toString());
    extraInfoForRollbar.put("errormessage", errmessage);
    extraInfoForRollbar.put("httpstatus", Integer.toString(httpStatus));
    extraInfoForRollbar.put("responsecontenttype", contentType);

    // The message includes the status, e.g. "HTTP Error 500", so reports group by status code.
    Rollbar.reportMessage("HTTP Error " + httpStatus, "error", extraInfoForRollbar);
  }

  /**
   * Get the layout for the current page in the current orientation, and return the data to JS
   *
   * @return layout map
   */
  protected Map<String, Map<String, Serializable>> getLayout() {
    //get current page, landscape or portrait based on current orientation
    List<LayerDataSource> layers = getPageLayers();

    // null (no activity, page id, project or page) reaches JS as no layout, which differs from an
    // empty map for a page without layers.
    if (layers == null)
      return null;

    //build the data with the layers
    Map<String, Map<String, Serializable>> data = new HashMap<>();
    // Layers are keyed by id; since master-page layers follow the page's own in the list, a master
    // layer sharing an id with a page layer replaces it in the map.
    for (LayerDataSource layer : layers) {
      data.put(layer.getId(), layer.toMap());
    }
    return data;
  }

  /**
   * Changes the layout of a layer.
   *
   * @param jsonObject layout to build
   */
  void setLayerFrame(JSONObject jsonObject) {
    //get current page, landscape or portrait based on current orientation
    List<LayerDataSource> layers = getPageLayers();

    // Layers are fetched only to confirm a current page exists; the change itself is delivered by
    // broadcast to whatever listens for the layer id.
    if (layers == null) {
      Log.e(TAG, "Cannot get current layout");
      return;
    }

    String layerToChangeId;
    try {
      // A missing id is turned into a JSONException so the absent and the unreadable case share
      // one exit.
      layerToChangeId = jsonObject.has("id") ? jsonObject.getString("id") : null;

      if (layerToChangeId == null) {
        throw new JSONException("No such field");
      }
    } catch (JSONException e) {
      Log.w(TAG, "Cannot get layer ID from arguments");
      return;
    }

    // Only the properties present in the JSON are put as extras, so receivers can leave the others
    // untouched; w and h travel as width and height.
    Intent intent = new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES");
    intent.putExtra("layerId", layerToChangeId);

    try {
      if (jsonObject.has("x")) {
        int x = jsonObject.getInt("x");
        intent.putExtra("x", x);
      }

      if (jsonObject.has("y")) {
        int y = jsonObject.getInt("y");
        intent.putExtra("y", y);
      }

      if (jsonObject.has("w")) {
        int width = jsonObject.getInt("w");
        intent.putExtra("width", width);
      }

      if (jsonObject.has("h")) {
        int height = jsonObject.getInt("h");
        intent.putExtra("height", height);
      }

      if (jsonObject.has("visible")) {
        boolean visible = jsonObject.getBoolean("visible");
        intent.putExtra("visible", visible);
      }

      // Sent only after every present field parsed; a non-numeric x, for example, throws before
      // this line and no change is broadcast.
      LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);

    } catch (JSONException ex) {
      Log.e(TAG, "Error getting the value", ex);
    }

  }

  /**
   * Checks the project cache and returns all the layers (normal and master) for the current page (according to the
   * current orientation)
   *
   * @return List of layer data sources
   */
  private List<LayerDataSource> getPageLayers() {

    // Returns null when any prerequisite is missing: the activity (needed for the current
    // orientation), the current page id, the project, or the page.
    List<LayerDataSource> layers = null;

    ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
    if (projectActivity == null) {
      return layers;
    }

    String currentPageId = JSSharedData.getPageId();
    String masterPageId;
    if (currentPageId == null) {
      return layers;
    }

    GarsaTroProject project = APDK.getInstance().getProject();
    if (project == null) {
      return layers;
    }
    ProjectPage page = project.getPageById(currentPageId);
    if (page == null) {
      return layers;
    }

    //build a list to hold the layers
    layers = new LinkedList<>();

    //add the layers to the list based on the current orientation
    Configuration configuration = projectActivity.getResources().getConfiguration();
    // Any orientation other than portrait, including undefined, reads the landscape layers. The
    // page's own layers come first, then those of its master page for the same orientation, if one
    // is set and found.
    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      layers.addAll(page.getPortraitLayers());
      masterPageId = page.getPortraitMasterPageId();
    } else {
      layers.addAll(page.getLandscapeLayers());
      masterPageId = page.getLandscapeMasterPageId();
    }

    if (!TextUtils.isEmpty(masterPageId)) {
      ProjectPage masterPage = project.getPageById(masterPageId);
      if (masterPage != null) {
        //add layers from master page
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          layers.addAll(masterPage.getPortraitLayers());
        } else {
          layers.addAll(masterPage.getLandscapeLayers());
        }
      }
    }

    return layers;
  }

  /**
   * Figures out what it should trigger when the region is enabled
   *
   * @param jsonObject
   * @param callback
   */
  void registerRegion(JSONObject jsonObject, Object callback) {
    // The mere presence of a uuid key selects an iBeacon region; every other request is treated as
    // a geofence.
    if (jsonObject.has("uuid")) {
      registerBeaconRegion(jsonObject, callback);
    } else {
      registerGeofence(jsonObject, callback);
    }
  }

  /**
   * Triggers geofence registration
   *
   * @param jsonObject
   * @param callbackFunction
   */
  private void registerGeofence(JSONObject jsonObject, final Object callbackFunction) {
    final String accountId;
    final String projectId;
    final String geofenceId;
    double latitude;
    double longitude;
    int radius;
    String error = "";

    // Defaults of -91 and -181 lie just outside the valid ranges, so a missing coordinate always
    // fails the range check below.
    latitude = jsonObject.optDouble("latitude", -91.0f);
    longitude = jsonObject.optDouble("longitude", -181.0f);
    if (latitude < -90.0f || latitude > 90.0f
        || longitude < -180.0f || longitude > 180.0f) {
      error += "Invalid location; ";
      Log.w(TAG, error);
    }
    // A missing radius reads as 0 and is rejected along with any negative value.
    radius = jsonObject.optInt("radius");
    if (radius <= 0) {
      error += "Invalid radius; ";
      Log.w(TAG, error);
    }

    geofenceId = jsonObject.optString("id");
    if (TextUtils.isEmpty(geofenceId)) {
      error += "Invalid geofence ID; ";
      Log.w(TAG, error);
    }

    String url = jsonObject.optString("url");
    final JSONObject localNotification = jsonObject.optJSONObject("localNotification");

    if (TextUtils.isEmpty(url) && localNotification == null) {
      error += "Invalid geofence action. No URL or local notification specified; ";
      Log.w(TAG, error);
    }
    // Every problem found is appended to one message and returned together, trimmed of the
    // trailing space: a missing radius and id give "Invalid radius; Invalid geofence ID;". The
    // callback then gets isAvailable false and nothing is registered.
    if (!TextUtils.isEmpty(error)) {
      Map<String, Object> dataToReturn = new HashMap<>();

      error = error.trim();
      dataToReturn.put("isAvailable", false);
      dataToReturn.put("err", error);

      JSONObject objectReturn = new JSONObject(dataToReturn);
      callback(objectReturn, callbackFunction);
      return;
    }

    // Google API client is not connected
    LocationHelper.getInstance().buildGoogleApiClient();
    // When the Google client isn't connected yet, the method connects through the project activity
    // and calls itself again from onConnected, so validation runs again and registration happens
    // only once connected. Without an activity it answers with an error instead.
    if (!LocationHelper.getInstance().isGoogleClientConnected()) {
      ProjectActivity activity = APDK.getInstance().getProjectActivity();
      if (activity == null) {
        Map<String, Object> dataToReturn = new HashMap<>();

        dataToReturn.put("isAvailable", false);
        dataToReturn.put("err",
                         "No activity available to connect to Google Play Services to " + "register a geofence");

        JSONObject objectReturn = new JSONObject(dataToReturn);
        callback(objectReturn, callbackFunction);
        return;
      }

      LocationHelper.getInstance()
          .connect(activity, new LocationHelper.GoogleClientConnectionListener() {
            @Override
            public void onConnected() {
              registerGeofence(jsonObject, callbackFunction);
            }
          });
      // Return, so we don't go any further
      return;
    }

    // Account and project ids are read only after the connection check, so a re-entered call uses
    // the values current at that time.
    accountId = JSSharedData.getAccountId();
    projectId = JSSharedData.getProjectId();

    // The action records what to do on trigger: open the URL and/or show a local notification
    // whose account and project default to the current ones and whose title is the project name.
    RegionAction regionAction = new RegionAction();
    regionAction.setUrl(url);
    if (localNotification != null) {
      regionAction.setAccountId(localNotification.optString("accountId", accountId));
      regionAction.setProjectId(localNotification.optString("projectId", projectId));
      regionAction.setPageId(localNotification.optString("pageId", null));
      regionAction.setText(localNotification.optString("text", null));
      regionAction.setTitle(JSSharedData.getProjectName());
    }

    // Optional trigger settings are copied only when their keys are present, leaving the
    // RegionTriggerOptions defaults otherwise.
    RegionTriggerOptions triggerOptions = new RegionTriggerOptions(geofenceId);
    if (jsonObject.has("activateOn")) {
      triggerOptions.setActivateOn(jsonObject.optString("activateOn"));
    }

    if (jsonObject.has("oneTimeReset")) {
      triggerOptions.setOneTimeReset(jsonObject.optInt("oneTimeReset"));
    }

    if (jsonObject.has("oneTimeKey")) {
      triggerOptions.setOneTimeKey(jsonObject.optString("oneTimeKey"));
    }

    if (jsonObject.has("onlyOnDays")) {
      triggerOptions.setOnlyOnDays(jsonObject.optString("onlyOnDays"));
    }

    if (jsonObject.has("direction")) {
      triggerOptions.setDirection(jsonObject.optString("direction", null));
    }

    // A one-sided time window is completed to the edge of the day: only a start of "8:00" becomes
    // 8:00 to 23:59, only an end of "17:00" becomes 0:00 to 17:00.
    if (jsonObject.has("activeStartTime") && jsonObject.has("activeEndTime")) {
      triggerOptions.setActiveTime(jsonObject.optString("activeStartTime"),
                                   jsonObject.optString("activeEndTime"));
    } else if (jsonObject.has("activeStartTime")) {
      triggerOptions.setActiveTime(jsonObject.optString("activeStartTime"), "23:59");
    } else if (jsonObject.has("activeEndTime")) {
      triggerOptions.setActiveTime("0:00", jsonObject.optString("activeEndTime"));
    }

    // The geofence is added to the per-account, per-project collection first, then the whole
    // collection for that pair is registered; the listener reports the outcome for the set.
    LocationHelper.getInstance().addGeofence(accountId, projectId, geofenceId, latitude,
                                             longitude, radius, regionAction, triggerOptions);
    LocationHelper.getInstance()
        .registerGeofences(accountId, projectId, new LocationHelper.GeofenceStatusListener() {
          @Override
          public void registerStatus(boolean isSuccess,
                                     @Nullable Status errorCode) {
            Map<String, Object> objectReturn = new HashMap<String, Object>();
            // In debug builds a successful registration also starts location updates, with both
            // intervals set to 60 * 1000, unless updates are already running.
            if (isSuccess) {
              // Geofence registration OK -- now let's start our location requests
              if (APDKConfig.IS_DEBUG &&
                  !LocationHelper.getInstance().isRequestingLocationUpdates()) {
                LocationHelper.getInstance().createLocationRequest(60 * 1000, 60 * 1000);
                LocationHelper.getInstance().startLocationUpdates();
              }
              objectReturn.put("isAvailable", true);
            } else {
              // On failure the geofence just added is removed again so the stored collection
              // doesn't keep an unregistered entry; the ids are re-read at callback time.
              objectReturn.put("isAvailable", false);
              String currentAccountId = JSSharedData.getAccountId();
              String currentProjectId = JSSharedData.getProjectId();
              LocationHelper.getInstance()
                  .removeGeofence(currentAccountId, currentProjectId, geofenceId);

              if (errorCode != null) {
                objectReturn.put("err", errorCode.getStatusMessage());
              }
              if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error registering geofence " + (errorCode != null ? errorCode
                    .getStatusMessage() : "No status available to log"));
              }
            }
            JSONObject callbackObject = new JSONObject(objectReturn);
            callback(callbackObject, callbackFunction);
          }
        });
  }

  /**
   * Triggers iBeacon regions registration
   *
   * @param jsonObject
   * @param callbackFunction
   */
  private void registerBeaconRegion(JSONObject jsonObject, final Object callbackFunction) {
    // First set up the beacon monitoring system
    EstimoteHelper.getInstance().createBeaconManager(Application.getInstance());

    // major and minor stay null when absent, and scanTime and waitTime default to 5000 and 25000
    // when not given.
    final String regionId = jsonObject.optString("id");
    final String uuid = jsonObject.optString("uuid");
    final Integer major = jsonObject.has("major") ? jsonObject.optInt("major") : null;
    final Integer minor = jsonObject.has("minor") ? jsonObject.optInt("minor") : null;
    final int scanTime = jsonObject.optInt("scanTime", 5 * 1000);
    final int waitTime = jsonObject.optInt("waitTime", 25 * 1000);
    String url = jsonObject.optString("url");
    final JSONObject localNotification = jsonObject.optJSONObject("localNotification");

    // Unlike the geofence path, an invalid beacon request only logs and returns: the JS callback
    // is never called.
    if (TextUtils.isEmpty(url) && localNotification == null) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Cannot complete beacon region registration: No action defined");
      }
      return;
    }
    if (TextUtils.isEmpty(regionId) || TextUtils.isEmpty(uuid)) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Cannot complete beacon region registration: Missing beacons data");
      }
      return;
    }

    // Ids are captured once here and reused by every later enter or exit trigger for this region.
    final String accountId = JSSharedData.getAccountId();
    final String projectId = JSSharedData.getProjectId();

    final RegionAction beaconAction = new RegionAction();
    beaconAction.setUrl(url);
    if (localNotification != null) {
      beaconAction.setAccountId(localNotification.optString("accountId", accountId));
      beaconAction.setProjectId(localNotification.optString("projectId", projectId));
      beaconAction.setPageId(localNotification.optString("pageId", null));
      beaconAction.setText(localNotification.optString("text", null));
      beaconAction.setTitle(JSSharedData.getProjectName());
    }

    // Only the direction option is taken for beacons; the time, day and one-time settings that
    // geofences accept are not read here.
    final RegionTriggerOptions triggerOptions = new RegionTriggerOptions(regionId);
    triggerOptions.setDirection(jsonObject.optString("direction", null));

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "Attepting to connect to Estimote");
    }
    // Registration completes asynchronously: once the beacon service is ready, monitoring starts
    // and the callback gets isAvailable equal to what startMonitoring returned. Enter and exit
    // events then run the stored action through RegionActionHelper with the matching direction.
    EstimoteHelper.getInstance().connect(new EstimoteHelper.EstimoteServiceCallback() {
      @Override
      public void onServiceReady() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "Estimote onServiceReady");
        }
        boolean success = EstimoteHelper.getInstance()
            .startMonitoring(regionId, uuid, major, minor, scanTime, waitTime,
                             new EstimoteHelper.EstimoteBeaconMonitor() {
                               @Override
                               public void onEnteredRegion(String regionId) {
                                 performAction("enter");
                               }

                               @Override
                               public void onExitedRegion(String regionId) {
                                 performAction("exit");
                               }

                               private void performAction(String direction) {
                                 RegionActionHelper
                                     .triggerRegionAction(accountId, projectId, regionId,
                                                          beaconAction,
                                                          triggerOptions,
                                                          direction, 0L);
                               }
                             });

        Map<String, Object> objectReturn = new HashMap<String, Object>();
        objectReturn.put("isAvailable", success);
        JSONObject callbackObject = new JSONObject(objectReturn);

        callback(callbackObject, callbackFunction);
      }
    });

  }

  /**
   * Removes a geofence or iBeacon region
   *
   * @param jsonObject
   */
  void unregisterRegion(final JSONObject jsonObject) {
    // An absent or empty regionId ends the call with a warning; this method has no callback to
    // report either outcome.
    String id = jsonObject.optString("regionId", null);

    if (TextUtils.isEmpty(id)) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "Region ID not entered");
      }
      return;
    }

    // Beacon regions are checked first because removing them needs no Google client.
    if (EstimoteHelper.getInstance().isIdBeaconRegion(id)) {
      unregisterBeaconRegion(id);
      return;
    }

    // Google API client is not connected
    LocationHelper.getInstance().buildGoogleApiClient();
    // Same connect-then-retry pattern as registerGeofence: the whole call is repeated from
    // onConnected, and with no activity the removal is dropped without notice.
    if (!LocationHelper.getInstance().isGoogleClientConnected()) {
      ProjectActivity activity = APDK.getInstance().getProjectActivity();
      if (activity == null) {
        return;
      }

      LocationHelper.getInstance()
          .connect(activity, new LocationHelper.GoogleClientConnectionListener() {
            @Override
            public void onConnected() {
              unregisterRegion(jsonObject);
            }
          });

      // Return, so we don't go any further
      return;
    }

    unregisterGeofence(id);
  }

  /**
   * Simulate a geo or iBeacon region test
   *
   * @param jsonObject
   */
  void testRegion(final JSONObject jsonObject) {
    // Simulates a transition for the id on both the geofence receiver and the beacon helper, since
    // the id alone doesn't say which kind it is. Any direction other than "enter" simulates an
    // exit.
    String id = jsonObject.optString("id");
    String direction = jsonObject.optString("direction", "enter");
    int transition;
    if (direction.equals("enter")) {
      transition = Geofence.GEOFENCE_TRANSITION_ENTER;
    } else {
      transition = Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    GeofenceTransitionReceiver.testGeofence(id, transition);
    EstimoteHelper.getInstance().testBeacon(id, direction);
  }

  /**
   * Stops monitoring the region and releases the beacon service once no regions remain.
   */
  private void unregisterBeaconRegion(String regionId) {
    EstimoteHelper.getInstance().stopMonitoring(regionId);

    if (EstimoteHelper.getInstance().getRegionsCount() == 0) {
      EstimoteHelper.getInstance().disconnect();
    }
  }

  /**
   * Removes the geofence from the current account and project's collection, then either
   * unregisters everything when none remain or re-registers the remaining set with no listener.
   */
  private void unregisterGeofence(String regionId) {
    String accountId = JSSharedData.getAccountId();
    String projectId = JSSharedData.getProjectId();

    // Remove geofence from collection
    LocationHelper.getInstance().removeGeofence(accountId, projectId, regionId);

    if (LocationHelper.getInstance().geofencesCount() == 0L) {
      LocationHelper.getInstance()
          .unregisterGeofences(new LocationHelper.GeofenceStatusListener() {
            @Override
            public void registerStatus(boolean isSuccess,
                                       @Nullable Status error) {
              // The count is checked again inside the listener because a geofence may have been
              // added while unregistration was pending; in that case the client stays connected.
              if (isSuccess && LocationHelper.getInstance().geofencesCount() == 0L) {
                // Unregistration OK -- disconnect from Google
                // Also, stop the location updates because this is a debug-only feature
                if (APDKConfig.IS_DEBUG) {
                  LocationHelper.getInstance().stopLocationUpdates();
                }
                LocationHelper.getInstance().disconnect();
              }
            }
          });
    } else {
      // Update geofence collection (removed this one out of it)
      LocationHelper.getInstance().registerGeofences(accountId, projectId, null);
    }
  }

  /**
   * Navigates to another page in the project with the given animation and with the given animation
   * direction.
   *
   * @param jsonObject page to navigate to and animation data
   */
  protected void navigate(JSONObject jsonObject) {
    String pageId;
    int animationFrom;
    int animationTo;
    boolean addToBackStack;

    // Animation type and direction strings are resolved through ActionHandlerDataSource into enter
    // and exit animations; absent values are passed on as null.
    try {
      pageId = jsonObject.has("page") ? jsonObject.getString("page") : null;
      String animationType = jsonObject.has("type") ? jsonObject.getString("type") : null;
      String animationDirection =
          jsonObject.has("direction") ? jsonObject.getString("direction") : null;
      int type = ActionHandlerDataSource.getAnimationFromValue(animationType);
      int direction =
          ActionHandlerDataSource.getAnimationDirectionFromValue(type, animationDirection);
      animationTo = ActionHandlerDataSource.getAnimationTo(type, direction);
      animationFrom = ActionHandlerDataSource.getAnimationFrom(type, direction);
      // addToBackStack defaults to true when the key is absent; a present but non-boolean value
      // throws and cancels navigation.
      addToBackStack = (!jsonObject.has("addToBackStack"))
                       || (jsonObject.getBoolean("addToBackStack"));

      if (pageId == null) {
        Log.e(TAG, "Cannot get page id to navigate to");
        return;
      }
    } catch (JSONException e) {
      Log.e(TAG, "Cannot get page id to navigate to");
      return;
    }

    // Page changes touch views, so showPageId runs on the main looper; the activity is fetched
    // again at run time because it may be gone by then.
    Handler handler = new Handler(Application.getInstance().getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity == null) {
          return;
        }

        projectActivity.showPageId(pageId, animationTo, animationFrom, addToBackStack, false);
      }
    });
  }

  /**
   * Reloads the layer given the id.
   *
   * @param layerIdToReload layer id to reload
   */
  protected void reload(String layerIdToReload) {
    // Sent as a local broadcast carrying the layer id, the same mechanism setLayerFrame uses; this
    // method doesn't check that the layer exists.
    Intent intent = new Intent("com.garsatro.apdk.APLAYER_RELOAD");
    intent.putExtra("layerId", layerIdToReload);
    LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
  }

  /**
   * Opens a URL in the default browser
   *
   * @param jsonObject JSON object containing the URL to open
   */
  void openUrl(JSONObject jsonObject) {
    //open a url in the default browser
    if ((jsonObject != null) && (jsonObject.has("url"))) {
      // The current project activity, the label JSAPIopenUrl and this instance's analytics path go
      // to URIUtils.openUrlExternally along with the URL.
      String url = jsonObject.optString("url");
      URIUtils.openUrlExternally(APDK.getInstance().getProjectActivity(), url, "JSAPIopenUrl", mAnalyticsPath);
    } else if (Log.isLoggable(TAG, Log.WARN)) {
      Log.w(TAG, "Invalid URL");
    }
  }

  /**
   * Returns the uid of this user.
   *
   * @param callbackFunction JS callback function address
   */
  void getUid(final Object callbackFunction) {
    //return the uid
    JSONObject objectReturn = new JSONObject();
    // The uid comes from GarsaTroAPI's user id; if building the JSON fails, the callback is
    // skipped.
    try {
      objectReturn.put("uid", GarsaTroAPI.getInstance().getUserId());
      callback(objectReturn, callbackFunction);

    } catch (JSONException ex) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Error getting the uid", ex);
      }
    }
  }

  /**
   * Adds a value to the isAuthenticated cache
   */
  protected void setIsAuthenticated(JSONObject jsonObject) {
    // Nothing is stored without a key. A missing value counts as not authenticated and a missing
    // expires reads as 0; both go with the key to SecurityHelper, scoped to the project
    // preferences.
    String key = jsonObject.optString("key", null);

    if (key != null) {
      boolean auth = jsonObject.optBoolean("value", false);
      int expires = jsonObject.optInt("expires");
      SecurityHelper.getInstance().setIsAuthenticated(APDK.getInstance().getProjectPreferences(), key, auth, expires);
    }
  }

  /**
   * Checks the isAuthenticated cache for the given key and returns it if available.
   *
   * @param jsonObject json object containing the key to check
   * @return true if already authenticated, false otherwise
   */
  protected boolean isAuthenticated(JSONObject jsonObject) {
    // A missing key is reported as not authenticated without consulting the cache.
    String key = jsonObject.optString("key", null);
    return (key != null) && SecurityHelper.getInstance().isAuthenticated(APDK.getInstance().getProjectPreferences(), key);
  }

  /**
   * Stores a value with the given key in the local storage.
   *
   * @param jsonObject json object containing the value and key to store
   * @return true if successful, false if there was a problem
   */
  boolean globalStorageWrite(JSONObject jsonObject) {
    // Storage is scoped by account id, project id and key, so the same key in two projects holds
    // two separate values.
    boolean updated = false;
    if (jsonObject != null) {

      String key = jsonObject.optString("key", null);
      if (key == null) {
        if (Log.isLoggable(TAG, Log.WARN)) {
          Log.w(TAG, "Key cannot be null. Value will not be stored");
        }
        return updated;
      }

      // A missing value is stored as an empty string, which globalStorageRead returns the same way
      // as an absent key.
      final String value = jsonObject.optString("value", "");
      final String accountId = JSSharedData.getAccountId();
      final String projectId = JSSharedData.getProjectId();

      // Prepare the select args
      final SelectArg selectAccountId = new SelectArg(accountId);
      final SelectArg selectProjectId = new SelectArg(projectId);
      final SelectArg selectKey = new SelectArg(key);

      try {
        Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();

        if (dao != null) {
          List<LocalStorageData> localStorageDatas = dao.query(dao.queryBuilder().
              where().
              eq("accountId", selectAccountId).
              and().
              eq("projectId", selectProjectId).
              and().
              eq("key", selectKey).
              prepare());
          LocalStorageData localStorageData = null;

          // An existing row is updated in place, keeping its primary key; otherwise a new row is
          // created. Only the first match is used if several rows share the key.
          if (localStorageDatas != null && !localStorageDatas.isEmpty()) {
            localStorageData = localStorageDatas.get(0);
          } else {
            localStorageData = new LocalStorageData();
          }

          if (localStorageData != null) {
            localStorageData.setAccountId(accountId);
            localStorageData.setProjectId(projectId);
            localStorageData.setKey(key);
            localStorageData.setValue(value);

            dao.createOrUpdate(localStorageData);
            // true means the DAO call completed; a missing DAO or an SQLException leaves it false.
            updated = true;
          }
        }
      } catch (SQLException ex) {
        Log.e(TAG, "Exception caught when storing value", ex);
      }
    }
    return updated;
  }

  /**
   * Reads a value for the given key in the local storage.
   *
   * @param jsonObject json object containing the key to read from
   * @return the value associated with the key. If no value is found, an empty String is returned.
   */
  String globalStorageRead(JSONObject jsonObject) {

    // Returns "" for a missing key, a missing row, a missing DAO or a database error; callers
    // can't tell these from a stored empty string.
    String key = jsonObject.optString("key", null);
    if (key == null) {
      return "";
    } else {

      String value = "";
      final String accountId = JSSharedData.getAccountId();
      final String projectId = JSSharedData.getProjectId();

      SelectArg selectAccountId = new SelectArg(accountId);
      SelectArg selectProjectId = new SelectArg(projectId);
      SelectArg selectKey = new SelectArg(key);

      try {
        Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();

        if (dao != null) {
          List<LocalStorageData> localStorageDatas = dao.query(dao.queryBuilder().
              where().
              eq("accountId", selectAccountId).
              and().
              eq("projectId", selectProjectId).
              and().
              eq("key", selectKey).
              prepare());
          LocalStorageData localStorageData = null;

          if (localStorageDatas != null && !localStorageDatas.isEmpty()) {
            localStorageData = localStorageDatas.get(0);
          }

          if (localStorageData != null) {
            value = localStorageData.getValue();
          }
        }
      } catch (SQLException ex) {
        Log.e(TAG, "Exception caught when querying", ex);
      }
      return value;
    }
  }

  /**
   * Deletes the value from the local storage.
   *
   * @param jsonObject json object containing the key to delete from the local storage
   * @return true if successful, false otherwise
   */
  boolean globalStorageDelete(JSONObject jsonObject) {

    // true once the delete statement runs, even if no row matched the key; false for a missing
    // key, a missing DAO or an SQLException.
    boolean deleted = false;

    String key = jsonObject.optString("key", null);
    if (key != null) {
      final String accountId = JSSharedData.getAccountId();
      final String projectId = JSSharedData.getProjectId();

      SelectArg selectAccountId = new SelectArg(accountId);
      SelectArg selectProjectId = new SelectArg(projectId);
      SelectArg selectKey = new SelectArg(key);

      try {
        Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();

        if (dao != null) {
          DeleteBuilder<LocalStorageData, Integer> builder = dao.deleteBuilder();
          builder.where().
              eq("accountId", selectAccountId).
              and().
              eq("projectId", selectProjectId).
              and().
              eq("key", selectKey);
          dao.delete(builder.prepare());
          deleted = true;
        }
      } catch (SQLException ex) {
        Log.e(TAG, "Exception caught when querying", ex);
      }
    }
    return deleted;
  }

  /**
   * Clears the local storage.
   *
   * @return false if there was an error deleting the values, true if successful.
   */
  boolean globalStorageClear() {

    // Deletes every key stored for the current account and project, leaving other projects' values
    // in place; true once the statement runs without error.
    boolean deleted = false;

    final String accountId = JSSharedData.getAccountId();
    final String projectId = JSSharedData.getProjectId();

    SelectArg selectAccountId = new SelectArg(accountId);
    SelectArg selectProjectId = new SelectArg(projectId);

    try {
      Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();
      if (dao != null) {
        DeleteBuilder<LocalStorageData, Integer> builder = dao.deleteBuilder();
        builder.where().
            eq("accountId", selectAccountId).
            and().
            eq("projectId", selectProjectId);
        dao.delete(builder.prepare());
        deleted = true;
      }
    } catch (SQLException ex) {
      Log.e(TAG, "Exception caught when querying", ex);
    }
    return deleted;
  }

  /**
   * Adds an event listener to the specified event
   *
   * @param jsonObject json containing the event to add a listener to
   * @param callbackFunction the callback function address
   */
  void _addEventListener(JSONObject jsonObject, final Object callbackFunction) {
    // The platform subclass wraps the callback into a holder, which JSSharedData stores under the
    // event name; callEventCallbacks later invokes each stored holder.
    String event = jsonObject.optString("event");

    APJSEventHolder apjsEventHolder = addEventListener(event, callbackFunction);

    JSSharedData.addEventListener(event, apjsEventHolder);
  }

  /**
   * Platform-dependant implementation of adding a listener to
   *
   * @param event            event to add an event listener to
   * @param callbackFunction the callback function address
   * @return object holding the data required to call event callback
   */
  protected abstract APJSEventHolder addEventListener(String event, Object callbackFunction);

  /**
   * Removes all listeners for the specified event.
   *
   * @param jsonObject json data containing the name of the event to remove listeners from
   */
  void removeListenersForEvent(JSONObject jsonObject) {
    // Drops every holder for the event at once; there is no way here to remove a single listener.
    String event = jsonObject.optString("event");
    JSSharedData.removeListenersForEvent(event);
  }

  /**
   * Sequentially calls the callbacks for all the currently added event listeners
   *
   * @param jsonObject json data containing the event name
   */
  void callEventCallbacks(JSONObject jsonObject) {
    String event = jsonObject.optString("event");
    // The list is copied before posting so listeners added or removed after this call don't change
    // the pending dispatch.
    List<APJSEventHolder> cbList = JSSharedData.getListenersForEvent(event);

    if (!cbList.isEmpty()) {
      final List<APJSEventHolder> threadSafeCbCopy = new LinkedList<>();
      threadSafeCbCopy.addAll(cbList);

      try {
        // Each callback receives {event, value}; value is included only when it is a JSON object,
        // so a number or string passed as value is dropped.
        JSONObject args = new JSONObject();
        args.put("event", event);

        // expect an object with value inside
        JSONObject argJSON = jsonObject.optJSONObject("value");
        if (argJSON != null) {
          args.put("value", argJSON);
        }

        // Handle caller on main thread
        // Callbacks run on the main thread in the order they were registered.
        Handler handler = new Handler(Application.getInstance().getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            for (APJSEventHolder cb : threadSafeCbCopy) {
              cb.callCallback(args);
            }
          }
        });
      } catch (JSONException ex) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
          Log.e(TAG, "Error creating callback response");
          return;
        }
      }
    }
  }

  /**
   * Set up the person in Rollbar
   *
   * @param jsonObject person properties
   */
  void setRollbarPerson(JSONObject jsonObject) {
    // Missing fields are sent as empty strings; nothing happens unless Rollbar is initialized and
    // data was given.
    if (Rollbar.isInit() && jsonObject != null) {
      String id = jsonObject.optString("id", "");
      String username = jsonObject.optString("user", "");
      String email = jsonObject.optString("email", "");

      Rollbar.setPersonData(id, username, email);
    }
  }

  /**
   * Forward message to Rollbar service
   *
   * @param jsonObject log message
   */
  void rollbarLog(JSONObject jsonObject) {
    if (Rollbar.isInit() && jsonObject != null) {
      String level = jsonObject.optString("level");
      String message = jsonObject.optString("message");

      // Empty or missing level and message fall back to info and "No message" so Rollbar always
      // gets a usable report.
      if (TextUtils.isEmpty(level)) {
        level = "info";
      }
      if (TextUtils.isEmpty(message)) {
        message = "No message";
      }

      Rollbar.reportMessage(message, level);
    }
  }

  /**
   * Starts audio playing and returns an ID for the audio being played that can be used to refer to it (play, pause,
   * etc)
   *
   * @param jsonObject information about the media player
   * @param cb         callback address
   */
  void audioPlay(JSONObject jsonObject, final Object cb) {
    // A call needs either an asset to start new audio or a mediaId to resume an existing player;
    // with neither, the callback gets null.
    if (jsonObject == null || (!jsonObject.has("asset") && !jsonObject.has("mediaId"))) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "No asset specified for audio playing");
      }
      callback(null, cb);
      return;
    }

    // A positive mediaId means resume: the player is looked up and restarted, and the same id is
    // returned. An id of 0 or below falls through to asset playback, since ids start at 1.
    final int prevMediaId = jsonObject.optInt("mediaId");
    if (prevMediaId > 0) {
      // play
      WeakReference<MediaPlayer> refMP = mediaPlayers.get(jsonObject.optInt("mediaId"));
      // An id that no longer maps to a live player returns without any callback.
      if (refMP == null || refMP.get() == null) {
        if (Log.isLoggable(TAG, Log.WARN)) {
          Log.w(TAG, "That media player is no longer available");
        }
        return;
      }

      refMP.get().start();
      Map<String, Serializable> response = new HashMap<>();
      response.put("mediaId", prevMediaId);
      callback(new JSONObject(response), cb);
    } else {
      // create new mediaId and do the asset playing
      String asset = jsonObject.optString("asset");
      if (TextUtils.isEmpty(asset)) {
        if (Log.isLoggable(TAG, Log.WARN)) {
          Log.w(TAG, "No source file for this media layer");
        }
        return;
      }

      if (asset.startsWith("asset://")) {
        asset = asset.substring(8);
      }
      if (asset.startsWith("/")) {
        asset = asset.substring(1);
      }
      final boolean loop = jsonObject.optBoolean("loop", false);

      // calculate real path
      MediaUtils.getMediaAsync(Application.getInstance(), asset, new MediaUtils.MediaUtilsCallback() {
        @Override
        public void onComplete(String assetFilePath) {

          // MediaUtils resolves the relative asset path asynchronously; a null path means the
          // media isn't reachable, and the JS side gets no callback.
          if (assetFilePath == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
              Log.w(TAG, "Cannot access media");
            }
            return;
          }

          // else...
          final int newMediaId;
          // Takes the next id from the shared static counter inside a block synchronized on this
          // instance.
          synchronized (JSSharedMethods.this) {
            newMediaId = nextMediaId++;
          }

          final MediaPlayer mp = new MediaPlayer();

          // Registered before preparation so the id is in place before playback starts. The map
          // holds only a weak reference, so once the player is collected, later calls report it
          // unavailable.
          mediaPlayers.put(newMediaId, new WeakReference<>(mp));
          try {
            mp.setDataSource(assetFilePath);
            // The JS callback with the new mediaId fires only after asynchronous preparation, at
            // the same moment playback starts.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
              @Override
              public void onPrepared(MediaPlayer mp) {
                Map<String, Serializable> response = new HashMap<>();
                response.put("mediaId", newMediaId);
                mp.start();
                callback(new JSONObject(response), cb);
              }
            });

            // Looping is done by restarting the player each time it completes.
            if (loop) {
              // set looping
              mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                  mediaPlayer.start();
                }
              });
            }
            // Prepared off this thread; the listener above starts the player and answers.
            mp.prepareAsync();

          } catch (IOException ex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
              Log.e(TAG, "I/O exception accessing media", ex);
            }
            // On a data-source error the id is unregistered and the player released; the JS
            // callback is not called.
            mediaPlayers.remove(newMediaId);
            mp.release();
          }
        }
      });
    }

  }

  /**
   * Pauses audio playing
   *
   * @param jsonObject information about the media player
   */
  void audioPause(JSONObject jsonObject) {
    if (jsonObject == null || (!jsonObject.has("mediaId"))) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "No media ID specified");
      }
      return;
    }

    // optInt reads a non-numeric mediaId as 0, which never matches a player since ids start at 1.
    WeakReference<MediaPlayer> refMP = mediaPlayers.get(jsonObject.optInt("mediaId"));
    if (refMP == null || refMP.get() == null) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "That media player is no longer available");
      }
      return;
    }

    refMP.get().pause();
  }

  /**
   * Checks if the specified audio is currently playing
   *
   * @param jsonObject media player information
   * @return true if the specified player is playing, false otherwise
   */
  boolean audioIsPlaying(JSONObject jsonObject) {
    // A missing id or a player that is gone reads as not playing.
    if (jsonObject == null || (!jsonObject.has("mediaId"))) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "No media ID specified");
      }
      return false;
    }

    WeakReference<MediaPlayer> refMP = mediaPlayers.get(jsonObject.optInt("mediaId"));
    if (refMP == null || refMP.get() == null) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "That media player is no longer available");
      }
      return false;
    }

    return refMP.get().isPlaying();
  }

  /**
   * Gets the current time (in milliseconds) from the media player the time will start from zero and increase by one
   * for each millisecond of audio playback
   *
   * @param jsonObject media player information
   * @return current playing time
   */
  int audioGetCurrentTime(JSONObject jsonObject) {
    // Returns 0 both for invalid input and for a player at the start, so the two cases look the
    // same to JS.
    if (jsonObject == null || (!jsonObject.has("mediaId"))) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "No media ID specified");
      }
      return 0;
    }

    WeakReference<MediaPlayer> refMP = mediaPlayers.get(jsonObject.optInt("mediaId"));
    if (refMP == null || refMP.get() == null) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "That media player is no longer available");
      }
      return 0;
    }

    return refMP.get().getCurrentPosition();
  }

  /**
   * Sets the current time of the media player (in milliseconds) the time will start from zero and increase by one for
   * each millisecond of audio playback
   *
   * @param jsonObject data containing the current time value
   */
  void audioSetCurrentTime(JSONObject jsonObject) {
    // Rejects a missing id, a missing time or a negative time; a non-numeric time reads as 0
    // through optInt and seeks to the start.
    if (jsonObject == null || (!jsonObject.has("mediaId") || !jsonObject.has("time")
        || jsonObject.optInt("time") < 0)) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "No valid params");
      }
      return;
    }

    WeakReference<MediaPlayer> refMP = mediaPlayers.get(jsonObject.optInt("mediaId"));
    if (refMP == null || refMP.get() == null) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "That media player is no longer available");
      }
      return;
    }

    refMP.get().seekTo(jsonObject.optInt("time"));
  }

  /**
   * Downloads a playlist (INI format, "playlist" section) from the url specified in the parameter and plays its
   * entries through the streaming audio service. On download error or an empty playlist, the callback receives an
   * error.
   *
   * @param jsonObject url of playlist
   * @param callback   javascript callback
   */
  void playStreamingAudio(final JSONObject jsonObject, final Object callback) {
    // Without a url nothing is downloaded and the callback is never called.
    if (jsonObject == null || (!jsonObject.has("url"))) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "No valid params");
      }
      return;
    }

    String url = jsonObject.optString("url");

    DownloadReadyCallback downloadReadyCallback = new DownloadReadyCallback(Application.getInstance()) {
      @Override
      public void downloadReady(final byte[] bytes, int httpStatus, String contentType) {
        // The playlist is parsed on a background thread, and the media browser is started from
        // onPostExecute, which runs on the main thread.
        AsyncTask<Void, Void, ArrayList<String>> task = new AsyncTask<Void, Void, ArrayList<String>>() {
          @Override
          protected ArrayList<String> doInBackground(Void... voids) {
            IniFileParser parser = new IniFileParser();
            parser.load(new ByteArrayInputStream(bytes));

            // The playlist section's NumberOfEntries sets how many FileN keys to read, counting
            // from File1. With NumberOfEntries=3 and no File2, the list is [File1, File3]; a zero
            // or missing count answers JS with an error from this background thread and plays
            // nothing.
            int numberOfEntries = parser.getInt("playlist", "NumberOfEntries", 0);
            if (numberOfEntries == 0) {
              Map<String, String> objectReturn = new HashMap<>();
              objectReturn.put("err", "No entries in playlist");

              JSONObject callbackObject = new JSONObject(objectReturn);
              callback(callbackObject, callback);
              // Return, cannot continue playing
              return null;
            } else {
              // Proceed with playing
              final ArrayList<String> playList = new ArrayList<>(numberOfEntries);
              for (int i = 1; i <= numberOfEntries; i++) {
                String file = parser.getString("playlist", "File" + i, null);
                if (file != null) {
                  playList.add(file);
                }
              }

              return playList;
            }
          }

          @Override
          protected void onPostExecute(final ArrayList<String> playList) {
            // A non-zero count whose files are all missing leaves an empty list, which plays
            // nothing and sends no callback.
            if ((playList != null) && !playList.isEmpty()) {
              // A playing stream is stopped and the old browser disconnected before a new browser
              // is created, so the static fields refer to one stream session at a time.
              if (mMediaController != null && mMediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                mMediaController.getTransportControls().stop();
                mMediaController = null;
              }
              if (mMediaBrowser != null && mMediaBrowser.isConnected()) {
                mMediaBrowser.disconnect();
                mMediaBrowser = null;
              }

              final Context context = Application.getInstance();
              MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                  super.onConnected();

                  Context context = Application.getInstance();
                  try {
                    // The controller is built from the connected browser's session token; the
                    // playlist goes to the service in the extras under "playlist" with the media
                    // id "playlistInExtras", and play() follows.
                    mMediaController = new MediaControllerCompat(context, mMediaBrowser.getSessionToken());

                    Bundle extras = new Bundle();
                    extras.putStringArrayList("playlist", playList);
                    mMediaController.getTransportControls().playFromMediaId("playlistInExtras", extras);
                    mMediaController.getTransportControls().play();

                  } catch (RemoteException ex) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                      Log.e(TAG, "Error starting media", ex);
                    }
                  }
                }
              };

              // Connecting binds to StreamingAudioService; onConnected above runs once the
              // connection is established.
              mMediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, StreamingAudioService.class),
                                                     connectionCallback, null);
              mMediaBrowser.connect();
            }
          }
        };

        task.execute();
      }
    };

    // Download failures answer JS with the library's message and the HTTP status as a string, e.g.
    // {err, httpstatus: "404"}.
    DownloadErrorCallback downloadErrorCallback = new DownloadErrorCallback(Application.getInstance()) {
      @Override
      public void downloadError(byte[] bytes, AssetError assetError, String errMessage, int httpStatus, String contentType) {
        Map<String, String> objectReturn = new HashMap<>();
        objectReturn.put("err", errMessage);
        objectReturn.put("httpstatus", Integer.toString(httpStatus));

        JSONObject callbackObject = new JSONObject(objectReturn);
        callback(callbackObject, callback);
      }
    };

    // The playlist is fetched with a plain GET and no headers.
    APDL.getInstance().downloadUrl(url, HttpMethod.HTTP_GET, null, downloadReadyCallback, downloadErrorCallback, null);
  }

  /**
   * Stops the currently playing streaming audio
   *
   * @param callbackFunction callback address
   */

  void stopStreamingAudio(final Object callbackFunction) {
    // The controller is kept after stopping, so isStreamingPlaying later reads its state rather
    // than null. JS is answered with an empty object whether or not anything was playing.
    if (mMediaController != null) {
      mMediaController.getTransportControls().stop();
    }
    callback(new JSONObject(), callbackFunction);
  }

  /**
   * Checks if the currently playing streaming audio is playing
   *
   * @param callbackFunction callback address
   */
  void isStreamingPlaying(Object callbackFunction) {
    // isPlaying is true only while the shared controller reports STATE_PLAYING; paused, stopped or
    // no controller all read false.
    final boolean isPlaying = isPlayingStreaming();

    JSONObject objectReturn = new JSONObject();
    try {
      objectReturn.put("isPlaying", isPlaying);
    } catch (JSONException ex) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Cannot build callback data", ex);
      }
    }
    callback(objectReturn, callbackFunction);
  }

  private static boolean isPlayingStreaming() {
    return (mMediaController != null &&
            mMediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
  }

  /**
   * Shows the playing notification if streaming audio is currently playing
   *
   * @param context context used to show the notification
   */
  public static void showPlayingNotification(Context context) {
    // Static so callers without an instance can refresh the notification; it is shown only while
    // the shared controller is playing, using the service's media session.
    if (isPlayingStreaming()) {
      StreamingAudioService.showPlayingNotification(context,
                                                    StreamingAudioService.getMediaSession());
    }
  }

  /**
   * Calls a JS callback function with optional data attached
   *
   * @param data             data to attach to the callback call
   * @param callbackFunction a JS callback function address
   */
  public abstract void callback(JSONObject data, Object callbackFunction);
}
