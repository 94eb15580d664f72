/*
 * Builds a video layer whose playback needs two events that can come in either order: the asset's
 * local path from an async fetch, and the page being entered. mVideoSet and mOnPage record each
 * side, and whichever comes second starts playback when autoplay is on. Leaving the page, or an
 * activity-paused broadcast, pauses the view. Releasing memory stops playback and sets mReleased,
 * so a fetch that finishes later is ignored.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.MediaUtils;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a video asset of the project (the layer's path) with playback controls. The layer's JSON
 * text may set "autoplay" (start when the page is entered) and "loop".
 */
public class APVideoLayer extends APLayer {
    private static final String TAG = "APVideoLayer";

    private boolean mAutoplay;
    private boolean mLoop;
    private boolean mOnPage;
    /**
     * True only between a fetch that gave a path and onReleaseMemory.
     */
    private boolean mVideoSet;
    /**
     * Never cleared in this class, so a layer stays released for the rest of its life.
     */
    private boolean mReleased;

    public APVideoLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        // parseOptions gives an empty object, not null, for missing or bad text, so both options
        // then default to false.
        JSONObject options = parseOptions(layerDataSource.getText());
        mAutoplay = options.optBoolean("autoplay", false);
        mLoop = options.optBoolean("loop", false);

        final VideoView videoView = new VideoView(context);
        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The looping flag can only be set on the MediaPlayer once it is prepared, and
                // that happens only after setVideoPath in the fetch callback.
                mediaPlayer.setLooping(mLoop);
            }
        });
        // Touches go to the video view itself, which shows and hides its controls.
        setViewWithoutListeners(videoView);

        // The asset is fetched and copied to a playable file off the main thread.
        MediaUtils.getMediaAsync(context, layerDataSource.getPath(), new MediaUtils.MediaUtilsCallback() {
            @Override
            public void onComplete(String mediaUrl) {
                // A result that arrives after onReleaseMemory is dropped, so a stopped view never
                // gets a new path.
                if (mReleased) {
                    return;
                }
                if (mediaUrl == null) {
                    if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Video asset not available");
                    return;
                }
                videoView.setVideoPath(mediaUrl);
                mVideoSet = true;
                // Starts here only if the page was entered before the fetch finished; otherwise
                // didEnterPage starts it later.
                if (mOnPage && mAutoplay) {
                    videoView.start();
                }
            }
        });
    }

    /**
     * Parses the layer's JSON options; missing or unparseable text gives no options.
     */
    static JSONObject parseOptions(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Could not parse layer options", e);
            }
        }
        return new JSONObject();
    }

    @Override
    public void didEnterPage() {
        mOnPage = true;
        // While the fetch is still running this does nothing, but mOnPage is now true, so
        // onComplete will start playback.
        if (mVideoSet && mAutoplay) {
            ((VideoView) mView).start();
        }
    }

    @Override
    public void willLeavePage() {
        mOnPage = false;
        if (mView != null) {
            ((VideoView) mView).pause();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The base class handles the intent first; this layer then also pauses on the
        // activity-paused action.
        if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction()) && mView != null) {
            ((VideoView) mView).pause();
        }
    }

    @Override
    protected void onReleaseMemory() {
        if (mView != null) {
            ((VideoView) mView).stopPlayback();
        }
        // Clearing this stops a later didEnterPage from calling start on the stopped view.
        mVideoSet = false;
        mReleased = true;
    }
}
