/*
 * Opens share links the way Android delivers them and checks the dialog that
 * ShareLinkLaunchActivity shows, along with what each choice leads to. `open` first checks that
 * the manifest routes the link to that activity. `awaitDialog` waits for the first dialog that is
 * not a progress dialog. `button` reads a dialog button's label, or null when the button is
 * hidden.
 */
package com.garsatro.apdk.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.garsatro.TestSupport;
import com.garsatro.apdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share links opened as Android opens them: a VIEW intent to ShareLinkLaunchActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    @Before
    public void setUp() {
        TestSupport.useStubServer();
    }

    private ShareLinkLaunchActivity open(String link) {
        // The BROWSABLE category is required for links opened from browsers, so resolving with it
        // also checks the manifest filter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails early if another activity, or none, claims the link.
        assertEquals(ShareLinkLaunchActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(ShareLinkLaunchActivity.class, intent).setup().get();
    }

    private AlertDialog awaitDialog() throws Exception {
        // ProgressDialog extends AlertDialog, so the loading dialog would pass the first test
        // alone; the second makes the wait skip it.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String button(AlertDialog dialog, int which) {
        View button = dialog.getButton(which);
        // Returning null for a hidden button lets tests assert that a choice is not offered.
        return button.getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : null;
    }

    @Test
    public void linkOffersProjectAndOpens() throws Exception {
        ShareLinkLaunchActivity activity = open("garsatro://share/demo");
        AlertDialog dialog = awaitDialog();
        assertEquals("Demo project", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.share_button_create_shortcut), button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.share_button_open), button(dialog, AlertDialog.BUTTON_NEUTRAL));
        assertEquals(activity.getString(R.string.share_button_cancel), button(dialog, AlertDialog.BUTTON_NEGATIVE));

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click's handler may post work, so the main looper runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TestSupport.ACCOUNT_ID, started.getStringExtra("account"));
        assertEquals("demo", started.getStringExtra("projectId"));
        // Shared links open the released project, unlike list taps, which pass isReleased=false.
        assertTrue(started.getBooleanExtra("isReleased", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWithoutLayoutForThisDeviceOnlyCancels() throws Exception {
        ShareLinkLaunchActivity activity = open("garsatro://share/tabletonly");
        AlertDialog dialog = awaitDialog();
        // The message names the device type the project lacks a layout for, here "Phone".
        assertEquals(String.format(activity.getString(R.string.share_error_not_available), "Phone"),
                shadowOf(dialog).getMessage().toString());
        assertEquals(null, button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals(null, button(dialog, AlertDialog.BUTTON_NEUTRAL));
        assertEquals(activity.getString(R.string.share_button_cancel), button(dialog, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void unreadableLinkEndsWithToast() throws Exception {
        // A link of another shape fails to load: a toast is shown, the activity finishes and
        // nothing is started.
        ShareLinkLaunchActivity activity = open("garsatro://project/acc1");
        assertEquals(activity.getString(R.string.share_error_loading_project), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
