/*
 * Acts as the bridge object that page JavaScript calls into. Each @JavascriptInterface method
 * opens another page of the web app, stores or returns login data, or hands work to an activity,
 * service or system intent. Most navigation methods build a hash-route URL under the app base,
 * filling query values from StoreUtils, and pass it to jumpTarget. jumpTarget opens
 * ContentActivity with that URL in the "url" extra. URLs supplied by the page go through
 * openPageTarget or jumpRefreshTarget, which keep app pages in ContentActivity and send only http
 * or https links to an outside viewer. StoreUtils must be initialised before any method here reads
 * or writes stored data.
 */
package com.calleria.application.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calleria.application.ContentActivity;
import com.calleria.application.IdentifyActivity;
import com.calleria.application.MainActivity;
import com.calleria.application.service.AliPayService;
import com.calleria.application.service.ExchangeAliPayService;
import com.calleria.application.service.ExchangeWechatPayService;
import com.calleria.application.service.WechatPayService;

/**
 * Each instance is bound to one Activity. That Activity is the context for every intent it starts
 * and the target of its finish and setResult calls.
 */
public class JSUtils {
    /**
     * A URL must start with this prefix for isAppPage to treat it as an in-app page; the
     * hard-coded routes below share it.
     */
    private static final String APP_BASE_URL = "https://app.rental.example/";
    private Activity activity;
    private WebView webView;
    public JSUtils(Activity activity)
    {
        this.activity = activity;
    }
    public JSUtils(Activity activity, WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * js 调用的原生方法注解必须使用@JavascriptInterface
     */
    @JavascriptInterface
    public void jumpMore(String type)
    {
        // Query values come from stored location and area data, and a key that was never stored
        // reads back as an empty string. For example, with nothing saved and type 1, the query
        // becomes ?lat=&lon=&city_id=&type=1. type is appended exactly as the page passes it.
        String url = "https://app.rental.example/mob#/shop"+"?lat="+ StoreUtils.getStoreStrData("latitude")+"&lon="+StoreUtils.getStoreStrData("longitude")+"&city_id="+
                StoreUtils.getStoreStrData("area_code")+"&type=" + type;
        jumpTarget(url);
    }

    @JavascriptInterface
    public void jumpReturn()
    {
        // Uses the same query as jumpMore with type fixed to 2; jumpService below uses 3.
        String url = "https://app.rental.example/mob#/return"+"?lat="+ StoreUtils.getStoreStrData("latitude")+"&lon="+StoreUtils.getStoreStrData("longitude")+"&city_id="+
                StoreUtils.getStoreStrData("area_code")+"&type=" + "2";
        jumpTarget(url);
    }

    @JavascriptInterface
    public void jumpService()
    {
        String url = "https://app.rental.example/mob#/service"+"?lat="+ StoreUtils.getStoreStrData("latitude")+"&lon="+StoreUtils.getStoreStrData("longitude")+"&city_id="+
                StoreUtils.getStoreStrData("area_code")+"&type=" + "3";
        jumpTarget(url);
    }

    @JavascriptInterface
    public void jumpGuide()
    {
        jumpTarget("https://app.rental.example/mob#/guide");
    }

    @JavascriptInterface
    public void jumpShop(String shopId)
    {
        jumpTarget("https://app.rental.example/mob#/list"+"?shop_id="+shopId);
    }

    @JavascriptInterface
    public void jumpCarInfo(String pid)
    {
        jumpTarget("https://app.rental.example/mob#/goods"+"?pid="+pid);
    }

    @JavascriptInterface
    public void jumpContact(String skuId)
    {
        // city_id here is the stored area_code, the same value other routes send as city_id or
        // city_code.
        jumpTarget("https://app.rental.example/mob#/affirm"+"?sku_id="+skuId+"&city_id="+ StoreUtils.getStoreStrData("area_code"));
    }

    @JavascriptInterface
    public void jumpPay(String skuId, String outTradeNo)
    {
        jumpTarget("https://app.rental.example/mob#/pay"+"?sku_id="+skuId+"&out_trade_no="+outTradeNo);
    }

    @JavascriptInterface
    public void jumpUserInfo()
    {
        jumpTarget("https://app.rental.example/mob#/information");
    }

    @JavascriptInterface
    public void toast(String message)
    {
        ToolUtils.showToast(activity, message);
    }

    @JavascriptInterface
    public void jumpForget()
    {
        jumpTarget("https://app.rental.example/mob#/forget");
    }

    @JavascriptInterface
    public void jumpLoss()
    {
        jumpTarget("https://app.rental.example/mob#/loss");
    }

    @JavascriptInterface
    public void loginSuccess(String userInfo,String accessToken,String refreshToken)
    {
        // Persists the session handed over by the login page. "user_nfo" is the key that
        // getUserInfo, rememberUser and removeLoginData all share, so it must stay spelled this
        // way.
        StoreUtils.storeStrData("user_nfo", userInfo);
        StoreUtils.storeStrData("access_token", accessToken);
        // MobLoginUtils writes the same first_login value, so both login routes leave the same
        // stored state.
        StoreUtils.storeBooleanData("first_login", false);
        StoreUtils.storeStrData("refresh_token", refreshToken);
        // Result code 4321 goes back to the activity that started this one for result. jumpLogin
        // and jumpRefreshTarget use 4321 as their request code.
        activity.setResult(4321, new Intent());
        activity.finish();
    }

    @JavascriptInterface
    public void rememberUser(String userInfo)
    {
        StoreUtils.storeStrData("user_nfo", userInfo);
    }

    @JavascriptInterface
    public void loginOut()
    {
        // Wipes every stored key, including tokens, location data and devId, not just login data.
        StoreUtils.clearStoreData();
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so back navigation cannot
        // return to pages of the signed-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void removeLoginData()
    {
        // Removes only the user record, while the access and refresh tokens stay stored, unlike
        // loginOut.
        StoreUtils.removeStoreData("user_nfo");
    }

    @JavascriptInterface
    public void jumpSetPwd(String mobile, String smsCode)
    {
        // Opens the password page first, then finishes the current activity so that back skips it.
        // mobile and smsCode go into the query as given.
        jumpTarget("https://app.rental.example/mob#/new"+"?mobile="+mobile+"&sms_code="+smsCode);
        activity.finish();
    }
    @JavascriptInterface
    public void jumpCenterTarget(String url)
    {
        // The page-supplied URL opens in ContentActivity only if isAppPage accepts it; otherwise
        // openExternal decides whether an outside viewer may show it.
        openPageTarget(url);
    }

    @JavascriptInterface
    public void jumpRefreshTarget(String url)
    {
        // Works like openPageTarget, but starts an app page for result with request code 4321. The
        // caller's onActivityResult then sees the 4321 result that loginSuccess sets.
        if (!isAppPage(url)) {
            openExternal(url);
            return;
        }
        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 4321);
    }

    @JavascriptInterface
    public void jumpAhead(String orderId)
    {
        String url = "https://app.rental.example/mob#/ahead"+"?order_id="+orderId;
        jumpTarget(url);
    }

    @JavascriptInterface
    public void jumpRentDone()
    {
        jumpTarget("https://app.rental.example/mob#/pay");
    }
    @JavascriptInterface
    public void jumpOrder(String skuId)
    {
        jumpTarget("https://app.rental.example/mob#/order"+"?sku_id="+skuId);
    }

    @JavascriptInterface
    public void jumpLogin()
    {
        // Sends area_code as city_code and devId as dev_id. The page is opened for result so that
        // loginSuccess's setResult(4321) reaches this activity.
        String url = "https://app.rental.example/mob#/login"+"?city_code="+StoreUtils.getStoreStrData("area_code")+"&dev_id="+StoreUtils.getStoreStrData("devId");
        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 4321);
    }
    @JavascriptInterface
    public void jumpIdentify()
    {
        Intent intent = new Intent(activity, IdentifyActivity.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void jumpPerfect()
    {
        jumpTarget("https://app.rental.example/mob#/perfect");
    }

    @JavascriptInterface
    public void jumpQuestion()
    {
        jumpTarget("https://app.rental.example/mob#/more");
    }

    @JavascriptInterface
    public void jumpOverdue(String orderId)
    {
        String url = "https://app.rental.example/mob#/timeout"+"?order_id="+orderId;
        jumpTarget(url);
    }

    @JavascriptInterface
    public void jumpBuyOut(String orderId)
    {
        String url = "https://app.rental.example/mob#/buy"+"?order_id="+orderId;
        jumpTarget(url);
    }

    @JavascriptInterface
    public void jumpMain()
    {
        // Starts MainActivity without the task-clearing flags loginOut uses, and closes only the
        // current activity.
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    @JavascriptInterface
    public void jumpAdvisory()
    {
        jumpTarget("https://app.rental.example/mob#/advisory");
    }

    @JavascriptInterface
    public void jumpSucceed(String supply)
    {
        String url = "https://app.rental.example/mob#/succeed"+"?supply="+supply;
        jumpTarget(url);
    }

    @JavascriptInterface
    public void diaTel(String phone)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills the dialer with the number; the user still has to place the call.
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void guideRoute(String latitude, String longitude)
    {
        // Builds a geo: URI from the two strings as given, so 31.2 and 121.4 become geo:31.2,121.4
        // for any map app that handles it.
        Uri uri = Uri.parse("geo:"+latitude+","+longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void getWeChatPayData(String payData)
    {
        // The payment payload from the page goes untouched into the pay_data extra; this class
        // does not parse it.
        Intent intent = new Intent(activity, WechatPayService.class);
        intent.putExtra("pay_data",payData);
        activity.startService(intent);
    }

    @JavascriptInterface
    public void getAliPayData(String payData)
    {
        Intent intent = new Intent(activity, AliPayService.class);
        intent.putExtra("pay_data",payData);
        activity.startService(intent);
    }

    @JavascriptInterface
    public String getCityName()
    {
        return StoreUtils.getStoreStrData("city");
    }

    @JavascriptInterface
    public void finish()
    {
        activity.finish();
    }

    @JavascriptInterface
    public void platformShare(String content)
    {
        ToolUtils.oneKeyShare(content);
    }

    @JavascriptInterface
    public void jumpCityTarget(String target)
    {
        // Appends ?city_code= directly, so target must not already carry a query. The result then
        // passes the same app-page check as jumpCenterTarget.
        openPageTarget(target+"?city_code="+StoreUtils.getStoreStrData("area_code"));
    }

    @JavascriptInterface
    public void startExWechatPayService(String product)
    {
        // Follows the same pattern as the payment-data methods, but the string travels in the
        // product extra.
        Intent intent = new Intent(activity, ExchangeWechatPayService.class);
        intent.putExtra("product",product);
        activity.startService(intent);
    }

    @JavascriptInterface
    public void startExAlipayService(String product)
    {
        Intent intent = new Intent(activity, ExchangeAliPayService.class);
        intent.putExtra("product",product);
        activity.startService(intent);
    }

    @JavascriptInterface
    public void phoneOneKeyLogin()
    {
        // Relies on the static MainActivity.mobLoginUtils being set up before the page calls this.
        MainActivity.mobLoginUtils.MobLogin();
    }
/*
* ↓↓↓↓↓获取存储数据的接口
* */
    @JavascriptInterface
    public String getUserInfo()
    {
        // Returns the record written by loginSuccess, rememberUser or MobLoginUtils. It is empty
        // once removeLoginData or loginOut has run.
        return StoreUtils.getStoreStrData("user_nfo");
    }

    @JavascriptInterface
    public String getAccessToken()
    {
        return StoreUtils.getStoreStrData("access_token");
    }

    @JavascriptInterface
    public String getRefreshToken()
    {
        return StoreUtils.getStoreStrData("refresh_token");
    }

    /**
     * Opens any URL in ContentActivity exactly as given. The hard-coded routes above call it
     * directly, while page-supplied URLs pass through isAppPage first.
     */
    public void jumpTarget(String url)
    {
        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    private boolean isAppPage(String url)
    {
        // Rejects null, anything not starting with APP_BASE_URL, and any URL containing a
        // backslash. For example, the base plus mob#/loss passes, while the same address written
        // with http instead of https fails the prefix test.
        return url != null && url.startsWith(APP_BASE_URL) && url.indexOf('\\') < 0;
    }

    private void openPageTarget(String url)
    {
        if (isAppPage(url)) {
            jumpTarget(url);
        } else {
            openExternal(url);
        }
    }

    public void openExternal(String url)
    {
        if (url == null) {
            return;
        }
        // Only http and https schemes reach ACTION_VIEW. A relative URL, where the scheme is null,
        // or another scheme such as tel: returns silently.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // If no app can view the link, the exception is logged and the user sees nothing.
            e.printStackTrace();
        }
    }

}
