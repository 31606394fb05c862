/*
 * Runs the app's main screen, a bottom tab bar over three fragments that are created once, added
 * to the container on first use and afterwards only shown or hidden. onCreate builds the tab bar,
 * fills the fragment list, attaches the tab listener and shows tab 0. It also binds the push alias
 * to the stored user name, starts a background version check and starts location updates that
 * write latitude and longitude to preferences. Last, it requests any missing permissions. When a
 * stored "isReOpenDianWu" flag equals "yes", onResume finishes this screen and starts a fresh one
 * with isReload set.
 */
package com.dh.aybs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.TextBadgeItem;
import com.dh.aybs.fragment.HomeFragment;
import com.dh.aybs.fragment.MsgFragment;
import com.dh.aybs.fragment.MyFragment;
import com.dh.aybs.reciever.ZyBroadcastReceiver;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.ConnectionUtil;
import com.dh.aybs.util.PermissionUtils;
import com.dh.aybs.util.SPUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * Host screen with three bottom tabs. It keeps the application context in a static field so the
 * static helpers getUserInfo and isLogin can read stored preferences without a Context argument.
 */
public class MainActivity extends BaseActivity {

    /**
     * Holds the application context, not the activity. It stays null until onCreate assigns it.
     */
    private static Context mainContext = null;
    /**
     * Download link taken from the last version-check reply. The posted runnable in checkupdate
     * writes it on the UI thread, and doUpdate reads it afterwards.
     */
    private String downurl = "";
    /**
     * Built while the activity is constructed on the main thread, so it runs its runnables there.
     * checkupdate's worker thread posts its parsing step through it.
     */
    private Handler mHandler = new Handler();//用来更新UI

    public static ZyBroadcastReceiver.NetEvent netEvent;
    private BottomNavigationBar mBottomBar;
    //消息tab上的未读数
    public static TextBadgeItem textBadgeItem;
    /**
     * The fragment now visible. It is null before the first showFragment call, so that call hides
     * nothing.
     */
    private Fragment mCurrentFragment;
    private FragmentManager mFragmentManager;
    private View mParent;

    public static List<Activity> loginRegisterActivity = new ArrayList<>();

