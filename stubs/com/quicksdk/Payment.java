// Stand-in for the QuickSDK sign-in and billing SDK, which no registry serves: just what MainActivity calls.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/** Answers unpaid unless a test's own call lets payments through; keeps the last order asked for. */
public class Payment {
    private static final Payment INSTANCE = new Payment();

    private boolean paymentsGoThrough;
    private int orders;
    private OrderInfo lastOrder;

    public static Payment getInstance() { return INSTANCE; }

    public void setPaymentsGoThrough(boolean paymentsGoThrough) { this.paymentsGoThrough = paymentsGoThrough; }

    public OrderInfo getLastOrder() { return lastOrder; }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        lastOrder = order;
        if (paymentsGoThrough) {
            QuickSDK.getInstance().getPayNotifier().onSuccess("SDK" + (++orders), order.getCpOrderID(), order.getExtrasParams());
        } else {
            QuickSDK.getInstance().getPayNotifier().onFailed(order.getCpOrderID(), "unpaid", "");
        }
    }
}
