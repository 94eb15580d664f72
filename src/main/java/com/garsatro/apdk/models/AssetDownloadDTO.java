package com.garsatro.apdk.models;

import com.garsatro.downloadlibrary.AssetError;

/**
 * Result of an asset download: the data and content type, or the error that stopped it.
 */
public class AssetDownloadDTO {

    private final Asset mAsset;
    private final String mAssetName;
    private final int mAssetVersion;
    private final byte[] mData;
    private final String mContentType;
    private final AssetError mAssetError;

    /** A downloaded asset; assetName and assetVersion are the keys of its stored copy in APDL. */
    public AssetDownloadDTO(Asset asset, String assetName, int assetVersion, byte[] data, String contentType) {
        this(asset, assetName, assetVersion, data, contentType, null);
    }

    /** A failed download. */
    public AssetDownloadDTO(Asset asset, String assetName, int assetVersion, AssetError assetError) {
        this(asset, assetName, assetVersion, null, null, assetError);
    }

    private AssetDownloadDTO(Asset asset, String assetName, int assetVersion, byte[] data, String contentType,
                             AssetError assetError) {
        mAsset = asset;
        mAssetName = assetName;
        mAssetVersion = assetVersion;
        mData = data;
        mContentType = contentType;
        mAssetError = assetError;
    }

    public boolean isError() {
        return mAssetError != null;
    }

    public AssetError getAssetError() {
        return mAssetError;
    }

    public Asset getAsset() {
        return mAsset;
    }

    public String getAssetName() {
        return mAssetName;
    }

    public int getAssetVersion() {
        return mAssetVersion;
    }

    public byte[] getData() {
        return mData;
    }

    public String getContentType() {
        return mContentType;
    }
}
