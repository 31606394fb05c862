/*
 * Hosts the portal's home page in a WebView and adds native features around it: a title fetched
 * from the server, a search button, a barcode scan that opens a waybill's detail page,
 * pull-to-refresh and a repeating session check. onCreateView wires everything once. It starts the
 * company-name request, shows the loading bar, sets up refresh and the WebView, then starts a
 * ten-second login poll on the main looper. The two HttpURLConnection threads post their results
 * through mHandler before touching views. Shared preferences hold the identity values the requests
 * read, and both a replaced session and the page's exitLogin call clear them and return to
 * LoginActivity.
 */
package com.dh.aybs.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dh.aybs.LoginActivity;
import com.dh.aybs.MainActivity;
import com.dh.aybs.R;
import com.dh.aybs.entity.ResponseEntity;
import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.CustomLoadingFactory;
import com.dh.aybs.util.SPUtils;
import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import kr.co.namee.permissiongen.PermissionGen;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeFragment extends Fragment {
    /**
     * Request code for the camera permission dialog; onRequestPermissionsResult uses it to tell
     * the scan request apart from requests that are forwarded to PermissionGen.
     */
    public final static int CAMERA_REQ_CODE = 111;
    /**
     * Modes for requestPermission: DECODE asks for camera plus image-read access for scanning, and
     * GENERATE asks for storage access only. DECODE shares the value 1 with REQUEST_CODE_SCAN_ONE,
     * but the two are used in unrelated places.
     */
    public final static int DECODE = 1;
    public final static int GENERATE = 2;
    /**
     * Activity request code passed to ScanUtil.startScan and matched in onActivityResult to pick
     * up the scan result.
     */
    private final static int REQUEST_CODE_SCAN_ONE = 1;
    /**
     * Container used as the anchor of the loading bar: showLoading shows the bar there and
     * onPageFinished cancels it.
     */
    private View mParent;
    private View view;
    private WebView webView;
    private JsInterface jsInterface;
    private WebSettings webSettings;
    /**
     * Set true after the first onPageFinished so the page initialisation runs once per load;
     * refresh resets it so a reload initialises again.
     */
    private boolean finishInit = false;
    private String downurl = "";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; the background request threads use it to hand results back for UI updates.
     */
    private Handler mHandler = new Handler();
    /**
     * Bound explicitly to the main looper and carries only the repeating login check, so
     * removeCallbacksAndMessages(null) on it stops the poll without touching mHandler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay between login checks in milliseconds: 10*1000 = 10000 ms, so one check every ten
     * seconds.
     */
    private final int POLLING_INTERVAL = 10*1000;
    private TextView subTitleText;
    private TextView shopNameText;
    private View msgPoint;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because later callbacks, such as the company-name result and
        // initPullRefresh, look up views through it.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        mParent = view.findViewById(R.id.loadingBox);
        msgPoint = view.findViewById(R.id.msgPoint);
        //初始化加载项
        webView = view.findViewById(R.id.homeWebView);
        // This instance also receives the fragment and drives page opening from the native
        // buttons; the JavaScript bridges get their own instances in initWebView.
        jsInterface = new JsInterface(webView,getActivity(),getContext(),this);
        //查询公司名
        searchCompanyName();
        //快件查询按钮点击事件
        view.findViewById(R.id.openSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadurl receives a label and a URL joined by '|', the same shape searchOrder
                // uses for the waybill detail page.
                jsInterface.loadurl("快件查询|https://www.express-portal.example/mobileApp/waybill/searchWaybill.html");
            }
        });

        //扫码按钮点击事件
        view.findViewById(R.id.openScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadScanKitBtnClick(v);
            }
        });

        // The loading bar is shown before initWebView starts the first load, which ends in
        // onPageFinished cancelling it. initPullRefresh and initWebView both rely on view having
        // been inflated above.
        showLoading();
        initPullRefresh();
        initWebView();

        /*自动查询登录状态*/
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkLoginState();
                // Re-posting this same Runnable repeats the check every POLLING_INTERVAL after an
                // immediate first run. The chain ends only when handler's queue is cleared, either
                // in onDestroy or when checkLoginState finds another login.
                handler.postDelayed(this, POLLING_INTERVAL);
            }
        });
        return view;
    }

    //查询公司名
    private void searchCompanyName() {
        // Preferences and the network are read on a new thread. The stored values are concatenated
        // into the query, and the userToken value is sent as a bearer token.
        new Thread(new Runnable () {
            @Override
            public void run() {
                String companyCode = SPUtils.getAsString(getActivity(),"companyCode");
                String secondLevelId = SPUtils.getAsString(getActivity(),"secondLevelId");
                String phoneNumber = SPUtils.getAsString(getActivity(),"phoneNumber");
                String url = "https://www.express-portal.example/getSysUserInfoByPhoneNumber?companyCode="+companyCode+"&secondLevelId="+secondLevelId+"&phoneNumber="+phoneNumber;
                String userToken = SPUtils.getAsString(getActivity(), "userToken");
                try {
                    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setRequestProperty("Authorization","Bearer " + userToken);
                    // Only the read is bounded, at 5000 ms. A failed connection or an error status
                    // makes getInputStream throw into the outer catch, which leaves the title
                    // unchanged.
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader reader =new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                    String string=null;
                    while ((string =reader.readLine()) != null){
                        sb.append(string);
                    }
                    reader.close();
                    connection.disconnect();
                    // The body is collected on the worker thread, then parsed and applied through
                    // mHandler so the TextView is changed on its own thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String string = sb.toString();
                                org.json.JSONObject object = new org.json.JSONObject(string);
                                // A result other than SUCCESS, or a missing field that makes a
                                // JSON getter throw, leaves the stored name and the title as they
                                // were.
                                if (object.getString("result").equals("SUCCESS")){
                                    org.json.JSONObject jsonObject = object.getJSONObject("datalist");
                                    // The title is picked by level. With datalist {secondLevelId:
                                    // 3, secondSysName: 'A', companyName: 'B'} the stored
                                    // companyName is 'A'; with secondLevelId 0 it is 'B'. The
                                    // value is saved first and then read back for display.
                                    if (jsonObject.getLong("secondLevelId")>0){
                                        SPUtils.put(getActivity(),"companyName",jsonObject.getString("secondSysName"));
                                    }else {
                                        SPUtils.put(getActivity(),"companyName",jsonObject.getString("companyName"));
                                    }
                                    String companyName = SPUtils.getAsString(getActivity(), "companyName");
                                    TextView appTitle = view.findViewById(R.id.app_Title);
                                    appTitle.setAutoLinkMask(Linkify.ALL);
                                    appTitle.setText(companyName);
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

    /*自动登录状态查询*/
    private void checkLoginState(){
        // Asks the server which token is current for this phone number. The local userToken is
        // read here, before the request, and compared in the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = SPUtils.getAsString(getActivity(),"phoneNumber");
                String url = "https://www.express-portal.example/loinUserUnique?deviceType=app&phoneNumber="+ phoneNumber;
                String userToken = SPUtils.getAsString(getActivity(), "userToken");
                try {
                    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setRequestProperty("Authorization","Bearer " + userToken);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader reader =new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                    String string=null;
                    while ((string =reader.readLine()) != null){
                        sb.append(string);
                    }
                    reader.close();
                    connection.disconnect();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String string = sb.toString();
                                org.json.JSONObject object = new org.json.JSONObject(string);
                                // 响应中的datalist是当前有效的token，不写入日志
                                Log.i("app登录状态====",object.getString("result"));
                                if (object.getString("result").equals("SUCCESS")){
                                    String serverToken = object.getString("datalist");
                                    // A SUCCESS whose token differs from the stored one means the
                                    // session was replaced. The app then stops the poll first so
                                    // no further check runs, removes the login keys, wipes WebView
                                    // storage, opens LoginActivity and calls
                                    // ActivityCollector.finishAll. A result other than SUCCESS, or
                                    // an unreadable reply, changes nothing and the poll continues.
                                    if (!serverToken.equals(userToken)){
                                        Toast.makeText(getActivity(), "此账号已在其他地方登录", Toast.LENGTH_SHORT).show();
                                        handler.removeCallbacksAndMessages(null);
                                        SPUtils.remove(getActivity(),"LoginState");
                                        SPUtils.remove(getActivity(),"userName");
                                        SPUtils.remove(getActivity(),"realName");
                                        SPUtils.remove(getActivity(),"phoneNumber");
                                        SPUtils.remove(getActivity(),"appToken");
                                        WebStorage.getInstance().deleteAllData();
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), LoginActivity.class);
                                        startActivity(intent);
                                        ActivityCollector.finishAll();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the login poll so the repeating Runnable does not keep running after the fragment
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        // For the camera request code, the HMS scan screen starts with default analyzer options;
        // every other code is forwarded to PermissionGen.
        if(requestCode == CAMERA_REQ_CODE){
            ScanUtil.startScan(getActivity(), REQUEST_CODE_SCAN_ONE, new HmsScanAnalyzerOptions.Creator().create());
        }else{
            PermissionGen.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResult);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The scan result arrives as an HmsScan parcelable under ScanUtil.RESULT; a null Intent or
        // a missing extra ends here with nothing shown.
        if (requestCode == REQUEST_CODE_SCAN_ONE) {
            if (Objects.nonNull(data)) {
                HmsScan obj = data.getParcelableExtra(ScanUtil.RESULT);
                if (obj != null) {
                    String order_id = obj.getOriginalValue();
                    // Values that are empty, exactly 11 characters long, or that contain '2000'
                    // are dropped without feedback. For example, '12345678901' is ignored by its
                    // length, while 'AB1234567890' (12 characters) is looked up.
                    if(order_id.equals("") || order_id.length()==11 || order_id.contains("2000")){
                        //不是订单的话
                    }else{
                        //调用订单信息
                        Toast.makeText(getActivity(), "扫描成功", Toast.LENGTH_LONG).show();
                        searchOrder(order_id);
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up a scanned waybill and, when one is found, opens its detail page in the web layer
     * through jsInterface. The request is queued on OkHttp, so both callbacks run off the main
     * thread.
     */
    private void searchOrder(String order_id) {
        String companyCode = SPUtils.getAsString(getActivity(),"companyCode");
        String userName = SPUtils.getAsString(getActivity(),"userName");
        String userToken = SPUtils.getAsString(getActivity(), "userToken");
        // waybillNo is URL-encoded, so scanned text containing '&' or '#' stays one value.
        String url = "https://www.express-portal.example/getOrderDetailByWaybillNo?searchPort=app&companyCode="+companyCode+"&operateUser="+userName+"&waybillNo="+ Uri.encode(order_id);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer "+userToken)
                .url(url)
                .get()
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures and replies without a result are only logged; the user sees
                // nothing beyond the earlier toast.
                Log.d("lOGIN", "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                Log.d("lOGIN", "onResponse: "+string);
                // A reply that is not JSON or carries no result fails as a failed request does.
                if (!ResponseEntity.hasResult(string)) {
                    onFailure(call, new IOException("no result: " + string));
                    return;
                }
                com.alibaba.fastjson.JSONObject resp_json = com.alibaba.fastjson.JSONObject.parseObject(string);
                // Only a SUCCESS result with a non-null datalist object opens the page. Its pk_Id
                // becomes the waybillId query parameter, so pk_Id 42 opens
                // viewDetailOrder.html?waybillId=42.
                if(resp_json.get("result").toString().equals("SUCCESS")){
                    com.alibaba.fastjson.JSONObject resp_object = resp_json.getJSONObject("datalist");
                    if(Objects.nonNull(resp_object)){
                        //打开运单详情页面
                        jsInterface.loadurl("运单详情|https://www.express-portal.example/mobileApp/viewDetailOrder.html?waybillId=" + resp_object.getString("pk_Id"));
                    }
                }
            }
        });
    }

    /**
     * Configures the WebView and registers both bridges. It then installs the client that serves
     * scripts and styles from assets and routes links, and finally starts the first load.
     */
    private void initWebView(){
        //声明WebSettings子类
        webSettings = webView.getSettings();

        //如果访问的页面中有JavaScript，则webView必须设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        // DOM storage lets the page keep data in web storage, which both logout paths wipe through
        // WebStorage.deleteAllData.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.setLongClickable(true);

        // 交互的实现JavaScript脚本触发Java方法
        webView.addJavascriptInterface(new JsInterface(webView,getActivity(),getContext()), "AndroidWebView"); //第二个参数，是JavaScrip 调用 的 桥梁  对象名
        // JavaScript 调用Java 方法
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        // Consuming every long press by returning true keeps the WebView's own long-press
        // handling, such as text selection, from running.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // WebView加载网页资源
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //拦截js和css请求，从本地assets加载
                WebResourceResponse response = null;
                String url = request.getUrl().toString();
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                if (url.contains(".js")) {
                    try {
                        InputStream localCopy = getResources().getAssets().open("js/" + fileName);
                        // MIME中的js格式
                        response = new WebResourceResponse("application/x-javascript", "UTF-8", localCopy);
                    } catch (IOException e) {
                        Log.e("LoadFromLocalErr", fileName);
                    }
                }
                if (url.contains(".css")) {
                    try {
                        InputStream localCopy = getResources().getAssets().open("css/" + fileName);
                        // MIME中的css格式
                        response = new WebResourceResponse("text/css", "UTF-8", localCopy);
                    } catch (IOException e) {
                        Log.e("LoadFromLocalErr", fileName);
                    }
                }
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading bar is cancelled on every finished load; the initialisation below is
                // limited to once per load cycle by finishInit.
                LoadingBar.cancel(mParent);
                Log.i("onPageFinished", "true");

                //避免加在多次
                if(finishInit){
                    return;
                }

                // InitPlatform and InitUserInfo are page functions, called through javascript:
                // URLs once the page has loaded. Because refresh clears finishInit, they run again
                // after a pull-to-refresh reload.
                finishInit = true;
                webView.loadUrl("javascript:InitPlatform('android')");

                //在这里插入页面初始化的 userinfo
                String UserInfo = MainActivity.getUserInfo();
                Log.i("UserInfo",UserInfo);
                // UserInfo is placed inside single quotes; getUserInfo has escaped its quotes and
                // backslashes.
                webView.loadUrl("javascript:InitUserInfo('"+ UserInfo +"')");
                // Once the home page has initialised, both bridge objects are replaced with fresh
                // instances under the same names.
                initWebViewJsInterface();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is decided here and true is returned, so the WebView never
                // follows a link by itself. tel: links open the dialer, portal URLs load in this
                // WebView, and anything else goes to another app; if no app can open it, the
                // failure is only logged.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }else if (isPortalUrl(url)){
                    view.loadUrl(url);
                }else{
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("OpenUrlErr", url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the page body with a centred grey load-failure notice. The HTML uses
                // single quotes inside, so the double-quoted JavaScript string is not cut short.
                StringBuilder sb = new StringBuilder();
                sb.append("javascript:");
                sb.append("document.body.innerHTML=\"");
                sb.append("<div style='font-size:1.2em; color:#999999;");
                sb.append("padding-top:13em; ");
                sb.append("text-align:center;");
                sb.append("'>");
                sb.append("加载失败，请检查网络。");
                sb.append("</div>");
                sb.append("\"");
                view.loadUrl(sb.toString());

            }
        });
        // The millisecond timestamp in t makes each initial URL distinct, so an earlier response
        // for home.html is not matched by URL.
        webView.loadUrl("https://www.express-portal.example/mobileApp/home.html?"+"t="+ System.currentTimeMillis());
    }

    private static boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "www.express-portal.example".equalsIgnoreCase(uri.getHost());
    }

    /*reset webview jsinterface*/
    private void initWebViewJsInterface(){
        // Both names are removed before they are added again, so each name holds one object;
        // nothing happens if the WebView was never created.
        if(webView != null) {
            webView.removeJavascriptInterface("AndroidWebView"); // JavaScrip 调用 的 桥梁 对象名
            webView.removeJavascriptInterface("Android"); // JavaScrip 调用 的 桥梁 对象名
            //然后加载
            // 交互的实现JavaScript脚本触发Java方法
            webView.addJavascriptInterface(new JsInterface(webView,getActivity(),getContext()), "AndroidWebView"); //第二个参数，是JavaScrip 调用 的 桥梁  对象名
            // JavaScript 调用Java 方法
            webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        }
    }

    private void initPullRefresh(){
        Log.i("ClassicHeader", "Start");
        // A pull reloads the WebView and ends the refresh animation at once, without waiting for
        // the page; load-more is switched off.
        SmartRefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refresh();
                refreshLayout.finishRefresh();
            }
        });
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 页面回到前台
        try{
            // Tells the page, through its backtopage function, that the fragment is back in the
            // foreground; onHiddenChanged does the same when the fragment is shown again after
            // being hidden.
            webView.loadUrl("javascript:backtopage();");
        }catch (Exception e){
            //未定义方法
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            Log.i("pagecontrol","窗口回到前台2");
            webView.loadUrl("javascript:backtopage()");
        }
    }

    /**
     * 刷新
     */
    private void refresh(){
        if(webView != null){
            // Clearing finishInit before the reload makes onPageFinished run the page
            // initialisation and the bridge reset again. bringToFront raises the WebView above its
            // sibling views.
            finishInit = false;
            webView.reload();
            webView.bringToFront();
        }
    }

    /**
     * 显示Loading
     */
    public void showLoading() {
        // Attaches a LoadingBar built by CustomLoadingFactory to mParent; it stays until
        // onPageFinished calls LoadingBar.cancel on the same parent.
        CustomLoadingFactory indicatorFactory = new CustomLoadingFactory();
        LoadingBar mLoadingBar = LoadingBar.make(mParent,indicatorFactory);
        mLoadingBar.show();
    }


    public void loadScanKitBtnClick(View v) {
        // The scan button uses DECODE mode. The scan itself starts from onRequestPermissionsResult
        // once the dialog returns with CAMERA_REQ_CODE.
        requestPermission(CAMERA_REQ_CODE, DECODE);
    }

    private void requestPermission(int requestCode, int mode) {
        if (mode == DECODE) {
            decodePermission(requestCode);
        }else if(mode == GENERATE){
            generatePermission(requestCode);
        }
    }

    private void decodePermission(int requestCode) {
        // From Android 13 (TIRAMISU) image access is requested as READ_MEDIA_IMAGES, and older
        // versions use READ_EXTERNAL_STORAGE; the camera permission is requested in both cases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    private void generatePermission(int requestCode) {
        // Asks for a single storage permission, chosen by the same API 33 split that
        // decodePermission uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    // 这个公共类。用 @JavascriptInterface注解，用来和 javascript 进行交互（通信）
    public class WebAppInterface {
        /**
         * Holds the activity given by initWebView; exitLogin uses it for preferences and to build
         * the LoginActivity Intent.
         */
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        /**
         * Takes one command string from the page: showmsgpoint and hidemsgpoint toggle the message
         * dot, exitLogin logs out, and null, empty or any other value does nothing. Calls from
         * JavaScript arrive on a WebView background thread, so view changes are posted through
         * runOnUiThread.
         */
        @JavascriptInterface
        public void pagecontrol(String values) {
            Log.i("pagecontrol: ",values);
            if(values==null||"".equals(values)){
                return;
            }
            if(values.equals("showmsgpoint")){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msgPoint.setVisibility(View.VISIBLE);
                    }
                });
            }
            if(values.equals("hidemsgpoint")){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msgPoint.setVisibility(View.GONE);
                    }
                });
            }
            // Clears the same keys and storage and opens LoginActivity as a replaced session does
            // in checkLoginState, without the toast or the poll stop.
            if(values.equals("exitLogin")){
                SPUtils.remove(mContext,"LoginState");
                SPUtils.remove(mContext,"userName");
                SPUtils.remove(mContext,"realName");
                SPUtils.remove(mContext,"phoneNumber");
                SPUtils.remove(mContext,"appToken");
                WebStorage.getInstance().deleteAllData();
                Intent intent = new Intent();
                intent.setClass(mContext, LoginActivity.class);
                startActivity(intent);
                ActivityCollector.finishAll();
            }
        }
    }
}
