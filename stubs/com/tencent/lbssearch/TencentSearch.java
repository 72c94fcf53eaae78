// Stand-in for Tencent's search SDK (it asks only a fixed remote host): only the members the app calls.
// Reverse geocoding resolves a point to the nearest city centre of a small table, answered on the main thread.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.map.tools.net.http.HttpResponseListener;

public class TencentSearch {
    // adcode, city, latitude, longitude
    private static final Object[][] CITIES = {
            {"110000", "北京市", 39.9042, 116.4074},
            {"310000", "上海市", 31.2304, 121.4737},
            {"440100", "广州市", 23.1291, 113.2644},
            {"440300", "深圳市", 22.5431, 114.0579},
            {"330100", "杭州市", 30.2741, 120.1551},
            {"510100", "成都市", 30.5728, 104.0668},
    };
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    /**
     * The real SDK queries a remote service and may fail; this stub always succeeds from its
     * table.
     */
    public void geo2address(Geo2AddressParam param, final HttpResponseListener listener) {
        double best = Double.MAX_VALUE;
        final Geo2AddressResultObject found = new Geo2AddressResultObject();
        for (Object[] city : CITIES) {
            double dLat = (Double) city[2] - param.location.latitude;
            double dLng = ((Double) city[3] - param.location.longitude) * Math.cos(Math.toRadians(param.location.latitude));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                found.result.ad_info.adcode = (String) city[0];
                found.result.ad_info.city = (String) city[1];
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(200, found);
            }
        });
    }
}
