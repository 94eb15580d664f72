package com.garsatro.apdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garsatro.TestSupport;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages delivered to GCMIntentService as Android delivers them (the RECEIVE intent). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.useStubServer();
        TestSupport.logIn();
    }

    private void deliver(String from, String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", from);
        intent.putExtra("accountId", TestSupport.ACCOUNT_ID);
        intent.putExtra("appId", "regions");
        intent.putExtra("apPageId", "offers");
        intent.putExtra("name", "Regions project");
        if (message != null) {
            intent.putExtra("message", message);
        }
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messageFromSenderOpensProjectAtItsPage() throws Exception {
        deliver(mContext.getString(R.string.gcm_sender_id), "New offers today");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Regions project", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New offers today", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent intent = intents[intents.length - 1];
        assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TestSupport.ACCOUNT_ID, intent.getStringExtra("account"));
        assertEquals("regions", intent.getStringExtra("projectId"));
        assertEquals("offers", intent.getStringExtra("pageId"));

        final ProjectActivity opened = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        TestSupport.await(() -> "offers".equals(opened.getCurrentPageId()));
    }

    @Test
    public void messageWithoutTextOrFromAnotherSenderPostsNothing() {
        deliver(mContext.getString(R.string.gcm_sender_id), null);
        deliver("another-sender", "New offers today");
        assertTrue(notifications().isEmpty());
    }
}
