/*
 * Runs real-name certification in two round trips. The submit button posts the typed name and ID
 * number with the stored member id, and a successful answer gives a certify id plus a URL that is
 * opened in another app. When the user comes back, onRestart asks for the result of that certify
 * id: a pass shows a toast and finishes, anything else shows a retry message. Both calls go
 * through request, which works off the main thread and shows any server message or network error
 * in the result view.
 */
package com.calleria.application;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calleria.application.netrequest.NetWorkManager;
import com.calleria.application.utils.StoreUtils;
import com.calleria.application.utils.ToolUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.json.JSONObject;

// 实名认证：提交姓名和身份证号，打开认证页面，返回后查询认证结果
public class IdentifyActivity extends AppCompatActivity {
    protected EditText mCertName;
    protected EditText mCertNo;
    protected TextView mResult;
    protected String memberId = "";
    /**
     * Null until a submit succeeds, so onRestart can tell a return from the certification page
     * apart from any other restart.
     */
    protected String certifyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identify_layout);
        mCertName = findViewById(R.id.cert_name);
        mCertNo = findViewById(R.id.cert_no);
        mResult = findViewById(R.id.identify_result);
        try {
            // Parses the stored user JSON each time the screen is created; any failure is caught
            // below and leaves memberId empty, and the requests are still sent with that value.
            memberId = new JSONObject(StoreUtils.getStoreStrData("user_nfo")).getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.identify_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored access token is appended as a query string when the button is
                // clicked, so the request uses whatever token is stored at that moment.
                String url = "api/v2/member/identify" + ToolUtils.getUrlSign();
                request(NetWorkManager.getRequest().userIdentify(url, mCertName.getText().toString().trim(),
                        mCertNo.getText().toString().trim(), memberId, "FACE"), new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject data) throws Exception {
                        certifyId = data.getString("certify_id");
                        // Opening the URL with ACTION_VIEW leaves this activity, so the return
                        // later arrives through onRestart.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("certify_url"))));
                    }
                });
            }
        });
    }

    // 从认证页面返回，查询认证结果
    @Override
    protected void onRestart() {
        super.onRestart();
        if (certifyId == null) {
            return;
        }
        String url = "api/v2/member/identify-result" + ToolUtils.getUrlSign();
        request(NetWorkManager.getRequest().identifyResult(url, certifyId, memberId), new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject data) throws Exception {
                if (data.getBoolean("passed")) {
                    ToolUtils.showToast(IdentifyActivity.this, "实名认证成功");
                    finish();
                } else {
                    mResult.setText("实名认证未通过，请重新认证");
                }
            }
        });
    }

    /**
     * Subscribes on a new thread and observes on the main thread so the callbacks can touch views.
     * The data object reaches onData only when code is 200; otherwise the server's message field
     * is shown in the result view.
     */
    private void request(Observable<ResponseBody> observable, final Consumer<JSONObject> onData) {
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws Exception {
                        // The body is read once; non-JSON text, a missing key here, or an
                        // exception thrown inside onData is routed by RxJava to the error consumer
                        // below, which shows the network-error text.
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        if (jsonObject.getInt("code") == 200) {
                            onData.accept(jsonObject.getJSONObject("data"));
                        } else {
                            mResult.setText(jsonObject.getString("message"));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        mResult.setText("网络错误，请稍后重试");
                    }
                });
    }
}
