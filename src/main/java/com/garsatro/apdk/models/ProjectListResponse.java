package com.garsatro.apdk.models;

import java.util.ArrayList;

/**
 * Answer of the project list request: the logged-in account and its projects (without pages).
 */
public class ProjectListResponse {

    private boolean success;
    private String accountId;
    private ArrayList<GarsaTroProject> projects;

    public boolean getSuccess() {
        return success;
    }

    public ArrayList<GarsaTroProject> getProjects() {
        return projects;
    }

    @Override
    public String toString() {
        return "ProjectListResponse{success=" + success + ", accountId=" + accountId
                + ", projects=" + (projects == null ? "null" : projects.size()) + "}";
    }
}
