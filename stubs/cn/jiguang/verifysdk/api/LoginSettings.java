// Stand-in for JiGuang's one-key login SDK (a sign-in service, not served): only the members the app calls.
package cn.jiguang.verifysdk.api;

public class LoginSettings {
    boolean autoFinish;
    AuthPageEventListener authPageEventListener;

    public void setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
    }

    // the stand-in's auth page answers at once: there is nothing to time out
    public void setTimeout(int timeout) {
    }

    public void setAuthPageEventListener(AuthPageEventListener listener) {
        this.authPageEventListener = listener;
    }
}
