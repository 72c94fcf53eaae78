/*
 * Reads a JSON string from the pay_data extra and takes the product name, fee, type and trade
 * number from it. It posts these with the access token to the prepay endpoint, then hands the
 * pending call and the type to the inherited prepay.
 */
package com.calleria.application.service;

import android.content.Intent;

import com.calleria.application.netrequest.NetWorkManager;
import com.calleria.application.utils.ToolUtils;

import org.json.JSONObject;

// 租车微信支付：与换电支付相同的预支付与签名，订单取自页面的 pay_data
public class WechatPayService extends ExchangeWechatPayService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra, malformed JSON or any missing key throws into the catch below, so no
        // prepay request is sent.
        final String payData = intent.getExtras().getString("pay_data");
        try {
            JSONObject jsonObject = new JSONObject(payData);
            String productName = jsonObject.getString("product_name");
            String totalFee = jsonObject.getString("total_fee");
            String type = jsonObject.getString("type");
            String outTradeNo = jsonObject.getString("out_trade_no");

            String url = "api/v1/pay/wechat/prepay" + ToolUtils.getUrlSign();
            prepay(NetWorkManager.getRequest().getWechatPayData(url, productName, totalFee, type, outTradeNo), type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }
}
