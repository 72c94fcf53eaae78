/*
 * Calls the page bridge object the way page script would. It covers navigation methods that build
 * URLs from stored location, city and device values, session storage and logout, and phone actions
 * such as dialing, maps, sharing and finishing. Before each test StoreUtils is seeded and a fresh
 * car page is opened; opened reads the url of the next started ContentActivity.
 */
package com.calleria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calleria.application.utils.JSUtils;
import com.calleria.application.utils.StoreUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// The page's bridge object, called as the page would
@RunWith(RobolectricTestRunner.class)
public class JSUtilsTest {
    /**
     * The expected URLs below are built from this prefix.
     */
    private static final String APP = "https://app.rental.example/mob#/";
    private ContentActivity page;
    private JSUtils android;

    @Before
    public void openPage() {
        // The jump methods copy these values into query strings, so latitude 31.2 becomes
        // lat=31.2.
        StoreUtils.storeStrData("latitude", "31.2");
        StoreUtils.storeStrData("longitude", "121.4");
        StoreUtils.storeStrData("area_code", "310000");
        StoreUtils.storeStrData("devId", "dev9");
        page = ContentActivityTest.open(APP + "car");
        android = (JSUtils) shadowOf(Pages.web(page)).getJavascriptInterface("Android");
    }

    /**
     * Fails unless the next started activity is a ContentActivity, then returns its url extra.
     */
    private String opened() {
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void jumpsOpenTheirPagesWithStoredValues() {
        // jumpMore("1") puts stored lat, lon and area code with the type argument into the shop
        // URL.
        android.jumpMore("1");
        assertEquals(APP + "shop?lat=31.2&lon=121.4&city_id=310000&type=1", opened());
        android.jumpCityTarget(APP + "shop");
        assertEquals(APP + "shop?city_code=310000", opened());

        android.jumpLogin();
        ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
        // Login opens for a result with request code 4321, the same code a parent uses to trigger
        // a reload.
        assertEquals(4321, login.requestCode);
        assertEquals(APP + "login?city_code=310000&dev_id=dev9", login.intent.getStringExtra("url"));
        // Refresh targets also open for a result, so the page reloads when the user comes back.
        android.jumpRefreshTarget(APP + "order?sku_id=1");
        assertEquals(APP + "order?sku_id=1", shadowOf(page).getNextStartedActivityForResult().intent.getStringExtra("url"));

        // other http(s) links go to the browser, anything else nowhere
        shadowOf(page).clearNextStartedActivities();
        android.jumpCenterTarget("https://example.org/help");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/help", browser.getDataString());
        android.jumpCenterTarget("javascript:alert(1)");
        android.jumpRefreshTarget("file:///sdcard/a.html");
        assertNull(shadowOf(page).getNextStartedActivity());

        android.jumpSetPwd("13800000000", "1234");
        assertEquals(APP + "new?mobile=13800000000&sms_code=1234", opened());
        // jumpSetPwd finishes the current page after opening the new one.
        assertTrue(page.isFinishing());
    }

    @Test
    public void sessionIsStoredReadAndCleared() {
        StoreUtils.storeStrData("city", "上海市");
        // rememberUser and loginSuccess both overwrite the stored user JSON; loginSuccess also
        // stores both tokens and ends the page with 4321.
        android.rememberUser("{\"id\":\"7\"}");
        assertEquals("{\"id\":\"7\"}", android.getUserInfo());
        android.loginSuccess("{\"id\":\"8\"}", "at", "rt");
        assertEquals("{\"id\":\"8\"}", android.getUserInfo());
        assertEquals("at", android.getAccessToken());
        assertEquals("rt", android.getRefreshToken());
        // A city name stored before login survives it.
        assertEquals("上海市", android.getCityName());
        assertEquals(4321, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        // removeLoginData clears only the user info and leaves the tokens. loginOut also clears
        // the tokens and the city, and restarts MainActivity in a new, cleared task.
        android.removeLoginData();
        assertEquals("", android.getUserInfo());
        assertEquals("at", android.getAccessToken());
        android.loginOut();
        assertEquals("", android.getAccessToken());
        assertEquals("", android.getCityName());
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void phoneActions() {
        android.toast("已复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // diaTel opens the dialer with a tel: URI; it does not place the call.
        android.diaTel("4001234567");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
        // guideRoute puts latitude, then longitude, into a geo: URI.
        android.guideRoute("31.2", "121.4");
        assertEquals("geo:31.2,121.4", shadowOf(page).getNextStartedActivity().getDataString());

        android.platformShare("来租车");
        // Sharing starts from the application context, so the chooser is looked up there, not on
        // the page.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("来租车", send.getStringExtra(Intent.EXTRA_TEXT));

        // jumpMain opens MainActivity and finishes the page; finish on another page only closes
        // that page.
        android.jumpMain();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        ContentActivity other = ContentActivityTest.open(APP + "car");
        ((JSUtils) shadowOf(Pages.web(other)).getJavascriptInterface("Android")).finish();
        assertTrue(other.isFinishing());
    }
}
