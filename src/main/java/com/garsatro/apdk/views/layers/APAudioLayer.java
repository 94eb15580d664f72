/*
 * Plays an audio asset behind a play/pause image button, fetching the media location
 * asynchronously and preparing the player in the background. Three flags coordinate the work:
 * mPrepared is set when preparation finishes, mOnPage follows the page enter and leave calls, and
 * autoplay starts only once both hold, whichever happens last. Leaving the page or an
 * activity-pause broadcast pauses playback, and onReleaseMemory frees the player.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.MediaUtils;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Plays an audio asset of the project (the layer's path); the layer shows a play/pause button.
 * The layer's JSON text may set "autoplay" (start when the page is entered) and "loop".
 */
public class APAudioLayer extends APLayer {
    private static final String TAG = "APAudioLayer";

    /**
     * Null after onReleaseMemory; the callbacks that may still arrive later check for this.
     */
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mAutoplay;
    private boolean mOnPage;

    public APAudioLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        JSONObject options = APVideoLayer.parseOptions(layerDataSource.getText());
        mAutoplay = options.optBoolean("autoplay", false);
        final boolean loop = options.optBoolean("loop", false);

        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_media_play);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before preparation finishes do nothing.
                if (mPlayer != null && mPrepared) {
                    if (mPlayer.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            }
        });
        // The button handles its own taps.
        setViewWithoutListeners(button);

        mPlayer = new MediaPlayer();
        MediaUtils.getMediaAsync(context, layerDataSource.getPath(), new MediaUtils.MediaUtilsCallback() {
            @Override
            public void onComplete(String mediaUrl) {
                // The asset lookup can finish after the layer has been released; the player is
                // then gone and nothing is set up.
                if (mPlayer == null) {
                    return;
                }
                if (mediaUrl == null) {
                    if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Audio asset not available");
                    return;
                }
                try {
                    mPlayer.setDataSource(mediaUrl);
                    mPlayer.setLooping(loop);
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // This covers the page being entered before preparation finished;
                            // didEnterPage covers the opposite order.
                            mPrepared = true;
                            if (mOnPage && mAutoplay) {
                                play();
                            }
                        }
                    });
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // A looping player doesn't report completion, so this resets the icon
                            // only when a non-looping play ends.
                            showPlaying(false);
                        }
                    });
                    // prepareAsync returns at once; playback waits for onPrepared.
                    mPlayer.prepareAsync();
                } catch (IOException | IllegalStateException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Cannot play audio asset", e);
                }
            }
        });
    }

    private void play() {
        mPlayer.start();
        showPlaying(true);
    }

    private void pause() {
        // pause also runs on leaving the page when nothing plays, so the player state is checked
        // before pausing and the icon is reset either way.
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        showPlaying(false);
    }

    private void showPlaying(boolean playing) {
        if (mView != null) {
            ((ImageButton) mView).setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void didEnterPage() {
        mOnPage = true;
        // Starts playback only if preparation already finished; otherwise onPrepared starts it.
        if (mPrepared && mAutoplay) {
            play();
        }
    }

    @Override
    public void willLeavePage() {
        mOnPage = false;
        pause();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // This check runs whatever the layerId extra is, so every audio layer pauses when the
        // activity pauses.
        if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
            pause();
        }
    }

    @Override
    protected void onReleaseMemory() {
        if (mPlayer != null) {
            // Nulling the player after release makes a pending asset callback stop early.
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }
}
