/*
 * Sets up shared storage and tool helpers with the application context, then Fresco image loading
 * and the one-key login SDK, once per process before any activity runs.
 */
package com.calleria.application;

import android.app.Application;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.calleria.application.utils.StoreUtils;
import com.calleria.application.utils.ToolUtils;
import com.facebook.drawee.backends.pipeline.Fresco;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StoreUtils.getInstance().init(this);
        ToolUtils.init(this);
        Fresco.initialize(this);
        // 一键登录sdk初始化
        JVerificationInterface.init(this);
    }
}
