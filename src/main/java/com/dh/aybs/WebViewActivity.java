/*
 * Hosts one web page in a WebView and connects it to native features: photo and PDF upload,
 * barcode scanning, location, downloads, clipboard, WeChat sharing and Bluetooth label printing.
 * The page drives the activity through the pagecontrol messages of the "Android" bridge, and the
 * title-bar buttons call named JavaScript functions on the page. Results go back to the page
 * through loadUrl or evaluateJavascript calls such as GetFile, getscancode and setAddress. An
 * upload runs through a permission request, a capture or pick, a uCrop step and a multipart POST,
 * and the reply's oldname and filepath are handed to the page. Bluetooth state arrives as
 * broadcasts and passes through sendBtStatusMessage into mLoopHandler, which keeps it in mBtStatus
 * and in shared preferences.
 */
package com.dh.aybs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dh.aybs.common.DownBaseImage;
import com.dh.aybs.common.FileDownloaderUtil;
import com.dh.aybs.common.ImageUtils;
import com.dh.aybs.common.LQRPhotoSelectUtils;
import com.dh.aybs.entity.ResponseEntity;
import com.dh.aybs.entity.UsersEntity;
import com.dh.aybs.entity.WaybillPrintDataEntity;
import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.print.base.AbsBaseActivity;
import com.dh.aybs.print.bean.BluetoothInfoBean;
import com.dh.aybs.print.bean.PrintParamsBean;
import com.dh.aybs.print.core.App;
import com.dh.aybs.print.customView.DragView;
import com.dh.aybs.print.main.MainPrintView;
import com.dh.aybs.print.service.StartZPService;
import com.dh.aybs.print.service.ZPrinterManager;
import com.dh.aybs.print.util.SharedPreferencesUtils;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.CustomLoadingFactory;
import com.dh.aybs.util.PackageUtils;
import com.dh.aybs.util.PermissionUtils;
import com.dh.aybs.util.SPUtils;
import com.dh.aybs.util.ToastUtils;
import com.dh.aybs.util.WebView4Scroll;
import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

