/*
 * Checks the sign-in path: the WebView setup and loading page, the permission request and its
 * retries, the SDK init and login, and the signed server-list URL. It also covers the two-second
 * spacing between sign-ins and the rebuild of the WebView after a logout. Permission results are
 * delivered by hand, as Android would deliver them, after the in-flight flag is cleared.
 */
package com.pelrorix.lszg;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.quicksdk.entity.UserInfo;

import org.junit.Test;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInTest extends AppTest {
    /**
     * Kept in the order the activity asks for them, since assertArrayEquals compares position by
     * position.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, CALL_PHONE, WRITE_EXTERNAL_STORAGE};

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(true);
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals("UTF-8", settings.getDefaultTextEncodingName());
        // The app cache sits in a "webcache" folder under the app's files directory.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/webcache", ((RoboWebSettings) settings).getAppCachePath());
        assertNotNull(bridge(activity));
        assertEquals(LOADING_PAGE, loadedUrl(activity));
        // The loading page must exist among the assets; read() returns -1 only on an empty file.
        assertTrue(activity.getAssets().open("loading_csfs2.html").read() >= 0);
        assertEquals(1, logged("du", "初始化成功"));
    }

    @Test
    public void permissionsAreAskedForUntilGranted() {
        MainActivity activity = launch(false);
        // Without the permissions, launch asks with request code 1 and does not start the SDK.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        assertEquals(0, logged("du", "初始化成功"));

        // When the system would show a rationale, a refusal makes the activity ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, logged("du", "初始化成功"));

        // Empty arrays are how Android reports a request that was cancelled; the activity asks
        // again then too.
        answer(activity, new String[0], new int[0]); // a cancelled request
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, logged("du", "初始化成功"));

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, logged("du", "初始化成功"));
    }

    @Test
    public void aRefusalThatCanNotBeAskedAgainStartsTheSdk() {
        // No rationale is set here, so the refusal is final and the activity starts the SDK
        // instead of asking again.
        MainActivity activity = launch(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, logged("du", "初始化成功"));
    }

    @Test
    public void initSignsInOnceAndSignInsAreTwoSecondsApart() {
        MainActivity activity = launch(true);
        // Init signs in at once, and with no account set the login fails and logs a line.
        assertEquals(1, logged("du", "登陆失败"));
        // A second grant does not start the SDK a second time.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, logged("du", "初始化成功"));

        // A cancel within two seconds of the last sign-in does not sign in again, so the count
        // stays at 1.
        QuickSDK.getInstance().getLoginNotifier().onCancel();
        idleFor(0);
        assertEquals(1, logged("du", "登陆失败"));
        // Once two seconds have passed, a cancel signs in again, which fails and logs a second
        // line.
        idleFor(2000);
        QuickSDK.getInstance().getLoginNotifier().onCancel();
        idleFor(0);
        assertEquals(2, logged("du", "登陆失败"));
    }

    @Test
    public void loginLoadsTheSignedServerList() throws Exception {
        // With an account set before launch, the sign-in that init starts succeeds and loads the
        // server list.
        User.getInstance().setAccount(new UserInfo("u1", "name1", "tok1"));
        // Taken in whole seconds, the unit of the time field in the URL.
        long before = System.currentTimeMillis() / 1000;
        MainActivity activity = launch(true);
        assertSignedServerList(activity, "u1", "tok1", before);
    }

    @Test
    public void failedLoginStaysOnTheLoadingPage() {
        MainActivity activity = launch(true);
        assertEquals(1, logged("du", "登陆失败"));
        assertEquals(LOADING_PAGE, loadedUrl(activity));
        // A success with no user info leaves the WebView on the loading page.
        QuickSDK.getInstance().getLoginNotifier().onSuccess(null);
        assertEquals(LOADING_PAGE, loadedUrl(activity));
    }

    @Test
    public void switchAccountLoadsTheNewAccountsServerList() throws Exception {
        MainActivity activity = launch(true);
        long before = System.currentTimeMillis() / 1000;
        // A switch of account loads a list signed for the new uid and token, without a fresh
        // sign-in.
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(new UserInfo("u2", "name2", "tok2"));
        assertSignedServerList(activity, "u2", "tok2", before);
    }

    @Test
    public void sdkLogoutReloadsAndSignsInAgainUnlessChannel313() {
        MainActivity activity = launch(true);
        // Waits past the two-second spacing, so that the sign-in after logout is allowed.
        idleFor(2000);
        WebView before = webView(activity);
        // A logout builds a new WebView, destroys the old one, reloads the loading page and signs
        // in again; the failed sign-in makes the second log line.
        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        idleFor(100);
        assertNotSame(before, webView(activity));
        assertTrue(shadowOf(before).wasDestroyCalled());
        assertEquals(LOADING_PAGE, loadedUrl(activity));
        assertEquals(2, logged("du", "登陆失败"));

        // On channel 313 a logout starts no new sign-in, so the count stays at 2.
        Extend.getInstance().setChannelType(313);
        idleFor(2000);
        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        idleFor(2000);
        assertEquals(2, logged("du", "登陆失败"));
    }

    @Test
    public void pageLoginSignsIn() {
        MainActivity activity = launch(true);
        idleFor(2000);
        // The page's login call signs in like the SDK's cancel path, which is why the two-second
        // wait comes first.
        bridge(activity).login();
        idleFor(0);
        assertEquals(2, logged("du", "登陆失败"));
    }

    @Test
    public void pageLogoutReloadsAndSignsInAgain() {
        MainActivity activity = launch(true);
        idleFor(2000);
        WebView before = webView(activity);
        // The page's logout call rebuilds the WebView and signs in again, like the SDK logout.
        bridge(activity).logout();
        idleFor(100);
        assertNotSame(before, webView(activity));
        assertEquals(LOADING_PAGE, loadedUrl(activity));
        assertEquals(2, logged("du", "登陆失败"));
    }

    /** Answers the permission request as Android does: the request is no longer in flight, then the result arrives. */
    private static void answer(MainActivity activity, int firstResult) {
        answer(activity, PERMISSIONS, new int[]{firstResult, firstResult, firstResult});
    }

    private static void answer(MainActivity activity, String[] permissions, int[] grantResults) {
        // Android's Activity ignores a new permission request while this field is set, so it is
        // cleared before the activity may ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(1, permissions, grantResults);
    }

    private static void assertSignedServerList(MainActivity activity, String uid, String token, long notBefore) throws Exception {
        // The URL is the activity's base followed by account, time in seconds, a 32-digit
        // lowercase hex sign and the token.
        Matcher url = Pattern.compile(Pattern.quote(activity.URL) + "account=(.*)&time=(\\d+)&sign=([0-9a-f]{32})&token=(.*)")
                .matcher(loadedUrl(activity));
        assertTrue(loadedUrl(activity), url.matches());
        assertEquals(uid, url.group(1));
        long time = Long.parseLong(url.group(2));
        // The time must fall between the moment before launch and now, both in seconds.
        assertTrue(time >= notBefore && time <= System.currentTimeMillis() / 1000);
        // The sign is the MD5 of uid, time and key joined; for uid "u1" and time 100 the input is
        // "u1100" followed by the key.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((uid + time + activity.Md5_Key).getBytes(StandardCharsets.UTF_8));
        // %032x pads to 32 digits, keeping leading zeros, as MD5Utils does.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), url.group(3));
        assertEquals(token, url.group(4));
    }
}
