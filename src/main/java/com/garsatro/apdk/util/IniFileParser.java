/*
 * Reads INI-style text into a two-level map of lower-cased section and key names, then answers
 * string and integer lookups that fall back to a default the caller gives. load fills the map line
 * by line and can be called more than once, merging into the same sections. getInt builds on
 * getString.
 */
package com.garsatro.apdk.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads INI text ("[section]" headers, "key=value" lines, ";" or "#" comments), as used by PLS
 * playlists. Section and key names are matched without regard to case.
 */
public class IniFileParser {
    private static final String TAG = "IniFileParser";

    /**
     * Section name to (key to value); all names are lower-cased with the English locale, so
     * lookups match regardless of case.
     */
    private final Map<String, Map<String, String>> mSections = new HashMap<>();

    /**
     * Adds the entries of the stream, read as UTF-8. A read error keeps what was read so far.
     */
    public void load(InputStream in) {
        if (in == null) {
            return;
        }
        // Lines before the first section header have no section and are dropped.
        Map<String, String> section = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A section seen again reuses its map, so a repeated "[playlist]" merges its
                    // keys, and a later duplicate key overwrites the earlier value.
                    String name = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ENGLISH);
                    section = mSections.get(name);
                    if (section == null) {
                        section = new HashMap<>();
                        mSections.put(name, section);
                    }
                    continue;
                }
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines starting with '=' (an empty key); the
                // split is at the first '=', so "File1=a=b" stores "a=b".
                if (section != null && eq > 0) {
                    section.put(line.substring(0, eq).trim().toLowerCase(Locale.ENGLISH), line.substring(eq + 1).trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Error reading INI data", e);
        }
    }

    public String getString(String section, String key, String defaultValue) {
        Map<String, String> entries = mSections.get(section.toLowerCase(Locale.ENGLISH));
        // An unknown section or an unknown key both give null here, which becomes the default.
        String value = (entries == null) ? null : entries.get(key.toLowerCase(Locale.ENGLISH));
        return (value == null) ? defaultValue : value;
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A value that isn't a plain decimal int, such as "12.5" or an empty string, falls
            // back to the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
