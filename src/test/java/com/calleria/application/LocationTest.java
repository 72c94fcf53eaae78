/*
 * Checks how ContentActivity handles location on the car page under Robolectric: a simulated GPS
 * fix is driven through Pages.locate, and each test then reads what was saved in StoreUtils and
 * what JavaScript the WebView was given. Two of the tests grant permissions up front through the
 * shadow application. The failure test feeds ContentActivity an error directly and swaps its
 * TencentSearch, so the page must still become visible. The permission test grants nothing and
 * follows the denial through the EasyPermissions settings screen to a toast. All three share
 * ContentActivityTest.open, its PERMS array and the Pages helpers.
 */
package com.calleria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calleria.application.utils.StoreUtils;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.tools.net.http.HttpResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String CAR = "https://app.sample-portal.example/mob#/car";

    @Test
    public void locationIsStoredResolvedAndGivenToTheCarPage() throws Exception {
        // location alone is enough: camera and storage may be declined
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ContentActivityTest.PERMS[0], ContentActivityTest.PERMS[1]);
        // Opening the activity does not finish the page load; the tests call Pages.finishLoading
        // themselves so that the load-time checks run at a known point.
        ContentActivity page = ContentActivityTest.open(CAR);
        WebView web = Pages.web(page);
        ((SwipeRefreshLayout) page.findViewById(R.id.refresh)).setRefreshing(true);
        Pages.finishLoading(page, CAR);
        // With only PERMS[0] and PERMS[1] granted, finishing the load must not ask for more; the
        // last test shows that with nothing granted the request lists all of PERMS.
        assertNull(shadowOf(page).getLastRequestedPermission());
        // Pages.locate keeps feeding the fix until the WebView is visible again, so this returns
        // only once the activity has handled a fix.
        Pages.locate(page, 31.25, 121.5);
        // Coordinates are stored as the text of the double, so 31.25 gives "31.25" and 121.5 gives
        // "121.5", not a fixed number of decimals.
        assertEquals("31.25", StoreUtils.getStoreStrData("latitude"));
        assertEquals("121.5", StoreUtils.getStoreStrData("longitude"));
        assertEquals("310000", StoreUtils.getStoreStrData("area_code"));
        assertEquals("上海市", StoreUtils.getStoreStrData("city"));
        // The page gets latitude, longitude and area code through one getData call, all unquoted,
        // in that order.
        assertEquals("javascript:getData(31.25,121.5,310000)", shadowOf(web).getLastLoadedUrl());
        // Handling the fix also hides the loading view and stops the refresh spinner that was set
        // running above.
        assertEquals(View.GONE, page.findViewById(R.id.loading_p).getVisibility());
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.refresh)).isRefreshing());

        // Hiding the WebView first makes Pages.locate wait for this second fix, because its loop
        // stops as soon as the view is visible.
        web.setVisibility(View.GONE);
        Pages.finishLoading(page, CAR);
        Pages.locate(page, 23.1, 113.3);
        // A second fix overwrites the stored area code and city instead of keeping the first ones.
        assertEquals("440100", StoreUtils.getStoreStrData("area_code"));
        assertEquals("广州市", StoreUtils.getStoreStrData("city"));
    }

    @Test
    public void failedFixOrAddressStillShowsThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ContentActivityTest.PERMS);
        ContentActivity page = ContentActivityTest.open(CAR);
        WebView web = Pages.web(page);
        // the location SDK reports an error code with an empty fix
        page.onLocationChanged(new TencentLocation() {
            public double getLatitude() {
                return 0;
            }

            public double getLongitude() {
                return 0;
            }

            public String getAddress() {
                return "";
            }
        }, 404, "no fix");
        assertEquals("", StoreUtils.getStoreStrData("latitude"));
        // Even with no usable fix the page is shown.
        assertEquals(View.VISIBLE, web.getVisibility());

        // reverse geocoding fails, as it does without network
        web.setVisibility(View.GONE);
        // Replacing the activity's tencentSearch field makes reverse geocoding fail at once, with
        // no network call.
        page.tencentSearch = new TencentSearch(page) {
            @Override
            public void geo2address(Geo2AddressParam param, HttpResponseListener listener) {
                listener.onFailure(-1, "network unreachable", null);
            }
        };
        Pages.finishLoading(page, CAR);
        Pages.locate(page, 31.25, 121.5);
        // The coordinates may be handled, but with no address the area code stays unset.
        assertEquals("", StoreUtils.getStoreStrData("area_code"));
    }

    @Test
    public void withoutPermissionsAskThenSettingsThenToast() throws Exception {
        ContentActivity page = ContentActivityTest.open(CAR);
        Pages.finishLoading(page, CAR);
        // The permission request can come after the load returns, so the test runs the main looper
        // until one is recorded.
        Pages.idleUntil(() -> shadowOf(page).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // All of PERMS are asked for in one request, in array order.
        assertEquals(Arrays.asList(ContentActivityTest.PERMS), Arrays.asList(asked.requestedPermissions));

        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every permission is denied with the request code the activity used, as the system would
        // answer.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals(View.VISIBLE, Pages.web(page).getVisibility());
        // After a denial, EasyPermissions opens its settings holder activity for a result, using
        // its default request code.
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);

        // Coming back from settings with result 0 and permissions still missing ends in the toast
        // checked on the next line.
        shadowOf(page).receiveResult(settings.intent, 0, null);
        assertEquals("权限申请失败!", ShadowToast.getTextOfLatestToast());
    }
}
