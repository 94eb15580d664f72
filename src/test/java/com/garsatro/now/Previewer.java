package com.garsatro.now;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.now.activities.ProjectListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The previewer's tests start it as a user does: from the launcher, through its menu. */
final class Previewer {

    private Previewer() {
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    static Activity launch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ProjectListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProjectListActivity.class, intent).setup().get();
    }

    /** Starts the activity that the given one started last, with the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new app process: the session singleton is read again from the stored preferences. */
    static void restartProcess() throws Exception {
        Field instance = GarsaTroSession.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        GarsaTroSession.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The options menu as the action bar builds it. */
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps an options-menu item; returns the alert dialog it opened, if any. */
    static AlertDialog select(Activity activity, int itemId) {
        ShadowAlertDialog.reset();
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The list's adapter position of the project with this name, -1 if not listed. */
    static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.garsatro.apdk.models.GarsaTroProject) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
}
