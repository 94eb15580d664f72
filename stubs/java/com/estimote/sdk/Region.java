// Stand-in for the Estimote beacon SDK's Region: beacons matched by proximity UUID and, when given,
// major and minor.
package com.estimote.sdk;

import java.util.UUID;

public class Region {

    private final String mIdentifier;
    private final UUID mProximityUUID;
    private final Integer mMajor;
    private final Integer mMinor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        mIdentifier = identifier;
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
