package com.garsatro.apdk.networking;

import android.util.Log;

import com.garsatro.downloadlibrary.DownloadReadyCallback;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

/**
 * Download callback that reads a JSON answer into the subclass's type argument T (taken from its
 * generic superclass) and hands it to onResponse, or null when the answer can't be read. Answers
 * arrive on the main thread.
 */
public abstract class JsonDownloadReady<T> extends DownloadReadyCallback {

    private static final Gson sGson = new Gson();

    private final Type mResponseType;
    private String mJson;

    public JsonDownloadReady() {
        super(null);
        mResponseType = findResponseType(getClass());
    }

    public abstract void onResponse(@Nullable T response);

    /** The raw text of the last answer (null before one arrived). */
    public String getJson() {
        return mJson;
    }

    @Override
    public void downloadReady(byte[] body, int httpStatus, String contentType) {
        mJson = body != null ? new String(body, Charset.forName("UTF-8")) : null;
        T response = null;
        if (mJson != null) {
            try {
                response = sGson.fromJson(mJson, mResponseType);
            } catch (JsonParseException e) {
                Log.w("JsonDownloadReady", "Unreadable answer (HTTP " + httpStatus + ")", e);
            }
        }
        onResponse(response);
    }

    /** The T that the subclass (or one of its ancestors) gives JsonDownloadReady. */
    private static Type findResponseType(Class<?> cls) {
        while (cls != null && cls.getSuperclass() != JsonDownloadReady.class) {
            cls = cls.getSuperclass();
        }
        if (cls != null && cls.getGenericSuperclass() instanceof ParameterizedType) {
            return ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
