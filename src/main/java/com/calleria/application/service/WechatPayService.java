package com.calleria.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WechatPayService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
