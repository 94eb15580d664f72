package com.garsatro.apdk.data;

import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.GarsaTroProject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Stored projects. A project is identified by its remote id and release flag: the previewer's
 * projects are the unreleased ones.
 */
public class GarsaTroProjectDao {

    private static final String TAG = "GarsaTroProjectDao";

    private static Dao<GarsaTroProject, Integer> getDao() throws SQLException {
        return Application.getInstance().getDatabase().getProjectDao();
    }

    /**
     * The stored unreleased projects in the order they were stored; null on a database error.
     */
    public static List<GarsaTroProject> getPreviewerProjects() {
        try {
            Dao<GarsaTroProject, Integer> dao = getDao();
            return dao.query(dao.queryBuilder()
                    .orderBy(GarsaTroProject.COLUMN_ID, true)
                    .where().eq(GarsaTroProject.COLUMN_RELEASED, new SelectArg(false))
                    .prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Could not read the previewer projects", e);
            return null;
        }
    }

    public static void deleteAllPreviewProjects() {
        try {
            DeleteBuilder<GarsaTroProject, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq(GarsaTroProject.COLUMN_RELEASED, new SelectArg(false));
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "Could not delete the previewer projects", e);
        }
    }

    /**
     * Stores the project (with its pages and assets when loaded). A project without a local id
     * replaces the stored one with the same remote id and release flag, if any, and takes its id.
     */
    public static boolean saveProject(GarsaTroProject project) {
        if (project == null) {
            return false;
        }
        try {
            if (project.getId() == null) {
                GarsaTroProject stored = getProjectByRemoteId(project.getProjectId(), project.isReleased());
                if (stored != null) {
                    project.setId(stored.getId());
                }
            }
            project.updateStoredContent();
            getDao().createOrUpdate(project);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Could not store project " + project.getProjectId(), e);
            return false;
        }
    }

    public static GarsaTroProject getProjectByRemoteId(String remoteProjectId, boolean released) {
        try {
            Dao<GarsaTroProject, Integer> dao = getDao();
            List<GarsaTroProject> projects = dao.query(dao.queryBuilder()
                    .where().eq(GarsaTroProject.COLUMN_PROJECT_ID, new SelectArg(remoteProjectId))
                    .and().eq(GarsaTroProject.COLUMN_RELEASED, new SelectArg(released))
                    .prepare());
            return projects.isEmpty() ? null : projects.get(0);
        } catch (SQLException e) {
            Log.e(TAG, "Could not read project " + remoteProjectId, e);
            return null;
        }
    }
}
