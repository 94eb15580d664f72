/*
 * Resolves a named media asset of the current project through GarsaTroAPI. It then copies the
 * stored file that APDL finds into the app's external cache directory under the asset name and
 * yields the copy's absolute path. getMedia gives that path back directly, while getMediaAsync
 * runs it off the main thread and hands the result to a MediaUtilsCallback. playSoundResource
 * plays a raw resource with a MediaPlayer that releases itself.
 */
package com.garsatro.apdk.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;

import java.io.File;
import java.io.IOException;

public class MediaUtils {

    private static final String TAG = "MediaUtils";
    
    @Nullable
    public static String getMedia(final Context context, final String asset) {

        final GarsaTroProject project = APDK.getInstance().getProject();
        // A one-element array lets the anonymous listener write the path back to this method; it
        // is only filled if onComplete runs before getAsset returns, otherwise null is returned.
        final String[] audioFile = {null};

        GarsaTroAPI.getInstance().getAsset(project, asset, true, new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO assetInfo) {
                if (assetInfo.isError()) {
                    if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Error getting media " + assetInfo.getAssetError());
                } else {

                    String assetPath = APDL.getInstance().getStoredAssetPath(assetInfo.getAssetName(), assetInfo.getAssetVersion());

                    if (TextUtils.isEmpty(assetPath)) {
                        if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Cannot access the asset path");
                    } else {

                        File file = new File(assetPath);
                        // The copy is named after the asset inside the external cache directory,
                        // so repeated calls for the same asset target the same file.
                        File copy = new File(context.getExternalCacheDir() + File.separator + asset);

                        try {
                            FileHelper.copyFileUsingStream(file, copy);
                        } catch (IOException e) {
                            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Error copying media file", e);
                            // On a failed copy the method returns before the path is set, so the
                            // caller gets null.
                            return;
                        }

                        audioFile[0] = copy.getAbsolutePath();
                    }
                }
            }
        });

        return audioFile[0];
    }

    public static void getMediaAsync(final Context context, final String asset, final MediaUtilsCallback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // getMedia runs on the background thread, while onPostExecute runs on the main
                // thread, so the callback is always invoked on the main thread.
                return getMedia(context, asset);
            }

            @Override
            protected void onPostExecute(String result) {
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        };
        task.execute();
    }

    public static void playSoundResource(Context context,
                                         @RawRes int soundResourceId) {

        // MediaPlayer.create returns null when the resource cannot be opened or prepared, which
        // the branch below handles.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundResourceId);

        if (mediaPlayer == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot create media player");
            }
        } else {

            // The player is released when the sound ends, or fails, since an error ends in
            // completion too.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error playing sound", e);
                }
                // Playback never began, so no completion event will release the player; it must be
                // released here.
                mediaPlayer.release();
            }
        }
    }


    public interface MediaUtilsCallback {
        void onComplete(String mediaUrl);
    }
}
