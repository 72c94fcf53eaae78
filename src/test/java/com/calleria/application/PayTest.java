/*
 * Tests the payments that the exchange pages start through the WebView's "Android" bridge, with
 * Alipay and WeChat Pay for rental and exchange orders. It also checks how an open pay page reacts
 * to result broadcasts. Each test first logs in at the test API server through Pages.logIn, so the
 * services' order requests carry a valid token. A bridge call only starts a service;
 * runStartedService then builds that service by hand and runs onStartCommand. For
 * ExchangeWechatPayService, or any subclass, it first swaps the WeChat API for a proxy that
 * records every PayReq in sentToWechat. Results arrive as "application.alipay.msg" and
 * "application.wechat.pay.msg" broadcasts, which the tests find in the shadow application's
 * broadcast list.
 */
package com.calleria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calleria.application.service.AliPayService;
import com.calleria.application.service.ExchangeAliPayService;
import com.calleria.application.service.ExchangeWechatPayService;
import com.calleria.application.service.WechatPayService;
import com.calleria.application.stubserver.ApiServer;
import com.calleria.application.utils.JSUtils;
import com.calleria.application.utils.StoreUtils;
import com.calleria.application.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private static final String EXCHANGE = "https://app.sample-portal.example/mob/exchange#/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<PayReq> sentToWechat = new ArrayList<>();
    private ApiServer api;

    @Before
    public void login() throws Exception {
        api = ApiServer.start();
        // Login runs after the server is up, because it posts to it and stores access_token and
        // user_nfo.
        Pages.logIn();
    }

    @After
    public void stop() {
        api.stop();
    }

    private ContentActivity exchangePage(String page) {
        // Granting all of PERMS keeps permission requests out of the pay tests.
        shadowOf(app).grantPermissions(ContentActivityTest.PERMS);
        String url = EXCHANGE + page + "?order_id=1";
        ContentActivity activity = ContentActivityTest.open(url);
        // Finishing the load runs the activity's page-finished handling, which the broadcast tests
        // depend on before they send anything.
        Pages.finishLoading(activity, url);
        return activity;
    }

    private static JSUtils bridge(ContentActivity page) {
        return (JSUtils) shadowOf(Pages.web(page)).getJavascriptInterface("Android");
    }

    // runs the service the bridge started; Alipay refuses a second call within 3 s
    private <T extends Service> T runStartedService(Class<T> type) throws Exception {
        // Advancing the main looper clock 5 s runs anything the bridge posted with a delay and
        // moves time past the 3 s window before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services itself, so the service is built from the
        // started intent and only created here.
        T service = Robolectric.buildService(type, started).create().get();
        if (service instanceof ExchangeWechatPayService) {
            Field wechat = ExchangeWechatPayService.class.getDeclaredField("iwxapi");
            wechat.setAccessible(true);
            // The proxy goes in after onCreate but before onStartCommand, so sendReq reaches it.
            // It returns true for a recorded sendReq and false for any other method.
            wechat.set(service, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                    (proxy, method, args) -> method.getName().equals("sendReq") && sentToWechat.add((PayReq) args[0])));
        }
        // Flags 0 and start id 1 are what a first start would pass.
        service.onStartCommand(started, 0, 1);
        return service;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from newest to oldest, so this returns the latest broadcast with that action,
        // or null if there is none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void rentalAlipayOrderGoesToPayTaskAndItsResultIsBroadcastWithSupply() throws Exception {
        ContentActivity page = exchangePage("buy");
        bridge(page).getAliPayData("{\"subject\":\"月租\",\"outTradeNo\":\"R1\",\"totalAmount\":\"99.00\",\"type\":\"1\",\"supply\":\"S1\"}");
        runStartedService(AliPayService.class);
        // The pay task answers on another thread, so the test polls until the result broadcast
        // appears.
        Pages.idleUntil(() -> lastBroadcast("application.alipay.msg") != null);
        Intent result = lastBroadcast("application.alipay.msg");
        // The test expects the pay task to report 4000 here, with the supply value from the bridge
        // JSON passed through to the broadcast.
        assertEquals("4000", result.getStringExtra("result_status"));
        assertEquals("S1", result.getStringExtra("supply"));
        Pages.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Overriding payAction records the order string that getPayData received from the server,
     * without running a pay task.
     */
    static class OrderCapture extends AliPayService {
        String orderInfo;

        @Override
        public void payAction(String orderInfo, String supply) {
            this.orderInfo = orderInfo;
        }
    }

    @Test
    public void serverOrderIsUnwrappedAndServerErrorsShown() throws Exception {
        OrderCapture service = Robolectric.buildService(OrderCapture.class).create().get();
        service.getPayData("月租", "R7", "99.00", "1", "S1");
        // getPayData fetches the order in the background and calls payAction when it returns.
        Pages.idleUntil(() -> service.orderInfo != null);
        // The order comes back form-encoded: biz_content first, with its JSON percent-encoded (%22
        // for quotes, %3A for colons), and the method and version last.
        assertTrue(service.orderInfo, service.orderInfo.startsWith("biz_content="));
        assertTrue(service.orderInfo, service.orderInfo.contains("%22out_trade_no%22%3A%22R7%22"));
        assertTrue(service.orderInfo, service.orderInfo.endsWith("&method=alipay.trade.app.pay&version=1.0"));

        // With a token the server does not accept, getPayData shows the expired-login toast and
        // never calls payAction.
        StoreUtils.storeStrData("access_token", "forged");
        service.orderInfo = null;
        service.getPayData("月租", "R8", "99.00", "1", "S1");
        Pages.idleUntil(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(service.orderInfo);
    }

    @Test
    public void paidRentalResultOpensTheSuccessPage() {
        ContentActivity page = exchangePage("buy");
        // A 9000 status with supply S1 on the buy page opens the success page, which carries the
        // same supply value.
        app.sendBroadcast(new Intent("application.alipay.msg").putExtra("result_status", "9000").putExtra("supply", "S1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.rental.example/mob#/succeed?supply=S1", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    private static String md5Upper(String text) throws Exception {
        // MD5 is taken over the UTF-8 bytes of the text.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger with signum 1 reads the digest as positive, and %032X puts back leading
        // zeros, so the result is always 32 uppercase hex digits.
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void rentalWechatPaySendsSignedPayReq() throws Exception {
        ContentActivity page = exchangePage("buy");
        bridge(page).getWeChatPayData("{\"product_name\":\"月租\",\"total_fee\":\"9900\",\"type\":\"1\",\"out_trade_no\":\"R2\"}");
        runStartedService(WechatPayService.class);
        Pages.idleUntil(() -> !sentToWechat.isEmpty());
        PayReq req = sentToWechat.get(0);
        // appId and partnerId come from the server's prepay answer, and extData carries the order
        // type from the bridge JSON.
        assertEquals(ApiServer.WECHAT_APP_ID, req.appId);
        assertEquals(ApiServer.WECHAT_MCH_ID, req.partnerId);
        assertEquals("1", req.extData);
        // The sign is the uppercase MD5 of the pay fields in alphabetical key order, with the key
        // appended last.
        assertEquals(md5Upper("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp + "&key=YOUR_WECHAT_PAY_API_KEY"), req.sign);
    }

    @Test
    public void exchangeAlipayResultReachesThePayPage() throws Exception {
        ContentActivity page = exchangePage("deposit");
        bridge(page).startExAlipayService("{\"member_id\":\"1\",\"pricing_id\":\"3\",\"order_type\":\"2\",\"coupon_id\":\"\"}");
        runStartedService(ExchangeAliPayService.class);
        Pages.idleUntil(() -> lastBroadcast("application.alipay.msg") != null);
        // For exchange orders the broadcast's pay_type is the order_type from the bridge JSON.
        assertEquals("2", lastBroadcast("application.alipay.msg").getStringExtra("pay_type"));
        Pages.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed exchange payment leaves the page open.
        assertFalse(page.isFinishing());
    }

    @Test
    public void exchangeWechatResultComesBackThroughWXPayEntryActivity() throws Exception {
        ContentActivity page = exchangePage("deposit");
        bridge(page).startExWechatPayService("{\"member_id\":\"1\",\"pricing_id\":\"3\",\"order_type\":\"2\",\"coupon_id\":\"\"}");
        runStartedService(ExchangeWechatPayService.class);
        Pages.idleUntil(() -> !sentToWechat.isEmpty());

        PayResp paid = new PayResp();
        paid.errCode = 0;
        // extData is copied from the sent request, as WeChat would echo it back.
        paid.extData = sentToWechat.get(0).extData;
        WXPayEntryActivity entry = Robolectric.setupActivity(WXPayEntryActivity.class);
        entry.onResp(paid);
        // The entry activity finishes itself as soon as it has the response.
        assertTrue(entry.isFinishing());
        // The test runs the main looper before checking the page, which is where the result is
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("缴纳押金成功！", ShadowToast.getTextOfLatestToast());
        // A paid deposit closes the exchange page with result code 4321.
        assertEquals(4321, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    private static void wechatResult(int status, String type) {
        // Broadcasts from the app's own context are delivered on the main looper, so each helper
        // idles it before the caller checks the outcome.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("application.wechat.pay.msg").putExtra("pay_status", status).putExtra("pay_type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void alipayResult(String status, String type) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("application.alipay.msg").putExtra("result_status", status).putExtra("pay_type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payPageHandlesEachResult() throws Exception {
        ContentActivity buy = exchangePage("buy");
        // another installed app's broadcast reaches no pay page
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        // A broadcast sent from another package's context must not act on the page, even with a
        // success status and an exchange pay_type.
        app.createPackageContext("com.other.app", 0).sendBroadcast(new Intent("application.wechat.pay.msg").putExtra("pay_status", 0).putExtra("pay_type", "2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(buy.isFinishing());
        // On a rental pay_type, status 0 gives a success toast and loads paySuccess() in the page;
        // -1 gives a failure toast and -2 a cancel toast.
        wechatResult(0, "1");
        assertEquals("支付成功,请激活套餐", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:paySuccess()", shadowOf(Pages.web(buy)).getLastLoadedUrl());
        wechatResult(-1, "1");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        wechatResult(-2, "1");
        assertEquals("您已取消支付", ShadowToast.getTextOfLatestToast());
        // Alipay status 6001 is shown as a failure and the page stays open.
        alipayResult("6001", "1");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        // Loading a blank page first shows that Alipay's 9000 loads paySuccess() again, rather
        // than leaving the URL from the WeChat success.
        Pages.web(buy).loadUrl("about:blank");
        alipayResult("9000", "1");
        assertEquals("javascript:paySuccess()", shadowOf(Pages.web(buy)).getLastLoadedUrl());

        // pay_type 3 means a penalty payment, whichever service it came from. It closes the page
        // with result 4321, on the buy page as on the overdue page.
        alipayResult("9000", "3");
        assertEquals("支付违约金成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(4321, shadowOf(buy).getResultCode());
        assertTrue(buy.isFinishing());
        ContentActivity overdue = exchangePage("overdue");
        wechatResult(0, "3");
        assertEquals("支付违约金成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(overdue.isFinishing());

        // other pages register no receiver
        ContentActivity other = ContentActivityTest.open("https://app.sample-portal.example/mob#/pay?sku_id=1");
        Pages.finishLoading(other, "https://app.sample-portal.example/mob#/pay?sku_id=1");
        // After a page outside the receiving set has loaded, the static acContext is null, and a
        // result broadcast leaves that page open.
        assertNull(ContentActivity.acContext);
        alipayResult("9000", "2");
        assertFalse(other.isFinishing());
    }
}
