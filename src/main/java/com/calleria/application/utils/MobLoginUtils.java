/*
 * Runs a one-key phone login through JVerificationInterface. MobLogin styles the auth page,
 * pre-logs in, then obtains a login token from loginAuth. getPhone trades that token with the
 * server for phone data. mobOneKeyLogin logs in with that data, stores the returned tokens and
 * member record through StoreUtils, and reports the member to the listener. Any failure before the
 * token step sends the user to the textlogin page in ContentActivity instead. The activity field
 * is the context for the whole chain and may be replaced by MainActivity.mainPage partway through.
 */
package com.calleria.application.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.calleria.application.ContentActivity;
import com.calleria.application.MainActivity;
import com.calleria.application.R;
import com.calleria.application.callback.MobOneKeyLoginListener;
import com.calleria.application.netrequest.NetWorkManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class MobLoginUtils {
    private Activity activity;
    /**
     * Receives the member string after a successful login. The one-argument constructor leaves it
     * null, so only the two-argument form suits a flow that can complete login.
     */
    private MobOneKeyLoginListener listener;
    public MobLoginUtils(Activity activity)
    {
        this.activity = activity;
    }
    public MobLoginUtils(Activity activity, MobOneKeyLoginListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * MobLogin calls this first on every run, so the custom UI is set before preLogin and
     * loginAuth show the auth page.
     */
    private void setJVConfig()
    {
        //自定义布局
        View switchTv = View.inflate(activity, R.layout.jv_layout, null);
        //设置UI
        JVerifyUIConfig jVerifyUIConfig = new JVerifyUIConfig.Builder()
                .setNavColor(0xFFFCC400)//导航栏颜色
                .setNumberColor(0xFF000000)//手机号颜色
                .setLogBtnImgPath("umcsdk_login_new_bg")//登录按钮图标
                .setAppPrivacyColor(0xFF999999,0xFFFA9F00)//协议颜色
                .enableHintToast(true, Toast.makeText(activity,"请勾选移动运营商服务协议",Toast.LENGTH_SHORT))//协议没勾选toast
                .setNumberSize(20)//手机号大小
                .setPrivacyTextSize(14)
                .setPrivacyCheckboxSize(16)
                .addCustomView(switchTv, true, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context mContext, View mView) {
                        // Tapping the view inflated from jv_layout switches to the textlogin page.
                        // It passes the stored area_code as city_id and devId as dev_id, the same
                        // URL both failure branches of MobLogin build.
                        String url = "https://app.rental.example/mob#/textlogin"+"?city_id="+StoreUtils.getStoreStrData("area_code")+"&dev_id="+StoreUtils.getStoreStrData("devId");
                        Intent intent = new Intent(activity, ContentActivity.class);
                        intent.putExtra("url", url);
                        activity.startActivity(intent);
                    }
                })
                .build();
        JVerificationInterface.setCustomUIWithConfig(jVerifyUIConfig);

    }

    public void MobLogin()
    {
        setJVConfig();
        // ToolUtils.isReadyVerification gates the whole flow; when it returns false the user goes
        // straight to textlogin and no SDK call is made.
        if(ToolUtils.isReadyVerification(activity)){
            // preLogin gets a 5000 ms timeout and reports through this listener; only code 7000
            // continues to the auth page.
            JVerificationInterface.preLogin(activity, 5000, new PreLoginListener() {
                @Override
                public void onResult(int code, String message) {
                    if(code==7000)
                    {
                        LoginSettings loginSettings = new LoginSettings();
                        // loginAuth is given auto-finish and a timeout of 15 * 1000 = 15000 ms.
                        // The page-event listener has no body, so auth page events cause no action
                        // here.
                        loginSettings.setAutoFinish(true);
                        loginSettings.setTimeout(15 * 1000);
                        loginSettings.setAuthPageEventListener(new AuthPageEventListener() {
                            @Override
                            public void onEvent(int i, String s) {

                            }
                        });
                        JVerificationInterface.loginAuth(activity, loginSettings, new VerifyListener() {
                            @Override
                            public void onResult(int code, String token, String operator) {
                                // Only code 6000 continues with the token; any other code ends the
                                // flow without further action.
                                if(code == 6000)
                                {
                                    JVerificationInterface.clearPreLoginCache();
                                    try {
                                        // If the starting activity is already finishing, the
                                        // loading indicator, toasts and later requests use
                                        // MainActivity.mainPage instead. Because the swap changes
                                        // the field, it also holds for later calls on this object.
                                        if(activity.isFinishing()){
                                            activity = MainActivity.mainPage;
                                        }
                                        // Shows the loading indicator; in this class, only the
                                        // success branch of mobOneKeyLogin dismisses it.
                                        ToolUtils.gifLoading(activity);
                                        getPhone(token);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }else{
                        // Pre-login did not return 7000, so a toast is shown and the user falls
                        // back to the textlogin page.
                        ToolUtils.showToast(activity, "手机号一键登录准备失败，请使用手机号验证码登录");
                        String url = "https://app.rental.example/mob#/textlogin"+"?city_id="+StoreUtils.getStoreStrData("area_code")+"&dev_id="+StoreUtils.getStoreStrData("devId");
                        Intent intent = new Intent(activity, ContentActivity.class);
                        intent.putExtra("url", url);
                        activity.startActivity(intent);
                    }
                }
            });
        }else{
            ToolUtils.showToast(activity, "手机号一键登录初始化失败，请使用手机号验证码登录");
            String url = "https://app.rental.example/mob#/textlogin"+"?city_id="+StoreUtils.getStoreStrData("area_code")+"&dev_id="+StoreUtils.getStoreStrData("devId");
            Intent intent = new Intent(activity, ContentActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    private void getPhone(String loginToken)
    {
        // getPhoneNum runs on a new thread and its response is handled on the main thread, so the
        // toast and the next request start from the UI thread.
        NetWorkManager.getRequest()
                .getPhoneNum(loginToken)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody value) {
                        try {
                            String json = value.string();
                            JSONObject jsonObject = new JSONObject(json);
                            // Expects a JSON body whose code is 200 on success. In that case data
                            // is forwarded as a plain string to mobOneKeyLogin; otherwise the
                            // server message is toasted. A body that is not JSON or lacks these
                            // fields only prints a stack trace.
                            if(jsonObject.getInt("code")==200)
                            {
                                String phoneData = jsonObject.getString("data");
                                mobOneKeyLogin(phoneData);
                            }else{
                                ToolUtils.showToast(activity, jsonObject.getString("message"));
                            }
                        }catch (Exception e)
                        {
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

    private void mobOneKeyLogin(String phoneData)
    {
        String areaCode = StoreUtils.getStoreStrData("area_code");
        String devId = StoreUtils.getStoreStrData("devId");
        // Second request of the chain. area_code and devId are read from StoreUtils when it is
        // built, the same keys the textlogin fallback uses.
        NetWorkManager.getRequest()
                .mobLogin(phoneData,"app",areaCode, devId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody value) {
                        try {
                            JSONObject jsonObject = new JSONObject(value.string());
                            if(jsonObject.getInt("code")==200)
                            {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // Writes the same keys as loginSuccess in JSUtils, so the stored
                                // session looks the same whichever login route ran; member is
                                // stored as a string.
                                StoreUtils.storeStrData("access_token", data.getString("access_token"));
                                StoreUtils.storeStrData("refresh_token", data.getString("refresh_token"));
                                StoreUtils.storeBooleanData("first_login", false);
                                StoreUtils.storeStrData("user_nfo", data.getString("member"));
                                // On success the steps run in order: close the loading indicator,
                                // close the SDK auth page, then pass the member string to the
                                // listener.
                                ToolUtils.loadingDismiss();
                                JVerificationInterface.dismissLoginAuthActivity();
                                listener.loginResult(data.getString("member"));
                            }else{
                                // On a non-200 code nothing is stored, and the auth page and
                                // loading indicator are left as they are.
                                ToolUtils.showToast(activity, jsonObject.getString("message"));
                            }
                        }catch (Exception e)
                        {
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

}
