package com.garsatro.apdk.views.strategies;

/**
 * Axis a measure is scaled along; NEUTRAL is for measures that belong to no axis (e.g. font sizes).
 */
public enum MeasureOrientation {
    HORIZONTAL,
    VERTICAL,
    NEUTRAL
}
