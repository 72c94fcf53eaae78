// Stand-in for Tencent's location SDK (it cannot run on a JVM): only the members the app calls.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    String getAddress();
}
