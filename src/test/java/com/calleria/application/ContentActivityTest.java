/*
 * Robolectric tests of the WebView page screen, driven through MainActivity and ContentActivity.
 * They cover start-up with the loading cover and action bar, page titles, the 4321 back result
 * that makes a parent reload, outside links going to the browser, pull-to-refresh, the file
 * chooser, and the order page asking for user info after a restart. PERMS are granted before each
 * test, and open builds a ContentActivity for any URL through the url extra. Page-side events come
 * from calling the WebView's client callbacks and the Android bridge object directly.
 */
package com.calleria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calleria.application.utils.JSUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * The default page MainActivity is expected to load first.
     */
    private static final String CAR = "https://app.sample-portal.example/mob#/car";

    /**
     * Package-private, so AppStart grants the same set.
     */
    static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Before
    public void allowLocation() {
        // Robolectric gives each test a fresh application, so the grant is repeated before every
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
    }

    @Test
    public void startOpensMainPageBehindLoadingWithActionBarAndUserMenu() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView web = Pages.web(main);
        // The main page is loaded at once but stays hidden while the loading view is shown.
        assertEquals(CAR, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_p).getVisibility());
        View bar = main.getSupportActionBar().getCustomView();
        assertTrue(bar.findViewById(R.id.bar_title).isShown());
        assertTrue(bar.findViewById(R.id.bar_back).isShown());
        // Idles the main looper so posted work runs before the user menu is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.user_p).isShown());
    }

    @Test
    public void titleShowsAndBackEndsWith4321SoParentReloads() {
        ContentActivity parent = Robolectric.setupActivity(MainActivity.class);
        ((JSUtils) shadowOf(Pages.web(parent)).getJavascriptInterface("Android")).jumpRefreshTarget("https://app.rental.example/mob#/guide");
        // The bridge call, made as page script would make it, started the guide page for a result;
        // that intent is replayed below to build the child screen.
        Intent started = shadowOf(parent).getNextStartedActivity();
        ContentActivity page = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
        WebView web = Pages.web(page);
        // Reports the title through the chrome client, as a finished page load would.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "用车指南");
        View bar = page.getSupportActionBar().getCustomView();
        assertEquals("用车指南", ((TextView) bar.findViewById(R.id.bar_title)).getText().toString());

        bar.findViewById(R.id.bar_back).performClick();
        assertTrue(page.isFinishing());
        // Both the bar's back button and system back, on a page from another host, finish with
        // 4321.
        assertEquals(4321, shadowOf(page).getResultCode());
        ContentActivity other = open("https://app.sample-portal.example/mob#/guide");
        other.onBackPressed();
        assertEquals(4321, shadowOf(other).getResultCode());

        int reloads = shadowOf(Pages.web(parent)).getReloadInvocations();
        // Delivering that result to the parent must cause exactly one more reload and bring back
        // the loading view.
        shadowOf(parent).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(reloads + 1, shadowOf(Pages.web(parent)).getReloadInvocations());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.loading_p).getVisibility());
    }

    @Test
    public void outsideLinksOpenInTheBrowserNotInThePage() {
        ContentActivity page = open(CAR);
        WebView web = Pages.web(page);
        // Returning true means the WebView does not load the URL itself; instead a VIEW intent for
        // it is started, and the last loaded URL stays the car page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/x"));
        assertEquals(Uri.parse("https://other.example/x"), shadowOf(page).getNextStartedActivity().getData());
        assertEquals(CAR, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshLocatesAgainAndReloadsBehindLoading() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Brings the main page to its loaded and located state before refreshing.
        Pages.finishLoading(main, CAR);
        Pages.locate(main, 39.9, 116.4);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test fire onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turning the spinner on first lets the test check below that the refresh turns it off.
        refresh.setRefreshing(true);
        int reloads = shadowOf(Pages.web(main)).getReloadInvocations();

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(reloads + 1, shadowOf(Pages.web(main)).getReloadInvocations());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_p).getVisibility());
        // A fresh location fix after the reload is what hides the loading view and stops the
        // spinner.
        Pages.locate(main, 39.9, 116.4);
        assertEquals(View.GONE, main.findViewById(R.id.loading_p).getVisibility());
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void fileChooserHandsPickedTakenOrNoPictureToThePage() {
        ContentActivity page = open("https://app.sample-portal.example/mob#/information");
        WebView web = Pages.web(page);
        List<Uri[]> given = new ArrayList<>();
        // Each callback appends its array, so entries 0, 1 and 2 match the three chooser rounds
        // below; a null entry means no file.
        ValueCallback<Uri[]> callback = given::add;
        Uri picked = Uri.parse("content://media/external/images/media/7");

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        // The chooser wraps a gallery pick and offers camera capture as its first extra option.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, given.get(0)[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        // A cancel must still answer the callback, with null.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(given.get(1));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        chooser = shadowOf(page).getNextStartedActivityForResult();
        camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // OK with no data means the camera was used, so the page gets the EXTRA_OUTPUT URI that
        // the capture intent carried.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), given.get(2)[0]);
    }

    @Test
    public void backOnTheOrderPageAsksForTheUserAgain() {
        Intent order = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("url", "https://app.sample-portal.example/mob#/order?sku_id=1");
        ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class, order).setup();
        // Pause, stop and restart mimic leaving and coming back; on the order page this loads
        // javascript:getUserInfo() rather than the page URL.
        controller.pause().stop().restart();
        assertEquals("javascript:getUserInfo()", shadowOf(Pages.web(controller.get())).getLastLoadedUrl());

        String other = "https://app.sample-portal.example/mob#/pay?sku_id=1";
        // The same restart on the pay page leaves that page's own URL as the last load.
        controller = Robolectric.buildActivity(ContentActivity.class, order.putExtra("url", other)).setup();
        controller.pause().stop().restart();
        assertEquals(other, shadowOf(Pages.web(controller.get())).getLastLoadedUrl());
    }

    /**
     * Sets up a ContentActivity with the given URL in its url extra; the other tests in the
     * package share it.
     */
    static ContentActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }
}
