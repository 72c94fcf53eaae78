// Stand-in for Tencent's location SDK (it cannot run on a JVM): only the members the app calls.
// Of the request, only whether GPS may be used matters to this stand-in.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    boolean allowGPS = true;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    /**
     * The level is ignored here, unlike the real SDK.
     */
    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }

    public TencentLocationRequest setAllowGPS(boolean allowGPS) {
        this.allowGPS = allowGPS;
        return this;
    }

    public TencentLocationRequest setAllowDirection(boolean allowDirection) {
        return this;
    }

    public TencentLocationRequest setIndoorLocationMode(boolean indoorLocationMode) {
        return this;
    }
}
