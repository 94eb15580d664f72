package com.garsatro.apdk.data;

import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.GarsaTroProject;

/**
 * Looks up the assets a project lists.
 */
public class AssetDao {

    /**
     * The project's asset with that path; null when the project is null or doesn't list it.
     */
    public static Asset getAsset(String path, GarsaTroProject project) {
        if (path == null || project == null) {
            return null;
        }
        for (Asset asset : project.getAssets()) {
            if (path.equals(asset.getPath())) {
                return asset;
            }
        }
        return null;
    }

    /**
     * The name an asset is stored under in the download library: unique per account and path,
     * and usable as a file name (characters other than letters, digits, '.', '-' become '_').
     */
    public static String getUniqueAssetId(String accountId, Asset asset) {
        return (accountId + "_" + asset.getPath()).replaceAll("[^A-Za-z0-9.\\-]", "_");
    }
}
