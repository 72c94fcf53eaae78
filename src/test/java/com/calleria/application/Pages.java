package com.calleria.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.calleria.application.netrequest.NetWorkManager;
import com.calleria.application.utils.StoreUtils;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

// Test helpers: what the WebView and the main thread would do on a device
final class Pages {
    private Pages() {
    }

    static WebView web(ContentActivity activity) {
        return activity.findViewById(R.id.main_web);
    }

    // the WebView calls its client when a page has finished loading
    static void finishLoading(ContentActivity activity, String url) {
        WebView web = web(activity);
        // Robolectric's WebView loads no page, so the client is called directly. Idling then runs
        // whatever the client posted.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the device keeps reporting its position until the page shows
    static void locate(ContentActivity activity, double latitude, double longitude) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // A fix sent before the app listens would be lost, so it is re-sent on every pass. The
        // loop ends as soon as the WebView is visible, including at once if it already was.
        idleUntil(() -> {
            device.simulateLocation(fix);
            return web(activity).getVisibility() == View.VISIBLE;
        });
    }

    // logs in at the stub API server as the app would, and stores the tokens and the member
    static void logIn() throws Exception {
        // blockingFirst waits for the reply on the calling thread. The keys stored below are the
        // ones the app reads.
        JSONObject data = new JSONObject(NetWorkManager.getRequest().mobLogin("13800138000", "app", "310000", "dev9")
                .blockingFirst().string()).getJSONObject("data");
        StoreUtils.storeStrData("access_token", data.getString("access_token"));
        StoreUtils.storeStrData("user_nfo", data.getString("member"));
    }

    // runs the main thread until the app's background work has come back, for 10 s at most
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The 20 ms sleep lets background threads post their results before the main looper is
            // run again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
