package com.garsatro.downloadlibrary;

/**
 * HTTP methods libapdl can send; getValue is the code the native side switches on.
 */
public enum HttpMethod {
    HTTP_GET(0),
    HTTP_POST(1),
    HTTP_PUT(2),
    HTTP_DELETE(3);

    private final int mValue;

    HttpMethod(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
