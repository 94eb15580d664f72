/*
 * Builds every server request of the SDK and hands it to APDL. URLs are joined from the session's
 * API host at call time, and the Basic header is rebuilt per request from the session's account,
 * email and password. Asset and icon downloads go through request, which wraps the listener into
 * APDL's ready and error callbacks. Failures found before any request, in getAsset, go through
 * fail, so results arrive on the same thread either way. getShareLinkData only parses a link and
 * makes no request, and getUserId keeps one generated id per installation in private preferences.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.AuthenticationResponse;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.AssetErrorCallback;
import com.garsatro.downloadlibrary.AssetReadyCallback;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.HttpMethod;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Front end of the GarsaTro API: log-in, project list and data, icons, assets and share links,
 * all through APDL. Every request goes to the session's API host as it is at request time; the
 * logged-in session's credentials go along as a Basic Authorization header.
 */
public class GarsaTroAPI {

    /** Share link resolved through the server: garsatro://share/CODE */
    private static final String SHARE_LINK_HOST = "share";
    /** Share link naming the project itself: garsatro://project/ACCOUNT/PROJECT[?released=1] */
    private static final String PROJECT_LINK_HOST = "project";
    private static final String LINK_SCHEME = "garsatro";

    /**
     * Preferences file and key under which getUserId keeps its generated id.
     */
    private static final String PREFS = "garsatroApi";
    private static final String PREF_USER_ID = "userId";

    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static GarsaTroAPI sInstance = null;

    private final Context mContext;

    private GarsaTroAPI(Context context) {
        mContext = context;
    }

    /**
     * (Re)creates the instance; the SDK's Application calls it at start, the log-in again.
     */
    public static synchronized void init(Context context) {
        // A new instance replaces the old one. Code still holding the old instance keeps using the
        // old context.
        sInstance = new GarsaTroAPI(context);
    }

    public static synchronized GarsaTroAPI getInstance() {
        return sInstance;
    }

    public void authenticate(String email, String password, JsonDownloadReady<AuthenticationResponse> listener,
                             DownloadErrorCallback errorListener) {
        // The form body is URL-encoded; for example, the email "a+b@c" is sent as "a%2Bb%40c". The
        // null headers argument means the log-in carries no Authorization header.
        String body = "email=" + encode(email) + "&password=" + encode(password);
        APDL.getInstance().downloadUrlWithRequestBody(apiUrl("/v1/login"), HttpMethod.HTTP_POST, body,
                "application/x-www-form-urlencoded", null, listener, errorListener, null);
    }

    public void getAccountAndProjectList(JsonDownloadReady<ProjectListResponse> listener,
                                         DownloadErrorCallback errorListener) {
        // When nobody is logged in, credentials() is empty, so the list request goes out without
        // authorization.
        APDL.getInstance().downloadUrl(apiUrl("/v1/projects"), HttpMethod.HTTP_GET, credentials(),
                listener, errorListener, null);
    }

    /**
     * Data of APDK's current project, for its release flag.
     */
    public void getProjectData(JsonDownloadReady<ProjectDataResponse> listener, DownloadErrorCallback errorListener) {
        APDK apdk = APDK.getInstance();
        // Without an account or project id, the error listener runs at once on the calling thread,
        // with an empty body, BAD_REQUEST and status 400, and no request is made.
        if (apdk.getAccountId() == null || apdk.getProjectId() == null) {
            errorListener.downloadError(new byte[0], AssetError.BAD_REQUEST,
                    "Error getting project data: no account or project", HttpURLConnection.HTTP_BAD_REQUEST, "text/plain");
            return;
        }
        // For example, a released project asks for ".../projects/<project>?released=1", and a
        // working copy asks for "?released=0".
        String url = projectUrl(apdk.getAccountId(), apdk.getProjectId())
                + "?released=" + (apdk.isReleased() ? "1" : "0");
        APDL.getInstance().downloadUrl(url, HttpMethod.HTTP_GET, credentials(), listener, errorListener, null);
    }

    public String getProjectIconUrl(String accountId, String projectId) {
        return projectUrl(accountId, projectId) + "/icon";
    }

    public void getProjectIcon(String accountId, String projectId, int iconVersion, boolean synchronous,
                               IAssetListener listener) {
        // The name passed to APDL with iconVersion includes both ids, so icons of different
        // projects never share an entry.
        String name = "icon_" + accountId + "_" + projectId;
        request(null, name, iconVersion, getProjectIconUrl(accountId, projectId), synchronous, listener);
    }

    /**
     * Downloads (or takes from APDL's cache) the project's asset at assetPath. With synchronous set,
     * the listener runs on the calling thread before this returns; otherwise on the main thread.
     */
    public void getAsset(GarsaTroProject project, String assetPath, boolean synchronous, IAssetListener listener) {
        // The asset table is only queried when both project and path are given. A null project
        // reports BAD_REQUEST, and a path the table does not know reports NOT_FOUND.
        Asset asset = project != null && assetPath != null ? AssetDao.getAsset(assetPath, project) : null;
        if (asset == null) {
            fail(listener, new AssetDownloadDTO(null, assetPath, 0,
                    project == null ? AssetError.BAD_REQUEST : AssetError.NOT_FOUND), synchronous);
            return;
        }
        // Projects without their own account id fall back to the account APDK currently has open.
        String accountId = project.getAccountId() != null ? project.getAccountId() : APDK.getInstance().getAccountId();
        StringBuilder url = new StringBuilder(projectUrl(accountId, project.getProjectId()))
                .append("/assets/").append(asset.getVersion());
        // Empty segments are dropped and each remaining one is percent-encoded. For example,
        // version 4 with path "/images//My Pic.png" gives ".../assets/4/images/My%20Pic.png".
        for (String segment : asset.getPath().split("/")) {
            if (!segment.isEmpty()) {
                url.append('/').append(Uri.encode(segment));
            }
        }
        // The name APDL receives comes from AssetDao.getUniqueAssetId for the account and asset,
        // not the bare path, and goes with the asset's version.
        request(asset, AssetDao.getUniqueAssetId(accountId, asset), asset.getVersion(), url.toString(),
                synchronous, listener);
    }

