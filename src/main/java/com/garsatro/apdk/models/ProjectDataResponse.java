package com.garsatro.apdk.models;

/**
 * Answer of the project data request: the full project, for the released flag that was asked for.
 */
public class ProjectDataResponse {

    private boolean success;
    private boolean released;
    private String snapshotId;
    private GarsaTroProject project;

    /** The project, stored per (project id, released), so it carries the flag the server answered for. */
    public GarsaTroProject getProject() {
        if (project != null) {
            project.setReleased(released);
        }
        return project;
    }
}
