/*
 * Tests one-key phone login and the user menu from MainActivity against a test API server, which
 * is started before each test and stopped after it. The one-key login SDK here builds its auth
 * dialog from the device's line-1 number, which the tests set through the TelephonyManager shadow.
 * A login calls the WebView's "Android" bridge, clicks the dialog's button, waits for StoreUtils
 * to hold the member and token, and then checks the page reloads. It also checks that the next
 * page load writes the refresh token into the page's localStorage exactly once. The setup stores
 * an area code and device id, which reappear in the login and SMS URLs.
 */
package com.calleria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.calleria.application.stubserver.ApiServer;
import com.calleria.application.utils.JSUtils;
import com.calleria.application.utils.StoreUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PORTAL = "https://app.sample-portal.example/mob#/";
    private ApiServer api;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Each test gets its own server; stop() in @After shuts it down even when the test fails.
        api = ApiServer.start();
        // Without READ_PHONE_STATE the SDK reads no number and one-key login cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StoreUtils.storeStrData("area_code", "310000");
        StoreUtils.storeStrData("devId", "dev9");
        // The activity is set up last, after the stored values and the permission it reads are in
        // place.
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        api.stop();
    }

    /**
     * A null number makes the SDK's verify and pre-login checks fail, which is how the SMS
     * fallback is reached.
     */
    private void phoneNumber(String number) {
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(number);
    }

    /**
     * Calls the bridge method directly, as the page's JavaScript would, so no page load is needed.
     */
    private void oneKeyLogin() {
        ((JSUtils) shadowOf(Pages.web(main)).getJavascriptInterface("Android")).phoneOneKeyLogin();
    }

    // the auth page's number, login button and the app's switch view
    private View authPageView(int index) {
        // Child 0 of the dialog content is the vertical layout the SDK set, and its children come
        // in the order it adds them.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private String smsLoginOpened() {
        // getNextStartedActivity consumes the intent, so each call checks only the latest page
        // opened.
        return shadowOf(main).getNextStartedActivity().getStringExtra("url");
    }

    @Test
    public void oneKeyLoginStoresTokensAndCarriesTheLoginIntoThePage() throws Exception {
        phoneNumber("13800138000");
        StoreUtils.storeBooleanData("is_add_uinfo", true);
        oneKeyLogin();
        Dialog authPage = ShadowDialog.getLatestDialog();
        // Reload counts are taken before the click so the checks below are relative, whatever
        // loads happened during setup.
        int reloads = shadowOf(Pages.web(main)).getReloadInvocations();
        ((Button) authPageView(1)).performClick();
        // The login request returns on a background thread, so the test idles the main looper
        // until the member JSON is stored.
        Pages.idleUntil(() -> !StoreUtils.getStoreStrData("user_nfo").isEmpty());

        // The token carries the device number, so the member the server returns has the same
        // mobile.
        assertEquals("13800138000", new JSONObject(StoreUtils.getStoreStrData("user_nfo")).getString("mobile"));
        assertFalse(StoreUtils.getStoreStrData("access_token").isEmpty());
        assertFalse(authPage.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A successful login reloads the WebView once.
        assertEquals(reloads + 1, shadowOf(Pages.web(main)).getReloadInvocations());

        // the next page load writes the login into the page once, and reloads
        WebView web = Pages.web(main);
        // The first finished load after login evaluates a script that puts refresh_token into
        // localStorage, quoted by JSONObject.quote, and then reloads.
        Pages.finishLoading(main, PORTAL + "car");
        assertEquals("window.localStorage.setItem('refresh_token'," + JSONObject.quote(StoreUtils.getStoreStrData("refresh_token")) + ");",
                shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(reloads + 2, shadowOf(web).getReloadInvocations());
        Pages.finishLoading(main, PORTAL + "car");
        // A second finished load neither writes nor reloads again, so the write happens once per
        // login.
        assertEquals(reloads + 2, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void withoutPhoneNumberOrBySwitchViewTheSmsLoginOpens() {
        phoneNumber(null);
        oneKeyLogin();
        // With no number, the bridge shows a toast and falls back to the SMS login page, built
        // from the stored area code and device id.
        assertEquals("手机号一键登录初始化失败，请使用手机号验证码登录", ShadowToast.getTextOfLatestToast());
        String sms = "https://app.rental.example/mob#/textlogin?city_id=310000&dev_id=dev9";
        assertEquals(sms, smsLoginOpened());

        phoneNumber("13800138000");
        oneKeyLogin();
        // Clicking the app's own view on the auth page, child 2, opens the same SMS page.
        authPageView(2).performClick();
        assertEquals(sms, smsLoginOpened());
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        // The test expects the server to reject the token made from this number, so the error text
        // is shown as a toast.
        phoneNumber("+8613800138000");
        oneKeyLogin();
        ((Button) authPageView(1)).performClick();
        Pages.idleUntil(() -> "一键登录令牌无效".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves access_token unset.
        assertEquals("", StoreUtils.getStoreStrData("access_token"));
    }

    @Test
    public void userMenuOpensLoginOrUserCentre() {
        // With no stored member, the user menu opens the login page with the area code; once
        // user_nfo is set it opens the user centre.
        shadowOf(main).clickMenuItem(R.id.user_p);
        assertEquals(PORTAL + "login?city_id=310000", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        StoreUtils.storeStrData("user_nfo", "{\"id\":\"1\"}");
        shadowOf(main).clickMenuItem(R.id.user_p);
        assertEquals(PORTAL + "center", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        ContentActivity centre = ContentActivityTest.open(PORTAL + "center");
        shadowOf(centre).clickMenuItem(R.id.user_p);
        ContentActivity login = ContentActivityTest.open(PORTAL + "login?city_id=310000");
        shadowOf(login).clickMenuItem(R.id.user_p);
        // On the centre and login pages the user menu starts nothing, so a page never reopens
        // itself.
        assertNull(shadowOf(centre).getNextStartedActivity());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
