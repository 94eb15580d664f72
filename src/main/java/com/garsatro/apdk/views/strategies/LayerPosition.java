package com.garsatro.apdk.views.strategies;

/**
 * Position and size of a layer on screen, in pixels, as computed by a LayoutStrategy.
 */
public class LayerPosition {
    public int left;
    public int top;
    public int width;
    public int height;
}
