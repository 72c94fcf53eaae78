// Stand-in for Tencent's search SDK (it asks only a fixed remote host): only the members the app calls.
package com.tencent.map.tools.net.http;

public interface HttpResponseListener {
    void onSuccess(int statusCode, Object result);

    void onFailure(int statusCode, String responseString, Throwable throwable);
}
