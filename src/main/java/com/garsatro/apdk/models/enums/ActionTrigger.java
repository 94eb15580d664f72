package com.garsatro.apdk.models.enums;

/**
 * Gesture or event that starts an action. The JSON names of page and layer action maps are these
 * constant names.
 */
public enum ActionTrigger {
    AUTO,
    SINGLE_TAP,
    DOUBLE_TAP,
    LONG_PRESS,
    SWIPE_UP,
    SWIPE_DOWN,
    SWIPE_LEFT,
    SWIPE_RIGHT,
    PINCH_IN,
    PINCH_OUT
}
