// Stand-in for JiGuang's one-key login SDK (a sign-in service, not served): only the members the app calls.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
