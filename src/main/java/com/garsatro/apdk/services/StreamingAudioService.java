/*
 * Streams a list of URLs in the background through one MediaPlayer, driven by a MediaSessionCompat
 * that is kept in a static field so the app can reach it. onCreate builds the player and the
 * session. Media button intents that arrive through onStartCommand are routed into the session,
 * whose callback handles play, stop and play-from-media-id. A client first calls playFromMediaId
 * with "playlistInExtras" and a "playlist" string list, which prepares the first URL. It then
 * calls play, which requests audio focus, posts the notification and starts the player. The
 * completion listener prepares and starts each next entry, and after the last one it releases the
 * player and the audio focus.
 */
package com.garsatro.apdk.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.util.NotificationsHelper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Provides the infrastructure to stream audio in the background. Shows media controls in device's
 * notifications screen.
 */

public class StreamingAudioService
        extends MediaBrowserServiceCompat
        implements AudioManager.OnAudioFocusChangeListener {


    /**
     * The field is static so that getMediaSession and the static showPlayingNotification can use
     * it outside an instance. It is replaced each time onCreate runs.
     */
    private static MediaSessionCompat mMediaSession;
    private MediaSessionCompat.Callback mMediaSessionCallback;

    private static final String TAG = "StreamingAudioService";

    @Nullable
    private MediaPlayer mMediaPlayer;
    /**
     * Id of the most recently posted notification, where 0 means none is showing.
     * deleteNotification resets it to 0.
     */
    private static int notificationId;

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only this app's own package gets a browse root. Returning null to any other package
        // makes MediaBrowserServiceCompat refuse its connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // There is nothing to browse, so every parent is answered with a null list.
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Passes media button key events, such as the notification's stop action, into the session
        // so they reach the callback.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //make sure the audio player is initialized
        initMediaPlayer();

        //make sure the media session is initialized
        initMediaSession();
    }

    /**
     * Any existing player is stopped and released first, so at most one player holds resources.
     * The partial wake lock keeps the CPU running while audio plays with the screen off.
     */
    private void initMediaPlayer() {

        if (mMediaPlayer != null) {

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setVolume(1.0f, 1.0f);
    }

    private void initMediaSession() {

        // Must run before setCallback below, otherwise a null callback would be registered.
        initMediaSessionCallback();

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);

        mMediaSession = new MediaSessionCompat(getApplicationContext(), TAG, mediaButtonReceiver, null);
        mMediaSession.setCallback(mMediaSessionCallback);
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

        mMediaSession.setMediaButtonReceiver(pendingIntent);
        // Publishing the token lets connected MediaBrowser clients build a controller for this
        // session.
        setSessionToken(mMediaSession.getSessionToken());
    }

    private void initMediaSessionCallback() {

        mMediaSessionCallback = new MediaSessionCompat.Callback() {

            // Index into the current playlist. It is advanced by the completion listener and set
            // back to the first entry when the playlist stops or ends, or a new playlist arrives.
            private int mCurrentEntry = 0;
            // The list reference received last. onPlayFromMediaId compares it by identity to
            // decide whether to reset the index.
            private List<String> mPlaylist;

            @Override
            public void onPlay() {
                super.onPlay();
                // Nothing happens when focus is refused: the state, notification and player stay
                // as they were.
                if (successfullyRetrievedAudioFocus()) {

                    mMediaSession.setActive(true);
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                    // The notification only appears once onPlayFromMediaId has set the metadata.
                    // Before that, buildNotification returns null.
                    showPlayingNotification(StreamingAudioService.this, mMediaSession);

                    // Make sure the audio player is initialized
                    if (mMediaPlayer == null) {
                        initMediaPlayer();
                    }

                    // Running the mediaPlayer commands
                    mMediaPlayer.start();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                // The index is reset even when nothing is playing, so the next onPlayFromMediaId
                // with the same list starts again from its first entry.
                mCurrentEntry = 0;

                // Cleanup runs only while audio is actually playing. A player that is prepared but
                // not yet started is kept.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                    mMediaPlayer.stop();
                    setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

                    deleteNotification();

                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);

                // Only playlists passed in the extras are handled
                if ("playlistInExtras".equals(mediaId)) {

                    // Get the URL list from the extras.
                    // If nothing is there, we don't do anything.
                    final List<String> playlist = extras.getStringArrayList("playlist");
                    // A missing or empty list returns early without touching the player or the
                    // session.
                    if (playlist == null || playlist.isEmpty()) {
                        return;
                    }
                    // The completion listener passes the same list again; any other list is new.
                    if (playlist != mPlaylist) {
                        mPlaylist = playlist;
                        mCurrentEntry = 0;
                    }

                    // Get the URL at the current index
                    String urlToPlay = playlist.get(mCurrentEntry);


                    // Make sure the audio player is initialized
                    if (mMediaPlayer == null) {
                        initMediaPlayer();
                    }

                    // Set the OnCompletion listener to reset the player
                    // to the next item in the list
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Go to the next in the list and play it
                            if ((mCurrentEntry + 1) < playlist.size()) {
                                mCurrentEntry++;
                                // The recursive call resets the same player, sets the next URL and
                                // prepares it synchronously, so start() right after finds it
                                // ready.
                                onPlayFromMediaId(mediaId, extras);
                                mMediaPlayer.start();
                            } else {
                                // After the last entry the player is released and focus is given
                                // up. The next play request needs new focus and creates a new
                                // player.
                                mCurrentEntry = 0;
                                setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                                deleteNotification();
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                                abandonAudioFocus();
                            }
                        }
                    });

                    // Define actions to take if there's an error playing the URL
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Returning false makes MediaPlayer also call the completion listener,
                            // so a failed URL is treated like a finished one and playback moves to
                            // the next entry.
                            return false;
                        }
                    });

                    // The same default icon and app name are set for every URL. Setting them here
                    // is what lets buildNotification return a builder.
                    initSessionMetadata();

                    // Set the data source to the URL and prepare the player
                    try {
                        // reset() returns the player to its idle state, so setDataSource is
                        // allowed even when it was already prepared or has completed.
                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(urlToPlay);
                        // prepare() blocks the calling thread until the stream is ready. The first
                        // entry starts in onPlay, the next ones in the completion listener.
                        mMediaPlayer.prepare();
                    } catch (IOException ioException) {
                        // A failed prepare is only logged, and the player stays unprepared.
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "Error preparing media player", ioException);
                        }
                    }
                }
            }
        };
    }

    private void initSessionMetadata() {

        // Create default metadata bitmaps
        Bitmap defaultArtworkBitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_ap_launcher);

        // Create new metadata builder
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        // Add default metadata bitmaps to metadata.
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, defaultArtworkBitmap);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultArtworkBitmap);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultArtworkBitmap);

        // Add the rest of the metadata to the builder.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(R.string.app_name));
        // The subtitle is empty, and the track number and count are both fixed at 1 whatever the
        // playlist's size.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "");
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1L);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1L);

        // Set metadata to the active media session
        mMediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Returns null before the service's onCreate, and the released session after onDestroy until
     * the service is created again.
     */
    public static MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    private boolean successfullyRetrievedAudioFocus() {

        boolean result = false;

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // This service is passed as the listener, so later focus changes arrive in
            // onAudioFocusChange.
            int focusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            result = focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        return result;
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // A permanent or transient loss both stop playback completely, resetting the index and
        // releasing the player. Ducking lowers the volume to 0.3 until a GAIN restores it to 1.0.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restore full volume
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mMediaSessionCallback.onStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mMediaSessionCallback.onStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated
                // level
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        // While playing, only STOP is offered; in any other state only PLAY is offered. The
        // position is reported as unknown and the speed as 0.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_STOP);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY);
        }
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSession.setPlaybackState(playbackstateBuilder.build());
    }

    private static NotificationCompat.Builder buildNotification(Context context,
                                                                MediaSessionCompat mediaSession) {

        MediaControllerCompat mediaControllerCompat = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = mediaControllerCompat.getMetadata();
        // No playlist has set the metadata yet, so there is nothing to show.
        if (mediaMetadata == null) {
            return null;
        }
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "GarsaTroNotificationChannel");

        builder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(mediaControllerCompat.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder;
    }

    @SuppressWarnings("WeakerAccess")
    public static void showPlayingNotification(Context context, MediaSessionCompat mediaSession) {
        NotificationCompat.Builder builder = buildNotification(context, mediaSession);

        if (builder != null) {

            // This is the only action, at index 0, which setShowActionsInCompactView(0) shows in
            // the collapsed notification.
            builder.addAction(
                    new NotificationCompat.Action(
                            android.R.drawable.ic_media_pause,
                            "Stop",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(
                                    Application.getInstance(), PlaybackStateCompat.ACTION_STOP)
                    )
            );

            builder
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0)
                            .setMediaSession(mediaSession.getSessionToken())
                    )
                    .setSmallIcon(R.mipmap.ic_ap_launcher);

            // The id comes from the current time in milliseconds cast to int. Each call posts
            // under a fresh id, and only the latest one is remembered for deleteNotification.
            notificationId = (int) (new Date().getTime());

            // Runs before notify, because on Android 8 and later a notification posted to a
            // channel that doesn't exist is not shown.
            NotificationsHelper.checkOrCreateChannel(context);
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        }
    }

    private void deleteNotification() {
        // An id of 0 means nothing was posted, so no cancel is sent.
        if (notificationId != 0) {
            NotificationManagerCompat.from(this).cancel(notificationId);
        }
        notificationId = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown cancels the notification, releases the player, abandons audio focus and finally
        // releases the session, which the static field still references afterwards.
        deleteNotification();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        abandonAudioFocus();
        mMediaSession.release();
    }
}
