/*
 * End-to-end certification against the stub API server. A logged-in page opens IdentifyActivity
 * through the bridge. The first ID number is rejected with the server's message, and the second
 * yields a certification link. Of two later restarts, the first shows the failure text; the
 * second, after the link has been fetched, brings the success toast and finishes the screen.
 */
package com.calleria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calleria.application.stubserver.ApiServer;
import com.calleria.application.utils.JSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {
    @Test
    public void nameAndIdNumberGoThroughCertificationToTheResult() throws Exception {
        ApiServer api = ApiServer.start();
        Pages.logIn();
        ContentActivity page = ContentActivityTest.open("https://app.sample-portal.example/mob#/center");
        ((JSUtils) shadowOf(Pages.web(page)).getJavascriptInterface("Android")).jumpIdentify();
        ActivityController<IdentifyActivity> controller = Robolectric.buildActivity(IdentifyActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        IdentifyActivity identify = controller.get();
        TextView result = identify.findViewById(R.id.identify_result);

        ((EditText) identify.findViewById(R.id.cert_name)).setText("张三");
        ((EditText) identify.findViewById(R.id.cert_no)).setText("110105194912310021");
        identify.findViewById(R.id.identify_submit).performClick();
        // Requests run on real background threads, so the test idles the main looper until the
        // answer shows in the view.
        Pages.idleUntil(() -> result.getText().length() > 0);
        assertEquals("姓名或身份证号不正确", result.getText().toString());

        ((EditText) identify.findViewById(R.id.cert_no)).setText("11010519491231002X");
        identify.findViewById(R.id.identify_submit).performClick();
        Pages.idleUntil(() -> shadowOf(identify).peekNextStartedActivity() != null);
        Intent certification = shadowOf(identify).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, certification.getAction());

        // This restart comes before the link is visited, so the result query still reports not
        // passed.
        controller.pause().stop().restart();
        Pages.idleUntil(() -> result.getText().toString().equals("实名认证未通过，请重新认证"));
        new URL(certification.getDataString()).openStream().close(); // the person passes the certification
        controller.pause().stop().restart();
        // The second restart sees passed, shows the toast and finishes the activity.
        Pages.idleUntil(identify::isFinishing);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        api.stop();
    }
}
