// Stand-in for the QuickSDK sign-in and billing SDK, which no registry serves: just what MainActivity calls.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

/** Signs in the account that a test's own call gave it, and fails with none; keeps the last role reported. */
public class User {
    private static final User INSTANCE = new User();

    private UserInfo account;
    private GameRoleInfo gameRoleInfo;
    private boolean createRole;

    public static User getInstance() { return INSTANCE; }

    public void setAccount(UserInfo account) { this.account = account; }

    public void login(Activity activity) {
        if (account == null) {
            QuickSDK.getInstance().getLoginNotifier().onFailed("no account", "");
        } else {
            QuickSDK.getInstance().getLoginNotifier().onSuccess(account);
        }
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo, boolean createRole) {
        this.gameRoleInfo = gameRoleInfo;
        this.createRole = createRole;
    }

    public GameRoleInfo getGameRoleInfo() { return gameRoleInfo; }

    public boolean isCreateRole() { return createRole; }
}
