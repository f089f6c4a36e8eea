// Stand-in for the map vendor's location SDK: the outcome of a location fix (0 = success).
package com.amap.api.location.core;

public class AMapLocException {
    private final int mErrorCode;

    public AMapLocException(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
