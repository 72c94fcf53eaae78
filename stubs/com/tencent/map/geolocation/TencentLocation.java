// Stand-in for Tencent's location SDK (it cannot run on a JVM): only the members the app calls.
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    String getAddress();
}