    /**
     * Requested as one group at startup, and only when PermissionUtils reports that at least one
     * of them is not held.
     */
    String[] permission = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_FINGERPRINT};

    /**
     * Request code for the grouped permission request in onCreate. The single location request
     * uses code 1 instead.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;

    //判断是否重载
    private boolean isReload = false;

    //保存Fragment页面
    private ArrayList<Fragment> mFragmentList = new ArrayList<>();
    /**
     * The three tab fragments live as long as the activity. showFragment hides and shows them
     * instead of recreating them, so each tab keeps its state while another is visible.
     */
    private HomeFragment homeFragment = new HomeFragment();
    private MsgFragment msgFragment = new MsgFragment();
    private MyFragment myFragment = new MyFragment();

    public static Context getMainContext() {
        return mainContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before any static helper runs. getUserInfo and isLogin read preferences
        // through this reference, so they return nothing useful until onCreate has run. The
        // application context keeps no finished screen alive.
        mainContext = getApplicationContext();
        ActivityCollector.addActivity(this);

        //设置状态栏颜色
        super.setAppStatusBar();

        //判断是否重载
        isReload = getIntent().getBooleanExtra("isReload", false);

        // With no connection, the activity is handed to ConnectionUtil.setNetworkMethod. Startup
        // carries on either way.
        if (!ConnectionUtil.isConn(getApplicationContext())) {
            ConnectionUtil.setNetworkMethod(this);
        }

        // Kept in mParent; nothing else in this class reads it.
        mParent = findViewById(R.id.loadingBox);

        initViews();
        initFragment();
        initListener();
        // Must follow initFragment, which fills the list. The tab bar starts on its first tab
        // without calling its listener, so the home fragment is shown here.
        showFragment(0);
        setJPush();

        // The version request runs on its own thread, so onCreate does not wait for the network.
        checkupdate();

        initlocation();

        //校验是否已具有所需权限
        if (!PermissionUtils.checkPermissionsGroup(MainActivity.this, permission)) {
            // If any permission in the group is missing, the whole group is requested again,
            // including those already granted.
            PermissionUtils.requestPermissions(MainActivity.this, permission, PERMISSION_REQUEST_CODE);//requestCode自己定义
        } else {//已拥有权限
            //权限获取
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Reached only when the group check passed but coarse location still reports not
                // granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                initlocation();

                try {
                    // Sets the launcher icon badge to a fixed count. Launchers without badge
                    // support throw ShortcutBadgeException, which is only printed.
                    ShortcutBadger.applyCountOrThrow(mainContext,9);
                } catch (ShortcutBadgeException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    /**
     * @param index
     * @description: 根据位置去切换Fragment
     */
    public void showFragment(int index) {
        // Fetched again on every call. It is the same support manager each time, so reassigning
        // the field has no other effect.
        mFragmentManager = getSupportFragmentManager();
        // 开启事务
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // 隐藏当前的Fragment
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        // index must be 0, 1 or 2, the tab positions. Any other value makes the list throw
        // IndexOutOfBoundsException before the transaction is committed.
        mCurrentFragment = mFragmentList.get(index);
        // A fragment is added only on its first visit. Later visits just show it, so its view is
        // not rebuilt.
        if (mCurrentFragment.isAdded()) {
            transaction.show(mCurrentFragment);
        } else {
            transaction.add(R.id.fragment, mCurrentFragment);
        }
        // Commits even after the activity has saved its state, for example a tab switch just
        // before onStop. The cost is that such a switch may not survive a restore.
        transaction.commitAllowingStateLoss();
    }


    /**
     * The insertion order fixes the tab index of each fragment. Calling this again would append
     * the same three fragments a second time.
     */
    public void initFragment() {
        // 添加Fragment对象到集合中
        mFragmentList.add(homeFragment);
        mFragmentList.add(msgFragment);
        mFragmentList.add(myFragment);
    }


    /**
     * @description: 底部导航的选择监听
     */
    private void initListener() {
        // Only a newly selected tab switches fragments. Reselecting the current tab or leaving one
        // does nothing.
        mBottomBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                showFragment(position);
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });

    }

    /*
     * 获取控件
     * */
    private void initViews() {
        mBottomBar = findViewById(R.id.bottomNavigationBar);
        // setHideOnSelect(false) keeps the unread badge visible while the message tab is selected.
        // hide(false) hides it at start without animation, until other code shows it through the
        // static field.
        textBadgeItem = new TextBadgeItem().setHideOnSelect(false);
        textBadgeItem.hide(false);
        // Tab positions follow initFragment: 0 home, 1 message (with the unread badge), 2 my.
        mBottomBar.setMode(BottomNavigationBar.MODE_FIXED)
                .addItem(new BottomNavigationItem(R.drawable.selector_home, "首页"))
                .addItem(new BottomNavigationItem(R.drawable.selector_base, "消息").setBadgeItem(textBadgeItem))
                .addItem(new BottomNavigationItem(R.drawable.selector_my, "我的"))
                .setFirstSelectedPosition(0)
                .initialise();
    }

    /**
     * Replaced by each initlocation call and released in onDestroy.
     */
    public AMapLocationClient mLocationClient = null;
    /**
     * Called for every location fix. A fix with error code 0 overwrites the stored "latitude" and
     * "longitude" strings. A failed fix is only logged, so the last good coordinates stay in
     * preferences.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (null != amapLocation) {

                if (amapLocation.getErrorCode() == 0) {
                    //解析定位结果

                    SPUtils.put(getApplicationContext(), "latitude", String.valueOf(amapLocation.getLatitude()));
                    SPUtils.put(getApplicationContext(), "longitude", String.valueOf(amapLocation.getLongitude()));

                    Log.i("Gaode Lat:", String.valueOf(amapLocation.getLatitude()));
                    Log.i("Gaode Log:", String.valueOf(amapLocation.getLongitude()));
                } else {
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }

    };

    /**
     * 初始化定位
     */
    private void initlocation() {

        //初始化定位，先释放已有的client
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // Created with the application context, so the client does not hold this activity itself.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(60000);
        mLocationOption.setNeedAddress(true);
        // A network fix request gives up after 20000 ms, that is 20 s.
        mLocationOption.setHttpTimeOut(20000);
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);

        //给定位客户端对象设置定位参数
        if (null != mLocationClient) {
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.stopLocation();
            mLocationClient.startLocation();

            Log.i("GAODE", "START");
        }
    }

    /**
     * @description: 获取用户信息
     * @return:
     */
    public static String getUserInfo() {
        // The result is positional: userName, phoneNumber, realName, appToken, companyCode,
        // secondLevelId, userPost, joined by commas. A comma inside any value shifts every later
        // field. Quotes and backslashes are escaped, because every page receives it inside the
        // single quotes of InitUserInfo('...').
        String info = SPUtils.getAsString(getMainContext(), "userName") + ","
                + SPUtils.getAsString(getMainContext(), "phoneNumber") + ","
                + SPUtils.getAsString(getMainContext(), "realName") + ","
                + SPUtils.getAsString(getMainContext(), "appToken") + ","
                + SPUtils.getAsString(getMainContext(), "companyCode") + ","
                + SPUtils.getAsString(getMainContext(), "secondLevelId") + ","
                + SPUtils.getAsString(getMainContext(), "userPost");
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, a'b\ becomes a\'b\\.
        return info.replace("\\", "\\\\").replace("'", "\\'");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("isReOpenDianWu", "窗口回来11111111111");
        String isReOpenDianWu = SPUtils.getAsString(getApplicationContext(), "isReOpenDianWu");
        Log.i("isReOpenDianWu", "isReOpenDianWu");
        // Only the exact value "yes" triggers a reload, and the flag is removed first so the new
        // instance does not reload again.
        if (isReOpenDianWu.equals("yes")) {
            //清除 标记
            SPUtils.remove(getApplicationContext(), "isReOpenDianWu");
            // The current instance is finished and a new one started with isReload true. The new
            // onCreate then rebuilds fragments, push alias and location from the current
            // preferences.
            finish();

            Intent mainPageIntent = new Intent();
            mainPageIntent.putExtra("isReload", true);
            mainPageIntent.setClass(this, MainActivity.class);
            startActivity(mainPageIntent);
        }
    }

    /**
     * @description: 判断是否登陆
     * @return:
     */
    public static boolean isLogin() {
        // Being logged in means a non-empty stored userName. Both null and "" give false.
        String userName = SPUtils.getAsString(getMainContext(), "userName");
        if (userName != null && !"".equals(userName)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * @description 检查版本更新
     */
    private void checkupdate() {
        // The request must run off the main thread. The worker only downloads the reply and posts
        // the JSON parsing and doUpdate call to mHandler, so downurl is always written on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://www.service.example/getAppLastVersion?system=aybs";
                    URL getUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
                    // Only a 5000 ms read timeout is set here; the connect timeout keeps its
                    // default.
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String lines;
                    final StringBuffer sb = new StringBuffer();
                    // Lines are joined without separators. That is harmless for a JSON body.
                    while ((lines = reader.readLine()) != null) {
                        sb.append(lines);
                    }
                    reader.close();
                    connection.disconnect();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String responseData = sb.toString();
                                Log.i("VersionUpdateA", responseData);
                                JSONObject retJson = new JSONObject(responseData);
                                // Expects result "SUCCESS" and a "datalist" object with "version"
                                // and "downloadURL". A missing key throws JSONException, which is
                                // only printed, and then no dialog appears.
                                if (retJson.getString("result").equals("SUCCESS")) {
                                    String version = getAppVersionName(getApplicationContext());
                                    JSONObject dataObject = retJson.getJSONObject("datalist");
                                    String lastversion = dataObject.getString("version");
                                    downurl = dataObject.getString("downloadURL");
                                    // Compares by string inequality, not by order. Any server
                                    // version that differs from the installed name opens the
                                    // dialog: server "1.1.9" against installed "1.2.0" does, and
                                    // so does any version when the installed name is "".
                                    if (!lastversion.equals(version)) {
                                        doUpdate();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Sends its own request to the same version endpoint. The success callback ignores that reply
     * and builds the dialog from downurl, so this method relies on checkupdate having set downurl
     * first. A failure shows nothing.
     */
    private void doUpdate() {
        Log.i("VersionUpdate", downurl);
        AllenVersionChecker
                .getInstance()
                .requestVersion()
                .setRequestUrl("https://www.service.example/getAppLastVersion?system=aybs")
                .request(new RequestVersionListener() {
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        return UIData.create().setDownloadUrl(downurl).setTitle("版本更新").setContent("新版本已发布，请下载安装。");
                    }

                    @Override
                    public void onRequestVersionFailure(String message) {

                    }
                }).executeMission(getApplicationContext());
    }

    /**
     * Returns "" when the package lookup throws or versionName is null or empty, so callers always
     * get a non-null string.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageinfo.versionName;
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            } else {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * @description: 极光推送设置别名
     * @return:
     */
    private void setJPush() {
        // Only a null user name skips binding. An empty stored name is still sent as the alias.
        String userName = SPUtils.getAsString(MainActivity.this, "userName");
        if (userName != null) {
            Log.i("JPushBind:", userName);
            JPushInterface.setAlias(MainActivity.this, 1000, userName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the location client so that updates stop writing preferences once the screen is
        // gone.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    // HomeFragment starts the scanner with this activity, so the scan result arrives here.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        homeFragment.onActivityResult(requestCode, resultCode, data);
    }

    //禁止返回键
    @Override
    public void onBackPressed() {

    }
}
