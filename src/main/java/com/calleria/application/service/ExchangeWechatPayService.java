/*
 * Starts a WeChat Pay payment. onStartCommand reads the order fields from the JSON "product" extra
 * plus the stored area code, and prepay sends them to the v2 WeChat prepay endpoint. On a 200
 * response, prepay builds a PayReq from data.result and the top-level timestamp, signs it with
 * getSign, and hands it to the WeChat app through iwxapi, which onCreate must have created and
 * registered first. This service sends no broadcast of its own; order_type travels in the
 * request's extData.
 */
package com.calleria.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calleria.application.netrequest.NetWorkManager;
import com.calleria.application.utils.StoreUtils;
import com.calleria.application.utils.ToolUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ExchangeWechatPayService extends Service {

    protected IWXAPI iwxapi;

    @Override
    public void onCreate() {
        super.onCreate();
        // The same ID is used both to create the API object and to register the app with WeChat.
        String wxAppId = "YOUR_WECHAT_APP_ID";
        iwxapi = WXAPIFactory.createWXAPI(this, wxAppId);
        iwxapi.registerApp(wxAppId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String product = intent.getExtras().getString("product");
        try {
            JSONObject jsonObject = new JSONObject(product);
            String memberId = jsonObject.getString("member_id");
            String pricingId = jsonObject.getString("pricing_id");
            String order_type = jsonObject.getString("order_type");
            String coupon_id = jsonObject.getString("coupon_id");
            String cityCode = StoreUtils.getStoreStrData("area_code");

            String url = "api/v2/pay/wechat/prepay" + ToolUtils.getUrlSign();
            // prepay takes the Observable itself, so subscribing and parsing happen there. This
            // method only gathers the fields.
            prepay(NetWorkManager.getRequest().getExchangeWechatPrepay(url, memberId, pricingId, order_type, coupon_id, cityCode), order_type);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 按预支付结果向微信发起支付，extData 为支付类型
     */
    protected void prepay(Observable<ResponseBody> request, final String order_type) {
        request
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ResponseBody responseBody) {
                    try {
                        String responseStr = responseBody.string();
                        JSONObject jsonObject = new JSONObject(responseStr);
                        int code = jsonObject.getInt("code");
                        if(code == 200) {
                            // If data, result or any field is missing, getJSONObject or getString
                            // throws. The flow then ends in the catch, and no request is sent to
                            // WeChat.
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            JSONObject resultObject = dataObject.getJSONObject("result");
                            PayReq payReq = new PayReq();
                            payReq.appId = resultObject.getString("appid");
                            payReq.partnerId = resultObject.getString("mch_id");
                            payReq.prepayId = resultObject.getString("prepay_id");
                            payReq.packageValue = "Sign=WXPay";
                            payReq.nonceStr = resultObject.getString("nonce_str");
                            // The timestamp is read from the top-level response, not from result.
                            // The same value is signed below.
                            payReq.timeStamp = jsonObject.getString("timestamp");
                            payReq.extData = order_type;
                            // params repeats the PayReq values under the lowercase key names used
                            // for signing. Each value put here must match the one set on payReq,
                            // or the signature will not describe the request that is sent.
                            Map<String, String> params = new HashMap<>();
                            params.put("appid", resultObject.getString("appid"));
                            params.put("partnerid", resultObject.getString("mch_id"));
                            params.put("prepayid", resultObject.getString("prepay_id"));
                            params.put("package", "Sign=WXPay");
                            params.put("noncestr", resultObject.getString("nonce_str"));
                            params.put("timestamp", jsonObject.getString("timestamp"));
                            payReq.sign = getSign(params);
                            iwxapi.sendReq(payReq);
                        } else {
                            String message = jsonObject.getString("message");
                            ToolUtils.showToast(getApplicationContext(), message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
    }

    /**
     * 微信支付签名算法sign
     */
    private String getSign(Map<String,String> params) {
        // Builds key=value& pairs in ascending key order, skipping values that are blank after
        // trimming, then appends key= and the API key. For the six params here the order is appid,
        // noncestr, package, partnerid, prepayid, timestamp.
        StringBuilder stringBuffer=new StringBuilder();
        Set<String> set = params.keySet();
        String[]sets= set.toArray(new String[set.size()]);
        Arrays.sort(sets);
        for(int i=0;i<sets.length;i++){
            if(params.get(sets[i]).trim().length()>0){
                stringBuffer.append(sets[i]).append("=").append(params.get(sets[i]).trim()).append("&");
            }
        }
        stringBuffer.append("key=").append("YOUR_WECHAT_PAY_API_KEY");
        String sign=stringBuffer.toString();
        MessageDigest md5=null;
        try {
            md5=MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] bytes= new byte[0];
        try {
            // The MD5 digest of the UTF-8 bytes is 16 bytes long, which becomes 32 hex characters
            // below.
            bytes = md5.digest(sign.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder result=new StringBuilder();
        for (byte b:bytes){
            // & binds before |, so this is (b & 0xFF) | 0x100. Setting bit 8 forces three hex
            // digits, and substring(1,3) keeps the low two, including any leading zero. For
            // example, 0x0A becomes "10a" and then "0a".
            String hex=Integer.toHexString(b & 0xFF | 0x100);
            result.append(hex.substring(1,3));
        }
        // The signature is returned in upper case.
        return result.toString().toUpperCase();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
