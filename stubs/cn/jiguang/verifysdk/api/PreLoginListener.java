// Stand-in for JiGuang's one-key login SDK (a sign-in service, not served): only the members the app calls.
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String message);
}
