package com.garsatro.apdk.listeners;

import com.garsatro.apdk.models.AssetDownloadDTO;

/**
 * Receives the result of an asset or icon download from GarsaTroAPI.
 */
public interface IAssetListener {

    void onComplete(AssetDownloadDTO assetInfo);
}
