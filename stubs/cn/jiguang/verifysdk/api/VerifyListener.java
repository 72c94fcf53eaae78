// Stand-in for JiGuang's one-key login SDK (a sign-in service, not served): only the members the app calls.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String token, String operator);
}
