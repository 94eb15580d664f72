/*
 * Plays a project: onCreate registers the activity with APDK, copies the intent's account and
 * project ids into APDK and JSSharedData, then either reuses the project already loaded or fetches
 * it. onProjectLoaded picks the first page from saved state or the intent, and every page change
 * goes through showPageId, which swaps ProjectPageLayout views inside one container and records
 * the page left in an in-memory back stack. The back button first asks the registered listeners,
 * then goBack pops that stack and replays the recorded animations reversed. The current page id
 * and the back stack's page ids survive recreation through the saved-state bundle, without their
 * animations.
 */
package com.garsatro.apdk.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.jsapi.JSSharedData;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Plays a project: loads its data, shows its launch page (or the page the intent names) and moves
 * between pages with animations and a back stack.
 */
public class ProjectActivity extends GarsaTroActivity {

    private static final String TAG = "ProjectActivity";

    /**
     * Intent extras read in onCreate and onProjectLoaded; EXTRA_PAGE_ID is only used when the
     * loaded project has that page, and EXTRA_GO_TO_LAUNCH only matters together with it.
     */
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_IS_RELEASED = "isReleased";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_GO_TO_LAUNCH = "gotolaunch";

    /**
     * Saved-state keys, written only once a page is shown; onProjectLoaded treats a missing page
     * id as no saved state.
     */
    private static final String STATE_PAGE_ID = "currentPageId";
    private static final String STATE_BACK_STACK = "backStack";

    /**
     * Milliseconds, shared by the entering and the leaving animation so both finish together.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * Lets a layer take the back button: returning false consumes it.
     */
    public interface ProjectActivityEventListener {
        /**
         * Returning true lets the back press go on; each listener is asked even after one has
         * returned false.
         */
        boolean onBackButtonPressed();
    }

    /** A page left for another one, with the animations used to leave it. */
    private static class BackStackEntry {
        /**
         * The page that was shown before the navigation, plus the two animations that navigation
         * used; goBack reverses and swaps them.
         */
        final String pageId;
        final int animationTo;
        final int animationFrom;

        BackStackEntry(String pageId, int animationTo, int animationFrom) {
            this.pageId = pageId;
            this.animationTo = animationTo;
            this.animationFrom = animationFrom;
        }
    }

    /**
     * Registration order, no nulls and no duplicates (see addEventListener).
     */
    private final ArrayList<ProjectActivityEventListener> mEventListeners = new ArrayList<>();
    /**
     * Used as a stack: the last element is the page most recently left.
     */
    private final ArrayList<BackStackEntry> mBackStack = new ArrayList<>();

    private FrameLayout mPageContainer;
    private TextView mNoticeView;
    private ProgressBar mProgressBar;

