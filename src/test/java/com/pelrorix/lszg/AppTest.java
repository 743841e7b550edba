/*
 * Base for the Robolectric tests: before each test it resets the shared SDK singletons, then
 * launches MainActivity through its lifecycle and reads the results. The WebView's shadow gives
 * the loaded URL and the bridge, and the log capture gives message counts. Helpers advance the
 * main looper's virtual clock so that delayed posts run.
 */
package com.pelrorix.lszg;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.User;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Launches MainActivity as Android does, with the SDK stand-in reset, and reads what the app did. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The page that every fresh WebView loads first, before any sign-in has finished.
     */
    static final String LOADING_PAGE = "file:///android_asset/loading_csfs2.html";

    ActivityController<MainActivity> controller;

    /**
     * The SDK singletons outlive each test, so the account, payment outcome, exit-dialog flag and
     * channel left by a previous test must be put back before every launch.
     */
    @Before
    public void resetSdk() {
        User.getInstance().setAccount(null);
        Payment.getInstance().setPaymentsGoThrough(false);
        QuickSDK.getInstance().setShowExitDialog(false);
        Extend.getInstance().setChannelType(1);
    }

    MainActivity launch(boolean permissionsGranted) {
        if (permissionsGranted) {
            // Granted before the build, so MainActivity's create already sees them held;
            // SignInTest shows it then starts the SDK without asking.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, CALL_PHONE);
        }
        // setup() runs create, start, postCreate, resume and visible in turn, so everything the
        // activity does on launch has run when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static WebView webView(MainActivity activity) {
        // Relies on the WebView being the only content, as child 0 of android.R.id.content; after
        // a logout rebuild this returns the new WebView, not the old one.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.JsBridge bridge(MainActivity activity) {
        // The object the activity registered for the page under the name "android".
        return (MainActivity.JsBridge) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static void idleFor(long millis) {
        // Runs the tasks that fall due within the given time on the paused main looper and moves
        // its clock; 0 runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static long logged(String tag, String text) {
        // Counts entries under the tag whose message contains the text, so two identical entries
        // count as 2.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }
}
