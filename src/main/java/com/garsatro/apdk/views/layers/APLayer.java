package com.garsatro.apdk.views.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Base of all layers: holds the layer's view, data source, layout strategy and analytics path,
 * runs the layer's actions from the view's gestures, and receives the layer broadcasts (frame
 * changes, reload, JavaScript, activity pause and resume) while it is alive.
 */
public class APLayer extends BroadcastReceiver {

    public static final String ACTION_EXECUTE_JS = "com.garsatro.apdk.APLAYER_EXECUTE_JS";
    public static final String ACTION_CHANGE_PROPERTIES = "com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES";
    public static final String ACTION_RELOAD = "com.garsatro.apdk.APLAYER_RELOAD";
    public static final String ACTION_ACTIVITY_PAUSED = "com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED";
    public static final String ACTION_ACTIVITY_RESUMED = "com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED";

    protected View mView;
    protected LayerDataSource mLayerDataSource;
    protected LayoutStrategy mLayoutStrategy;
    protected String mAnalyticsPath;

    private ActionHelper mActionHelper;
    private boolean mRegistered;

    public APLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        mLayerDataSource = layerDataSource;
        mLayoutStrategy = layoutStrategy;
        mAnalyticsPath = analyticsPath;

        HashMap<ActionTrigger, ActionDataSource> actions = layerDataSource.getActions();
        if (actions != null && !actions.isEmpty()) {
            mActionHelper = new ActionHelper(context, actions, analyticsPath, sourcePageId);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_EXECUTE_JS);
        filter.addAction(ACTION_CHANGE_PROPERTIES);
        filter.addAction(ACTION_RELOAD);
        filter.addAction(ACTION_ACTIVITY_PAUSED);
        filter.addAction(ACTION_ACTIVITY_RESUMED);
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(this, filter);
        mRegistered = true;
    }

    /** Sets the layer's view and lets the layer's actions take its touches. */
    protected void setView(View view) {
        setViewWithoutListeners(view);
        addListenersToView(view);
    }

    protected void setViewWithoutListeners(View view) {
        mView = view;
        // A layer hidden in the project starts hidden; INVISIBLE as in ProjectPageLayout.
        if (view != null && !mLayerDataSource.isVisible()) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    protected void addListenersToView(View view) {
        // Without actions the view takes no touches, so they reach the page beneath.
        if (view != null && mActionHelper != null) {
            view.setOnTouchListener(mActionHelper);
        }
    }

    @Nullable
    protected ActionHelper getActionHelper() {
        return mActionHelper;
    }

    public LayerDataSource getLayerDataSource() {
        return mLayerDataSource;
    }

    @Nullable
    public View getView() {
        return mView;
    }

    /** Stops receiving broadcasts and frees what the layer holds; the layer is not used again. */
    public void releaseMemory() {
        if (mRegistered) {
            LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(this);
            mRegistered = false;
        }
        if (mActionHelper != null) {
            mActionHelper.stopTimer();
        }
        onReleaseMemory();
    }

    protected void onReleaseMemory() {
    }

    /** Reloads the layer's content; runs on an APLAYER_RELOAD broadcast for this layer. */
    protected void onReloadLayer() {
    }

    public void didEnterPage() {
        if (mActionHelper != null) {
            mActionHelper.startTimer();
        }
    }

    public void willLeavePage() {
        if (mActionHelper != null) {
            mActionHelper.stopTimer();
        }
    }

    /**
     * Handles the frame change and reload broadcasts addressed to this layer. Subclasses handle
     * the other actions after calling this.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (mLayerDataSource == null
                || !TextUtils.equals(mLayerDataSource.getId(), intent.getStringExtra("layerId"))) {
            return;
        }
        if (ACTION_CHANGE_PROPERTIES.equals(action)) {
            changeProperties(intent);
        } else if (ACTION_RELOAD.equals(action)) {
            onReloadLayer();
        }
    }

    private void changeProperties(Intent intent) {
        boolean moved = false;
        if (intent.hasExtra("x")) {
            mLayerDataSource.setX(intent.getIntExtra("x", 0));
            moved = true;
        }
        if (intent.hasExtra("y")) {
            mLayerDataSource.setY(intent.getIntExtra("y", 0));
            moved = true;
        }
        if (intent.hasExtra("width")) {
            mLayerDataSource.setWidth(intent.getIntExtra("width", 0));
            moved = true;
        }
        if (intent.hasExtra("height")) {
            mLayerDataSource.setHeight(intent.getIntExtra("height", 0));
            moved = true;
        }
        boolean visibilityChanged = false;
        if (intent.hasExtra("visible")) {
            mLayerDataSource.setVisible(intent.getBooleanExtra("visible", true));
            visibilityChanged = true;
        }

        // The page that shows this layer holds its view directly.
        ViewParent parent = (mView != null) ? mView.getParent() : null;
        if (parent instanceof ProjectPageLayout) {
            ProjectPageLayout page = (ProjectPageLayout) parent;
            if (page.getLayers() != null && page.getLayers().get(mLayerDataSource.getId()) == this) {
                if (moved) page.moveChild(mLayerDataSource.getId());
                if (visibilityChanged) page.changeChildVisibility(mLayerDataSource.getId());
            }
        }
    }
}
