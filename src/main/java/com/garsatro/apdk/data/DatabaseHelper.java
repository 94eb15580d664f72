/*
 * Local SQLite database, opened through OrmLite, with one table for GarsaTroProject and one for
 * LocalStorageData. onCreate builds both tables on first open, and onUpgrade drops both and builds
 * them again, discarding stored data. Each Dao is created on first request and kept for the life
 * of the helper, and dropTables and createTables let callers reset the schema.
 */
package com.garsatro.apdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LocalStorageData;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The SDK's local database: stored projects and the JavaScript global store.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * Changing DATABASE_VERSION makes the next open run onUpgrade, which erases both tables.
     */
    private static final String DATABASE_NAME = "garsatro.db";
    private static final int DATABASE_VERSION = 1;

    private Dao<GarsaTroProject, Integer> mProjectDao;
    private Dao<LocalStorageData, Integer> mLocalStorageDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            createTables(connectionSource);
        } catch (SQLException e) {
            // Errors are only logged, so the database still opens, possibly without its tables.
            Log.e(TAG, "Could not create the tables", e);
        }
    }

    /**
     * Stored data is a cache of the server's and the JS store: an upgrade starts it afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a table that does not exist does not stop the
            // upgrade.
            TableUtils.dropTable(connectionSource, GarsaTroProject.class, true);
            TableUtils.dropTable(connectionSource, LocalStorageData.class, true);
            createTables(connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "Could not upgrade the tables", e);
        }
    }

    public void createTables() throws SQLException {
        createTables(getConnectionSource());
    }

    /**
     * Leaves the database without tables; createTables must run before the DAOs are used again.
     */
    public void dropTables() throws SQLException {
        TableUtils.dropTable(getConnectionSource(), GarsaTroProject.class, true);
        TableUtils.dropTable(getConnectionSource(), LocalStorageData.class, true);
    }

    /**
     * Synchronized so concurrent callers share one Dao instance instead of racing to create two.
     */
    public synchronized Dao<GarsaTroProject, Integer> getProjectDao() throws SQLException {
        if (mProjectDao == null) {
            mProjectDao = getDao(GarsaTroProject.class);
        }
        return mProjectDao;
    }

    public synchronized Dao<LocalStorageData, Integer> getLocalStorageDao() throws SQLException {
        if (mLocalStorageDao == null) {
            mLocalStorageDao = getDao(LocalStorageData.class);
        }
        return mLocalStorageDao;
    }

    private static void createTables(ConnectionSource connectionSource) throws SQLException {
        // IfNotExists makes repeated calls harmless when the tables are already there.
        TableUtils.createTableIfNotExists(connectionSource, GarsaTroProject.class);
        TableUtils.createTableIfNotExists(connectionSource, LocalStorageData.class);
    }
}
