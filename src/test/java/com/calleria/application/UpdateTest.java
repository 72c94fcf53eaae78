/*
 * Tests the update check that MainActivity makes when it starts, against the test API server.
 * api.release publishes a newer version code with its APK bytes. The activity then starts
 * DownLoadService and shows a ProgressDialog. The test runs the service by hand and waits until
 * the dialog reaches 100 and an install intent starts. It then checks that the file in the app's
 * files directory matches what was served. With nothing released, nothing is started.
 */
package com.calleria.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;

import com.calleria.application.service.DownLoadService;
import com.calleria.application.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;

    @Before
    public void start() throws Exception {
        api = ApiServer.start();
    }

    @After
    public void stop() {
        api.stop();
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndOfferedForInstall() throws Exception {
        byte[] apk = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, so the file comparison below is
        // repeatable.
        new java.util.Random(1).nextBytes(apk);
        // Version code 2 with name "2.0" is what this test publishes as the newer release.
        api.release(2, "2.0", apk);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // peek leaves the intent in the queue, and the next line takes it.
        Pages.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), download.getComponent().getClassName());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Robolectric does not run started services itself, so the download service is created and
        // started from the recorded intent.
        DownLoadService service = Robolectric.buildService(DownLoadService.class, download).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(download, 0, 1));
        // The download reports into the dialog the activity opened, so reaching 100 shows the
        // whole file was counted.
        Pages.idleUntil(() -> progress.getProgress() == 100);
        Pages.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        // The install intent uses the standard APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "51hd.apk").toPath()));
    }

    @Test
    public void versionNotNewerStartsNothing() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        long end = System.currentTimeMillis() + 1500;
        // idleUntil serves as a timed loop here, running the main looper for 1.5 s so that a late
        // answer from the version check would still start a service.
        Pages.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
