/*
 * Stores one entry of the key/value store that scripts use as an ORMLite row in table
 * local_storage. Callers fill in the account, project and key through setters, and only the
 * generated id and the value can be read back.
 */
package com.garsatro.apdk.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key/value pair of the JavaScript global store, scoped by account and project.
 */
@DatabaseTable(tableName = "local_storage")
public class LocalStorageData {

    /**
     * ORMLite assigns the id when the row is first created, so it stays null on an entry that has
     * not yet been stored.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer mId;

    @DatabaseField(columnName = "accountId")
    private String mAccountId;

    @DatabaseField(columnName = "projectId")
    private String mProjectId;

    @DatabaseField(columnName = "key")
    private String mKey;

    /**
     * LONG_STRING maps the value to a long text column, so values are not held to the default
     * string column width.
     */
    @DatabaseField(columnName = "value", dataType = DataType.LONG_STRING)
    private String mValue;

    public LocalStorageData() {
    }

    public Integer getId() {
        return mId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
