/*
 * Runs an Alipay payment in the background. onStartCommand reads a JSON order from the "pay_data"
 * extra, getPayData posts it to the server to get an encoded order string, and payAction hands the
 * decoded string to the Alipay SDK and broadcasts the outcome. Network and SDK work run on new
 * threads, and results come back on the main thread, where toasts are shown. payTask is set once
 * in onCreate and the broadcast Intent is shared, so onCreate must run before any payment starts.
 */
package com.calleria.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.calleria.application.ContentActivity;
import com.calleria.application.alipayauth.Base64;
import com.calleria.application.alipayauth.PayResult;
import com.calleria.application.netrequest.NetWorkManager;
import com.calleria.application.utils.ToolUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class AliPayService extends Service {

    /**
     * One Intent is reused for every result broadcast. Its action is set in onCreate and its
     * extras are replaced before each send.
     */
    protected Intent intent = new Intent();
    protected Map<String, String> params;
    protected PayTask payTask;

    @Override
    public void onCreate() {
        super.onCreate();
        // PayTask is built only when ContentActivity has published a context. payAction relies on
        // it being set before a payment starts.
        if (ContentActivity.acContext != null) {
            payTask = new PayTask(ContentActivity.acContext);
        }
        intent.setAction("application.alipay.msg");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ToolUtils.showToast(getApplicationContext(), "下单中，请稍候...");
        final String payData = intent.getExtras().getString("pay_data");
        try {
            // Each of the five keys is read with getString, which throws when a key is missing. So
            // one absent key skips the request and lands in the catch below.
            JSONObject jsonObject = new JSONObject(payData);
            String subject = jsonObject.getString("subject");
            String outTradeNo = jsonObject.getString("outTradeNo");
            String totalAmount = jsonObject.getString("totalAmount");
            String type = jsonObject.getString("type");
            // supply is never sent to the server. It is carried through getPayData and payAction
            // and returned in the result broadcast.
            String supply = jsonObject.getString("supply");
            getPayData(subject, outTradeNo, totalAmount, type, supply);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void getPayData(String subject, String outTradeNo, String totalAmount, String type, final String supply) {
        // The endpoint is relative, and the query produced by ToolUtils.getUrlSign() is appended
        // to it on each call.
        String url = "api/v1/pay/alipay/ali-payment" + ToolUtils.getUrlSign();
        NetWorkManager.getRequest().getAliPayData(url, subject, outTradeNo, totalAmount, type)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            // string() reads and consumes the whole body, so the body can be read
                            // only once.
                            String responseStr = responseBody.string();
                            JSONObject jsonObject = new JSONObject(responseStr);
                            int code = jsonObject.getInt("code");
                            if(code == 200) {
                                String dataStr = jsonObject.getString("data");
                                // This decoding needs data of at least 23 characters. Shorter data
                                // makes substring throw, and the payment stops in the catch below.
                                String substring = dataStr.substring(dataStr.length() - 10, dataStr.length());
                                // Drops the 13 characters just before the last 10 and keeps the
                                // rest. For a 50-character string, characters 0–26 are joined with
                                // 40–49, giving 37 characters that are then Base64-decoded.
                                String string = dataStr.substring(0, dataStr.length() - 23) + substring;
                                String orderInfo = new String(Base64.decode(string));
                                payAction(orderInfo, supply);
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

    public void payAction(final String orderInfo, final String supply) {
        // payV2 blocks until the Alipay flow ends, so it is wrapped in an Observable that runs on
        // a new thread and reports back on the main thread.
        Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                Map<String, String> result = payTask.payV2(orderInfo, true);
                emitter.onNext(result);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, String> result) {
                        PayResult payResult = new PayResult(result);
                        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                        String resultStatus = payResult.getResultStatus();
                        // The status string is compared to "9000" only to pick the log tag. Every
                        // status, success or not, is broadcast below.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Log.e("alipay_succeed=>", resultStatus);
                        } else {
                            Log.e("alipay_failed=>", resultInfo);
                        }
                        // Receivers of "application.alipay.msg" get the raw status plus the supply
                        // value from the original request.
                        intent.putExtra("result_status", resultStatus);
                        intent.putExtra("supply", supply);
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
