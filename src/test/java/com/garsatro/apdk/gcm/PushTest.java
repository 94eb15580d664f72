/*
 * Sends GCM RECEIVE intents to GCMIntentService and inspects the notifications it posts and the
 * intents those notifications open. `deliver` builds one message and runs the service for it.
 * `notifications` reads the posted list from the shadow NotificationManager. `opens` finds a
 * notification by its text and returns the intent it launches.
 */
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
import static org.junit.Assert.assertNull;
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

    private void deliver(String from, String message, String appId, String pageId) {
        // This is the action Android uses to deliver GCM messages.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", from);
        intent.putExtra("accountId", TestSupport.ACCOUNT_ID);
        intent.putExtra("appId", appId);
        intent.putExtra("apPageId", pageId);
        intent.putExtra("name", "Regions project");
        // A null message leaves the extra out entirely, which is how a message without text is
        // sent.
        if (message != null) {
            intent.putExtra("message", message);
        }
        // Each delivery builds a fresh service, creates it and gives it a single start command
        // with id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The intent that the notification with this text opens. */
    private Intent opens(String text) {
        for (Notification notification : notifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
                // A PendingIntent built from several intents opens the last one on top of the
                // rest, so the last is the one aimed at the project.
                return intents[intents.length - 1];
            }
        }
        // Fails the test when no notification carries this text.
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void messageFromSenderOpensProjectAtItsPage() throws Exception {
        deliver(mContext.getString(R.string.gcm_sender_id), "New offers today", "regions", "offers");
        deliver(mContext.getString(R.string.gcm_sender_id), "Demo changed", "demo", null); // the first stays shown

        // Two entries show that the second message was added, not replacing the first.
        assertEquals(2, notifications().size());
        assertEquals("Regions project", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent other = opens("Demo changed");
        assertEquals("demo", other.getStringExtra("projectId"));
        // A message sent without apPageId gives an intent with no pageId.
        assertNull(other.getStringExtra("pageId"));
        Intent intent = opens("New offers today");
        assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TestSupport.ACCOUNT_ID, intent.getStringExtra("account"));
        assertEquals("regions", intent.getStringExtra("projectId"));
        assertEquals("offers", intent.getStringExtra("pageId"));

        // Launching with the notification's own intent checks that it really opens the pushed
        // page.
        final ProjectActivity opened = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        TestSupport.await(() -> "offers".equals(opened.getCurrentPageId()));
    }

    @Test
    public void messageWithoutTextOrFromAnotherSenderPostsNothing() {
        // One message lacks text and one comes from an unknown sender; neither may post anything.
        deliver(mContext.getString(R.string.gcm_sender_id), null, "regions", "offers");
        deliver("another-sender", "New offers today", "regions", "offers");
        assertTrue(notifications().isEmpty());
    }
}
