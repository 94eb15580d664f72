/*
 * Shows the signed-in user's project list and handles the action bar menu. onCreate checks the
 * session's account ID first. With no account it sends the user to LoginActivity and finishes, so
 * the list fragment is never created. Otherwise it records the login with analytics and adds a
 * ProjectListFragment for that account. The list is refreshed quietly on every start, and again by
 * the menu actions that change dev mode, the API host or the refresh request. The refresh menu
 * item can be swapped for a progress spinner through setRefreshActionButtonState.
 */
package com.garsatro.now.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.GarsaTroActivity;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.ReachabilityManager;
import com.garsatro.now.R;
import com.garsatro.now.fragments.AboutDialogFragment;
import com.garsatro.now.fragments.DevConfig;
import com.garsatro.now.fragments.ProjectListFragment;

public class ProjectListActivity extends GarsaTroActivity {

    private static final String TAG = ProjectListActivity.class.getSimpleName();

    /**
     * Stays null when onCreate redirected to login, and refresh checks for null, so the onStart
     * that still follows a redirect does nothing.
     */
    private ProjectListFragment mProjectListFragment;
    /**
     * Assigned in onCreateOptionsMenu; the dev mode handler set from the About dialog uses it, so
     * the menu must exist before that dialog toggles dev mode.
     */
    private MenuItem mDevConfigMenuItem;
    /**
     * Null until the options menu is built, and setRefreshActionButtonState ignores calls made
     * before then.
     */
    private MenuItem mRefreshMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make sure we are logged in or force the user back into the login activity for a new login
        GarsaTroSession garsaTroSession = GarsaTroSession.getInstance();
        String accountId = garsaTroSession.getAccountId();
        // A null and an empty account ID both count as not logged in.
        if ((accountId == null) || (accountId.equals(""))) {
            Log.e(TAG, "No account, not logged in");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Finishing removes this activity from the back stack, so Back from the login screen
            // does not return to an empty list.
            finish();
        } else {
            // Track the login event with GarsaTro's analytics, now that we've confirmed we're logged in
            AnalyticsTracker.getInstance().didLogin(garsaTroSession.getEmail(), garsaTroSession.getAccountId(), garsaTroSession.getMixPanelId());

            setTitle(R.string.project_list_title);
            setContentView(R.layout.activity_project_list);
            mProjectListFragment = ProjectListFragment.newInstance(accountId);
            FragmentManager fm = getSupportFragmentManager();
            // The fragment is built with the account ID checked above, and the rest of this
            // activity refreshes through this reference.
            fm.beginTransaction().add(R.id.app_list_fragment_container, mProjectListFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Passing false means a start without a network connection only logs a warning and shows
        // no toast.
        refresh(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_project_list, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);

        mDevConfigMenuItem = menu.findItem(R.id.menu_dev_mode);

        // The dev config item is hidden unless the session is already in dev mode; the About
        // dialog's handler can show it later.
        if(!GarsaTroSession.getInstance().isDevMode()) {
            mDevConfigMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_about: {
                FragmentManager fm = getSupportFragmentManager();
                AboutDialogFragment about = new AboutDialogFragment();
                about.show( fm, "fragment_about" );
                // The handler is attached after show(). It shows or hides the dev config item to
                // match the new mode, and it also reloads the list when dev mode is switched off.
                about.setDevModeChangeHandler(new AboutDialogFragment.DevModeChangeHandler() {
                    @Override
                    public void onDevModeChange(boolean isDevModeOn) {
                        mDevConfigMenuItem.setVisible(isDevModeOn);
                        if (!isDevModeOn) {
                            refresh(true);
                        }
                    }
                });
                break;
            }

            case R.id.menu_dev_mode: {
                FragmentManager fm = getSupportFragmentManager();
                DevConfig devConfig = new DevConfig();
                // A changed API host means the current list may come from the wrong server, so the
                // list is reloaded with a toast if offline.
                devConfig.setApiHostHandler(new DevConfig.ChangeApiHostHandler() {
                    @Override
                    public void onApiHostChanged() {
                        refresh(true);
                    }
                });
                devConfig.show( fm, "fragment_dev_config" );
                break;
            }

            case R.id.menu_refresh: {
                // A user-requested refresh passes true, so the user sees a toast when there is no
                // connection.
                refresh(true);
                break;
            }

            case R.id.menu_select_layout_strategy: {
                // Option 0 (legacy) is preselected unless the stored strategy is exactly
                // "stretch"; null or any other value also selects legacy.
                int selectedIndex = 0;
                String layoutStrategy = GarsaTroSession.getInstance().getLayoutStrategy();
                if ("stretch".equals(layoutStrategy)) {
                    selectedIndex = 1;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.menu_select_layout_strategy)
                        .setSingleChoiceItems(new CharSequence[] {
                                              getString(R.string.layout_strategy_legacy),
                                              getString(R.string.layout_strategy_stretch)
                                              }, selectedIndex, new DialogInterface.OnClickListener() {
                    // The index follows the order of the two-item array above. A choice only
                    // stores the strategy in the session and does not refresh the list.
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) { // Legacy
                            GarsaTroSession.getInstance().setLayoutStrategy("legacy");
                        } else if (item == 1) { // Stretch
                            GarsaTroSession.getInstance().setLayoutStrategy("stretch");
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }

            case R.id.menu_clear_cache: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.clearing_cache)
                        .setMessage(R.string.are_you_sure_you_want_to_proceed)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After clearing the cache, a fresh copy of this activity is started and
                        // the current one finished, so the list is rebuilt from scratch.
                        APDK.getInstance().clearCache();
                        Intent intent = new Intent(ProjectListActivity.this, ProjectListActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }

            case R.id.menu_log_out: {
                // The session is cleared before the login screen starts, and finishing keeps Back
                // from reopening the project list.
                APDK.getInstance().logout();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            }

            default: {
                // Any unhandled item goes to the superclass, and its result is returned instead of
                // true.
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

        /**
         * The flag is true for user-triggered refreshes and false from onStart. Nothing happens
         * while the fragment is null, and the fragment is only asked to reload when a connection
         * is reported.
         */
        private void refresh(boolean showToastIfNoConnection) {
            if (mProjectListFragment != null) {
                // check if we have an active connection
                boolean isConnected = ReachabilityManager.isConnectionAvailable(getApplicationContext());

                if (!isConnected) {
                    if( Log.isLoggable( TAG, Log.WARN ) ) {
                        Log.w(TAG, "No active network connection detected.");
                    }
                    if (showToastIfNoConnection) {
                        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProjectListFragment.refreshProjectList();
                }
            }
        }

        /**
         * True replaces the refresh icon with the indeterminate_progress layout; false clears the
         * action view so the normal icon returns.
         */
        public void setRefreshActionButtonState(boolean refreshing) {
            if (mRefreshMenuItem != null) {
                if (refreshing) {
                    MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.indeterminate_progress);
                } else {
                    MenuItemCompat.setActionView(mRefreshMenuItem, null);
                }
            }
        }
}
