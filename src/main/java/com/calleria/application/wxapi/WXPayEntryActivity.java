/*
 * Receives the WeChat SDK's callback intent, at creation or through onNewIntent, and lets IWXAPI
 * route it to onResp. A payment response is rebroadcast as application.wechat.pay.msg, with the
 * error code as pay_status and extData as pay_type. The activity finishes after any response.
 */
package com.calleria.application.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 微信支付结果回调页：把支付结果广播给支付页面
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest callback.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            Intent broadcast = new Intent("application.wechat.pay.msg");
            broadcast.putExtra("pay_status", resp.errCode);
            broadcast.putExtra("pay_type", ((PayResp) resp).extData);
            sendBroadcast(broadcast);
        }
        finish();
    }
}
