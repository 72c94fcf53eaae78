// Stand-in for Tencent's search SDK (it asks only a fixed remote host): only the members the app calls.
package com.tencent.lbssearch.httpresponse;

public class AdInfo {
    public String adcode;
    public String city;
}
