package com.garsatro.now;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatro.TestSupport;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.now.activities.ProjectListActivity;
import com.garsatro.now.adapters.ProjectListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {

    private ProjectListActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        Previewer.restartProcess();
        TestSupport.useStubServer();
        TestSupport.logIn();
        mActivity = (ProjectListActivity) Previewer.launch();
        mList = mActivity.findViewById(android.R.id.list);
        TestSupport.await(() -> Previewer.position(mList, "Draft project") >= 0);
    }

    @Test
    public void listsStoresAndOpensTheAccountsProjects() {
        assertTrue(GarsaTroProjectDao.getPreviewerProjects().size() >= 2);
        int demo = Previewer.position(mList, "Demo project");
        int draft = Previewer.position(mList, "Draft project");
        View demoRow = row(demo);
        View draftRow = row(draft);
        assertEquals("Demo project", text(demoRow, R.id.list_item_project_name));
        assertTrue(text(demoRow, R.id.list_item_project_last_modified).matches("Last modified: \\w{3} \\d+, 2024 .*"));
        assertEquals(View.INVISIBLE, demoRow.findViewById(R.id.list_item_project_not_available).getVisibility());
        assertEquals(View.VISIBLE, draftRow.findViewById(R.id.list_item_project_not_available).getVisibility());
        assertEquals("not available", text(draftRow, R.id.list_item_project_not_available));
        assertEquals(Color.LTGRAY, ((ColorDrawable) draftRow.getBackground()).getColor());

        mList.performItemClick(draftRow, draft, draft);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        mList.performItemClick(demoRow, demo, demo);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TestSupport.ACCOUNT_ID, intent.getStringExtra("account"));
        assertEquals("demo", intent.getStringExtra("projectId"));
    }

    @Test
    public void refreshReloadsTheListAndNeedsAConnection() throws Exception {
        ((ProjectListAdapter) mList.getAdapter()).setProjectsList(new ArrayList<>());
        Previewer.select(mActivity, R.id.menu_refresh);
        TestSupport.await(() -> Previewer.position(mList, "Demo project") >= 0);

        shadowOf(mActivity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Previewer.select(mActivity, R.id.menu_refresh);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