/**
 * One instance shows one page, chosen by the pageName, pageUrl and optional rgbColor extras.
 * ActivityCollector tracks the instance, so the page's closeAll and login commands can end every
 * tracked activity at once.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends AbsBaseActivity {
    /**
     * Bluetooth states are ordered. The connect timeout reads any value below BT_STA_CONNECTED
     * that is not BT_STA_DISCONNECT as a connection still in progress, so these values must keep
     * their order.
     */
    public static final int BT_STA_DISCONNECT = 0;
    public static final int BT_STA_CONNECTING = 1;
    public static final int BT_STA_CONNECTED = 2;
    /**
     * Modes for requestPermission: DECODE asks for what the scanner needs, GENERATE asks only for
     * storage.
     */
    public static final int DECODE = 1;
    public static final int GENERATE = 2;
    /**
     * This permission request code makes onRequestPermissionsResult start the scanner instead of
     * passing the result to PermissionGen.
     */
    public static final int CAMERA_REQ_CODE = 111;
    /**
     * This shares the value 1 with REQUEST_CODE_SCAN_ONE. One is a permission request code and the
     * other an activity result code, so they reach different callbacks and do not clash.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_CODE_SCAN_ONE = 1;
    private static RelativeLayout shareWindow;
    private WebView4Scroll webView;
    String[] moreMenus;
    private Handler handler = new Handler();
    private View mParent;
    RelativeLayout carBtn;
    TextView freeBtnTxt;
    TextView carNum;
    FrameLayout titleBar;
    TextView lblTitle;
    LinearLayout moreBtn;
    LinearLayout webView_FreeBtn;
    ImageView backIcon;
    ImageView createIcon;
    LinearLayout webView_searchBtn;
    LinearLayout webView_CreateBtn;
    LinearLayout webView_blueToothBtn;
    private boolean blueState = false;
    /**
     * The first onPageFinished sets this flag. The app version, platform and user info are then
     * pushed to the page only once, even when later navigations or redirects also finish.
     */
    private boolean finishInit = false;
    private String pageName;
    private String pageUrl;
    private WebSettings webSettings;
    AlertDialog actions;
    SmartRefreshLayout refreshLayout;
    /**
     * Holds a field of the last upload reply. postFile and postPdfFile write it on OkHttp's
     * callback thread, and it is read when the GetFile call to the page is built.
     */
    private String filepath = "";
    private String ossKey = "";
    String TAG = "WebViewActivity";
    ///高德定位
    public AMapLocationClient mLocationClient = null;
    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;
    /**
     * onCreate requests all of these together through PermissionUtils with code 1001. When they
     * are all held already, only the coarse location check remains before location starts.
     */
    String[] permission = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private GridView gview;
    private SimpleAdapter sim_adapter;
    private List<Map<String, Object>> data_list;
    /**
     * Holds the state mLoopHandler last applied. The 8-second connect timeout compares against it
     * to tell whether a connection attempt is still pending.
     */
    private int mBtStatus = BT_STA_DISCONNECT;
    private String mBtNameStr = null;
    private String mBtAddressStr = null;
    private DragView mDragView = null;
    private StartZPService mStartZPService = null;
    private PrintParamsBean mPrintParamsBean = null;
    private ZPrinterManager mPrinterManager = null;
    /**
     * This handler is built while the activity is constructed on the main thread. Runnables posted
     * here (toasts, preference writes, the connect timeout) therefore run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * The AMap client calls this at the 60-second interval set in initlocation. A null location or
     * a non-zero error code leaves the page and the cached values untouched.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //定位成功，把经纬度和地址传给页面并缓存
                    webView.loadUrl("javascript:setAddress('" + aMapLocation.getLatitude() + "," + aMapLocation.getLongitude() + "," + aMapLocation.getDescription() + "');");
                    SPUtils.put(getApplicationContext(), "locationCity", String.valueOf(aMapLocation.getDescription()));
                    SPUtils.put(getApplicationContext(), "latitude", String.valueOf(aMapLocation.getLatitude()));
                    SPUtils.put(getApplicationContext(), "longitude", String.valueOf(aMapLocation.getLongitude()));
                    Log.i("Gaode Log:", String.valueOf(aMapLocation.getCity()));
                    Log.i("Gaode Lat:", String.valueOf(aMapLocation.getLatitude()));
                    Log.i("Gaode Log:", String.valueOf(aMapLocation.getLongitude()));
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };
    /**
     * The page's upload:W:H command sets this crop size. It is reset to 0 when the command carries
     * no size.
     */
    int cropWidth = 0;
    int cropHeight = 0;
    /**
     * The photo listener sets this crop target before uCrop starts. onActivityResult uploads it
     * once the crop returns RESULT_OK.
     */
    private File beUploadFile;
    private String beUploadpath = "";
    /**
     * Records when the upload chooser was last opened. showPopueWindow uses it to ignore a second
     * open within the same second.
     */
    Date lastOpenTime = null;
    /**
     * Handles the chooser's four items by index. Item 0 requests storage and camera under 10001,
     * so takePhoto runs on grant. Item 1 requests storage under 10002, so selectPhoto runs. Item 2
     * opens the system picker for PDFs, and item 3 (cancel) only dismisses.
     */
    DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    PermissionGen.with(WebViewActivity.this)
                            .addRequestCode(10001)
                            .permissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA
                            )
                            .request();
                    break;
                case 1:
                    PermissionGen.needPermission(WebViewActivity.this, 10002,
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }
                    );
                    break;
                case 2:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/pdf");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // onActivityResult matches request code 100, copies the picked file into the
                    // cache and uploads it.
                    startActivityForResult(intent, 100);
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    };
    // 蓝牙
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        // Turns three broadcasts into states for mLoopHandler. A BluetoothItem with tag 100000 and
        // a BluetoothInfoBean goes through setBTInfo, and any other BluetoothItem means
        // disconnected. BluetoothStatus forwards its BlueStatus value, which defaults to 0
        // (disconnected) when missing. A system ACL disconnect means disconnected.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("BluetoothItem")) {// 蓝牙状态反馈
                    int tag = intent.getIntExtra("BlueTag", -1);
                    BluetoothInfoBean bluetoothInfoBean = (BluetoothInfoBean) intent
                            .getSerializableExtra("BluetoothInfo");
                    if (null != bluetoothInfoBean) {
                        if (tag == 100000) {// 设置连接信息
                            setBTInfo(bluetoothInfoBean);
                        } else {
                            sendBtStatusMessage(BT_STA_DISCONNECT);
                        }
                    } else {
                        sendBtStatusMessage(BT_STA_DISCONNECT);
                    }
                } else if (action.equals("BluetoothStatus")) {
                    int status = intent.getIntExtra("BlueStatus", 0);
                    sendBtStatusMessage(status);

                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    sendBtStatusMessage(BT_STA_DISCONNECT);
                }
            }
        }
    };
    /**
     * Applies one Bluetooth state on the UI thread. sendBtStatusMessage sets arg1 and arg2 to the
     * same value, so the equality check passes for every message it sends. mBtStatus is updated
     * only after the switch, so while the switch runs it still holds the previous state.
     */
    private Handler mLoopHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == msg.arg2) {
                switch (msg.arg1) {
                    // State 0 lands here, and so does any value outside the three constants. The
                    // printName flag is cleared and the printer work thread is told to drop its
                    // Bluetooth link.
                    default:// 蓝牙连接断开
                        try {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.putBooleanPreferences(WebViewActivity.this, "printName", false);
                                    StartZPService.getInstance().getPrinterManager();
                                    ZPrinterManager.workThread.disconnectBt();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case BT_STA_CONNECTING:// 蓝牙正在连接
                        try {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.putBooleanPreferences(WebViewActivity.this, "printName", false);
                                }
                            });
                            // Connect timeout. After 8 seconds, if neither CONNECTED nor
                            // DISCONNECT has been applied, the state is forced to disconnected.
                            // Example: CONNECTING at 0 s and CONNECTED at 3 s leaves mBtStatus at
                            // 2, so the check fails and nothing happens.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtStatus < BT_STA_CONNECTED && mBtStatus != BT_STA_DISCONNECT) {// 连接超时，设置为连接断开
                                        sendBtStatusMessage(BT_STA_DISCONNECT);
                                    }
                                }
                            }, 8 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case BT_STA_CONNECTED:// 蓝牙连接成功
                        try {
                            // Only connectedBluetooth supplies a bean. A CONNECTED state from a
                            // BluetoothStatus broadcast carries none and keeps the previously
                            // stored name and address.
                            if (msg.obj != null) {
                                BluetoothInfoBean inBean = (BluetoothInfoBean) msg.obj;
                                mBtNameStr = inBean.getName();
                                mBtAddressStr = inBean.getAddress();
                            }
                            sendToast(getString(R.string.msg_bt_connected));// 提示蓝牙已连接
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This runs in finally, so the connected flag and address are saved
                            // even if reading the bean or showing the toast throws. Because of the
                            // one-second delay, printName can still read false right after the
                            // toast.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //连接成功之后，将连接状态设置为true,并且加上缓存地址
                                    SharedPreferencesUtils.putBooleanPreferences(WebViewActivity.this, "printName", true);
                                    SharedPreferencesUtils.putStringPreferences(WebViewActivity.this, "BT_Address", mBtAddressStr);
                                }
                            }, 1000);
                        }
                        break;
                }
                // Only messages that pass the arg1 == arg2 check change the stored state.
                mBtStatus = msg.arg1;
            }
        }
    };

    /**
     * The order of steps matters. The Bluetooth receiver is registered early. Every button field
     * must be assigned before bingOnclick wires it. mParent must be found before showLoading uses
     * it. The title bar is styled before initWebView starts loading the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        setContentView(R.layout.activity_webview);
        super.setAppStatusBar();
        // Runtime permission checks exist only from API 23; on earlier versions the permission is
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否已获得定位权限
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //请求权限
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        Log.i("lanya", "蓝牙信息初始化................2");
        /**
         * 对设置进行初始化
         */
        mStartZPService = StartZPService.getInstance();
        // If no printer manager exists yet, the print service is bound unless a binding is already
        // recorded. onResume and onRestart repeat this check and pick up the manager later.
        mPrinterManager = mStartZPService.getPrinterManager();
        if (null == mPrinterManager) {
            if (!mStartZPService.isBindService()) {
                mStartZPService.bindingZService(App.getContext());
            }
        }
        initFilter();
        init();
        webView = findViewById(R.id.webView);
        mParent = findViewById(R.id.loadingBox);
        Intent intent = getIntent();
        pageName = intent.getStringExtra("pageName");
        pageUrl = intent.getStringExtra("pageUrl");
        String rgbColor = intent.getStringExtra("rgbColor");
        titleBar = findViewById(R.id.titleBar);
        backIcon = findViewById(R.id.backIcon);
        createIcon = findViewById(R.id.createIcon);
        moreBtn = findViewById(R.id.moreBtn);
        webView_searchBtn = findViewById(R.id.webView_searchBtn);
        webView_blueToothBtn = findViewById(R.id.webView_blueToothBtn);
        webView_CreateBtn = findViewById(R.id.webView_CreateBtn);
        carBtn = findViewById(R.id.carBtn);
        carNum = findViewById(R.id.carNum);
        webView_FreeBtn = findViewById(R.id.webView_FreeBtn);
        freeBtnTxt = findViewById(R.id.freeBtnTxt);
        bingOnclick();
        lblTitle = findViewById(R.id.webView_Title);
        lblTitle.setAutoLinkMask(Linkify.ALL);
        lblTitle.setText(pageName);

        //全局loading
        showLoading();

        //根据传入的rgbColor设置标题栏颜色
        if (rgbColor != null && !rgbColor.equals("")) {
            // rgbColor must be three comma-separated integers, such as "51,102,204". Anything else
            // makes parseInt or the index lookup throw, and onCreate fails.
            int r = Integer.parseInt(rgbColor.split(",")[0]);
            int g = Integer.parseInt(rgbColor.split(",")[1]);
            int b = Integer.parseInt(rgbColor.split(",")[2]);
            super.setAppStatusBarByWeiDianNoTitle(r, g, b);
            titleBar.setBackgroundColor(Color.rgb(r, g, b));
            //根据背景灰度设置标题颜色，较亮时用深色，否则用白色
            double grayLevel = r * 0.299 + g * 0.578 + b * 0.114;
            // Weighted brightness of the bar colour. For 51,102,204 it is 15.2 + 59.0 + 23.3 =
            // 97.5, which is below 192, so white text and the light back icon are used. Pure white
            // gives about 252.7 and switches to dark text and the dark icon.
            if (grayLevel >= 192) {
                lblTitle.setTextColor(Color.rgb(20, 20, 20));
                backIcon.setImageResource(R.mipmap.title_back_dark);
            } else {
                lblTitle.setTextColor(Color.rgb(255, 255, 255));
                backIcon.setImageResource(R.drawable.title_back);
            }
        } else {
            // Without a colour, the default status bar is kept and the title is padded 58 px from
            // its left edge.
            super.setAppStatusBar();
            lblTitle.setPadding(58, 0, 0, 0);
        }
        initWebView(pageUrl);
        initWebViewJsInterface();
        initPhoto();
        // initlocation can run twice in onCreate: here and again below when every permission is
        // already held. Each call destroys the previous client first, so only one client keeps
        // reporting.
        initlocation();
        // The 1001 request result goes to PermissionGen through onRequestPermissionsResult. The
        // location client started above keeps running meanwhile.
        if (!PermissionUtils.checkPermissionsGroup(this, permission)) {
            PermissionUtils.requestPermissions(this, permission, 1001);
        } else {
            //高德定位需要的权限，校验是否已获得
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                initlocation();
            }
        }
    }

    //高德定位
    private void initlocation() {
        //初始化client，先释放已有的client
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // Results go to mLocationListener, which writes to webView. This is why initlocation is
        // only called after webView has been found in onCreate.
        mLocationClient = new AMapLocationClient(this.getApplicationContext());
        //设置定位回调
        mLocationClient.setLocationListener(mLocationListener);
        // 声明mLocationOption对象
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(60000L);
        // 设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        // 设置定位请求超时时间，单位是毫秒
        mLocationOption.setHttpTimeOut(20000);
        //设置场景模式后最好调用一次stop，再调用start以保证场景模式生效
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        if (null != mLocationClient) {
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            Log.i("GAODE", "START");
        }
    }

    /**
     * The hardware back key is always consumed, and the page's back() always runs. The activity
     * finishes only when the current URL has no '#'. For example, ".../index.html#/detail" stays
     * open, while ".../index.html" also closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.getUrl().contains("#")) {
                webView.loadUrl("javascript:back()");
            } else {
                webView.loadUrl("javascript:back()");
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires the title-bar buttons to page functions. It dereferences the button fields, so it must
     * run after onCreate assigns them. The return button acts like the back key, except that URLs
     * containing orderDetails, openShopStep, openShopOnlineStep or shopManage only call back() and
     * keep the activity open.
     */
    private void bingOnclick() {
        findViewById(R.id.webView_ReturnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl = webView.getUrl();
                if (pageUrl.contains("#")) {
                    webView.loadUrl("javascript:back()");
                } else {
                    if (pageUrl.contains("orderDetails") || pageUrl.contains("openShopStep") || pageUrl.contains("openShopOnlineStep") || pageUrl.contains("shopManage")) {
                        webView.loadUrl("javascript:back()");
                    } else {
                        webView.loadUrl("javascript:back()");
                        finish();
                    }
                }
            }
        });
        webView_CreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:createdata()");
            }
        });
        webView_searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:clearMsg()");
            }
        });
        webView_blueToothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("lanya", "csssssss................");
                // The Bluetooth settings screen uses request code 0, which falls to the default
                // branch of onActivityResult.
                startActivityForResult(new Intent(WebViewActivity.this, SettingBTActivity.class), 0);
            }
        });
        webView_FreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:freebtnclick()");
            }
        });
        carBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:gotoCar()");
            }
        });
    }

    /**
     * Looks up a mipmap resource by name in this package. getIdentifier returns 0 when no resource
     * has that name.
     */
    public int getResource(String imageName) {
        Context ctx = getBaseContext();
        int resId = getResources().getIdentifier(imageName, "mipmap", ctx.getPackageName());
        return resId;
    }

    //全局loading
    public void showLoading() {
        // Shows the loading bar over mParent. onPageFinished cancels it each time a page finishes.
        CustomLoadingFactory customLoadingFactory = new CustomLoadingFactory();
        LoadingBar.make(mParent, customLoadingFactory).show();
    }

    /**
     * 初始化WebView
     */
    private void initWebView(String pageUrl) {
        // Settings and the client are applied before the single loadUrl at the end, so the first
        // request already goes through shouldInterceptRequest.
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 设置可以访问文件
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        //设置缩放
        webView.getSettings().setBuiltInZoomControls(true);
        //自适应屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
        // 支持长按
        webView.setLongClickable(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {

            // js和css优先从本地assets中加载
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Serves scripts and styles from assets when a file of the same name exists. The
                // key is everything after the last '/', so ".../static/app.js" maps to js/app.js.
                // If the asset is missing, the response stays null and the WebView fetches the URL
                // itself.
                String url = request.getUrl().toString();
                WebResourceResponse response = null;
                InputStream is;
                if (url.contains(".js")) {
                    try {
                        String key = url.substring(url.lastIndexOf("/") + 1);
                        is = WebViewActivity.this.getResources().getAssets().open("js/" + key);
                        response = new WebResourceResponse("application/x-javascript", "UTF-8", is);
                    } catch (IOException e) {
                        response = null;
                    }
                }
                // This runs after the JS check, without else. For a URL matching both, a CSS asset
                // that exists replaces the JS response, and a missing one leaves that response in
                // place.
                if (url.contains(".css")) {
                    try {
                        String key = url.substring(url.lastIndexOf("/") + 1);
                        is = WebViewActivity.this.getResources().getAssets().open("css/" + key);
                        response = new WebResourceResponse("text/css", "UTF-8", is);
                    } catch (IOException e) {
                    }
                }
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The loader is cancelled on every finished page. The setup calls below are
                // guarded by finishInit, so later navigations do not repeat them.
                LoadingBar.cancel(mParent);
                if (finishInit) {
                    return;
                }
                finishInit = true;
                webView.loadUrl("javascript:setAppVersion('" + PackageUtils.getVersionName(getApplicationContext()) + "')");
                webView.loadUrl("javascript:InitPlatform('android')");
                try {
                    // If reading the user info throws, the page simply gets no InitUserInfo call.
                    String userInfo = MainActivity.getUserInfo();
                    webView.loadUrl("javascript:InitUserInfo('" + userInfo + "')");
                } catch (Exception e) {
                }
            }

            // Always returns true, so the WebView never navigates on its own. tel: links open the
            // dialer, app URLs are loaded here, and everything else is handed to another app. If
            // no app can open it, the URL is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (isAppUrl(url)) {
                    view.loadUrl(url);
                    return true;
                } else {
                    // 其他网站交给浏览器打开，不在带有JS接口的WebView中加载
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.e("OpenUrlErr", url);
                    }
                    return true;
                }
            }
        });
        // PDF URLs load unchanged. Other URLs get a t=<current millis> parameter, joined with '&'
        // when a query already exists. So "page?id=5" becomes "page?id=5&t=<millis>" and "page"
        // becomes "page?t=<millis>".
        if (pageUrl.contains(".pdf")) {
            webView.loadUrl(pageUrl);
        } else {
            if (pageUrl.contains("?")) {
                webView.loadUrl(pageUrl + "&t=" + System.currentTimeMillis());
            } else {
                webView.loadUrl(pageUrl + "?t=" + System.currentTimeMillis());
            }
        }
    }

    /**
     * Only https pages of the app's own hosts are loaded in its WebViews, which carry both JS
     * bridges.
     */
    static boolean isAppUrl(String url) {
        // Both parts must match: the scheme, compared without case, and the host, compared exactly
        // against the list. An http link to a listed host returns false, as does an https link to
        // any other host, and both then go to an external app.
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && Arrays.asList("www.service.example",
                "www.express-portal.example", "www.app.example", "www.portal.example").contains(uri.getHost());
    }

    /**
     * Adds two bridges, JsInterface as AndroidWebView and WebAppInterface as Android. They stay
     * attached for every page this WebView shows. Link navigation to other hosts is sent out of
     * the WebView by shouldOverrideUrlLoading.
     */
    private void initWebViewJsInterface() {
        if (webView != null) {
            webView.addJavascriptInterface(new JsInterface(webView, this, this), "AndroidWebView");
            webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        }
    }

    /**
     * Runs on every return to the foreground. It refreshes mPrinterManager or binds the print
     * service again, then calls the page's backtopage(). Any exception here is swallowed, so a
     * failure only skips the rest of these steps.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 页面standby回到前台会触发
        Log.i("lanya", "蓝牙信息初始化................");
        try {

            /**
             * 对设置进行初始化
             */
            if (null != mStartZPService.getPrinterManager()) {
                mPrinterManager = mStartZPService.getPrinterManager();
            } else {
                mStartZPService.bindingZService(App.getContext());
            }
            Log.i("pagecontrol", "窗口回到前台" + webView.getUrl());
            webView.loadUrl("javascript:backtopage()");
        } catch (Exception e) {
        }
    }

    /**
     * Repeats the printer check. onResume follows onRestart, so on such a return the check runs
     * twice.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        /**
         * 对设置进行初始化
         */
        if (null != mStartZPService.getPrinterManager()) {
            mPrinterManager = mStartZPService.getPrinterManager();
        } else {
            mStartZPService.bindingZService(App.getContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call that initFilter makes during onCreate.
        unregisterReceiver(mBroadcastReceiver);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }


    /**
     * 初始化图片选择控件
     */
    private void initPhoto() {
        // When capture or selection finishes, the image is cropped into a fixed cache file,
        // myCroppedImage.jpg, which each crop overwrites. The crop result reaches onActivityResult
        // as REQUEST_CROP, and that branch uploads beUploadFile.
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                // 裁剪结果保存到缓存目录，裁剪完成后上传
                File croppedFile = new File(getCacheDir(), "myCroppedImage.jpg");
                beUploadpath = croppedFile.getAbsolutePath();
                beUploadFile = croppedFile;
                Uri resultUri = Uri.fromFile(croppedFile);
                if (cropWidth > 0 && cropHeight > 0) {
                    UCrop.of(outputUri, resultUri).start(WebViewActivity.this);
                } else {
                    UCrop.of(outputUri, resultUri).start(WebViewActivity.this);
                }
            }
        }, false);
    }

    ///弹出拍照选择界面
    private void showPopueWindow() {
        // The debounce works in whole seconds. A gap of 0.9 s gives 0 and is ignored; 1.5 s gives
        // 1 and opens the dialog. lastOpenTime changes only when the dialog actually opens.
        Date clickTime = new Date();
        //防止快速点两次
        if (lastOpenTime != null) {
            long lastTime = lastOpenTime.getTime();
            long nowTime = clickTime.getTime();
            long dur_seconds = (nowTime - lastTime) / 1000;
            if (dur_seconds < 1) return;
        }
        lastOpenTime = new Date();
        String[] items = new String[]{"拍照上传", "上传本地图片", "上传PDF", "取消"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择上传方式");
        builder.setItems(items, actionListener);
        actions = builder.create();
        actions.show();
        //修改对话框的样式的方法
        try {
            // Reaches AlertDialog's private mAlert and its mTitleView through reflection to
            // restyle the title. If a platform version lacks these fields, the exception is logged
            // and the dialog stays as already shown.
            Field field = AlertDialog.class.getDeclaredField("mAlert");
            field.setAccessible(true);
            Object obj = field.get(actions);
            field = obj.getClass().getDeclaredField("mTitleView");
            field.setAccessible(true);
            TextView txt = (TextView) field.get(obj);
            txt.setTextSize(20);//修改字体大小
            txt.setTextColor(ContextCompat.getColor(this, R.color.colorLoginBtn));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * PermissionGen calls this after the request with code 10001 is granted, and showTip1 when it
     * is denied.
     */
    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        Log.i("pagecontrol: ", "start take photo");
        mLqrPhotoSelectUtils.takePhoto();
    }

    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }

    @PermissionFail(requestCode = 10001)
    private void showTip1() {
        Toast.makeText(getApplicationContext(), "因未被授权，拍照不可用", Toast.LENGTH_SHORT).show();
        showDialog();
    }

    @PermissionFail(requestCode = 10002)
    private void showTip2() {
        Toast.makeText(getApplicationContext(), "因未被授权，无法上传图片", Toast.LENGTH_SHORT).show();
        showDialog();
    }

    /**
     * A CAMERA_REQ_CODE result starts HMS scanning limited to Code 128 barcodes, and the scan
     * result returns under REQUEST_CODE_SCAN_ONE. Every other code, including 1001 and the
     * location request, goes to PermissionGen, which calls the method annotated for that code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_REQ_CODE) {
            ScanUtil.startScan(this, REQUEST_CODE_SCAN_ONE, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(
                    HmsScan.CODE128_SCAN_TYPE).create());
        } else {
            PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Shown after a photo or upload permission is denied. The positive button opens this app's
     * details page in system settings; cancel only closes the dialog.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-共享物流管家服务平台-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");

        // 跳转到设置页
        builder.setPositiveButton("去设置",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    /**
     * The form file name is the last '/' segment of the path, so ".../cache/myCroppedImage.jpg"
     * gives myCroppedImage.jpg. The call is asynchronous, so both callbacks run off the UI thread.
     * GetFile is therefore posted to webView, because WebView methods must run on the UI thread.
     */
    public void postFile(File file) {
        String[] array = file.getAbsolutePath().split("\\/");
        String imageName = array[array.length - 1];
        String token = SPUtils.getAsString(WebViewActivity.this, "userToken");

        // 创建OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        // 创建请求体
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("imageFileName", imageName)
                .addFormDataPart("uploadFile",
                        imageName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // 创建请求
        Request request = new Request.Builder()
                .post(requestBody)
                .header("Authorization", "Bearer " + token)
                .url("https://www.service.example/upLoadFileByApp")//上传文件url地址
                .build();

        Call call = okHttpClient.newCall(request);
        // 异步提交任务
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showShortToast(WebViewActivity.this, "文件上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string. A reply that is not a JSON object, such as an
                // HTML error page, ends in the same toast as a network failure.
                String responseBody = response.body().string();
                System.out.println(responseBody);
                // A reply that is not JSON fails as a failed request does.
                if (!JSON.isValidObject(responseBody)) {
                    onFailure(call, new IOException("not JSON: " + responseBody));
                    return;
                }
                JSONObject result = JSON.parseObject(responseBody);
                ossKey = result.getString("oldname");
                filepath = result.getString("filepath");
                System.out.println("filepath = " + filepath);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        //注意调用的JS方法名要对应上
                        webView.loadUrl("javascript:GetFile('" + ossKey + "','" + filepath + "')");
                    }
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dispatches by request code. Code 1 is the scanner, UCrop.REQUEST_CROP is the crop step, and
     * 100 is the PDF picker. Every other code, including 0 from the Bluetooth settings screen,
     * goes to the photo utility so it can finish a capture or pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SCAN_ONE:
                Log.i("华为扫码调试：obj=", requestCode + "," + resultCode + "," + data);
                //处理扫码结果
                if (Objects.nonNull(data)) {
                    HmsScan hmsScan = data.getParcelableExtra(ScanUtil.RESULT);
                    if (hmsScan != null) {
                        //处理解码结果
                        String barcode = hmsScan.getOriginalValue();
                        // Codes that are empty, exactly 11 characters long or contain "2000" are
                        // dropped without telling the page. toJSONString quotes and escapes the
                        // code, so a value like ab"c reaches JavaScript as the string literal
                        // "ab\"c".
                        if (!barcode.equals("") && barcode.length() != 11 && !barcode.contains("2000")) {
                            Toast.makeText(this, "扫描成功", Toast.LENGTH_LONG).show();
                            webView.evaluateJavascript("getscancode(" + JSON.toJSONString(barcode) + ")", null);
                            break;
                        }
                    }
                }
                break;
            case UCrop.REQUEST_CROP:
                // A cancelled crop returns something other than RESULT_OK, and nothing is
                // uploaded.
                if (resultCode == RESULT_OK) {
                    // The upload reads beUploadFile, the same path that initPhoto gave uCrop as
                    // its output.
                    UCrop.getOutput(data);
                    //文件上传
                    try {
                        postFile(beUploadFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    try {
                        // getData() is the picked document's content URI. A null intent or URI
                        // throws, and the outer catch only logs it.
                        Uri uri = data.getData();
                        Log.i("pdf..........", uri.getPath());
                        //获取到文件的内容
                        InputStream inputStream = getContentResolver()
                                .openInputStream(uri);
                        byte[] bytes;
                        // 读完整个文件（available()只是不阻塞可读的字节数），读完关闭
                        try (BufferedSource source = Okio.buffer(Okio.source(inputStream))) {
                            bytes = source.readByteArray();
                        }
                        // The copy goes to cache/temp.pdf, which each pick replaces. If writing or
                        // starting the upload throws, the same steps run once more, and a second
                        // failure reaches the outer catch.
                        try {
                            String filePath = getCacheDir() + "/" + "temp" + ".pdf";
                            File pdfFile = byteArrayToFile(bytes, filePath);
                            postPdfFile(pdfFile);
                        } catch (Exception e) {
                            String filePath = getCacheDir() + "/" + "temp" + ".pdf";
                            File pdfFile = byteArrayToFile(bytes, filePath);
                            postPdfFile(pdfFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
                Log.e(TAG, "错误的请求码");
                break;
        }
    }

    //binary转file，写入失败时抛出，不上传缺失或旧的文件
    public static File byteArrayToFile(byte[] byteArr, String targetPath) throws IOException {
        // FileOutputStream creates the target or truncates an existing one, so a new PDF fully
        // replaces the old temp.pdf. The stream closes before the file is returned.
        File targetFile = new File(targetPath);
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            fos.write(byteArr);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return targetFile;
    }

    //上传pdf到服务器
    public void postPdfFile(File file) {
        // Uses the same endpoint and bearer token as postFile, but sends an id field of 0 and
        // names the file part by the file's own name. The reply is handled the same way and ends
        // in GetFile on the UI thread.
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(0))
                .addFormDataPart("uploadFile", file.getName(),
                        RequestBody.create(MediaType.parse("multipart/form-data"), file))
                .build();

        String token = SPUtils.getAsString(WebViewActivity.this, "userToken");

        Request request = new Request.Builder()
                .url("https://www.service.example/upLoadFileByApp")
                .header("Authorization", "Bearer " + token)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("pdf", "文件上传出现问题");
                ToastUtils.showShortToast(WebViewActivity.this, "文件上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("pdf", "log文件上传成功");
                String responseBody = response.body().string();
                System.out.println(responseBody);
                // A reply that is not JSON fails as a failed request does.
                if (!JSON.isValidObject(responseBody)) {
                    onFailure(call, new IOException("not JSON: " + responseBody));
                    return;
                }
                JSONObject result = JSON.parseObject(responseBody);
                ossKey = result.getString("oldname");
                filepath = result.getString("filepath");
                System.out.println("filepath = " + filepath);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:GetFile('" + ossKey + "','" + filepath + "')");
                    }
                });
            }
        });
    }

    /**
     * Creates the print parameters that showPrint passes to the printer, then makes sure Bluetooth
     * is on.
     */
    @Override
    public void initData() {
        mPrintParamsBean = new PrintParamsBean();
        initBLU(); // 判断蓝牙设备是否打开
    }

    /**
     * A device without a Bluetooth adapter passes through unchanged. A disabled adapter is
     * switched on, and if enable() reports failure the activity finishes.
     */
    private void initBLU() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter != null) {// 判断设备是否支持蓝牙功能
            if (!bluetoothAdapter.isEnabled()) {
                if (!bluetoothAdapter.enable()) // 如果蓝牙没打开，则打开蓝牙
                {
                    finish();
                }
            }
        }
    }

    @Override
    public void initView() {
        // The MainPrintView receives mHandler and is not kept in a field here.
        new MainPrintView(this, mHandler);
    }

    /**
     * Registers mBroadcastReceiver for the two app broadcasts and for system ACL disconnects.
     * onDestroy unregisters it, so this runs once per onCreate.
     */
    private void initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BluetoothItem");
        filter.addAction("BluetoothStatus");
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Only a bean whose result is 1 can count as connected, and only if the printer work thread
     * reports a live connection. Every other case reports disconnected.
     */
    private void setBTInfo(BluetoothInfoBean bluetoothInfoBean) {
        boolean connFlag = false;
        if (bluetoothInfoBean.getResult() == 1) {// ZP蓝牙
            StartZPService.getInstance().getPrinterManager();
            if (ZPrinterManager.workThread.isConnected()) {
                connFlag = true;
            }
        }

        // 获取连接状态
        connectedBluetooth(connFlag, bluetoothInfoBean);
    }

    /**
     * Sends CONNECTED with the bean so mLoopHandler can store its name and address. Otherwise it
     * sends DISCONNECT without one.
     */
    public void connectedBluetooth(boolean flag, Object bean) {
        if (flag) {
            sendBtStatusMessage(BT_STA_CONNECTED, bean);
        } else {
            sendBtStatusMessage(BT_STA_DISCONNECT);
        }
    }

    /**
     * 发送蓝牙状态
     *
     * @param btSta status值
     */
    private void sendBtStatusMessage(int btSta) {
        sendBtStatusMessage(btSta, null);// 发送蓝牙连接状态
    }

    /**
     * A new Message carries the state in both arg1 and arg2, because mLoopHandler acts only when
     * they match. The bean travels in obj.
     */
    private void sendBtStatusMessage(int btSta, Object bean) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = btSta;
        msg.arg2 = btSta;
        msg.obj = bean;
        mLoopHandler.sendMessage(msg);
        Log.i(TAG, "--bt_connect_msg=" + btSta);
    }

    /**
     * Prints only while the printer work thread is connected; otherwise it shows the not-connected
     * toast. The print command calls this from OkHttp's callback thread.
     */
    public void showPrint(View v, WaybillPrintDataEntity bean) {
        StartZPService.getInstance().getPrinterManager();
        if (!ZPrinterManager.workThread.isConnected()) {
            ToastUtils.showShortToast(WebViewActivity.this, getString(R.string.printer_not_connected));
        } else {
            StartZPService.getInstance().getPrinterManager();
            ZPrinterManager.workThread.MyPrinter(mDragView, mPrintParamsBean, bean);
        }
    }

    /**
     * Posts to mHandler, so callers on any thread, such as the Bluetooth handler, can request a
     * toast.
     */
    public void sendToast(final String cotent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastUtils.showShortToast(WebViewActivity.this, cotent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        // 保存base64图片到本地

        /**
         * @param base64DataStr base64数据
         */
        @JavascriptInterface
        public void saveimage(final String base64DataStr) {
            // Null or empty data is ignored. Otherwise the base64 string is decoded to a bitmap
            // and saved to the gallery.
            if (base64DataStr != null && !"".equals(base64DataStr)) {
                Bitmap bt = DownBaseImage.stringToBitmap(base64DataStr);
                DownBaseImage.saveImageToGallery(WebViewActivity.this, bt);
            }
        }

        @JavascriptInterface
        public void downfile(String mgs) {
            Log.i("downFile", mgs);
            // Expects "url,fileName"; for example, "<url>,report.pdf" downloads the url under the
            // name report.pdf. A message without a comma throws on index 1, and a URL that
            // contains a comma is cut at that comma.
            if (mgs != null && !"".equals(mgs)) {
                String url = mgs.split(",")[0];
                String fileName = mgs.split(",")[1];
                new FileDownloaderUtil(WebViewActivity.this).execute(url, fileName);
            }
        }

        @JavascriptInterface
        public void pagecontrol(String msg) {
            // Each command has its own separate check, so every check runs for each message. The
            // checks that use contains match anywhere, so "print_main:..." passes the print check.
            // Arguments come from split(":") by index, and a command missing its argument throws
            // inside its posted Runnable.
            if (msg != null && !"".equals(msg)) {
                Log.i("lanya", msg);
                if (msg.startsWith("upload")) {
                    // "upload:300:200" sets a 300 by 200 crop, and "upload" alone resets both
                    // sizes to 0. A non-numeric size throws NumberFormatException before the
                    // chooser opens.
                    String[] msgArry = msg.split(":");
                    if (msgArry.length >= 3) {
                        cropWidth = Integer.parseInt(msgArry[1]);
                        cropHeight = Integer.parseInt(msgArry[2]);
                    } else {
                        cropWidth = 0;
                        cropHeight = 0;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPopueWindow();
                        }
                    });
                }
                if (msg.equals("close")) {
                    finish();
                }
                if (msg.equals("closeAll")) {
                    ActivityCollector.finishAll();
                }
                // Scanning begins with a camera permission request; the scanner itself opens from
                // onRequestPermissionsResult.
                if (msg.equals("scancode")) {
                    webView_CreateBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            loadScanKitBtnClick(webView);
                        }
                    });
                }
                if (msg.equals("showcreatebtn")) {
                    webView_CreateBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_CreateBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (msg.equals("hidecreatebtn")) {
                    webView_CreateBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_CreateBtn.setVisibility(View.GONE);
                        }
                    });
                }
                if (msg.equals("showsearchbtn")) {
                    webView_searchBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_searchBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (msg.equals("hidesearchbtn")) {
                    webView_searchBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_searchBtn.setVisibility(View.GONE);
                        }
                    });
                }
                if (msg.equals("showbluetooth")) {
                    webView_blueToothBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_blueToothBtn.setVisibility(View.VISIBLE);
                            // blueState follows the visibility of the Bluetooth button.
                            blueState = true;
                        }
                    });
                }
                if (msg.equals("hidebluetooth")) {
                    webView_blueToothBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_blueToothBtn.setVisibility(View.GONE);
                            blueState = false;
                        }
                    });
                }
                // "showcarbutton:3" shows the cart button with carNum set to 3. "showcarbutton:0"
                // shows the button with carNum hidden.
                if (msg.contains("showcarbutton")) {
                    carBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            String carTile = msg.split(":")[1];
                            carBtn.setVisibility(View.VISIBLE);
                            if (carTile.equals("0")) {
                                carNum.setVisibility(View.GONE);
                            } else {
                                carNum.setText(carTile);
                                carNum.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                // "setTitle:Orders" sets the title to Orders; any text after a second colon is
                // dropped.
                if (msg.contains("setTitle")) {
                    carBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            String title = msg.split(":")[1];
                            lblTitle.setText(title);
                        }
                    });
                }
                if (msg.equals("hidecarbutton")) {
                    carBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            carBtn.setVisibility(View.GONE);
                        }
                    });
                }
                if (msg.contains("showfreebtn")) {
                    carBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            String btnText = msg.split(":")[1];
                            freeBtnTxt.setText(btnText);
                            webView_FreeBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (msg.contains("hidefreebtn")) {
                    carBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            webView_FreeBtn.setVisibility(View.GONE);
                        }
                    });
                }
                // Copies the text after the first colon, up to any second colon, to the clipboard,
                // then shows a centered toast.
                if (msg.contains("copy")) {
                    carBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            String copyText = msg.split(":")[1];
                            ClipboardManager myClipboard;
                            myClipboard = (ClipboardManager) mContext.getSystemService(CLIPBOARD_SERVICE);
                            myClipboard.setText(copyText);
                            Toast toast = Toast.makeText(WebViewActivity.this, "复制成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
                // "share:<id>" sends a WeChat mini-program card to a chat. The id is added to the
                // order-info page path as pk_Id. The card thumbnail is the app logo scaled to 200
                // by 200 and converted to bytes.
                if (msg.contains("share")) {
                    String[] msgArry = msg.split(":");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
                            api.registerApp("YOUR_WECHAT_APP_ID");
                            WXMiniProgramObject wxMiniProgramObject = new WXMiniProgramObject();
                            wxMiniProgramObject.webpageUrl = "www.service.example";
                            wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                            wxMiniProgramObject.userName = "YOUR_MINI_PROGRAM_ID";
                            wxMiniProgramObject.path = "/pages/order-info/order-info?pk_Id=" + msgArry[1];
                            WXMediaMessage msg = new WXMediaMessage(wxMiniProgramObject);
                            msg.title = "快件正在向您飞奔";
                            msg.description = "快件正在向您飞奔";
                            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.applogo);
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                            bitmap.recycle();
                            msg.thumbData = ImageUtils.bmpToByteArray(thumbBmp);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(req);
                        }
                    });
                }
                // The format is print...:<pk_Id>[:<sub order index>[:<sub
                // orders>[:<isCheckPrint>]]], and missing parts default to "", "" and 0. For
                // example, "print_main:42:1:2,3:1" fetches order 42 with isCheckPrint=1, and
                // prints sub order index "1" and sub orders "2,3" with printMainBill.
                if (msg.contains("print")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] msgArry = msg.split(":");
                            String subOrderIndexStr = "";
                            String printSubOrders = "";
                            try {
                                subOrderIndexStr = msgArry[2];
                            } catch (Exception e) {
                            }
                            try {
                                printSubOrders = msgArry[3];
                            } catch (Exception e) {
                            }
                            int isCheckPrint = 0;
                            try {
                                isCheckPrint = Integer.parseInt(msgArry[4]);
                            } catch (Exception e) {
                            }
                            String companyCode = SPUtils.getAsString(WebViewActivity.this, "companyCode");
                            String token = SPUtils.getAsString(WebViewActivity.this, "userToken");
                            String wayBillListUrl = "https://www.service.example/getLogisticsOrdersByPkId?isCheckPrint="+isCheckPrint+"&companyCode=" + companyCode + "&pk_Id=" + msgArry[1];
                            OkHttpClient client = new OkHttpClient();
                            // These are copied into effectively final locals so the anonymous
                            // Callback can capture them.
                            String finalSubOrderIndexStr = subOrderIndexStr;
                            String finalPrintSubOrders = printSubOrders;
                            client.newCall(new Request.Builder()
                                    .addHeader("Authorization", "Bearer " + token)
                                    .url(wayBillListUrl)
                                    .get()
                                    .build()).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.d("lOGIN", "onFailure: ");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String result = response.body().string();
                                    // A reply that is not JSON or carries no result fails as a failed request does.
                                    if (!ResponseEntity.hasResult(result)) {
                                        onFailure(call, new IOException("no result: " + result));
                                        return;
                                    }
                                    ResponseEntity entity = JSON.parseObject(result, new TypeReference<ResponseEntity<WaybillPrintDataEntity>>() {
                                    });
                                    // Any result other than SUCCESS is shown as a toast containing
                                    // the server's result text.
                                    if (entity.getResult().equals("SUCCESS")) {
                                        WaybillPrintDataEntity printDataEntity = (WaybillPrintDataEntity) entity.getDatalist();
                                        printDataEntity.setChildOrderStr(finalSubOrderIndexStr);
                                        printDataEntity.setPrintSubOrders(finalPrintSubOrders);
                                        // The template keywords are checked in the order main,
                                        // ay_child, rh_hd, and each match overwrites the last one.
                                        // A message with none of them keeps whatever template the
                                        // fetched entity already has.
                                        if (msg.contains("print_main")) {
                                            printDataEntity.setPrintTemplate("printMainBill");
                                        }
                                        if (msg.contains("print_ay_child")) {
                                            printDataEntity.setPrintTemplate("printAySonBill");
                                        }
                                        if (msg.contains("print_rh_hd")) {
                                            printDataEntity.setPrintTemplate("printRongHuiHd");
                                        }
                                        Log.d("entity============", JSON.toJSONString(printDataEntity));
                                        // This runs on OkHttp's callback thread, not on the UI
                                        // thread.
                                        showPrint(null, printDataEntity);
                                    } else{
                                        ToastUtils.showShortToast(WebViewActivity.this, entity.getResult());
                                    }
                                }
                            });
                        }
                    });

                }
                // "login:<pk_Id>" fetches that user. If isLoginBs is 1, login is refused with a
                // toast; any other value stores the login through setLoginInfo.
                if (msg.contains("login")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] msgArry = msg.split(":");
                            String token = SPUtils.getAsString(WebViewActivity.this, "userToken");
                            String userUrl = "https://www.service.example/getSysUserByPkId?pk_Id=" + msgArry[1];
                            OkHttpClient client = new OkHttpClient();
                            client.newCall(new Request.Builder()
                                    .addHeader("Authorization", "Bearer " + token)
                                    .url(userUrl)
                                    .get()
                                    .build()).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.d("lOGIN", "onFailure: ");
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String result = response.body().string();
                                    // A reply that is not JSON or carries no result fails as a failed request does.
                                    if (!ResponseEntity.hasResult(result)) {
                                        onFailure(call, new IOException("no result: " + result));
                                        return;
                                    }
                                    ResponseEntity entity = JSON.parseObject(result, new TypeReference<ResponseEntity<UsersEntity>>() {
                                    });
                                    if (entity.getResult().equals("SUCCESS")) {
                                        UsersEntity userTemp = (UsersEntity) entity.getDatalist();
                                        if (userTemp.getIsLoginBs() == 1) {
                                            carBtn.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showShortToast(WebViewActivity.this, "当前账号不允许登录app");
                                                }
                                            });
                                        } else {
                                            setLoginInfo(userTemp);
                                        }
                                    } else{
                                        ToastUtils.showShortToast(WebViewActivity.this, entity.getResult());
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }

        /**
         * Saves the user fields to SPUtils on the callback thread, then switches to the UI thread.
         * There, setResult puts login=yes in place before gotoMyInfo opens MainActivity and
         * finishes the collected activities.
         */
        private void setLoginInfo(UsersEntity userTemp) {
            SPUtils.put(getApplicationContext(), "LoginState", "SUCCESS");
            SPUtils.put(getApplicationContext(), "userName", userTemp.getUserName());
            SPUtils.put(getApplicationContext(), "realName", userTemp.getRealName());
            SPUtils.put(getApplicationContext(), "phoneNumber", userTemp.getPhoneNumber());
            SPUtils.put(getApplicationContext(), "appToken", userTemp.getAppToken());
            SPUtils.put(getApplicationContext(), "companyCode", userTemp.getCompanyCode());
            SPUtils.put(getApplicationContext(), "secondLevelId", userTemp.getSecondLevelId());
            SPUtils.put(getApplicationContext(), "userPost", userTemp.getPost() + "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("login", "yes");
                    setResult(RESULT_OK, intent);
                    gotoMyInfo();
                }
            });
        }

        /**
         * overridePendingTransition(0, 0) removes the switch animation between the activities.
         */
        private void gotoMyInfo() {
            Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
            startActivity(intent);
            ActivityCollector.finishAll();
            overridePendingTransition(0, 0);
        }

        /**
         * An empty array hides the more button. Otherwise the menus are stored in moreMenus and
         * the button is shown. A null array throws on length.
         */
        @JavascriptInterface
        public void showmore(String[] menuArry) {//参数为菜单数组，为空时隐藏更多按钮
            if (menuArry.length == 0){
                moreBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        moreBtn.setVisibility(View.GONE);
                    }
                });
            }else{
                moreMenus = menuArry;
                moreBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        moreBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    //扫码处理函数
    public void loadScanKitBtnClick(View view) {
        // Starts the scan chain. The permission request goes out under CAMERA_REQ_CODE,
        // onRequestPermissionsResult then opens the scanner, and onActivityResult reads the code.
        requestPermission(CAMERA_REQ_CODE, DECODE);
    }

    /**
     * A mode other than DECODE or GENERATE requests nothing.
     */
    private void requestPermission(int requestCode, int mode) {
        if (mode == DECODE) {
            decodePermission(requestCode);
        } else if (mode == GENERATE) {
            generatePermission(requestCode);
        }
    }

    private void decodePermission(int requestCode) {
        // From Android 13 (TIRAMISU), images are read with READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE together with the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(WebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
        } else {
            ActivityCompat.requestPermissions(WebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    private void generatePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(WebViewActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else {
            ActivityCompat.requestPermissions(WebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }
}
