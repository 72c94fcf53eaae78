package com.calleria.application;

import android.os.Bundle;

import com.calleria.application.callback.MobOneKeyLoginListener;
import com.calleria.application.utils.MobLoginUtils;
import com.calleria.application.utils.StoreUtils;

// 启动页：打开默认页面，并提供一键登录
public class MainActivity extends ContentActivity implements MobOneKeyLoginListener {
    public static MainActivity mainPage;
    public static MobLoginUtils mobLoginUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainPage = this;
        mobLoginUtils = new MobLoginUtils(this, this);
    }

    // 登录成功后，下次页面加载时把登录信息写入页面
    @Override
    public void loginResult(String userInfo) {
        StoreUtils.storeBooleanData("is_add_uinfo", false);
        webView.reload();
    }
}