    /**
     * Reads a share link: {"uri": data URL} for a link the server resolves, the ProjectActivity
     * extras for a link naming the project, or {"error", "errorString"} for a link it can't read.
     */
    public Map<String, Serializable> getShareLinkData(String uri) {
        Map<String, Serializable> result = new HashMap<>();
        // A null link becomes Uri.EMPTY. That has no scheme, so it ends in the error result.
        Uri link = uri != null ? Uri.parse(uri) : Uri.EMPTY;
        List<String> segments = link.getPathSegments();
        if (LINK_SCHEME.equalsIgnoreCase(link.getScheme())) {
            if (SHARE_LINK_HOST.equalsIgnoreCase(link.getHost()) && segments.size() == 1) {
                result.put("uri", apiUrl("/v1/share/" + Uri.encode(segments.get(0))));
                return result;
            }
            if (PROJECT_LINK_HOST.equalsIgnoreCase(link.getHost()) && segments.size() == 2) {
                String released = link.getQueryParameter("released");
                result.put("account", segments.get(0));
                result.put("projectId", segments.get(1));
                // Only "1" or "true" in any case count as released. A missing or other value opens
                // the working copy.
                result.put("isReleased", "1".equals(released) || "true".equalsIgnoreCase(released));
                // Analytics are switched on for every project link read here.
                result.put("enableAnalytics", true);
                return result;
            }
        }
        // Both a wrong scheme and a wrong host or segment count end here, and the message includes
        // the link as given.
        result.put("error", AssetError.BAD_REQUEST);
        result.put("errorString", "Unreadable share link: " + uri);
        return result;
    }

    /** The device type from the current display metrics. */
    public DeviceType getDeviceType() {
        // A new DeviceType is built on each call, so it reflects the display metrics at that
        // moment.
        return new DeviceType(mContext);
    }

    /**
     * An id for the user of this installation, made once and kept in the app's preferences.
     */
    public synchronized String getUserId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once an id is stored, it is returned unchanged on every later call.
        String userId = prefs.getString(PREF_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences hold the id at
            // once, so the next read finds it.
            prefs.edit().putString(PREF_USER_ID, userId).apply();
        }
        return userId;
    }

    private void request(final Asset asset, String name, int version, String url, boolean synchronous,
                         final IAssetListener listener) {
        AssetReadyCallback ready = new AssetReadyCallback(null) {
            @Override
            public void assetReady(String name, int version, byte[] data, String contentType) {
                // Successful data is passed on as a DTO that keeps the Asset row, or null for
                // icons, along with the name, version, bytes and content type APDL reported.
                listener.onComplete(new AssetDownloadDTO(asset, name, version, data, contentType));
            }
        };
        AssetErrorCallback error = new AssetErrorCallback(null) {
            @Override
            public void assetError(String name, int version, AssetError error, String message, int httpStatus) {
                // Only the AssetError reaches the listener; APDL's message and HTTP status are
                // dropped here.
                listener.onComplete(new AssetDownloadDTO(asset, name, version, error));
            }
        };
        // The synchronous branch makes APDL do the work on the calling thread, which is what lets
        // getAsset's listener run before it returns.
        if (synchronous) {
            APDL.getInstance().requestAssetUsingCallingThread(name, version, url, HttpMethod.HTTP_GET, false,
                    ready, error, null);
        } else {
            APDL.getInstance().requestAsset(name, version, url, HttpMethod.HTTP_GET, ready, error, null);
        }
    }

    private void fail(final IAssetListener listener, final AssetDownloadDTO dto, boolean synchronous) {
        if (synchronous) {
            listener.onComplete(dto);
        } else {
            // Posting to the main looper makes early failures arrive asynchronously on the main
            // thread, matching the non-synchronous case described for getAsset.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(dto);
                }
            });
        }
    }

    private static String apiUrl(String path) {
        String host = GarsaTroSession.getInstance().getApiHost();
        // Trailing slashes are stripped so that joining never doubles them. For example, a host
        // ending in "//" plus "/v1/projects" gives a single "/" before v1.
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + path;
    }

    private static String projectUrl(String accountId, String projectId) {
        // Both ids are percent-encoded, so a "/" or space in an id cannot change the path
        // structure.
        return apiUrl("/v1/accounts/" + Uri.encode(accountId) + "/projects/" + Uri.encode(projectId));
    }

    /** The Authorization header of the logged-in session; empty when nobody is logged in. */
    private static Map<String, String> credentials() {
        Map<String, String> headers = new HashMap<>();
        GarsaTroSession session = GarsaTroSession.getInstance();
        // The header is only added when account id, email and password are all present. Otherwise
        // the map stays empty.
        if (session.getAccountId() != null && session.getEmail() != null && session.getPass() != null) {
            byte[] pair = (session.getEmail() + ":" + session.getPass()).getBytes(Charset.forName("UTF-8"));
            // NO_WRAP keeps the Base64 text on one line, since a line break inside the header
            // value would end it.
            headers.put("Authorization", "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP));
        }
        return headers;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps a checked exception that
            // does not arise in practice.
            throw new IllegalStateException(e);
        }
    }
}
