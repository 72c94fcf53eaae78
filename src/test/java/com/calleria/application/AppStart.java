package com.calleria.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calleria.application.stubserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (not a test; its name matches no test pattern): mvn -q test -Dtest=AppStart
// Launches MainActivity under Robolectric with the stub API server on 127.0.0.1, plays the page's and the
// device's part (the page loads and has a title, the user allows location, the device has a fix),
// and prints what the screen then holds.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, because the activity asks for location as it starts.
        shadowOf(app).grantPermissions(ContentActivityTest.PERMS);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView web = Pages.web(main);
        print(main, "started");

        // Acts as the page finishing its load at whatever URL it loaded.
        Pages.finishLoading(main, web.getUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "租车");
        // Delivers a location fix. After this the loading animation should give way to the page.
        Pages.locate(main, 31.23, 121.47);
        print(main, "page loaded, located");
        // Stops the stub server so its port is released.
        api.stop();
    }

    private static void print(MainActivity main, String when) {
        WebView web = Pages.web(main);
        // The title lives in the action bar's custom view, not the standard title.
        TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.bar_title);
        System.out.println("== " + when);
        System.out.println("action bar title: " + title.getText());
        System.out.println("WebView's last load: " + shadowOf(web).getLastLoadedUrl());
        // The page is hidden (GONE) while the loading animation shows.
        System.out.println("shows: " + (web.getVisibility() == View.VISIBLE ? "the page" : "the loading animation"));
    }
}
