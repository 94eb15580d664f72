package com.garsatro.now;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatro.TestSupport;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.now.activities.LoginActivity;
import com.garsatro.now.activities.ProjectListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewerMenuTest {

    private String mStubUrl;

    @Before
    public void setUp() throws Exception {
        Previewer.restartProcess();
        mStubUrl = TestSupport.useStubServer();
        TestSupport.logIn();
    }

    @Test
    public void aboutShowsTheBuildAndSevenQuickTapsToggleDevMode() throws Exception {
        FragmentActivity activity = (FragmentActivity) Previewer.launch();
        Menu menu = Previewer.menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_about));
        Dialog about = dialog(activity, "fragment_about");
        assertEquals("1.0", text(about, R.id.about_version));
        assertEquals("1", text(about, R.id.about_build));
        assertEquals("Phone", text(about, R.id.about_device_type));

        View content = (View) about.findViewById(R.id.about_version).getParent().getParent();
        tap(content, 6);
        assertTrue(GarsaTroSession.getInstance().isDevMode());
        tap(content, 1);
        assertFalse(GarsaTroSession.getInstance().isDevMode());
        assertFalse(menu.findItem(R.id.menu_dev_mode).isVisible());
        tap(content, 7);
        assertTrue(GarsaTroSession.getInstance().isDevMode());
        assertTrue(menu.findItem(R.id.menu_dev_mode).isVisible());
        Thread.sleep(600); // seven quick taps after a pause (the dialog reads the real clock)
        tap(content, 7);
        assertFalse(GarsaTroSession.getInstance().isDevMode());
    }

    @Test
    public void devConfigChangesTheApiHostAndReloadsTheList() throws Exception {
        GarsaTroSession.getInstance().setApiHost("http://127.0.0.1:1"); // nothing answers there
        FragmentActivity activity = (FragmentActivity) Previewer.launch();
        ListView list = activity.findViewById(android.R.id.list);
        Previewer.select(activity, R.id.menu_dev_mode);
        AlertDialog devConfig = (AlertDialog) dialog(activity, "fragment_dev_config");
        EditText host = (EditText) shadowOf(devConfig).getView();
        assertEquals("http://127.0.0.1:1", host.getText().toString());
        assertEquals(-1, Previewer.position(list, "Demo project"));

        host.setText(mStubUrl);
        devConfig.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mStubUrl, GarsaTroSession.getInstance().getApiHost());
        TestSupport.await(() -> Previewer.position(list, "Demo project") >= 0);
    }

    @Test
    public void layoutStrategyChoiceIsStored() throws Exception {
        Activity activity = Previewer.launch();
        shadowOf(Previewer.select(activity, R.id.menu_select_layout_strategy)).clickOnItem(1);
        Previewer.restartProcess();
        assertEquals("stretch", GarsaTroSession.getInstance().getLayoutStrategy());
    }

    @Test
    public void clearCacheEmptiesStoredProjectsAndRestartsTheList() throws Exception {
        Activity activity = Previewer.launch();
        TestSupport.await(() -> !GarsaTroProjectDao.getPreviewerProjects().isEmpty());
        Previewer.select(activity, R.id.menu_clear_cache).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<?> stored = GarsaTroProjectDao.getPreviewerProjects();
        assertTrue(stored == null || stored.isEmpty());
        assertTrue(activity.isFinishing());
        Previewer.next(activity, ProjectListActivity.class);
    }

    @Test
    public void logOutReturnsToLogInAndARestartStaysLoggedOut() throws Exception {
        Activity activity = Previewer.launch();
        Previewer.select(activity, R.id.menu_log_out);
        assertTrue(activity.isFinishing());
        Previewer.next(activity, LoginActivity.class);
        assertNull(GarsaTroSession.getInstance().getAccountId());

        Previewer.restartProcess();
        Activity launcher = Previewer.launch();
        assertTrue(launcher.isFinishing());
        Previewer.next(launcher, LoginActivity.class);
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
    }
}
