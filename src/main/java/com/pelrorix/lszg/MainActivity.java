/*
 * Hosts an HTML5 game in a WebView and connects it to the SDK for init, login, account switching,
 * role reporting, payment and exit. onCreate builds the main-thread Handler, registers the SDK
 * notifiers, initializes the SDK once three permissions are held, and shows a bundled loading
 * page. Page JavaScript calls JsBridge, exposed as "android". Bridge calls and SDK callbacks meet
 * in mHandler: code 500 starts a throttled login and 700 rebuilds the WebView. A login or account
 * switch points the WebView at the server-list URL, signed with a seconds timestamp and an MD5
 * hash.
 */
package com.pelrorix.lszg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends Activity {
    /**
     * Passed to the SDK in onCreate before initialization.
     */
    boolean isLandscape = false;

    final String productCode = "YOUR_PRODUCT_CODE";
    final String productKey = "YOUR_PRODUCT_KEY";
    String Md5_Key = "YOUR_MD5_KEY";
    /**
     * Ends with "?", so the login callbacks append their query parameters directly after it.
     */
    String URL = "https://login.example/csfsmvba/login/serverlist?";
    /**
     * Loaded from the app assets by initView as the first page, and again after every rebuild for
     * code 700.
     */
    final String staticHtml = "loading_csfs2.html";

    private static final String APP_CACAHE_DIRNAME = "/webcache";
    /**
     * Static and replaced on each initView; destroyWebView nulls it, so lifecycle methods check
     * for null before use.
     */
    private static WebView mWebView;
    /**
     * Set only when onPause actually paused the WebView, so onResume resumes only a view it paused
     * itself.
     */
    private boolean isOnPause;

    /**
     * Set by the init notifier; initQuickSdk checks it so repeated calls from onCreate, the
     * permission result or activity results do not initialize twice.
     */
    private boolean isInitSuccess = false;


    public final String TAG = "du";

    /**
     * Bound to the main looper, so messages posted from JavaScript-bridge threads or SDK callbacks
     * are handled on the UI thread.
     */
    private Handler mHandler;



    /**
     * Delegates to the default behavior; initView installs it last, replacing the anonymous client
     * set just before it.
     */
    WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    WebChromeClient webChrome = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is shown only until initView calls setContentView with the WebView.
        setContentView(R.layout.activity_main);

        Log.d("appshell", "----------- onCreate ----------");


        //初始化框架
        initHttpHandler();
        QuickSDK.getInstance().setIsLandScape(isLandscape);
        initQkNotifiers();

        try {
            // With all three permissions granted the SDK starts at once; otherwise it starts from
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED //授权了
                    && ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                //初始化QuickSdk
                try {
                    initQuickSdk();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {//没授权

                ActivityCompat.requestPermissions(this, new String[]{READ_PHONE_STATE, CALL_PHONE, WRITE_EXTERNAL_STORAGE}, 1);
            }
        } catch (Exception e) {
            // If the permission check itself throws, only two of the three permissions are
            // requested.
            ActivityCompat.requestPermissions(this, new String[]{READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE}, 1);
        }
        // Runs whatever the permission outcome, before the SDK may be initialized.
        Sdk.getInstance().onCreate(this);

        initView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first permission's result decides. The SDK starts if it was granted, or if no
        // rationale should be shown (as after "don't ask again"). Otherwise, including an empty
        // result array, the request repeats.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))) {
            initQuickSdk();
        } else {
            //权限申请失败
            Log.e(TAG, "权限申请失败");
            ActivityCompat.requestPermissions(this, new String[]{READ_PHONE_STATE, CALL_PHONE, WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Sdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Sdk.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle callback is forwarded to the SDK.
        Sdk.getInstance().onPause(this);
        try {
            if (mWebView != null) {
                mWebView.onPause();
                isOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("appshell", "----------- onResume ----------");
        Sdk.getInstance().onResume(this);

        try {
            // Skips resuming when onPause found no WebView, and clears the flag so a later resume
            // does not repeat it.
            if (isOnPause) {
                if (mWebView != null) {
                    mWebView.onResume();
                }
                isOnPause = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            Sdk.getInstance().onStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Sdk.getInstance().onDestroy(this);

        destroyWebView();
    }

    /**
     * Resets isOnPause as well, so a later onResume never calls into the new view created by
     * initView.
     */
    private void destroyWebView() {
        if (null != mWebView) {
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        isOnPause = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("appshell", "----------- onnewIntent ----------");
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("appshell", "----------- onActivityResult ---------- code = " + requestCode);


        // Request code 10 is taken as the overlay-permission screen. The SDK is initialized
        // whether or not the permission was granted, with a toast when it was not.
        if (requestCode == 10) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "not granted", Toast.LENGTH_SHORT).show();
                }
            }
            initQuickSdk();
        }

        // Every activity result, code 10 included, is also passed to the SDK.
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    private void initView() {
        //设置WebView属性，能够执行Javascript脚本

        mWebView = new WebView(this);

        // Overwritten at the setWebViewClient call further down by webClient, so this override
        // never takes effect.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //返回true
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);//启用js
        // Replaces the layout from onCreate with the WebView as the whole content.
        this.setContentView(mWebView);

        mWebView.requestFocus();
        mWebView.setWebChromeClient(webChrome);
        mWebView.setWebViewClient(webClient);

        // Makes the JsBridge methods callable from page JavaScript as window.android.
        mWebView.addJavascriptInterface(new JsBridge(),"android");


        // The database and app-cache paths share one directory under the app's private files
        // directory.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
        Log.i("du", "cacheDirPath=" + cacheDirPath);
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);

        //加载一个网页
        mWebView.loadUrl("file:///android_asset/" + staticHtml);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Both key-down and key-up of BACK are consumed, but onBackPressed runs only on key-up, so
        // one press acts once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // When the SDK shows its own exit dialog, exit is called directly; otherwise a local
        // confirm dialog asks first. The result arrives through the ExitNotifier in both cases.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(this);
        } else {
            Log.d("du", "退出提示");
            new AlertDialog.Builder(this).setTitle("退出").setMessage("是否退出游戏？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Sdk.getInstance().exit(MainActivity.this);
                }
            }).setNegativeButton("否", null).show();
        }
    }


    /**
     * 设置初始化，登陆，登出，切换账号，游戏退出回调
     */
    private void initQkNotifiers() {
        //Sdk的初始化回调，此回调只能监听SDK初始化结果，游戏的数据初始化请在该回调中处理
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                Log.d("du", "初始化成功");
                // A successful init immediately asks mHandler to start login.
                isInitSuccess = true;
                mHandler.sendEmptyMessage(500);
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.d("du", "初始化失败:" + message + trace);
            }
        })
                //游戏必须监听登陆成功回调，游戏的数据初始化请在该回调中处理
                .setLoginNotifier(new LoginNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        if (userInfo != null) {
                            Log.d("du", "登陆成功\n\r" + "UserID:  " + userInfo.getUID() + "\n\r" + "UserName:  " + userInfo.getUserName());
                            String url = URL;
                            String Uid = userInfo.getUID();
                            long timestamp = System.currentTimeMillis();
                            String timeStr = String.valueOf(timestamp);
                            // Drops the last three digits of the millisecond clock to get seconds:
                            // 1700000000123 becomes "1700000000", which is then parsed to
                            // 1700000000.
                            int time = Integer.valueOf(timeStr.substring(0, timeStr.length() - 3));
                            Log.d("du", "时间戳" + time);
                            // The signed string is the UID, the seconds and Md5_Key joined with no
                            // separators. For UID "42" and time 1700000000 it starts
                            // "421700000000".
                            String password = userInfo.getUID() + time + Md5_Key;
                            String key = MD5Utils.md5(password);
                            // Account and token are URI-encoded; the time and sign are appended as
                            // they are.
                            url += "account=" + Uri.encode(Uid) + "&time=" + time + "&sign=" + key + "&token=" + Uri.encode(userInfo.getToken());
                            Log.e("AppShell", " login success");

                            // Replaces the loading page with the server-list page for this user.
                            mWebView.loadUrl(url);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d("du", "取消登陆");
                        // A cancelled login asks again through code 500, still subject to its
                        // two-second throttle.
                        mHandler.sendEmptyMessage(500);
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        Log.d("du", "登陆失败:" + message);
                    }
                }).setLogoutNotifier(new LogoutNotifier() {
            //游戏必须监听登出回调，游戏的数据清理请在该回调中处理，登出成功后，需要显示login界面
            @Override
            public void onSuccess() {
                Log.d("du", "注销成功");
                // Code 700 rebuilds the WebView. Then, except on one channel type, login restarts
                // 100 ms later so the rebuild is handled first.
                mHandler.sendEmptyMessage(700);

                if (Extend.getInstance().getChannelType() != 313)
                    mHandler.sendEmptyMessageDelayed(500, 100);
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.d("du", "注销失败:" + message);
            }
        }).setSwitchAccountNotifier(new SwitchAccountNotifier() {
            //游戏必须监听切换账号回调，切换账号后重新向服务器进行账号登陆
            @Override
            public void onSuccess(UserInfo userInfo) {
                if (userInfo != null) {
                    Log.d("du", "切换账号成功\n\r" + "UserID:  " + userInfo.getUID() + "\n\r" + "UserName:  " + userInfo.getUserName());
                    // Builds the same signed URL as the login callback, for the new account.
                    String url = URL;
                    String Uid = userInfo.getUID();
                    long timestamp = System.currentTimeMillis();
                    String timeStr = String.valueOf(timestamp);
                    int time = Integer.valueOf(timeStr.substring(0, timeStr.length() - 3));
                    Log.d("du", "时间戳" + time);
                    String password = userInfo.getUID() + time + Md5_Key;
                    String key = MD5Utils.md5(password);
                    url += "account=" + Uri.encode(Uid) + "&time=" + time + "&sign=" + key + "&token=" + Uri.encode(userInfo.getToken());
                    mWebView.loadUrl(url);
                }
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.d("du", "切换账号失败:" + message);
            }

            @Override
            public void onCancel() {
                Log.d("du", "取消切换账号");
            }
        })
                //游戏通过监听PayNotifier知晓支付的结果，以作出相应的操作
                .setPayNotifier(new PayNotifier() {
                    @Override
                    public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                        Log.d("du", "支付成功，sdkOrderID:" + sdkOrderID + ",cpOrderID:" + cpOrderID);
                    }

                    @Override
                    public void onCancel(String cpOrderID) {
                        Log.d("du", "支付取消，cpOrderID:" + cpOrderID);
                    }

                    @Override
                    public void onFailed(String cpOrderID, String message, String trace) {
                        Log.d("du", "支付失败:pay failed,cpOrderID:" + cpOrderID + ",message:" + message);
                    }
                }).setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                // Ends the activity and then the whole process.
                MainActivity.this.finish();
                System.exit(0);
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.d("du", "退出失败：" + message);
            }
        });
    }

    //角色信息通知

    public void setUserInfo(JSONObject jsonObj) throws JSONException {
        // Every key read here must be present, or getString/getInt throws JSONException. PartyId
        // and GameRolePower are read as ints and passed on as strings.
        Log.e("appshell", "----------" + jsonObj.toString());
        GameRoleInfo gameRole = new GameRoleInfo();
        gameRole.setServerID(jsonObj.getString("ServerID"));
        gameRole.setServerName(jsonObj.getString("ServerName"));
        gameRole.setGameRoleName(jsonObj.getString("GameRoleName"));
        gameRole.setGameRoleID(jsonObj.getString("GameRoleID"));
        gameRole.setGameUserLevel(jsonObj.getString("GameUserLevel"));
        gameRole.setGameBalance(jsonObj.getString("GameBalance"));
        gameRole.setVipLevel(jsonObj.getString("VipLevel"));
        gameRole.setPartyName(jsonObj.getString("PartyName"));
        gameRole.setRoleCreateTime(jsonObj.getString("RoleCreateTime"));//角色创建时间

        gameRole.setPartyId(String.valueOf(jsonObj.getInt("PartyId")));//帮派ID
        gameRole.setGameRoleGender(jsonObj.getString("GameRoleGender"));//角色性别
        gameRole.setGameRolePower(String.valueOf(jsonObj.getInt("GameRolePower")));//角色战力
        gameRole.setPartyRoleId(jsonObj.getString("PartyRoleId"));//工会角色ID
        gameRole.setPartyRoleName(jsonObj.getString("PartyRoleName"));//帮派角色名称
        gameRole.setProfessionId(jsonObj.getString("ProfessionId"));//角色职业ID
        gameRole.setProfession(jsonObj.getString("Profession"));//角色职业名称
        gameRole.setFriendlist(jsonObj.getString("Friendlist"));//好友关系列表
        /**
         * 创建角色时传true，其余情况传false
         */
        if ("createRole".equals(jsonObj.getString("Type"))) {
            User.getInstance().setGameRoleInfo(this, gameRole, true);
        } else {
            User.getInstance().setGameRoleInfo(this, gameRole, false);
        }
    }


    /**
     * The role data is a subset of what setUserInfo reads. Count and Amount arrive as JSON strings
     * and are parsed as ints. The outcome is delivered to the PayNotifier.
     */
    public void payInterface(JSONObject jsonObj) throws JSONException {
        //整理角色信息数据
        GameRoleInfo gameRole = new GameRoleInfo();
        gameRole.setServerID(jsonObj.getString("ServerID"));
        gameRole.setServerName(jsonObj.getString("ServerName"));
        gameRole.setGameRoleName(jsonObj.getString("GameRoleName"));
        gameRole.setGameRoleID(jsonObj.getString("GameRoleID"));
        gameRole.setGameUserLevel(jsonObj.getString("GameUserLevel"));
        gameRole.setVipLevel(jsonObj.getString("VipLevel"));
        gameRole.setGameBalance(jsonObj.getString("GameBalance"));
        gameRole.setPartyName(jsonObj.getString("PartyName"));
        //整理订单数据
        OrderInfo order = new OrderInfo();
        order.setCpOrderID(jsonObj.getString("CpOrderID"));
        // The goods name is fixed here rather than taken from the JSON.
        order.setGoodsName("元宝");
        order.setCount(Integer.parseInt(jsonObj.getString("Count")));
        order.setAmount(Integer.parseInt(jsonObj.getString("Amount")));
        order.setGoodsID(jsonObj.getString("GoodsID"));
        order.setExtrasParams(jsonObj.getString("ExtrasParams"));
        Payment.getInstance().pay(this, order, gameRole);
    }

    public void initHttpHandler() {
        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Null for every empty message, so only the SUCCESS case should rely on it.
                String result = (String) msg.obj;
                switch (msg.what) {
                    case HttpGetThread.SUCCESS:
                        Log.e("du", "返回参数===" + result);
                        break;
                    case HttpGetThread.ERROR:
                        Log.e("du", "请求失败!");
                        break;
                    case 500:
                        // While a login is pending, further 500 messages are dropped. The 600
                        // posted two seconds later clears the flag. For example, an init success
                        // and a JavaScript login call 1 s apart produce one SDK login.
                        if (isCallLogining) return;
                        isCallLogining = true;
                        User.getInstance().login(MainActivity.this);
                        mHandler.sendEmptyMessageDelayed(600, 2000);
                        break;
                    case 600:
                        isCallLogining = false;
                        break;
                    case 700:
                        // Tears down the current WebView and builds a new one, which reloads the
                        // loading page.
                        destroyWebView();
                        initView();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The response comes back to mHandler as SUCCESS, where it is only logged, or as ERROR.
     */
    public void sendHttpMsg(String url) {
        Log.e("TAG", "发送BI URL:" + url);
        //开启线程发送GET请求
        HttpGetThread getThread = new HttpGetThread(mHandler, url, HttpGetThread.SUCCESS);
        getThread.start();
    }

    private void initQuickSdk() {
        Log.d("AppShell", "调用初始化");
        // Only the first successful init sets the flag, so calls made before that callback can
        // still reach Sdk.init again.
        if (!isInitSuccess) {
            Sdk.getInstance().init(this, productCode, productKey);
        }
    }

    /**
     * Set and cleared only on the main thread by mHandler, for codes 500 and 600.
     */
    private boolean isCallLogining = false;

    /**
     * These methods run on a WebView background thread. Login and logout go through mHandler,
     * while role info and payment call the SDK directly from that thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void sendRoleInfo(String msg) {
            Log.d(TAG, "parameterGotFromJS ： " + msg);

            try {
                // Malformed JSON is only logged, so JavaScript gets no error back.
                setUserInfo(new JSONObject(msg));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void pay(String msg) {
            Log.d("du", "pay" + msg);
            try {
                payInterface(new JSONObject(msg));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public  void login(){
            // Goes through the same throttled path as SDK-triggered logins.
            mHandler.sendEmptyMessage(500);
        }

        @JavascriptInterface
        public void logout() {
            Log.e(TAG, "游戏调用登出");
            // Unlike the SDK logout callback, this always restarts login 100 ms after the rebuild,
            // whatever the channel type.
            mHandler.sendEmptyMessage(700);
            mHandler.sendEmptyMessageDelayed(500, 100);
        }
    }

}
