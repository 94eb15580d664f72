package com.garsatro.apdk.jsapi;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.os.Process;
import android.support.v4.media.MediaBrowserServiceCompat;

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

import java.util.concurrent.TimeUnit;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Streaming audio started by a page script: the stub's two-entry playlist plays through StreamingAudioService. */
@RunWith(RobolectricTestRunner.class)
public class StreamingAudioTest extends EmbedApiBase {
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private NotificationManager mNotifications;

    @Before
    public void bindService() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // what the system does when MediaBrowser binds the service
        StreamingAudioService service = Robolectric.buildService(StreamingAudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingAudioService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Robolectric has no media session service; as the system does, relay controller calls
        // (play(pkg, ...)) to the session's callbacks (onPlay(pkg, pid, uid, ...)) and the
        // session's metadata to its controller
        MediaSessionCompat compat = StreamingAudioService.getMediaSession();
        MediaSession session = (MediaSession) compat.getMediaSession();
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        replace(session.getSessionToken(), "mBinder", (proxy, method, args) -> relay(callbacks, method, args));
        ShadowMediaController controller = shadowOf((MediaController) compat.getController().getMediaController());
        replace(session, "mBinder", (proxy, method, args) -> {
            if (method.getName().equals("setMetadata")) controller.setMetadata((MediaMetadata) args[0]);
            return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
        });
    }

    private static void replace(Object owner, String field, InvocationHandler handler) {
        Class<?> type = ReflectionHelpers.getField(owner, field).getClass().getInterfaces()[0];
        ReflectionHelpers.setField(owner, field, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object relay(Object callbacks, Method method, Object[] args) throws Exception {
        String name = "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
        for (Method target : callbacks.getClass().getMethods()) {
            if (target.getName().equals(name) && args != null && target.getParameterCount() == args.length + 2) {
                Object[] all = new Object[args.length + 2];
                all[0] = args[0];
                all[1] = Process.myPid();
                all[2] = Process.myUid();
                System.arraycopy(args, 1, all, 3, args.length - 1);
                return target.invoke(callbacks, all);
            }
        }
        return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
    }

    private void assertPlaying(String entry) {
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        assertEquals(DataSource.toDataSource(mServer + "/v1/media/radio/" + entry), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(1, shadowOf(mNotifications).size());
    }

    private void play() throws Exception {
        call("streamingAudioPlay", "{\"url\":\"" + mServer + "/v1/media/radio/playlist.ini\"}", 1);
        TestSupport.await(() -> !mPlayers.isEmpty() && mPlayers.get(mPlayers.size() - 1).isPlaying());
        assertPlaying("tone-440.wav");
    }

    @Test
    public void entriesPlayInOrderUntilStopped() throws Exception {
        play();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertPlaying("tone-660.wav");
        call("streamingAudioIsPlaying", "", 2);
        assertTrue(answer(2).getBoolean("isPlaying"));

        call("streamingAudioStop", "", 3);
        assertEquals(0, answer(3).length());
        assertEquals(0, shadowOf(mNotifications).size());
        call("streamingAudioIsPlaying", "", 4);
        assertFalse(answer(4).getBoolean("isPlaying"));
    }

    @Test
    public void endOfListEndsPlaying() throws Exception {
        play();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(0, shadowOf(mNotifications).size());
        call("streamingAudioIsPlaying", "", 5);
        assertFalse(answer(5).getBoolean("isPlaying"));
    }
}
