package com.garsatro.apdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences of one project of one account (e.g. the JS authentication state). Their file
 * names are a digest of account and project, so no ids show in file names; an index file lists
 * them, so they can all be cleared with the cache.
 */
public class SecuredPreferences {

    private static final String INDEX_NAME = "apdk_project_preferences";
    private static final String KEY_NAMES = "names";
    private static final String NAME_PREFIX = "apdk_project_";

    public static SharedPreferences getProjectPreferences(Context context, String accountId, String projectId) {
        String name = NAME_PREFIX + digest(accountId + "/" + projectId);

        SharedPreferences index = context.getSharedPreferences(INDEX_NAME, Context.MODE_PRIVATE);
        Set<String> names = index.getStringSet(KEY_NAMES, new HashSet<String>());
        if (!names.contains(name)) {
            Set<String> updated = new HashSet<>(names);
            updated.add(name);
            index.edit().putStringSet(KEY_NAMES, updated).apply();
        }

        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Empties the preferences of every project handed out so far.
     */
    public static void clearAllProjectDataSharedPreferences(Context context) {
        SharedPreferences index = context.getSharedPreferences(INDEX_NAME, Context.MODE_PRIVATE);
        for (String name : index.getStringSet(KEY_NAMES, new HashSet<String>())) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        index.edit().clear().commit();
    }

    private static String digest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are always present on Android.
            throw new IllegalStateException(e);
        }
    }
}
