package com.garsatro.downloadlibrary;

/**
 * Queue priorities of asset requests: libapdl serves higher values first, and requests of
 * equal priority in the order they were made.
 */
public enum AssetPriority {
    PRIORITY_LOWEST(0),
    PRIORITY_LOW(1),
    PRIORITY_NORMAL(2),
    PRIORITY_HIGH(3),
    PRIORITY_HIGHEST(4);

    private final int mPriorityValue;

    AssetPriority(int priorityValue) {
        mPriorityValue = priorityValue;
    }

    public int getPriorityValue() {
        return mPriorityValue;
    }
}
