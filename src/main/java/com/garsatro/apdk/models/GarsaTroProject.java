package com.garsatro.apdk.models;

import android.util.Log;

import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A project: a list entry (name, availability, date) or, once its data is loaded, the whole
 * project with pages and assets. Stored per remote project id and
 * release flag; pages and assets are kept as their JSON in two columns and parsed when first used.
 */
@DatabaseTable(tableName = "projects")
public class GarsaTroProject {

    private static final String TAG = "GarsaTroProject";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PROJECT_ID = "projectId";
    public static final String COLUMN_RELEASED = "released";

    private static final Gson GSON = new Gson();
    private static final Type PAGE_LIST_TYPE = new TypeToken<ArrayList<ProjectPage>>() {}.getType();
    private static final Type ASSET_LIST_TYPE = new TypeToken<ArrayList<Asset>>() {}.getType();

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private Integer mId;

    @SerializedName("projectId")
    @DatabaseField(columnName = COLUMN_PROJECT_ID, index = true)
    private String mProjectId;

    @SerializedName("accountId")
    @DatabaseField(columnName = "accountId")
    private String mAccountId;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String mName;

    @SerializedName("available")
    @DatabaseField(columnName = "available")
    private boolean mAvailable;

    /** Epoch milliseconds; 0 when unknown. */
    @SerializedName("lastModified")
    @DatabaseField(columnName = "lastModified")
    private long mLastModified;

    @SerializedName("iconVersion")
    @DatabaseField(columnName = "iconVersion")
    private int mIconVersion;

    @SerializedName("released")
    @DatabaseField(columnName = COLUMN_RELEASED)
    private boolean mReleased;

    @SerializedName("snapshotId")
    @DatabaseField(columnName = "snapshotId")
    private String mSnapshotId;

    @SerializedName("pages")
    private ArrayList<ProjectPage> mPages;

    @SerializedName("assets")
    private ArrayList<Asset> mAssets;

    // The stored JSON of mPages / mAssets (null until the project data was loaded once).
    @DatabaseField(columnName = "pages", dataType = DataType.LONG_STRING)
    private String mPagesJson;

    @DatabaseField(columnName = "assets", dataType = DataType.LONG_STRING)
    private String mAssetsJson;

    private transient boolean mPagesLinked;

    public GarsaTroProject() {
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getName() {
        return mName;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public Date getLastModified() {
        return mLastModified > 0 ? new Date(mLastModified) : null;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void setReleased(boolean released) {
        mReleased = released;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    /**
     * True once the project's data (its pages) came from the server, now or in an earlier run.
     */
    public boolean isLoaded() {
        return mPages != null || mPagesJson != null;
    }

    /**
     * The pages, parsed from the stored JSON on first use; empty when not loaded.
     */
    public List<ProjectPage> getPages() {
        List<ProjectPage> pages = pages();
        return pages != null ? pages : new ArrayList<ProjectPage>();
    }

    public ProjectPage getPageById(String pageId) {
        if (pageId == null) {
            return null;
        }
        for (ProjectPage page : getPages()) {
            if (pageId.equals(page.getPageId())) {
                return page;
            }
        }
        return null;
    }

    /**
     * The first page flagged as launch page, else the first page; null for a project without pages.
     */
    public ProjectPage getLaunchPage() {
        List<ProjectPage> pages = getPages();
        for (ProjectPage page : pages) {
            if (page.isLaunchPage()) {
                return page;
            }
        }
        return pages.isEmpty() ? null : pages.get(0);
    }

    public String getLaunchPageId() {
        ProjectPage page = getLaunchPage();
        return page != null ? page.getPageId() : null;
    }

    /**
     * The project's assets, parsed from the stored JSON on first use; empty when not loaded.
     */
    public List<Asset> getAssets() {
        if (mAssets == null && mAssetsJson != null) {
            try {
                mAssets = GSON.fromJson(mAssetsJson, ASSET_LIST_TYPE);
            } catch (JsonParseException e) {
                Log.e(TAG, "Stored assets of project " + mProjectId + " cannot be read", e);
            }
        }
        return mAssets != null ? mAssets : new ArrayList<Asset>();
    }

    /**
     * Writes loaded pages and assets into their JSON columns; the DAO calls this before storing.
     */
    public void updateStoredContent() {
        if (mPages != null) {
            mPagesJson = GSON.toJson(mPages, PAGE_LIST_TYPE);
        }
        if (mAssets != null) {
            mAssetsJson = GSON.toJson(mAssets, ASSET_LIST_TYPE);
        }
    }

    private List<ProjectPage> pages() {
        if (mPages == null && mPagesJson != null) {
            try {
                mPages = GSON.fromJson(mPagesJson, PAGE_LIST_TYPE);
            } catch (JsonParseException e) {
                Log.e(TAG, "Stored pages of project " + mProjectId + " cannot be read", e);
            }
        }
        if (mPages != null && !mPagesLinked) {
            for (ProjectPage page : mPages) {
                page.setProject(this);
            }
            mPagesLinked = true;
        }
        return mPages;
    }

    /**
     * The stored copy of a project whose data was loaded before, with readable pages; else null.
     */
    public static GarsaTroProject loadFromCache(String projectId, boolean released) {
        GarsaTroProject project = GarsaTroProjectDao.getProjectByRemoteId(projectId, released);
        if (project == null || project.pages() == null) {
            return null;
        }
        return project;
    }

    /**
     * Scale of design points for the legacy layout: 1 point is 1 dp, except in safe-zone mode,
     * where the reference device's screen is scaled uniformly to fit this one (short side to
     * short side, long side to long side, whichever is smaller, so in either orientation).
     */
    public static float getScale(boolean safeZoneMode) {
        if (!safeZoneMode) {
            return 1.0f;
        }
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();
        float deviceShort = Math.min(deviceType.getDeviceWidth(), deviceType.getDeviceHeight());
        float deviceLong = Math.max(deviceType.getDeviceWidth(), deviceType.getDeviceHeight());
        float refShort = Math.min(deviceType.getRefDeviceWidth(), deviceType.getRefDeviceHeight());
        float refLong = Math.max(deviceType.getRefDeviceWidth(), deviceType.getRefDeviceHeight());
        if (refShort <= 0 || deviceShort <= 0) {
            return 1.0f;
        }
        return Math.min(deviceShort / refShort, deviceLong / refLong);
    }
}
