package com.garsatro.apdk.models;

import java.util.HashMap;

/**
 * Data of a share link: the project it opens and the layouts the project has.
 */
public class ShareLinkDataResponse {

    private boolean success;
    private String accountId;
    private String projectId;
    private String projectName;
    private String type;
    private HashMap<String, ProjectLayoutInfo> layoutTypes;

    public boolean getSuccess() {
        return success;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    /** "live" for the released project, "preview" for the working copy; null counts as live. */
    public String getType() {
        return type;
    }

    /** Layouts keyed by device type code + "p" (portrait) or "l" (landscape); never null. */
    public HashMap<String, ProjectLayoutInfo> getLayoutTypes() {
        return layoutTypes != null ? layoutTypes : new HashMap<String, ProjectLayoutInfo>();
    }
}
