package com.garsatro.apdk.models;

import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * An action: the trigger that starts it, a delay (for AUTO) and what it does.
 */
public class ActionDataSource {

    @SerializedName("trigger")
    private ActionTrigger mTrigger;
    @SerializedName("wait")
    private long mWait;
    @SerializedName("handler")
    private ActionHandlerDataSource mHandler;

    public ActionDataSource() {
    }

    /**
     * An action run directly by its handler (a scanned code). It gets the tap trigger, the
     * nearest user activation, since the helper needs a trigger to log.
     */
    public ActionDataSource(ActionHandlerDataSource handler) {
        mTrigger = ActionTrigger.SINGLE_TAP;
        mHandler = handler;
    }

    public ActionTrigger getTrigger() {
        return mTrigger;
    }

    /**
     * Delay in milliseconds before an AUTO action runs.
     */
    public long getWait() {
        return mWait;
    }

    public ActionHandlerDataSource getHandler() {
        return mHandler;
    }

    /**
     * Returns the map (a new empty one for null) with every action's missing trigger taken from
     * its key, as the JSON may leave the trigger out of a keyed action.
     */
    static HashMap<ActionTrigger, ActionDataSource> withTriggers(HashMap<ActionTrigger, ActionDataSource> actions) {
        if (actions == null) {
            return new HashMap<>();
        }
        for (Map.Entry<ActionTrigger, ActionDataSource> entry : actions.entrySet()) {
            if (entry.getValue() != null && entry.getValue().mTrigger == null) {
                entry.getValue().mTrigger = entry.getKey();
            }
        }
        return actions;
    }
}
