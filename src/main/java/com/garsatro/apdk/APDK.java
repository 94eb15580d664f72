/*
 * Holds the process-wide state of the kit in one lazily created instance: the signed-in account,
 * the current project id, its released flag, snapshot id, project object, preferences, the active
 * project screen and the app version, plus a separate set of compiled-in account, project and
 * previewer values. getInstance(Context) must run first, because it reads the account id from the
 * session and creates the instance; the no-argument getInstance throws until then, and the
 * download callbacks here use that form. getCurrentProjectData reads or creates the stored project
 * record and asks the API for fresh data. On a null or failed response it falls back to a cached
 * copy before reporting to Rollbar and the caller's error listener. logout removes credentials and
 * then runs clearCache, which restarts the download library, empties its caches, wipes project
 * preferences and rebuilds the database tables.
 */
package com.garsatro.apdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.rollbar.android.Rollbar;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class APDK {

    private final static String TAG = APDK.class.getSimpleName();
    /**
     * The single shared instance, created only by getInstance(Context) under the class lock and
     * never reset in this class.
     */
    private static APDK instance = null;

    private String mAccountId;
    private String mProjectId;
    private boolean mIsReleased;
    private String mSnapshotId;
    private GarsaTroProject mProject;
    private SharedPreferences mProjectPreferences;
    private ProjectActivity mProjectActivity;
    private String mAppVersion;

    /**
     * The compiled values are kept apart from mAccountId and mProjectId; this class only stores
     * and returns them and never uses them itself.
     */
    private String mCompiledAccountId;
    private String mCompiledProjectId;
    private boolean mCompiledAsPreviewer;


    /**
     * Private, so getInstance is the only way in. The account id is seeded from the session, so it
     * holds whatever the session reports, including null when no user has signed in.
     */
    private APDK(Context context) {
        // Initialize GarsaTroSession to check for logged in user
        GarsaTroSession session = GarsaTroSession.getInstance(context);

        // If we have a previously logged in user, initialize the values
        mAccountId = session.getAccountId();
    }

    /**
     * Creates the instance on the first call only; later calls ignore the context and return the
     * same object. Synchronized so two threads can't both see null and build two instances.
     */
    public static synchronized APDK getInstance(Context context) {
        if (instance == null) {
            instance = new APDK(context);
        }
        return instance;
    }

    /**
     * For code with no context at hand; it throws IllegalStateException if getInstance(Context)
     * has not run yet.
     */
    public static synchronized APDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("APDK not properly initialized");
        }
        return instance;
    }

    /**
     * Refuses copying so the single instance stays single.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public String getCompiledAccountId() {
        return mCompiledAccountId;
    }

    public void setCompiledAccountId(String compiledAccountId) {
        this.mCompiledAccountId = compiledAccountId;
    }

    public String getCompiledProjectId() {
        return mCompiledProjectId;
    }

    public void setCompiledProjectId(String compiledProjectId) {
        this.mCompiledProjectId = compiledProjectId;
    }

    public boolean isCompiledAsPreviewer() {
        return mCompiledAsPreviewer;
    }

    public void setCompiledAsPreviewer(boolean compiledAsPreviewer) {
        this.mCompiledAsPreviewer = compiledAsPreviewer;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject project) {
        this.mProject = project;
    }

    public SharedPreferences getProjectPreferences() {
        return mProjectPreferences;
    }

    public void setProjectPreferences(SharedPreferences projectPreferences) {
        mProjectPreferences = projectPreferences;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.mSnapshotId = snapshotId;
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public void setReleased(boolean released) {
        mIsReleased = released;
    }

    public void setAppVersion(String appVersion) {
        this.mAppVersion = appVersion;
    }

    public String getAppVersion() {
        return this.mAppVersion;
    }

    @Nullable
    public ProjectActivity getProjectActivity() {
        return mProjectActivity;
    }

    public void setProjectActivity(ProjectActivity projectActivity) {
        mProjectActivity = projectActivity;
    }

    /**
     * Delivers the current project to listener, preferring a fresh API response and falling back
     * to a cached copy. mProjectId must be set first: when it is null or empty the error listener
     * gets BAD_REQUEST with HTTP 403, and nothing is read or requested.
     */
    public void getCurrentProjectData(final JsonDownloadReady<GarsaTroProject> listener, final DownloadErrorCallback errorListener) {
        if(TextUtils.isEmpty(mProjectId)) {
            if (errorListener != null) {
                errorListener.downloadError(new byte[0], AssetError.BAD_REQUEST, "Error getting project data: Project ID is empty", HttpURLConnection.HTTP_FORBIDDEN, "text/plain");
            }

            return;
        }

        // Initialize project
        final GarsaTroProject readProject = GarsaTroProjectDao.getProjectByRemoteId(mProjectId, mIsReleased);
        GarsaTroProject project;

        if (readProject != null) {
            project = readProject;
        } else {
            final GarsaTroProject defaultProject = new GarsaTroProject();
            defaultProject.setAccountId(mAccountId);
            defaultProject.setProjectId(mProjectId);
            defaultProject.setReleased(mIsReleased);
            GarsaTroProjectDao.saveProject(defaultProject);
            project = defaultProject;
        }

        // Success path: the project from a non-null response is saved and then handed on. listener
        // is called without a null check, so callers must pass one.
        final JsonDownloadReady<ProjectDataResponse> apiListener = new JsonDownloadReady<ProjectDataResponse>() {
            @Override
            public void onResponse(@Nullable ProjectDataResponse data) {
                if (data != null) {
                    GarsaTroProject resProject = data.getProject();
                    GarsaTroProjectDao.saveProject(resProject);
                    listener.onResponse(resProject);
                } else {
                    // A null response with no usable cached copy becomes PARSE_ERROR with status
                    // 200, because the request itself succeeded.
                    GarsaTroProject cachedProject = project.isLoaded() ? GarsaTroProject.loadFromCache(project.getProjectId(), project.isReleased()) : null;
                    // A cached copy first writes its snapshot id into the shared instance and is
                    // then delivered as if it were a fresh response.
                    if (cachedProject != null) {
                        APDK.getInstance().setSnapshotId(cachedProject.getSnapshotId());
                        listener.onResponse(cachedProject);
                    } else {
                        // Reporting happens only when Rollbar has been initialised. The fields
                        // identify the project and mark that the download itself succeeded ("apdl"
                        // is success) but produced no data; the snapshot id is added only for
                        // released projects.
                        if (Rollbar.isInit()) {
                            Map<String, String> extraData = new HashMap<>();
                            extraData.put("projectId", APDK.getInstance().getProjectId());
                            extraData.put("accountId", APDK.getInstance().getAccountId());
                            extraData.put("released", Boolean.toString(APDK.getInstance().isReleased()));
                            extraData.put("apdl", "success");
                            extraData.put("data", "{null}");
                            extraData.put("json", this.getJson());
                            if (mIsReleased) {
                                extraData.put("snapshotId", APDK.getInstance().getSnapshotId());
                            }

                            Rollbar.reportMessage("Error getting project data", "warning", extraData);
                        }

                        if (errorListener != null) {
                            errorListener.downloadError(new byte[0], AssetError.PARSE_ERROR, "No data", HttpURLConnection.HTTP_OK, "text/plain");
                        }
                    }
                }
            }
        };

        // Failure path: the cache is tried only when the stored project reports it has been
        // loaded. A cache hit sets the snapshot id and is delivered through listener, so the
        // caller never sees the error.
        DownloadErrorCallback apiErrorListener = new DownloadErrorCallback(Application.getInstance()) {
            @Override
            public void downloadError(byte[] data, AssetError assetError, String errorMessage, int httpCode, String contentType) {
                if (project.isLoaded()) {
                    GarsaTroProject cachedProject = GarsaTroProject.loadFromCache(project.getProjectId(), project.isReleased());
                    if (cachedProject != null) {
                        APDK.getInstance().setSnapshotId(cachedProject.getSnapshotId());
                        listener.onResponse(cachedProject);
                        return;
                    }
                }

                // With no usable cache, the failure is reported with the raw body, error name,
                // message, HTTP code and content type; a null body is recorded as the text {null}.
                if (Rollbar.isInit()) {
                    Map<String, String> extraData = new HashMap<>();
                    extraData.put("projectId", APDK.getInstance().getProjectId());
                    extraData.put("accountId", APDK.getInstance().getAccountId());
                    extraData.put("released", Boolean.toString(APDK.getInstance().isReleased()));
                    extraData.put("apdl", "failure");
                    extraData.put("data", (data != null ? new String(data) : "{null}"));
                    extraData.put("error", assetError.name());
                    extraData.put("errorString", errorMessage);
                    extraData.put("httpcode", "" + httpCode);
                    extraData.put("contentType", contentType);
                    if (mIsReleased) {
                        extraData.put("snapshotId", APDK.getInstance().getSnapshotId());
                    }

                    Rollbar.reportMessage("Error getting project data", "warning", extraData);
                }

                // The caller receives the original failure values unchanged, if it gave a listener.
                if (errorListener != null) {
                    errorListener.downloadError(data, assetError, errorMessage, httpCode, contentType);
                }
            }
        };

        // Hands both callbacks to the API; the caller gets its result only through listener or
        // errorListener, never through a return value.
        GarsaTroAPI.getInstance().getProjectData(apiListener, apiErrorListener);
    }

    /**
     * Stops downloads by cleaning up the download library and then restarting it with
     * Application.DOWNLOAD_THREADS threads, so it is ready for new requests afterwards.
     */
    public void cancelDownloads() {
        Context context = Application.getInstance();

        APDL.getInstance().cleanup();
        APDL.getInstance().restart(context, Application.DOWNLOAD_THREADS);
    }

    /**
     * Credentials are removed before the caches are cleared, so the next session starts with
     * neither a login nor stored project data.
     */
    public void logout() {
        GarsaTroSession session = GarsaTroSession.getInstance();
        session.removeCredentials();

        clearCache();
    }

    /**
     * Downloads are cancelled before the memory and disk caches are emptied, so requests still
     * running are stopped before their caches are cleared.
     */
    public void clearCache() {
        cancelDownloads();

        APDL.getInstance().clearCache();
        APDL.getInstance().clearDiskCache();

        Context context = Application.getInstance();
        SecuredPreferences.clearAllProjectDataSharedPreferences(context);

        // Tables are dropped and recreated rather than emptied row by row. An SQLException is only
        // logged, so the method returns normally even when the rebuild stops part-way.
        try {
            Application.getInstance().getDatabase().dropTables();
            Application.getInstance().getDatabase().createTables();
        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught when clearing cache", e);
        }
    }
}
