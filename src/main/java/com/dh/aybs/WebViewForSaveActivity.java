/*
 * Shows one web page in a WebView and links it to native features in both directions. The page
 * calls pagecontrol on the "Android" object with colon-separated action strings, and native code
 * replies by loading page functions such as setAddress, GetFile and getscancode. Location results
 * go to the page and to SPUtils. Uploads run from the chooser dialog through a permission grant,
 * photo selection and cropping to onActivityResult, then to postFile or postPdfFile, whose reply
 * reaches GetFile. Printer broadcasts, registered in onCreate and unregistered in onDestroy,
 * become status messages for mLoopHandler. showPrint sends waybill data only while the printer
 * thread reports a connection.
 */
package com.dh.aybs;

import android.Manifest;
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
 * Extends AbsBaseActivity and overrides its initData, initView and onClick. Fields for the upload
 * flow and the printer state are declared next to the methods that use them, further down.
 */
public class WebViewForSaveActivity extends AbsBaseActivity {
    private WebSettings webSettings;
    /**
     * Request code for the scan activity, matched in onActivityResult. It has the same value 1 as
     * PERMISSION_REQUEST_COARSE_LOCATION and DECODE, but those go through the permission callback
     * or the mode check in requestPermission, so the three values are never compared in one
     * switch.
     */
    private final static int REQUEST_CODE_SCAN_ONE = 1;

    /**
     * Set by the first onPageFinished so that version, platform and user info are pushed into the
     * page only once. Later page loads in the same activity only cancel the loading bar.
     */
    private boolean finishInit = false;
    /**
     * Values from the last upload reply. Both upload callbacks write them on an OkHttp thread, and
     * a runnable posted to the WebView reads them when it calls GetFile.
     */
    private String filepath = "";
    private String ossKey = "";
    /**
     * Created with the activity on the main thread, so setLoginInfo can post its result and
     * navigation from a network callback back onto the UI thread.
     */
    private Handler handler = new Handler();

    String TAG = "WebViewForSaveActivity";

    ImageView backIcon;
    ImageView createIcon;
    TextView lblTitle;
    LinearLayout moreBtn;
    LinearLayout webView_searchBtn;
    LinearLayout webView_blueToothBtn;
    LinearLayout webView_CreateBtn;
    RelativeLayout carBtn;
    TextView carNum;
    LinearLayout webView_FreeBtn;
    TextView freeBtnTxt;
    SmartRefreshLayout refreshLayout;// 刷新控件
    FrameLayout titleBar;
    private static RelativeLayout shareWindow;
    private WebView4Scroll webView;
    private String pageName;
    private String pageUrl;
    private JsInterface jsInterface;
    private List<Map<String, Object>> data_list;
    private GridView gview;
    private SimpleAdapter sim_adapter;
    /**
     * Menu labels most recently passed in by showmore from the page.
     */
    String[] moreMenus;

    /**
     * Mode values for requestPermission. DECODE asks for the camera and image-read permissions
     * before scanning; GENERATE asks only for storage access.
     */
    public final static int GENERATE = 2;// 生成二维码/条形码
    public final static int DECODE = 1;// 识别二维码/条形码
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Anchor view for the loading bar that showLoading opens and onPageFinished cancels.
     */
    private View mParent;

    // 定义高德地图客户端
    public AMapLocationClient mLocationClient = null;


    /**
     * Builds the screen in a fixed order. The broadcast receiver is registered before any view is
     * looked up, and the WebView is found before initWebView dereferences it. The JS objects,
     * photo helper and location client are set up after the first load has started. The intent
     * must carry pageUrl, because initWebView calls contains on it; pageName and rgbColor may be
     * absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        setContentView(R.layout.activity_webview);
        super.setAppStatusBar();

        // Coarse location is requested at runtime only on API 23 and later; older versions grant
        // it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        Log.i("lanya", "蓝牙信息初始化................2");
        // The printer service is a singleton. Binding starts only when it has no printer manager
        // yet and is not already bound, so reopening this screen does not bind a second time.
        mStartZPService = StartZPService.getInstance();
        mPrinterManager = mStartZPService.getPrinterManager();
        if (mPrinterManager == null && !mStartZPService.isBindService()) {
            mStartZPService.bindingZService(App.getContext());
        }


        initFilter();
        init();

        webView = findViewById(R.id.webView);
        mParent = findViewById(R.id.loadingBox);


        Intent intent = this.getIntent();
        pageName = intent.getStringExtra("pageName");
        pageUrl = intent.getStringExtra("pageUrl");
        String color = intent.getStringExtra("rgbColor");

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

        showLoading();
        // rgbColor is expected as "r,g,b", for example "0,128,255". Each part goes through
        // Integer.parseInt, so a non-number or fewer than three parts throws here and onCreate
        // does not complete.
        if (color != null && !color.equals("")) {
            int r = Integer.parseInt(color.split(",")[0]);
            int g = Integer.parseInt(color.split(",")[1]);
            int b = Integer.parseInt(color.split(",")[2]);
            super.setAppStatusBarByWeiDianNoTitle(r, g, b);
            titleBar.setBackgroundColor(Color.rgb(r, g, b));

            // A weighted brightness picks dark or light title contents. For "255,255,255" the sum
            // is 255 × 0.991 ≈ 252.7, which is at least 192, so the title turns near-black with
            // the dark back icon. For "0,128,255" it is 0 + 73.98 + 29.07 ≈ 103.1, which is below
            // 192, so the title stays white.
            if (r * 0.299 + g * 0.578 + b * 0.114 >= 192) {
                lblTitle.setTextColor(Color.rgb(20, 20, 20));
                backIcon.setImageResource(R.mipmap.title_back_dark);
            } else {
                lblTitle.setTextColor(Color.rgb(255, 255, 255));
                backIcon.setImageResource(R.drawable.title_back);
            }
        } else {
            super.setAppStatusBar();
            // Without a colour, the default status bar stays and the title is pushed 58 pixels in
            // from the left edge.
            lblTitle.setPadding(58, 0, 0, 0);
        }
        initWebView(pageUrl);
        initWebViewJsInterface();
        initPhoto();
        initlocation();

        // The whole group is requested with code 1001 when any permission is not granted. When all
        // are granted, initlocation runs again. Because initlocation destroys any existing client
        // first, this replaces the client created a few lines above instead of adding a second
        // one.
        String[] permission = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtils.checkPermissionsGroup(this, permission)) {
            PermissionUtils.requestPermissions(this, permission, 1001);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                initlocation();
            }
        }

    }

    /**
     * Creates and starts the location client with high accuracy, a 60-second interval, address
     * lookup and a 20-second network timeout; every result goes to mLocationListener. Calling it
     * again is allowed, because the earlier client is destroyed before the new one is made.
     */
    private void initlocation() {
        //先释放已有的client
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //创建定位参数对象
        AMapLocationClientOption option = new AMapLocationClientOption();
        //设置定位模式为高精度定位
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔为60s，一分钟
        option.setInterval(60000);
        option.setNeedAddress(true);
        option.setHttpTimeOut(20000);
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        if (null != mLocationClient) {
            mLocationClient.setLocationOption(option);
            //先停止再启动定位，使设置生效
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            Log.i("GAODE", "START");
        }
    }