    private GarsaTroProject mProject;
    private ProjectPageLayout mCurrentPageLayout;
    /**
     * Empty until the first page is shown; showPageId sets it together with JSSharedData's page
     * id.
     */
    private String mCurrentPageId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three stacked children: the page container at the bottom, then the notice text and the
        // progress bar centred above it, so messages and the spinner are drawn over any page.
        FrameLayout root = new FrameLayout(this);
        mPageContainer = new FrameLayout(this);
        root.addView(mPageContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mNoticeView = new TextView(this);
        mNoticeView.setGravity(Gravity.CENTER);
        mNoticeView.setVisibility(View.GONE);
        root.addView(mNoticeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(this);
        root.addView(mProgressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        final String accountId = extras.getString(EXTRA_ACCOUNT);
        final String projectId = extras.getString(EXTRA_PROJECT_ID);
        final boolean released = extras.getBoolean(EXTRA_IS_RELEASED, false);

        APDK apdk = APDK.getInstance();
        apdk.setProjectActivity(this);
        // A project of the same id and release flag already loaded in this process (e.g. before
        // a rotation) is shown again without loading it anew.
        GarsaTroProject loaded = apdk.getProject();
        // Must be computed before the setters below overwrite APDK's ids, because it compares the
        // new intent with the ids of the project APDK still holds; a fresh start (no saved state)
        // always loads anew.
        boolean reuse = savedInstanceState != null && loaded != null
                && TextUtils.equals(projectId, apdk.getProjectId()) && released == apdk.isReleased();

        apdk.setAccountId(accountId);
        apdk.setProjectId(projectId);
        apdk.setReleased(released);
        // Preferences are scoped to the account and project pair, so switching projects switches
        // their stored values.
        apdk.setProjectPreferences(SecuredPreferences.getProjectPreferences(this, accountId, projectId));
        JSSharedData.setAccountId(accountId);
        JSSharedData.setProjectId(projectId);
        // No page is current until showPageId runs.
        JSSharedData.setPageId(null);

        if (reuse) {
            onProjectLoaded(loaded, savedInstanceState);
            return;
        }
        // Drops the previous project so nothing reading APDK sees it while the new one is fetched.
        apdk.setProject(null);

        apdk.getCurrentProjectData(new JsonDownloadReady<GarsaTroProject>() {
            @Override
            public void onResponse(@Nullable GarsaTroProject project) {
                // The download can finish after the user has left; touching views then would be
                // pointless.
                if (isFinishing() || isDestroyed()) return;
                if (project == null) {
                    // A response that gave no project is shown as a parse error.
                    showLoadError(AssetError.PARSE_ERROR);
                } else {
                    onProjectLoaded(project, savedInstanceState);
                }
            }
        }, new DownloadErrorCallback(this) {
            @Override
            public void downloadError(byte[] data, AssetError assetError, String errorMessage, int httpCode, String contentType) {
                if (isFinishing() || isDestroyed()) return;
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Project data failed: " + assetError + " " + errorMessage);
                showLoadError(assetError);
            }
        });
    }

    /**
     * Hides the spinner and shows the translated error in the centred notice view; no page is
     * shown, so the container stays empty.
     */
    private void showLoadError(AssetError assetError) {
        mProgressBar.setVisibility(View.GONE);
        mNoticeView.setText(ErrorTranslator.getErrorString(assetError));
        mNoticeView.setVisibility(View.VISIBLE);
    }

    /**
     * Choice of first page: saved page id first, then the launch page when the intent's page is
     * empty or unknown, else the intent's page, optionally stacked on the launch page.
     */
    private void onProjectLoaded(GarsaTroProject project, @Nullable Bundle savedInstanceState) {
        mProject = project;
        APDK.getInstance().setProject(project);
        JSSharedData.setProjectName(project.getName());
        setTitle(project.getName());
        mProgressBar.setVisibility(View.GONE);

        if (savedInstanceState != null && savedInstanceState.getString(STATE_PAGE_ID) != null) {
            ArrayList<String> backStack = savedInstanceState.getStringArrayList(STATE_BACK_STACK);
            if (backStack != null) {
                for (String pageId : backStack) {
                    // Animations are not saved, so going back from a restored page happens without
                    // animation.
                    mBackStack.add(new BackStackEntry(pageId, ActionHandlerDataSource.ANIMATION_NONE, ActionHandlerDataSource.ANIMATION_NONE));
                }
            }
            // Not added to the back stack, since the restored stack already holds the pages before
            // it.
            showPageId(savedInstanceState.getString(STATE_PAGE_ID), ActionHandlerDataSource.ANIMATION_NONE, ActionHandlerDataSource.ANIMATION_NONE, false, false);
            return;
        }

        Bundle extras = getIntent().getExtras();
        String pageId = (extras != null) ? extras.getString(EXTRA_PAGE_ID) : null;
        boolean goToLaunch = extras != null && extras.getBoolean(EXTRA_GO_TO_LAUNCH, false);
        // Example: EXTRA_PAGE_ID names a page the project lacks, so getPageById returns null and
        // the launch page is shown instead.
        if (TextUtils.isEmpty(pageId) || project.getPageById(pageId) == null) {
            showPageId(project.getLaunchPageId(), ActionHandlerDataSource.ANIMATION_NONE, ActionHandlerDataSource.ANIMATION_NONE, false, false);
        } else if (goToLaunch) {
            // The named page opens on top of the launch page, so back returns to the launch page.
            showPageId(project.getLaunchPageId(), ActionHandlerDataSource.ANIMATION_NONE, ActionHandlerDataSource.ANIMATION_NONE, false, false);
            // addToBackStack is true, so the launch page just shown becomes the stack's only
            // entry.
            showPageId(pageId, ActionHandlerDataSource.ANIMATION_NONE, ActionHandlerDataSource.ANIMATION_NONE, true, false);
        } else {
            showPageId(pageId, ActionHandlerDataSource.ANIMATION_NONE, ActionHandlerDataSource.ANIMATION_NONE, false, false);
        }
    }

    /**
     * Shows a page of the loaded project.
     *
     * @param pageId         page to show
     * @param animationTo    animation of the page coming in
     * @param animationFrom  animation of the page going out
     * @param addToBackStack whether back returns to the page shown now
     * @param isGoingBack    true when returning to a page from the back stack
     */
    public void showPageId(String pageId, int animationTo, int animationFrom, boolean addToBackStack, boolean isGoingBack) {
        // An unknown id, a null id or a call before the project is loaded all end here and leave
        // the current page as it is.
        ProjectPage page = (mProject != null && pageId != null) ? mProject.getPageById(pageId) : null;
        if (page == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "No page " + pageId);
            return;
        }

        final ProjectPageLayout oldLayout = mCurrentPageLayout;
        if (oldLayout != null) {
            // The old page is told it is leaving before the new one enters and before it is
            // pushed.
            oldLayout.willLeavePage();
            // isGoingBack keeps a page popped by goBack from being pushed again.
            if (addToBackStack && !isGoingBack) {
                mBackStack.add(new BackStackEntry(mCurrentPageId, animationTo, animationFrom));
            }
        }

        mCurrentPageId = pageId;
        JSSharedData.setPageId(pageId);

        // A new layout each time; it is added last, so during the transition it is drawn above the
        // old one.
        ProjectPageLayout layout = new ProjectPageLayout(this);
        mCurrentPageLayout = layout;
        mPageContainer.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page data is set before didEnterPage so the layout has its content when told it
        // entered.
        layout.setPage(page);
        layout.didEnterPage();

        // Both animations start together with the same duration.
        animateIn(layout, animationTo);
        if (oldLayout != null) {
            animateOut(oldLayout, animationFrom);
        }
    }

    /**
     * Offsets use the container's current size. Example: ANIMATION_SLIDE_LEFT in a 1080 px wide
     * container starts the page at translationX 1080 and moves it to 0, so it comes in from the
     * right; ANIMATION_NONE or an unknown code leaves it in place at once.
     */
    private void animateIn(View view, int animation) {
        int width = mPageContainer.getWidth();
        int height = mPageContainer.getHeight();
        if (animation == ActionHandlerDataSource.ANIMATION_FADE) {
            view.setAlpha(0f);
            view.animate().setDuration(ANIMATION_DURATION).alpha(1f);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_LEFT) {
            view.setTranslationX(width);
            view.animate().setDuration(ANIMATION_DURATION).translationX(0f);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_RIGHT) {
            view.setTranslationX(-width);
            view.animate().setDuration(ANIMATION_DURATION).translationX(0f);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_UP) {
            view.setTranslationY(height);
            view.animate().setDuration(ANIMATION_DURATION).translationY(0f);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_DOWN) {
            view.setTranslationY(-height);
            view.animate().setDuration(ANIMATION_DURATION).translationY(0f);
        }
    }

    /** Animates a page out, then removes and releases it; at once without an animation. */
    private void animateOut(final ProjectPageLayout layout, int animation) {
        // Mirrors animateIn: for ANIMATION_SLIDE_LEFT at width 1080 the old page moves from 0 to
        // -1080, following the new page leftwards.
        int width = mPageContainer.getWidth();
        int height = mPageContainer.getHeight();
        ViewPropertyAnimator animator;
        if (animation == ActionHandlerDataSource.ANIMATION_FADE) {
            animator = layout.animate().alpha(0f);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_LEFT) {
            animator = layout.animate().translationX(-width);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_RIGHT) {
            animator = layout.animate().translationX(width);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_UP) {
            animator = layout.animate().translationY(-height);
        } else if (animation == ActionHandlerDataSource.ANIMATION_SLIDE_DOWN) {
            animator = layout.animate().translationY(height);
        } else {
            // No animation: the page is removed and released at once.
            mPageContainer.removeView(layout);
            layout.clearLayout();
            return;
        }
        // Removal waits for the end action so the page stays visible while it moves out.
        animator.setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                mPageContainer.removeView(layout);
                layout.clearLayout();
            }
        });
    }

    /** The animation that undoes the given one, for going back. */
    private static int reverseAnimation(int animation) {
        // FADE and NONE are their own reverse; each slide maps to the opposite direction.
        switch (animation) {
            case ActionHandlerDataSource.ANIMATION_SLIDE_LEFT: return ActionHandlerDataSource.ANIMATION_SLIDE_RIGHT;
            case ActionHandlerDataSource.ANIMATION_SLIDE_RIGHT: return ActionHandlerDataSource.ANIMATION_SLIDE_LEFT;
            case ActionHandlerDataSource.ANIMATION_SLIDE_UP: return ActionHandlerDataSource.ANIMATION_SLIDE_DOWN;
            case ActionHandlerDataSource.ANIMATION_SLIDE_DOWN: return ActionHandlerDataSource.ANIMATION_SLIDE_UP;
            default: return animation;
        }
    }

    /** The page shown now, or an empty string before the first page. */
    public String getCurrentPageId() {
        return mCurrentPageId;
    }

    public void addEventListener(ProjectActivityEventListener listener) {
        // A listener added twice is asked only once per back press.
        if (listener != null && !mEventListeners.contains(listener)) {
            mEventListeners.add(listener);
        }
    }

    public void removeEventListener(ProjectActivityEventListener listener) {
        mEventListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // Every listener hears the back press; any one of them may consume it.
        boolean proceed = true;
        // Iterates over a copy so a listener may remove itself (or others) from inside its
        // callback.
        for (ProjectActivityEventListener listener : new ArrayList<>(mEventListeners)) {
            if (!listener.onBackButtonPressed()) {
                proceed = false;
            }
        }
        if (proceed) {
            goBack();
        }
    }

    /** Goes back a page, or leaves the project on its first page. */
    private void goBack() {
        if (!mBackStack.isEmpty()) {
            // Pops the most recent entry.
            BackStackEntry entry = mBackStack.remove(mBackStack.size() - 1);
            // Example: a forward move used SLIDE_LEFT in and SLIDE_LEFT out; going back the
            // entering page gets reverse(from) = SLIDE_RIGHT and the leaving page reverse(to) =
            // SLIDE_RIGHT, so both slide back rightwards.
            showPageId(entry.pageId, reverseAnimation(entry.animationFrom), reverseAnimation(entry.animationTo), false, true);
        } else {
            // Empty stack: the activity's default back handling applies.
            super.onBackPressed();
        }
    }

    /** Default back handling without asking the listeners; may be called off the main thread. */
    public void simulateHardwareBackButtonPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have begun finishing between the post and the run.
                if (!isFinishing()) goBack();
            }
        });
    }

    /** Forgets the pages back would return to; may be called off the main thread. */
    public void clearBackStack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where every other read and write of the stack happens.
                mBackStack.clear();
            }
        });
    }

    public void showMissingLayout(String pageName) {
        // Uses the same notice view as load errors, so hideMissingLayout also hides an error shown
        // there.
        mNoticeView.setText(getString(R.string.missing_layout, pageName));
        mNoticeView.setVisibility(View.VISIBLE);
    }

    public void hideMissingLayout() {
        mNoticeView.setVisibility(View.GONE);
    }

    public void toggleActionBarVisibility() {
        // Null when the window has no action bar; the toggle then does nothing.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED"));
    }

    @Override
    protected void onPause() {
        // Sent before super.onPause so receivers hear it while the activity is still in its
        // resumed state.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED"));
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the first page nothing is saved, so a recreated activity falls back to the
        // intent's page.
        if (mCurrentPageLayout != null) {
            outState.putString(STATE_PAGE_ID, mCurrentPageId);
            ArrayList<String> backStack = new ArrayList<>();
            for (BackStackEntry entry : mBackStack) {
                backStack.add(entry.pageId);
            }
            outState.putStringArrayList(STATE_BACK_STACK, backStack);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped first so none is called during teardown.
        mEventListeners.clear();
        if (mCurrentPageLayout != null) {
            mCurrentPageLayout.willLeavePage();
        }
        // Pages still animating out are released too.
        for (int i = mPageContainer.getChildCount() - 1; i >= 0; i--) {
            View child = mPageContainer.getChildAt(i);
            // Cancelling keeps a leaving page's end action from running, so clearLayout is called
            // below for every page instead.
            child.animate().cancel();
            if (child instanceof ProjectPageLayout) {
                ((ProjectPageLayout) child).clearLayout();
            }
        }
        mPageContainer.removeAllViews();
        mCurrentPageLayout = null;
        // A newer project activity may have registered itself already.
        if (APDK.getInstance().getProjectActivity() == this) {
            // Only clears APDK's reference when it still points at this activity.
            APDK.getInstance().setProjectActivity(null);
        }
        super.onDestroy();
    }
}
