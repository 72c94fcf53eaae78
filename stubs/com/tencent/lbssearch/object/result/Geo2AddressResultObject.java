// Stand-in for Tencent's search SDK (it asks only a fixed remote host): only the members the app calls.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.AdInfo;

public class Geo2AddressResultObject {
    public Result result = new Result();

    public static class Result {
        public AdInfo ad_info = new AdInfo();
    }
}
