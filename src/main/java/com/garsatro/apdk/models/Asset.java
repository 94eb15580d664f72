package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * A file of a project: its project-relative path and version.
 */
public class Asset {

    @SerializedName("path")
    private String mPath;
    @SerializedName("version")
    private int mVersion;

    public Asset() {
    }

    public Asset(String path, int version) {
        mPath = path;
        mVersion = version;
    }

    public String getPath() {
        return mPath;
    }

    public int getVersion() {
        return mVersion;
    }
}
