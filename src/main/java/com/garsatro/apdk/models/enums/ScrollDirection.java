package com.garsatro.apdk.models.enums;

/**
 * Direction in which a scrollable image layer scrolls.
 */
public enum ScrollDirection {
    VERTICAL,
    HORIZONTAL
}
