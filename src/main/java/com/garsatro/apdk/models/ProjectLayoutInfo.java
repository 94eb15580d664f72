package com.garsatro.apdk.models;

/**
 * Size of one of a shared project's layouts (design points), keyed by device type code and
 * orientation in ShareLinkDataResponse.
 */
public class ProjectLayoutInfo {

    private int width;
    private int height;
}
