/*
 * Tests StreamingAudioService as a page script and other media-session clients control it, with
 * the test setup doing what the system would. Setup records each MediaPlayer the shadow creates,
 * gives every source a 500 ms duration, binds the service's browser interface and replaces two
 * binders of the session with proxies. One proxy forwards controller calls to the session's
 * callback stub with the caller's pid and uid inserted; the other copies session metadata to the
 * controller's shadow. Tests then check which stub URL the newest player is set to, whether it
 * plays and how many notifications are shown.
 */
package com.garsatro.apdk.jsapi;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.garsatro.TestSupport;
import com.garsatro.apdk.services.StreamingAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A page script streams the stub's two-entry playlist through StreamingAudioService. */
@RunWith(RobolectricTestRunner.class)
public class StreamingAudioTest extends EmbedApiBase {
    /**
     * Every player created, in creation order; the last one is taken as the current player.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private NotificationManager mNotifications;
    private StreamingAudioService mService;

    @Before
    public void bindService() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // Each source lasts 500 ms, so idling 500 ms ends the first playlist entry and 1100 ms
        // passes both entries of the two-entry list.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        mNotifications = app.getSystemService(NotificationManager.class);
        // the system's part: bind MediaBrowser to the service; relay controller calls (play(pkg, ...))
        // to the session callbacks (onPlay(pkg, pid, uid, ...)) and session metadata to its controller
        mService = Robolectric.buildService(StreamingAudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingAudioService.class),
                mService.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaSessionCompat compat = StreamingAudioService.getMediaSession();
        MediaSession session = (MediaSession) compat.getMediaSession();
        // The session's callback stub, whose on... methods receive the forwarded controller calls.
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        ShadowMediaController controller = shadowOf((MediaController) compat.getController().getMediaController());
        replace(session.getSessionToken(), (proxy, method, args) -> {
            for (Method target : callbacks.getClass().getMethods()) {
                // A controller call matches the callback named "on" plus its name, case ignored,
                // that takes two more parameters; pid and uid go right after the first argument,
                // e.g. (pkg, id, extras) becomes (pkg, pid, uid, id, extras).
                if (target.getName().equalsIgnoreCase("on" + method.getName()) && target.getParameterCount() == args.length + 2) {
                    List<Object> all = new ArrayList<>(Arrays.asList(args));
                    all.addAll(1, Arrays.asList(Process.myPid(), Process.myUid()));
                    return target.invoke(callbacks, all.toArray());
                }
            }
            // Calls with no matching callback do nothing and return the default of their return
            // type: null, zero or false.
            return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
        });
        replace(session, (proxy, method, args) -> {
            // Only setMetadata is passed on; every other call to the session binder is dropped and
            // returns the default value.
            if (method.getName().equals("setMetadata")) controller.setMetadata((MediaMetadata) args[0]);
            return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
        });
    }

    private static void replace(Object owner, InvocationHandler handler) {
        // Swaps owner's mBinder field for a dynamic proxy of the first interface its current value
        // implements, so every call on it goes to handler; owner needs such a field and the value
        // must implement at least one interface.
        Class<?> type = ReflectionHelpers.getField(owner, "mBinder").getClass().getInterfaces()[0];
        ReflectionHelpers.setField(owner, "mBinder", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /**
     * The newest player must be set to the named entry under the stub's radio path, be playing,
     * and exactly one notification must be shown.
     */
    private void assertPlaying(String entry) {
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        assertEquals(DataSource.toDataSource(mStubUrl + "/v1/media/radio/" + entry), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(1, shadowOf(mNotifications).size());
    }

    private void play() throws Exception {
        call("streamingAudioPlay", "{\"url\":\"" + mStubUrl + "/v1/media/radio/playlist.ini\"}", 1);
        // Waits until a player exists and the newest one reports playing, then checks it holds the
        // playlist's first entry.
        TestSupport.await(() -> !mPlayers.isEmpty() && mPlayers.get(mPlayers.size() - 1).isPlaying());
        assertPlaying("tone-440.wav");
    }

    @Test
    public void entriesPlayInOrderUntilStopped() throws Exception {
        play();
        // Advancing by the first entry's 500 ms makes the second entry the one playing.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertPlaying("tone-660.wav");
        call("streamingAudioIsPlaying", "", 2);
        assertTrue(answer(2).getBoolean("isPlaying"));

        call("streamingAudioStop", "", 3);
        // Stop answers an empty object and removes the notification.
        assertEquals(0, answer(3).length());
        assertEquals(0, shadowOf(mNotifications).size());
        call("streamingAudioIsPlaying", "", 4);
        assertFalse(answer(4).getBoolean("isPlaying"));
        play(); // again from the first entry
    }

    @Test
    public void endOfListEndsPlaying() throws Exception {
        play();
        // 1100 ms is longer than the two 500 ms entries together, so the list has ended.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(0, shadowOf(mNotifications).size());
        call("streamingAudioIsPlaying", "", 5);
        assertFalse(answer(5).getBoolean("isPlaying"));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // At the end of the list, audio focus is given up with the service itself as the focus
        // listener.
        assertSame(mService, shadowOf(audio).getLastAbandonedAudioFocusListener());
        play(); // again from the first entry
    }

    /** A client's controls, as a media button or another app would use them. */
    private static MediaControllerCompat.TransportControls controls() throws Exception {
        // Builds a new controller over the service's session token on each call, as a separate
        // client would.
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                StreamingAudioService.getMediaSession().getSessionToken()).getTransportControls();
    }

    @Test
    public void otherClientsPlayAndDestroyWhilePlaying() throws Exception {
        // a media button's play before any playlist: no notification (starting the empty player
        // fails as on a device)
        shadowOf(mPlayers.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controls().play();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(mNotifications).size());

        // during the second entry, another client's playlist starts at its own first entry
        play();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Bundle extras = new Bundle();
        // Another client's playlist, passed as a string list under "playlist" with the media id
        // "playlistInExtras", holds only the second tone.
        extras.putStringArrayList("playlist", new ArrayList<>(Arrays.asList(mStubUrl + "/v1/media/radio/tone-660.wav")));
        controls().playFromMediaId("playlistInExtras", extras);
        ShadowLooper.idleMainLooper();
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        // The newest player now holds that client's single entry, even though a playlist was
        // already playing.
        assertEquals(DataSource.toDataSource(mStubUrl + "/v1/media/radio/tone-660.wav"), shadowOf(player).getDataSource());

        mService.onDestroy();
        // Destroying the service leaves the current player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
