/*
 * Drives the page bridge, the back key and the activity lifecycle, then checks what reached the
 * SDK singletons, dialogs, toasts and logs. Role and order JSON go through the bridge into
 * GameRoleInfo and OrderInfo, which the tests read back field by field. The back key either shows
 * the app's confirm dialog or goes straight to the SDK exit. Both paths end in System.exit(0),
 * caught here by a SecurityManager.
 */
package com.pelrorix.lszg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class PageAndLifecycleTest extends AppTest {
    /**
     * The role fields sent as strings; PartyId and GameRolePower are sent as numbers and checked
     * separately.
     */
    private static final String[] ROLE_FIELDS = {"ServerID", "ServerName", "GameRoleName", "GameRoleID", "GameUserLevel",
            "GameBalance", "VipLevel", "PartyName", "RoleCreateTime", "GameRoleGender", "PartyRoleId", "PartyRoleName",
            "ProfessionId", "Profession", "Friendlist"};

    @Test
    public void pageRoleInfoIsReportedWhole() throws Exception {
        MainActivity activity = launch(true);
        JSONObject role = new JSONObject().put("PartyId", 7).put("GameRolePower", 900).put("Type", "createRole");
        for (String field : ROLE_FIELDS) {
            role.put(field, field + "-value");
        }
        bridge(activity).sendRoleInfo(role.toString());
        GameRoleInfo reported = User.getInstance().getGameRoleInfo();
        for (String field : ROLE_FIELDS) {
            assertEquals(field + "-value", reported.getFields().get(field));
        }
        // The numbers 7 and 900 arrive as the strings "7" and "900", so the bridge reads these two
        // fields as text.
        assertEquals("7", reported.getFields().get("PartyId"));
        assertEquals("900", reported.getFields().get("GameRolePower"));
        // Type "createRole" reports the role as a new one; any other type, such as "levelUp"
        // below, reports false.
        assertTrue(User.getInstance().isCreateRole());

        bridge(activity).sendRoleInfo(role.put("Type", "levelUp").toString());
        assertFalse(User.getInstance().isCreateRole());

        // Without Friendlist the role is not reported again, so the SDK still holds the same
        // object it had before.
        reported = User.getInstance().getGameRoleInfo();
        role.remove("Friendlist");
        bridge(activity).sendRoleInfo(role.toString());
        assertSame(reported, User.getInstance().getGameRoleInfo());
    }

    @Test
    public void pagePayAsksTheSdkForTheOrder() throws Exception {
        MainActivity activity = launch(true);
        // Count and Amount are sent as strings "3" and "6" but reach the order as ints 3 and 6.
        JSONObject order = new JSONObject().put("CpOrderID", "cp1").put("Count", "3").put("Amount", "6")
                .put("GoodsID", "g1").put("ExtrasParams", "x1");
        for (String field : new String[]{"ServerID", "ServerName", "GameRoleName", "GameRoleID", "GameUserLevel", "VipLevel", "GameBalance", "PartyName"}) {
            order.put(field, field);
        }
        bridge(activity).pay(order.toString());
        OrderInfo asked = Payment.getInstance().getLastOrder();
        assertEquals("cp1", asked.getCpOrderID());
        // The goods name is set by the activity and is not taken from the payload.
        assertEquals("元宝", asked.getGoodsName());
        assertEquals(3, asked.getCount());
        assertEquals(6, asked.getAmount());
        assertEquals("g1", asked.getGoodsID());
        assertEquals("x1", asked.getExtrasParams());
        // By default payments fail, and the failure line carries the cpOrderID, here "cp1".
        assertEquals(1, logged("du", "支付失败:pay failed,cpOrderID:cp1"));

        Payment.getInstance().setPaymentsGoThrough(true);
        bridge(activity).pay(order.toString());
        // The log has one failure line and now one success line, since logs are kept across the
        // test.
        assertEquals(1, logged("du", "支付成功"));

        OrderInfo paid = Payment.getInstance().getLastOrder();
        // Malformed JSON reaches no pay call, so the last order is still the paid one.
        bridge(activity).pay("{not json");
        assertSame(paid, Payment.getInstance().getLastOrder());
    }

    @Test
    public void backKeyAsksBeforeTheSdkExitEndsTheProcess() {
        MainActivity activity = launch(true);
        // With the SDK showing no exit dialog of its own, the back key opens the app's confirm
        // dialog.
        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(dialog).getTitle());
        assertEquals("是否退出游戏？", shadowOf(dialog).getMessage());
        // The negative button only closes the dialog, and the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(activity.isFinishing());

        pressBack(activity);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button goes through the SDK exit, whose success ends in System.exit(0).
        assertEquals(0, exitStatus(() -> {
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(0);
        }));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesStraightToTheSdkExitWhenItHasItsOwnDialog() {
        MainActivity activity = launch(true);
        // Clears any dialog from earlier, so a null below proves that this back press opened none.
        ShadowAlertDialog.reset();
        QuickSDK.getInstance().setShowExitDialog(true);
        assertEquals(0, exitStatus(() -> pressBack(activity)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        // Launching without permissions, so that the result below is the first to start the SDK.
        MainActivity activity = launch(false);
        WebView webView = webView(activity);
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Request code 10 with the permissions still missing shows the "not granted" toast, and
        // the SDK still initialises once.
        activity.onActivityResult(10, Activity.RESULT_OK, null);
        assertEquals("not granted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logged("du", "初始化成功"));

        // Destroy must come after pause and stop, as Android orders them; destroying the activity
        // destroys its WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    private static void pressBack(MainActivity activity) {
        // Both halves of the key press are sent, so code reacting to either the down or the up
        // event sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A SecurityException can pass out of System.exit, so throwing it from checkExit stops the
     * exit and carries its status back.
     */
    private static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** Runs the action with System.exit caught, and returns the status it was called with. */
    @SuppressWarnings("removal")
    private static int exitStatus(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (ExitCalled exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(old);
        }
        // Reached only when the action returned normally; the return after fail is never run but
        // the method needs it to compile.
        fail("System.exit was not called");
        return -1;
    }
}
