/*
 * Shows one account's projects in a list and opens the one the user taps. newInstance puts the
 * account id in the fragment arguments, and onAttach reads it back. onActivityCreated then fills
 * the list from locally stored previewer projects and handles item clicks. refreshProjectList
 * fetches the project list from the network, replaces the stored previewer projects with the
 * result and pushes it into the same adapter. Both network callbacks do nothing once the fragment
 * has no view, and progress state is shown through list clickability and the host's refresh
 * button.
 */
package com.garsatro.now.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.now.activities.ProjectListActivity;
import com.garsatro.now.adapters.ProjectListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ProjectListFragment extends ListFragment {
    private final static String TAG = "ProjectListFragment";
    private final static String ACCOUNT_ID_KEY = "ACCOUNT_ID_KEY";

    private String mAccountId;

    /**
     * Keeping the id in the arguments bundle rather than a field means Android restores it when it
     * recreates the fragment, so onAttach can always recover it.
     */
    public static ProjectListFragment newInstance(String _accountId) {
        ProjectListFragment myFragment = new ProjectListFragment();
        Bundle args = new Bundle(1);
        args.putString(ACCOUNT_ID_KEY, _accountId);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        // With no arguments, mAccountId stays null, and onActivityCreated then installs neither
        // the adapter nor the click listener.
        Bundle args = getArguments();
        if (args!=null) {
            Log.d(TAG, args.toString());
            mAccountId = getArguments().getString(ACCOUNT_ID_KEY);
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mAccountId != null ) {
            // Preparing list adapter on start
            setupListAdapter();

            ListView listView = getListView();
            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ProjectListAdapter adapter = (ProjectListAdapter) getListAdapter();
                    GarsaTroProject currentApp = adapter.getItem(position);
                    // Taps on projects that report themselves unavailable are ignored.
                    if (currentApp.isAvailable()) {
                        showApp(currentApp);
                    }
                }
            });
        }
    }

    private void setupListAdapter() {
        // The DAO result is copied into a fresh list, so a null from getPreviewerProjects yields
        // an empty adapter instead of a null one.
        List<GarsaTroProject> projects = new ArrayList<>();
        //get Previewer projects
        List<GarsaTroProject> existingProjects = GarsaTroProjectDao.getPreviewerProjects();
        if (existingProjects != null) {
            projects.addAll(existingProjects);
        }
        setListAdapter(new ProjectListAdapter(getActivity(), projects));
    }

    public void refreshProjectList() {

        JsonDownloadReady<ProjectListResponse> listener = new JsonDownloadReady<ProjectListResponse>() {

            @Override
            public void onResponse(@Nullable ProjectListResponse response) {

                // The response can arrive after the fragment is detached, or before its view is on
                // screen, so nothing runs without its view: no progress reset, no database write, no list update.
                if (isAdded() && getView() != null) {

                    stopProgress();
                    // Only a non-null response with the success flag set and a non-null project
                    // list changes anything; otherwise progress stops and the stored projects and
                    // list stay as they were.
                    if (response!= null && response.getSuccess() && response.getProjects()!=null) {
                        Log.v(TAG, "Successfully fetched app list: " + response);

                        ArrayList<GarsaTroProject> projects = response.getProjects();


                        // Delete Previewer Projects from previous session
                        GarsaTroProjectDao.deleteAllPreviewProjects();

                        // Old previewer rows are deleted before this loop, so the saved set
                        // matches the response exactly. Each successful save is read back by
                        // remote id to copy the database id onto the in-memory project, so adapter
                        // items carry their stored ids. A failed save leaves that project's id
                        // untouched.
                        for (GarsaTroProject project: projects) {
                            boolean result = GarsaTroProjectDao.saveProject(project);
                            if (result) {
                                GarsaTroProject storedProject = GarsaTroProjectDao.getProjectByRemoteId(project.getProjectId(), false);
                                if (storedProject != null) {

                                    project.setId(storedProject.getId());
                                }

                            }
                        }

                        // The adapter gets the whole response list, including projects whose save
                        // failed, and replaces the list that setupListAdapter first showed.
                        ProjectListAdapter adapter = (ProjectListAdapter) getListAdapter();
                        adapter.setProjectsList(projects);


                    }
                }
            }

        };

        DownloadErrorCallback errorListener = new DownloadErrorCallback(getActivity()) {

            @Override
            public void downloadError(byte[] data, AssetError error, String errorMessage, int httpStatus, String contentType) {
                if (isAdded() && getView() != null) {

                    stopProgress();
                    // An aborted download only ends the progress state; every other error is
                    // turned into a message and shown as a long toast.
                    if (error != AssetError.ABORTED) {
                        String errorString = ErrorTranslator.getErrorString(error);
                        showToast(errorString);
                    }
                }
            }
        };

        // Progress starts before the request, so list clicks stay disabled until one of the two
        // callbacks calls stopProgress.
        showProgress();
        GarsaTroAPI.getInstance().getAccountAndProjectList(listener, errorListener);
    }

    private void showProgress() {
        if (getListView() != null)
            getListView().setClickable(false);

        // Only a ProjectListActivity host has the refresh button, so other hosts get only the list
        // clickability change.
        if (getActivity() instanceof ProjectListActivity)
            ((ProjectListActivity)getActivity()).setRefreshActionButtonState(true);
    }

    private void stopProgress() {
        if (getListView() != null)
            getListView().setClickable(true);

        if (getActivity() instanceof ProjectListActivity)
            ((ProjectListActivity)getActivity()).setRefreshActionButtonState(false);
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private void showApp(GarsaTroProject project) {

        // A project activity that is already running is finished first, so the new project does
        // not open on top of it.
        Activity projectAct = APDK.getInstance().getProjectActivity();
        if (projectAct != null) {
            projectAct.finish();
        }

        Intent intent = new Intent(getActivity(), ProjectActivity.class);
        Bundle extras = new Bundle();

        // ProjectActivity reads these extras. This screen always opens projects as unreleased and
        // with analytics off.
        extras.putString("account", project.getAccountId());
        extras.putString("projectId", project.getProjectId());
        extras.putBoolean("isReleased", false);
        extras.putBoolean("enableAnalytics", false);

        intent.putExtras(extras);
        // start the project in a freshly cleared task
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);


    }

}