    /**
     * Only error code 0 counts as a usable result. The page receives one string
     * "latitude,longitude,description" through setAddress, for example
     * setAddress('30.5,114.3,<description>'). The same three values are stored as strings under
     * locationCity, latitude and longitude. Other codes are only logged, and a null location is
     * ignored.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                if (location.getErrorCode() == 0) {
                    webView.loadUrl("javascript:setAddress('" + location.getLatitude() + "," + location.getLongitude() + "," + location.getDescription() + "');");
                    SPUtils.put(getApplicationContext(), "locationCity", String.valueOf(location.getDescription()));
                    SPUtils.put(getApplicationContext(), "latitude", String.valueOf(location.getLatitude()));
                    SPUtils.put(getApplicationContext(), "longitude", String.valueOf(location.getLongitude()));

                    Log.i("Gaode Log:", String.valueOf(location.getCity()));
                    Log.i("Gaode Lat:", String.valueOf(location.getLatitude()));
                    Log.i("Gaode Log:", String.valueOf(location.getLongitude()));

                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError", "location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
            }
        }
    };


    /**
     * Binds each title-bar button to a page function. The page must define back, createdata,
     * clearMsg, freebtnclick and gotoCar, or a click does nothing beyond its native part.
     */
    private void bingOnclick() {
        findViewById(R.id.webView_ReturnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return button always asks the page to go back. It also closes the activity
                // only when the URL has no "#" and names none of the four listed pages. For
                // example, ".../index.html#/list" and ".../orderDetails.html?id=3" stay open,
                // while ".../home.html" also calls finish.
                String currentUrl = webView.getUrl();/*获取当前页面的url*/
                if (currentUrl.contains("#")) {
                    webView.loadUrl("javascript:back()");

                } else {
                    if (currentUrl.contains("orderDetails") || currentUrl.contains("openShopStep") || currentUrl.contains("openShopOnlineStep") || currentUrl.contains("shopManage")) {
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
                //打开蓝牙连接界面
                Log.i("lanya", "csssssss................");
                // Request code 0 is not a case in onActivityResult. The result of the Bluetooth
                // settings screen therefore ends in the default branch and is passed to the photo
                // helper.
                Intent intent = new Intent(WebViewForSaveActivity.this, SettingBTActivity.class);
                startActivityForResult(intent, 0);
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
     * Looks up a mipmap resource id by name in this package. getIdentifier returns 0 when no such
     * resource exists, so callers must treat 0 as not found.
     */
    public int getResource(String imageName) {
        Context ctx = getBaseContext();
        int resId = getResources().getIdentifier(imageName, "mipmap", ctx.getPackageName());
        return resId;
    }

    /**
     * Shows the custom loading bar over mParent; onPageFinished cancels it every time a page
     * finishes.
     */
    public void showLoading() {
        CustomLoadingFactory loadingFactory = new CustomLoadingFactory();
        LoadingBar.make(mParent, loadingFactory).show();
    }

    /**
     * Enables JavaScript, DOM storage, file access, the app cache, zoom and single-column layout
     * before any URL is loaded. It then installs the client that decides where each resource
     * request and navigation goes.
     */
    private void initWebView(String url) {
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);  //支持缩放
        webView.getSettings().setLoadWithOverviewMode(true);  //页面缩放至适应屏幕
        webView.setLongClickable(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        webView.setWebViewClient(new WebViewClient() {
            // js和css优先从本地assets加载
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse webResourceResponse = null;
                String path = request.getUrl().toString();
                String name = path.substring(path.lastIndexOf("/") + 1);
                if (path.contains(".js")) {

                    try {
                        InputStream localCopy = getResources().getAssets().open("js/" + name);
                        webResourceResponse = new WebResourceResponse("application/x-javascript", "UTF-8", localCopy);

                    } catch (IOException e) {
                    }
                }
                if (path.contains(".css")) {
                    try {
                        InputStream inputStream = getResources().getAssets().open("css/" + name);
                        webResourceResponse = new WebResourceResponse("text/css", "UTF-8", inputStream);
                    } catch (IOException ignored) {
                    }

                }
                return webResourceResponse;
            }

            // Runs after each page finishes. The loading bar is cancelled every time, but
            // setAppVersion, InitPlatform and InitUserInfo are sent only on the first finish. If
            // MainActivity.getUserInfo throws, the exception is swallowed and the page gets no
            // InitUserInfo call.
            @Override
            public void onPageFinished(WebView view, String url) {
                LoadingBar.cancel(mParent);
                if (finishInit) {
                    return;
                }
                finishInit = true;

                webView.loadUrl("javascript:setAppVersion('" + PackageUtils.getVersionName(getApplicationContext()) + "')");
                webView.loadUrl("javascript:InitPlatform('android')");

                String info = null;
                try {
                    info = MainActivity.getUserInfo();
                    webView.loadUrl("javascript:InitUserInfo('" + info + "')");
                } catch (Exception ignored) {

                }
            }

            // Returning true for every URL keeps the WebView from navigating on its own. tel:
            // links open the dialer. URLs accepted by WebViewActivity.isAppUrl load here, where
            // the JS objects are attached. Anything else goes to whichever app handles
            // ACTION_VIEW; if no app takes it, the URL is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (WebViewActivity.isAppUrl(url)) {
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
        if (url.contains(".pdf")) {
            webView.loadUrl(url);
        } else {
            if (url.contains("?")) {
                webView.loadUrl(url + "&t=" + System.currentTimeMillis());
            } else {
                webView.loadUrl(url + "?t=" + System.currentTimeMillis());
            }
        }

    }

    private void initWebViewJsInterface() {
        if (webView != null) {
            webView.addJavascriptInterface(new JsInterface(webView, this, this), "AndroidWebView");
            webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        }
    }


    public class WebAppInterface {

        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }


        /**
         * Null or empty input is ignored. Otherwise DownBaseImage turns the string into a bitmap
         * and saves it to the gallery.
         */
        @JavascriptInterface
        public void saveimage(String image) {
            if (image == null || "".equals(image)) {
                return;
            }
            Bitmap bitmap = DownBaseImage.stringToBitmap(image);
            DownBaseImage.saveImageToGallery(WebViewForSaveActivity.this, bitmap);
        }

        @JavascriptInterface
        public void downfile(String fileinfo) {
            Log.i("downFile", fileinfo);
            if (fileinfo == null || "".equals(fileinfo)) {
                return;
            }
            FileDownloaderUtil fileDownloaderUtil = new FileDownloaderUtil(WebViewForSaveActivity.this);
            String url = fileinfo.split(",")[0];
            String fileName = fileinfo.split(",")[1];
            fileDownloaderUtil.execute(url, fileName);
        }

        /**
         * The checks below are independent rather than else-if, and several use contains, so one
         * action can run more than one branch; "setTitle:copy" runs both the setTitle and the copy
         * branch. Branches that read "name:value" take only the text between the first colon and
         * the next one.
         */
        @JavascriptInterface
        public void pagecontrol(String action) {
            if (action == null || "".equals(action)) {
                return;
            }
            Log.i("lanya", action);

            // "upload:W:H" stores a crop size; "upload:300:200" gives 300 × 200, while "upload"
            // alone resets both to 0. A size that is not a number throws NumberFormatException
            // before the dialog opens.
            if (action.startsWith("upload")) {
                String[] imgSize = action.split(":");
                if (imgSize.length >= 3) {
                    cropWidth = Integer.parseInt(imgSize[1]);
                    cropHeight = Integer.parseInt(imgSize[2]);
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

            if (action.equals("close")) {//关闭当前页面
                finish();
            }

            if (action.equals("closeAll")) {//关闭全部页面
                ActivityCollector.finishAll();
            }

            // Scanning starts by asking for camera access with CAMERA_REQ_CODE.
            // onRequestPermissionsResult then opens the scanner for that code, and the scan result
            // comes back to onActivityResult as REQUEST_CODE_SCAN_ONE.
            if (action.equals("scancode")) {
                webView_CreateBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        loadScanKitBtnClick(webView);
                    }
                });

            }
            if (action.equals("showcreatebtn")) {
                webView_CreateBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_CreateBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (action.equals("hidecreatebtn")) {
                webView_CreateBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_CreateBtn.setVisibility(View.GONE);
                    }
                });
            }
            if (action.equals("showsearchbtn")) {
                webView_searchBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_searchBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (action.equals("hidesearchbtn")) {
                webView_searchBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_searchBtn.setVisibility(View.GONE);
                    }
                });
            }
            // blueState changes on the UI thread together with the button's visibility.
            if (action.equals("showbluetooth")) {
                webView_blueToothBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_blueToothBtn.setVisibility(View.VISIBLE);
                        blueState = true;
                    }
                });
            }
            if (action.equals("hidebluetooth")) {
                webView_blueToothBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_blueToothBtn.setVisibility(View.GONE);
                        blueState = false;
                    }
                });
            }

            // "showcarbutton:N" shows the cart button with badge N; "showcarbutton:0" shows it
            // with the badge hidden. The count is split inside the posted runnable, so an action
            // without a colon throws on the UI thread rather than inside this call.
            if (action.contains("showcarbutton")) {
                carBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        String carnumbers = action.split(":")[1];
                        carBtn.setVisibility(View.VISIBLE);
                        if (carnumbers.equals("0")) {
                            carNum.setVisibility(View.GONE);
                        } else {
                            carNum.setText(carnumbers);
                            carNum.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // The title is the text between the first and second colon, so "setTitle:A:B" shows
            // only "A".
            if (action.contains("setTitle")) {
                carBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        String title = action.split(":")[1];
                        lblTitle.setText(title);
                    }
                });
            }
            if (action.equals("hidecarbutton")) {
                carBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        carBtn.setVisibility(View.GONE);
                    }
                });
            }

            // The button label is the part after the first colon, so "showfreebtn:Free" labels it
            // "Free".
            if (action.contains("showfreebtn")) {
                carBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        String freebtntxt = action.split(":")[1];
                        freeBtnTxt.setText(freebtntxt);
                        webView_FreeBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (action.contains("hidefreebtn")) {
                carBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        webView_FreeBtn.setVisibility(View.GONE);
                    }
                });
            }

            // Copies the part after the first colon to the clipboard, so "copy:AB123" copies
            // "AB123", then shows a centred toast.
            if (action.contains("copy")) {
                carBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        String copyValue = action.split(":")[1];
                        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(copyValue);
                        Toast toast = Toast.makeText(WebViewForSaveActivity.this, "复制成功", Toast.LENGTH_SHORT);
                        ///此处为居中显示
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

            }

            // "share:ID" sends a mini-program card through the WeChat SDK to a single chat, with
            // ID as the pk_Id in the page path. The logo is scaled to a 200 × 200 thumbnail. The
            // full-size bitmap is recycled once the copy exists, because only the thumbnail's
            // bytes go into the message.
            if (action.contains("share")) {
                String[] paramarray = action.split(":");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final IWXAPI msgApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true);
                        msgApi.registerApp("YOUR_WX_APP_ID");

                        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                        //兼容低版本的网页链接
                        miniProgramObj.webpageUrl = "www.app.example";
                        //正式版:0，测试版:1，体验版:2
                        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                        //小程序原始id
                        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";
                        //小程序页面路径
                        miniProgramObj.path = "/pages/order-info/order-info?pk_Id=" + paramarray[1];
                        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                        //小程序消息title
                        msg.title = "快件正在向您飞奔";
                        //小程序消息desc
                        msg.description = "快件正在向您飞奔";
                        //小程序消息thumbData
                        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.applogo);
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
                        bmp.recycle();
                        msg.thumbData = ImageUtils.bmpToByteArray(thumbBmp);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        msgApi.sendReq(req);
                    }
                });
            }

            // Expects "printKind:pkId[:subOrders[:printSubOrders[:isCheckPrint]]]". Each optional
            // read catches its own exception, so parts not supplied fall back to "", "" and 0.
            // "print_main:77:A1,A2:1:1" requests pk_Id 77 with isCheckPrint 1 and sets
            // childOrderStr to "A1,A2" and printSubOrders to "1". "print_main:77" requests with
            // isCheckPrint 0 and empty sub-order fields.
            if (action.contains("print")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] paramarray = action.split(":");
                        String subOrderStr = "";
                        String printSubOrders = "";
                        int isCheckPrint = 0;
                        try {
                            subOrderStr = paramarray[2];
                        } catch (Exception ex) {

                        }

                        try {
                            printSubOrders = paramarray[3];
                        } catch (Exception ex) {

                        }
                        try {
                            isCheckPrint = Integer.parseInt(paramarray[4]);
                        } catch (Exception ex) {

                        }

                        String companycode = SPUtils.getAsString(WebViewForSaveActivity.this, "companyCode");
                        String ptoken = SPUtils.getAsString(WebViewForSaveActivity.this, "userToken");
                        String url = "https://www.app.example/getLogisticsOrdersByPkId?isCheckPrint=" + isCheckPrint + "&companyCode=" + companycode + "&pk_Id=" + paramarray[1];

                        // Copied into effectively final locals so that the anonymous callback can
                        // capture them.
                        String finalSubOrderStr = subOrderStr;
                        String finalPrintSubOrders = printSubOrders;
                        OkHttpClient client = new OkHttpClient();
                        final Request request = new Request.Builder()
                                .addHeader("Authorization", "Bearer " + ptoken)
                                .url(url)
                                .get()
                                .build();
                        // The reply is handled on an OkHttp worker thread. From there a SUCCESS
                        // result goes straight to showPrint, and any other result text is shown as
                        // a toast.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d("lOGIN", "onFailure: ");

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseValue = response.body().string();
                                // A reply that is not JSON or carries no result fails as a failed request does.
                                if (!ResponseEntity.hasResult(responseValue)) {
                                    onFailure(call, new IOException("no result: " + responseValue));
                                    return;
                                }
                                ResponseEntity result = JSON.parseObject(responseValue, new TypeReference<ResponseEntity<WaybillPrintDataEntity>>() {
                                });

                                if (result.getResult().equals("SUCCESS")) {
                                    WaybillPrintDataEntity entity = (WaybillPrintDataEntity) result.getDatalist();
                                    entity.setChildOrderStr(finalSubOrderStr);
                                    entity.setPrintSubOrders(finalPrintSubOrders);
                                    // The print kind chooses the template. The checks run in
                                    // order, so if an action contained more than one kind, the
                                    // last match would win. An action such as "print:77" leaves
                                    // the entity's template unchanged.
                                    if (action.contains("print_main")) {
                                        entity.setPrintTemplate("printMainBill");
                                    }
                                    if (action.contains("print_ay_child")) {
                                        entity.setPrintTemplate("printAySonBill");
                                    }
                                    if(action.contains("print_rh_hd")) {
                                        entity.setPrintTemplate("printRongHuiHd");
                                    }
                                    Log.d("entity============", JSON.toJSONString(entity));
                                    showPrint(null, entity);
                                } else {
                                    ToastUtils.showShortToast(WebViewForSaveActivity.this, result.getResult());
                                }

                            }
                        });

                    }
                });
            }

            // "login:pkId" fetches that user with the stored token. An isLoginBs value of 1
            // refuses the login with a toast; any other value stores the user through
            // setLoginInfo.
            if (action.contains("login")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] paramarray = action.split(":");
                        String ptoken = SPUtils.getAsString(WebViewForSaveActivity.this, "userToken");
                        String url = "https://www.app.example/getSysUserByPkId?pk_Id=" + paramarray[1];
                        OkHttpClient client = new OkHttpClient();
                        final Request request = new Request.Builder()
                                .addHeader("Authorization", "Bearer " + ptoken)
                                .url(url)
                                .get()
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d("lOGIN", "onFailure: ");

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseValue = response.body().string();
                                // A reply that is not JSON or carries no result fails as a failed request does.
                                if (!ResponseEntity.hasResult(responseValue)) {
                                    onFailure(call, new IOException("no result: " + responseValue));
                                    return;
                                }
                                ResponseEntity result = JSON.parseObject(responseValue, new TypeReference<ResponseEntity<UsersEntity>>() {
                                });

                                if (result.getResult().equals("SUCCESS")) {
                                    UsersEntity entity = (UsersEntity) result.getDatalist();
                                    if (entity.getIsLoginBs() == 1) {
                                        carBtn.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showShortToast(WebViewForSaveActivity.this, "当前账号不允许登录app");
                                            }
                                        });
                                    } else {
                                        setLoginInfo(entity);
                                    }

                                } else {
                                    ToastUtils.showShortToast(WebViewForSaveActivity.this, result.getResult());
                                }

                            }
                        });
                    }
                });

            }
        }

        /**
         * Writes the user's fields into SPUtils under fixed keys, storing the post number as text.
         * It then posts to the main thread to return RESULT_OK with login=yes and restart into
         * MainActivity. All preferences are written before the runnable is posted.
         */
        private void setLoginInfo(UsersEntity user) {
            SPUtils.put(getApplicationContext(), "LoginState", "SUCCESS");
            SPUtils.put(getApplicationContext(), "userName", user.getUserName());
            SPUtils.put(getApplicationContext(), "realName", user.getRealName());
            SPUtils.put(getApplicationContext(), "phoneNumber", user.getPhoneNumber());
            SPUtils.put(getApplicationContext(), "appToken", user.getAppToken());
            SPUtils.put(getApplicationContext(), "companyCode", user.getCompanyCode());
            SPUtils.put(getApplicationContext(), "secondLevelId", user.getSecondLevelId());
            SPUtils.put(getApplicationContext(), "userPost", user.getPost() + "");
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
         * Opens MainActivity, then finishes every activity held by ActivityCollector. The zero
         * transition suppresses the switch animation.
         */
        private void gotoMyInfo() {
            Intent mainIntent = new Intent(WebViewForSaveActivity.this, MainActivity.class);
            WebViewForSaveActivity.this.startActivity(mainIntent);
            ActivityCollector.finishAll();
            overridePendingTransition(0, 0);
        }

        /*显示或隐藏更多按钮*/
        @JavascriptInterface
        public void showmore(String[] menus) {
            // An empty array hides the more button. Otherwise the labels are kept in moreMenus and
            // the button is shown.
            if (menus.length == 0) {
                moreBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        moreBtn.setVisibility(View.GONE);
                    }
                });
            } else {
                WebViewForSaveActivity.this.moreMenus = menus;
                moreBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        moreBtn.setVisibility(View.VISIBLE);
                    }
                });
            }

        }
    }


    /**
     * The hardware back key follows the return button's rule without its page list. A URL with "#"
     * only calls back() in the page; any other URL also finishes the activity. The key is always
     * consumed, so the base class never receives it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = webView.getUrl();/*获取当前页面的url*/
            if (url.contains("#")) {
                webView.loadUrl("javascript:back()");
            } else {
                webView.loadUrl("javascript:back()");
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Each return to the foreground refreshes the printer manager, or rebinds the service when
     * there is none, and calls backtopage() in the page. Any exception here is swallowed, so it
     * does not interrupt the resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            Log.i("lanya", "蓝牙信息初始化................");
            if (mStartZPService.getPrinterManager() != null) {
                mPrinterManager = mStartZPService.getPrinterManager();
            } else {
                mStartZPService.bindingZService(App.getContext());
            }
            Log.i("pagecontrol", "窗口回到前台" + webView.getUrl());
            webView.loadUrl("javascript:backtopage()");

        } catch (Exception ex) {

        }
    }

    /**
     * Repeats the printer-manager refresh on restart; unlike onResume, it has no exception guard.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mStartZPService.getPrinterManager() != null) {
            mPrinterManager = mStartZPService.getPrinterManager();
        } else {
            mStartZPService.bindingZService(App.getContext());
        }
    }

    /**
     * Unregisters the receiver that initFilter registered in onCreate, and destroys the location
     * client so its 60-second updates stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    /**
     * 更多图片选择
     */
    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;

    /**
     * The helper reports each taken or chosen photo here. UCrop then crops the image into
     * myCroppedImage.jpg in the cache directory, and beUploadFile remembers that target. The crop
     * result returns to onActivityResult as UCrop.REQUEST_CROP, which uploads the file.
     */
    private void initPhoto() {

        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                /**
                 * 拍照或从相册选取后的回调方法，参数为文件及其对应的Uri
                 */
                File myCopyFile = new File(getCacheDir(), "myCroppedImage.jpg");
                beUploadpath = myCopyFile.getAbsolutePath();
                Log.i("图片压缩问题排查", "..........2222" + beUploadpath);
                beUploadFile = myCopyFile;
                Uri beUploadUri = Uri.fromFile(myCopyFile);
                if (cropWidth > 0 && cropHeight > 0) {
                    UCrop.of(outputUri, beUploadUri).start(WebViewForSaveActivity.this);
                } else {
                    UCrop.of(outputUri, beUploadUri).start(WebViewForSaveActivity.this);
                }

            }
        }, false);
    }

    /**
     * Crop size from the last "upload:W:H" action; 0 means no size was given.
     */
    int cropWidth = 0;
    int cropHeight = 0;

    /**
     * Destination of the current crop. onActivityResult uploads beUploadFile after a successful
     * crop.
     */
    private String beUploadpath = "";
    private File beUploadFile;

    /**
     * Time the chooser was last opened, used by the one-second guard in showPopueWindow.
     */
    Date lastOpenTime = null;

    /**
     * Ignores calls that come less than a whole second after the last opening. Integer division
     * cuts the gap to whole seconds, so 900 ms gives 0 and is ignored, while 1500 ms gives 1 and
     * opens the dialog. The title is restyled after show(), through reflection into the dialog's
     * private controller, once its views exist. If those fields are not found, the trace is
     * printed and the dialog keeps the default title style.
     */
    private void showPopueWindow() {
        ///1秒内只打开一次选择窗口
        Date currentOpenTime = new Date();
        if (lastOpenTime != null) {
            int diff = (int) ((currentOpenTime.getTime() - lastOpenTime.getTime()) / 1000);
            if (diff < 1) {
                return;
            }
        }


        lastOpenTime = new Date();
        String[] items = {"拍照上传", "上传本地图片", "上传PDF", "取消"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择上传方式"); //设置标题
        builder.setItems(items, actionListener);
        actions = builder.create();
        actions.show();
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(actions);
            Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
            mTitle.setAccessible(true);
            TextView mTitleView = (TextView) mTitle.get(mAlertController);
            mTitleView.setTextSize(20);
            mTitleView.setTextColor(ContextCompat.getColor(this, R.color.colorLoginBtn));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

    }

    AlertDialog actions;
    /**
     * The item index selects the source. 0 asks for camera and storage with code 10001, 1 asks for
     * storage with code 10002, 2 opens the system picker for PDFs with request code 100, and 3
     * closes the dialog. PermissionGen routes the first two to the annotated methods below.
     */
    DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0://拍照
                    PermissionGen.with(WebViewForSaveActivity.this).addRequestCode(10001).permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                            .request();
                    break;
                case 1://相册
                    Log.i("图片压缩", "cropWidth======1111111111111");
                    PermissionGen.needPermission(WebViewForSaveActivity.this, 10002, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    });
                    break;
                case 2: //上传PDF
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/pdf");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 100);
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * 拍照
     */
    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        Log.i("pagecontrol: ", "start take photo");
        // Called by PermissionGen when request 10001 is granted. The helper's result comes back
        // through the listener set in initPhoto.
        mLqrPhotoSelectUtils.takePhoto();
    }

    /**
     * 相册
     */
    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        // Called by PermissionGen when request 10002 is granted. The chosen image follows the same
        // crop-and-upload path as a photo.
        mLqrPhotoSelectUtils.selectPhoto();
    }

    /**
     * 拍照申请失败
     */
    @PermissionFail(requestCode = 10001)
    private void showTip1() {
        // Runs when request 10001 is denied; after the toast, showDialog offers the app's settings
        // page.
        Toast.makeText(getApplicationContext(), "因未被授权，拍照不可用", Toast.LENGTH_SHORT).show();
        showDialog();
    }


    /**
     * 相册申请失败
     */
    @PermissionFail(requestCode = 10002)
    private void showTip2() {
        // Runs when request 10002 is denied, with the same settings prompt as a denied camera
        // request.
        Toast.makeText(getApplicationContext(), "因未被授权，无法上传图片", Toast.LENGTH_SHORT).show();
        showDialog();
    }

    /**
     * Request code for the camera permission asked before scanning; onRequestPermissionsResult
     * handles it separately from every other code.
     */
    public static final int CAMERA_REQ_CODE = 111;

    /**
     * Code 111 opens the scanner limited to Code 128 barcodes, and its results return under
     * REQUEST_CODE_SCAN_ONE. Every other code, such as the location requests from onCreate and the
     * PermissionGen codes 10001 and 10002, is forwarded to PermissionGen, which calls the matching
     * annotated method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQ_CODE) {
            ScanUtil.startScan(this, REQUEST_CODE_SCAN_ONE, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.CODE128_SCAN_TYPE).create());
        } else {
            PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Explains which permissions are needed and opens this package's details page in system
     * settings; the cancel button does nothing.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);//设置图标
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-共享物流管家服务平台-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Uploads a cropped image as multipart form data with the bearer token from SPUtils. The
     * file's last path segment is used both as the imageFileName field and as the part's file
     * name, so ".../cache/myCroppedImage.jpg" is sent as "myCroppedImage.jpg". The oldname and
     * filepath from a JSON reply are passed to the page through GetFile on the UI thread. A reply
     * that is not JSON, or a network error, shows a failure toast.
     */
    public void postFile(File file) {
        Log.i("图片压缩", "cropWidth======33333333333333333333");
        String fileName = file.getAbsolutePath();
        String[] f = fileName.split("\\/");
        String ptoken = SPUtils.getAsString(WebViewForSaveActivity.this, "userToken");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("imageFileName", f[f.length - 1])
                .addFormDataPart("uploadFile", f[f.length - 1], RequestBody.create(mediaType, file))
                .build();
        final Request request = new Request.Builder()
                .post(requestBody)
                .header("Authorization", "Bearer " + ptoken)
                .url("https://www.app.example/upLoadFileByApp")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showShortToast(WebViewForSaveActivity.this, "文件上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                System.out.println(jsonString);
                // A reply that is not JSON fails as a failed request does.
                if (!JSON.isValidObject(jsonString)) {
                    onFailure(call, new IOException("not JSON: " + jsonString));
                    return;
                }
                JSONObject tmpobj = JSON.parseObject(jsonString);
                // Stored in fields rather than locals; the runnable posted to the WebView reads
                // them later.
                ossKey = tmpobj.getString("oldname");
                filepath = tmpobj.getString("filepath");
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
     * Only forwards to the base class; this screen does nothing of its own on a configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * The crop case breaks out of the switch to the upload step at the end; every other case
     * returns. A scan result reaches the page only when it is not empty, not 11 characters long
     * and does not contain "2000". For example, "AB0012345678" (12 characters) goes to
     * getscancode, while an 11-character value is dropped without a message. Request code 100
     * reads the chosen PDF and uploads it. Any other code, such as 0 from the Bluetooth screen,
     * goes to the photo helper and is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UCrop.REQUEST_CROP:
                break;
            case REQUEST_CODE_SCAN_ONE:
                Log.i("华为扫码调试：obj=", requestCode + "," + resultCode + "," + data);
                if (Objects.nonNull(data)) {
                    HmsScan obj = data.getParcelableExtra(ScanUtil.RESULT);
                    if (obj != null) {
                        String resultvalue = obj.getOriginalValue(); // 扫码结果
                        if (!resultvalue.equals("") && resultvalue.length() != 11 && !resultvalue.contains("2000")) {
                            Toast.makeText(this, "扫描成功", Toast.LENGTH_LONG).show();
                            // The value is passed as an escaped literal, so quotes or line breaks
                            // in the scanned text stay inside the string argument.
                            webView.evaluateJavascript("getscancode(" + toJsStringLiteral(resultvalue) + ")", null);
                            return;
                        }
                    }
                }
                return;
            case 100:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        Log.i("pdf..........", uri.getPath());
                        InputStream inStream = getContentResolver().openInputStream(uri);
                        byte[] bytes;
                        // 读完整个文件（available()只是不阻塞可读的字节数），读完关闭
                        try (BufferedSource source = Okio.buffer(Okio.source(inStream))) {
                            bytes = source.readByteArray();
                        }
                        // A first failure repeats the write and the upload once. If the repeat
                        // also throws, the outer catch only prints the trace and nothing is
                        // uploaded.
                        try {

                            File translatedFile = byteArrayToFile(bytes, getCacheDir() + "/temp.pdf");
                            postPdfFile(translatedFile);
                        } catch (Exception ex) {
                            File translatedFile = byteArrayToFile(bytes, getCacheDir() + "/temp.pdf");
                            postPdfFile(translatedFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            default:
                mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
                Log.e(TAG, "错误的请求码");
                return;
        }

        // Reached only from the crop case; a cancelled crop uploads nothing.
        if (resultCode == RESULT_OK) {
            UCrop.getOutput(data);
            try {
                Log.i("图片压缩问题排查", "..........1111");
                postFile(beUploadFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    // 写入失败时抛出，不上传缺失或旧的文件
    public static File byteArrayToFile(byte[] bytes, String filePath) throws IOException {
        // Creates or truncates the file at filePath and writes all the bytes. try-with-resources
        // closes the stream whether or not the write succeeds.
        File file = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return file;
    }

    /**
     * Uploads the PDF with a fixed id field of 0 and the file under uploadFile. It uses the same
     * endpoint and the same reply handling as postFile, so the page also learns the result through
     * GetFile.
     */
    public void postPdfFile(File f) {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(0))
                .addFormDataPart("uploadFile", f.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), f))
                .build();

        String ptoken = SPUtils.getAsString(WebViewForSaveActivity.this, "userToken");

        Request request = new Request.Builder()
                .url("https://www.app.example/upLoadFileByApp")
                .header("Authorization", "Bearer " + ptoken)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("pdf", "文件上传出现问题");
                ToastUtils.showShortToast(WebViewForSaveActivity.this, "文件上传失败");
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("pdf", "log文件上传成功");
                String jsonString = response.body().string();
                System.out.println(jsonString);
                // A reply that is not JSON fails as a failed request does.
                if (!JSON.isValidObject(jsonString)) {
                    onFailure(call, new IOException("not JSON: " + jsonString));
                    return;
                }
                JSONObject tmpobj = JSON.parseObject(jsonString);
                ossKey = tmpobj.getString("oldname");
                filepath = tmpobj.getString("filepath");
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
     * Creates the print parameters that showPrint later passes to the printer thread, then checks
     * Bluetooth.
     */
    @Override
    public void initData() {
        mPrintParamsBean = new PrintParamsBean();
        initBLU();
    }

    /**
     * A null adapter means the device has no Bluetooth, and the check is skipped.
     */
    private void initBLU() {


        //蓝牙相关
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 蓝牙未开启时尝试直接开启，开启失败则关闭页面
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (!mBluetoothAdapter.enable()) {
                    finish();
                    return;
                }
            }
        }

    }

    /**
     * Builds the print view and passes it mHandler, the main-thread handler.
     */
    @Override
    public void initView() {
        new MainPrintView(this, mHandler);
    }


    /**
     * Status codes carried in BluetoothStatus broadcasts and in status messages; mBtStatus keeps
     * the last code mLoopHandler processed.
     */
    public final static int BT_STA_DISCONNECT = 0;
    public final static int BT_STA_CONNECTING = 1;
    public final static int BT_STA_CONNECTED = 2;
    private int mBtStatus = BT_STA_DISCONNECT;
    /**
     * Name and address of the printer from the last connected message. The address is saved under
     * BT_Address one second after connecting.
     */
    private String mBtNameStr = null;
    private String mBtAddressStr = null;
    private DragView mDragView = null;
    private StartZPService mStartZPService = null;
    private PrintParamsBean mPrintParamsBean = null;
    private ZPrinterManager mPrinterManager = null;
    /**
     * Main-thread handler that takes work posted by mLoopHandler, sendToast and the print view.
     */
    private final Handler mHandler = new Handler();
    private boolean blueState = false;

    /**
     * Listens for the two app-defined actions BluetoothItem and BluetoothStatus and for the
     * system's ACL disconnect. Registration happens in onCreate and is undone in onDestroy.
     */
    private void initFilter() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("BluetoothItem");
        mIntentFilter.addAction("BluetoothStatus");
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mBroadcastReceiver, mIntentFilter);
    }


    /**
     * Turns each broadcast into a status message. A BluetoothItem with a bean and BlueTag 100000
     * checks the connection through setBTInfo; any other tag, or no bean, counts as disconnected.
     * BluetoothStatus forwards its BlueStatus code, which defaults to 0, and an ACL disconnect
     * always counts as disconnected.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("BluetoothItem")) {
                    int blueTag = intent.getIntExtra("BlueTag", -1);
                    BluetoothInfoBean bean = (BluetoothInfoBean) intent.getSerializableExtra("BluetoothInfo");
                    if (bean != null) {
                        if (blueTag != 100000) {
                            sendBtStatusMessage(BT_STA_DISCONNECT);
                        } else {
                            setBTInfo(bean);
                        }
                    } else {
                        sendBtStatusMessage(BT_STA_DISCONNECT);
                    }
                } else if (action.equals("BluetoothStatus")) {
                    int blueStatus = intent.getIntExtra("BlueStatus", 0);
                    sendBtStatusMessage(blueStatus);//0未连接 1连接中 2已连接
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    sendBtStatusMessage(BT_STA_DISCONNECT);
                }
            }
        }
    };

    /**
     * Counts as connected only when the bean's result is 1 and the printer work thread also
     * reports a connection; if either check fails, a disconnect is sent. getPrinterManager is
     * called before the static workThread is read, as everywhere else in this class that touches
     * it.
     */
    private void setBTInfo(BluetoothInfoBean bean) {
        int resultConnected = bean.getResult();
        boolean result = false;
        //判断是否连接上了蓝牙
        if (resultConnected == 1) {
            StartZPService.getInstance().getPrinterManager();
            if (ZPrinterManager.workThread.isConnected()) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        connectedBluetooth(result, bean);
    }

    /**
     * A connection sends BT_STA_CONNECTED with the bean attached, so the handler can store its
     * name and address; anything else sends a plain disconnect.
     */
    public void connectedBluetooth(boolean result, Object obj) {
        if (result) {
            sendBtStatusMessage(BT_STA_CONNECTED, obj);
        } else {
            sendBtStatusMessage(BT_STA_DISCONNECT);
        }
    }


    /**
     * Built with the default constructor on the main thread, so messages are handled there. Codes
     * other than 0, 1 and 2 fall into the disconnect branch but are still stored in mBtStatus. On
     * connecting, a check is scheduled 8 seconds later. If 1 arrives and nothing follows,
     * mBtStatus is still 1, which is below 2 and not 0, so a disconnect is sent. If 2 arrives
     * after 3 seconds, the check finds 2 and does nothing.
     */
    private Handler mLoopHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == msg.arg2) {
                switch (msg.arg1) {
                    default:
                    case BT_STA_DISCONNECT:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferencesUtils.putBooleanPreferences(WebViewForSaveActivity.this, "printName", false);
                                StartZPService.getInstance().getPrinterManager();
                                ZPrinterManager.workThread.disconnectBt();
                            }
                        });
                        break;
                    case BT_STA_CONNECTING:
                        try {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferencesUtils.putBooleanPreferences(WebViewForSaveActivity.this, "printName", false);
                                }
                            });
                            // 8秒后仍在连接中则视为断开
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtStatus < BT_STA_CONNECTED && mBtStatus != BT_STA_DISCONNECT) {
                                        sendBtStatusMessage(BT_STA_DISCONNECT);
                                    }
                                }
                            }, 8000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case BT_STA_CONNECTED:
                        try {
                            if (msg.obj != null) {
                                BluetoothInfoBean bean = (BluetoothInfoBean) msg.obj;
                                mBtNameStr = bean.getName();
                                mBtAddressStr = bean.getAddress();
                            }
                            sendToast(getString(R.string.msg_bt_connected));

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    SharedPreferencesUtils.putBooleanPreferences(WebViewForSaveActivity.this, "printName", true);
                                    SharedPreferencesUtils.putStringPreferences(WebViewForSaveActivity.this, "BT_Address", mBtAddressStr);
                                }
                            }, 1000);

                        }
                        break;
                }
                // Stored after the switch, so the 8-second check sees the code this message set,
                // unless a later message has replaced it.
                mBtStatus = msg.arg1;
            }
        }
    };

    /**
     * Posts the toast to the main thread, so any thread may call this method.
     */
    public void sendToast(final String msg) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ToastUtils.showShortToast(WebViewForSaveActivity.this, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendBtStatusMessage(int id) {
        sendBtStatusMessage(id, null);
    }

    /**
     * Puts the code into both arg1 and arg2, which is what the equality check in mLoopHandler
     * requires before it acts on a message; obj carries the optional bean.
     */
    private void sendBtStatusMessage(int i, Object obj) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = i;
        msg.arg2 = i;
        msg.obj = obj;
        mLoopHandler.sendMessage(msg);
        Log.i(TAG, "--bt_connect_msg=" + i);
    }


    //底层核心打印
    public void showPrint(View view, WaybillPrintDataEntity data) {
        // Reached from an OkHttp callback in the print flow. Printing is refused with a toast
        // unless the work thread reports a connection. The data then goes to the printer together
        // with mDragView and the parameters from initData.
        StartZPService.getInstance().getPrinterManager();
        if (!ZPrinterManager.workThread.isConnected()) {
            ToastUtils.showShortToast(this, getString(R.string.printer_not_connected));
            return;
        }
        StartZPService.getInstance().getPrinterManager();
        ZPrinterManager.workThread.MyPrinter(mDragView, mPrintParamsBean, data);
    }

    /**
     * Scanning starts with the camera permission request in DECODE mode.
     */
    public void loadScanKitBtnClick(View view) {
        requestPermission(CAMERA_REQ_CODE, DECODE);
    }

    /**
     * DECODE and GENERATE each pick a permission set; any other mode requests nothing.
     */
    private void requestPermission(int requestCode, int mode) {
        if (mode == DECODE) {
            decodePermission(requestCode);
            return;
        }
        if (mode == GENERATE) {
            generatePermission(requestCode);
        }
    }

    /**
     * From Android 13, image access is READ_MEDIA_IMAGES; earlier versions use
     * READ_EXTERNAL_STORAGE. The camera is requested in both cases.
     */
    private void decodePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE from Android 13 and for WRITE_EXTERNAL_STORAGE before it;
     * this is the GENERATE branch of requestPermission.
     */
    private void generatePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Left empty because each button has its own listener, set in bingOnclick.
     */
    @Override
    public void onClick(View v) {

    }

}
