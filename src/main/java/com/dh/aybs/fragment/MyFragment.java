/*
 * Shows the user's "mine" page from the app's server in a WebView, with pull-to-refresh and a
 * loading overlay, and carries out the page's requests to clear the cache or log out. onCreateView
 * finds the views, installs the refresh listener, shows the overlay, configures the WebView and
 * starts the first load, then attaches the "Android" bridge. The WebViewClient serves .js and .css
 * requests from bundled assets, keeps navigation on the app host inside the WebView, and sends
 * other links to the system. finishInit limits InitPlatform and InitUserInfo to the first finished
 * load after creation or after each pull-to-refresh. WebAppInterface handles the "clearCache" and
 * "exitLogin" messages.
 */
package com.dh.aybs.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dh.aybs.LoginActivity;
import com.dh.aybs.MainActivity;
import com.dh.aybs.R;
import com.dh.aybs.common.DataCleanManager;
import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.CustomLoadingFactory;
import com.dh.aybs.util.SPUtils;
import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;

public class MyFragment extends Fragment {
    private View mParent;
    private WebView webView;
    private WebSettings webSettings;
    private JsInterface jsInterface;
    private View view;
    /**
     * False until the first onPageFinished. refresh sets it back to false so the next finished
     * load initializes the page again.
     */
    private boolean finishInit = false ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        mParent = view.findViewById(R.id.loadingBox);
        webView = view.findViewById(R.id.myWebView);
        // Passes this fragment to JsInterface's four-argument constructor. The instance is stored
        // in jsInterface, while initWebView attaches a separate three-argument instance.
        jsInterface = new JsInterface(webView,getActivity(),getContext(),MyFragment.this);
        initPullRefresh();
        // Needs mParent, which is assigned above; the overlay stays until onPageFinished cancels
        // it.
        showLoading() ;
        initWebView();
        initWebViewJsInterface();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Asks the page to run backtopage() on every resume. Any exception is silently
            // ignored.
            webView.loadUrl("javascript:backtopage();");
        }catch (Exception e){

        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show/hide transactions do not call onResume, so this path also triggers backtopage().
        if(!hidden){
            // 重新显示时通知页面
            Log.i("pagecontrol","窗口回到前台2");
            webView.loadUrl("javascript:backtopage()");
        }
    }

    private void initWebView(){
        webSettings = webView.getSettings();
        //启用支持JavaScript的
        webSettings.setJavaScriptEnabled(true);
        //启动支持本地缓存
        webView.getSettings().setDomStorageEnabled(true);
        //开启相关设置权限
        webView.getSettings().setAllowFileAccess(true);
        //webview启动缓存工作
        webView.getSettings().setAppCacheEnabled(true);
        webView.setLongClickable(true);
        // Exposes a JsInterface to page scripts as "AndroidWebView".
        webView.addJavascriptInterface(new JsInterface(webView,getActivity(),getContext()), "AndroidWebView");
        //拦截长按事件
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press stops the WebView's default long-press handling.
                return true;
            }
        });

        //解决跳转问题，设置WebViewClient的对象。
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request) {
                // Substring match, with the asset name taken from after the last "/". For example,
                // .../css/main.css maps to assets "css/main.css". If that asset cannot be opened,
                // the method returns null and the WebView loads the resource from the network.
                String url = request.getUrl().toString();
                // 访问服务器上的js/css替换
                WebResourceResponse webResourceResponse=null;
                if (url.contains(".js")) {
                    String js = url.substring(url.lastIndexOf("/") + 1);
                    try {
                        webResourceResponse =
                                new WebResourceResponse(
                                        "application/x-javascript", "UTF-8",
                                        getResources().getAssets().open("js/" + js));
                    } catch (IOException e) {
                        Log.e("LoadFromLocalErr", js);
                    }
                }

                if (url.contains(".css")) {
                    String css = url.substring(url.lastIndexOf("/") + 1);
                    try {
                        webResourceResponse =
                                new WebResourceResponse(
                                        "text/css", "UTF-8",
                                        getResources().getAssets().open("css/" + css));
                    } catch (IOException e) {
                        Log.e("LoadFromLocalErr", css);
                    }
                }
                return webResourceResponse;/*构造方法WebResourceResponse(String mimeType, String encoding,InputStream data),
                mimeType使用相应的mimeType，encoding 使用utf-8*/
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The overlay is cancelled before the flag check, so it is removed on every
                // finished load.
                LoadingBar.cancel(mParent) ;
                // The flag is checked before the initialization calls. The first finished load
                // sets it and initializes the page, while later in-app navigations return here
                // without calling InitPlatform or InitUserInfo again.
                if( finishInit == true )
                    return ;
                finishInit = true ;//refresh need init again
                if (isAppPage(url)) {
                    webView.loadUrl("javascript:InitPlatform('android')");
                    String userInfo=MainActivity.getUserInfo();
                    // userInfo sits inside a single-quoted JS literal; getUserInfo has escaped its
                    // quotes and backslashes.
                    webView.loadUrl("javascript:InitUserInfo('"+userInfo+"')");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // App-host URLs stay in this WebView, and anything else is handed to ACTION_VIEW.
                // Failures to launch are only logged, and true is returned in both cases.
                if (isAppPage(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.e("OpenUrlErr", url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                StringBuilder errorPage=new StringBuilder();
                errorPage.append("<div style='font-size:1.2em; color:#999999;padding-top:13em; text-align:center;'>加载失败，请检查网络。</div>");
                // The markup uses single quotes only, so it fits inside the double-quoted
                // JavaScript string.
                view.loadUrl("javascript:document.body.innerHTML=\"" + errorPage.toString() + "\"");
            }
        });
       // "t" is the current time in milliseconds, so every load of the page uses a distinct URL.
       webView.loadUrl("https://www.service.example/aybsApp/mine.html"+"?t="+System.currentTimeMillis());
    }


    /**
     * True only for the https scheme on the app host, compared case-insensitively. A null URL or a
     * URL without a host yields false.
     */
    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "www.service.example".equalsIgnoreCase(uri.getHost());
    }

    private void initPullRefresh(){
        SmartRefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
//设置刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // finishRefresh runs immediately after the new load is started, not when it
                // finishes.
                refresh();
                refreshLayout.finishRefresh();
            }
        });
//禁用加载功能
        refreshLayout.setEnableLoadMore(false);
    }

    private void initWebViewJsInterface(){
        if(webView != null){
            // Exposes WebAppInterface to page scripts as "Android".
            webView.addJavascriptInterface(new WebAppInterface(getActivity()),  "Android");
        }
    }



    private void refresh(){
        if(webView!=null ){
            // Clearing the flag before loading lets onPageFinished run InitPlatform and
            // InitUserInfo again. A fresh "t" value is used rather than reloading the old URL.
            finishInit=false;
            webView.loadUrl("https://www.service.example/aybsApp/mine.html"+"?t="+System.currentTimeMillis());
        }
    }





    ///
    /// 这个类非常非常重要,用于跟H5层通讯
    public class WebAppInterface {      //H5 调到 Java
        /**
         * Holds the Activity passed by initWebViewJsInterface. It is used for SPUtils, the Toast,
         * cache cleaning and the login Intent.
         */
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void pagecontrol(String message) {
            Log.i("pagecontrol: "  ,message);
            if( message == null || "".equals(message))
                return ;
            if(message.equals("clearCache")){
                // Cleans the application's cached data, leaving databases alone, then shows a
                // centered confirmation toast.
                DataCleanManager.cleanApplicationNotDataBase(mContext);
                Toast toast = Toast.makeText(mContext, "缓存清理完成", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            if(message.equals("exitLogin")){
                // Removes five stored keys, then wipes the WebView's web storage for all origins.
                SPUtils.remove(mContext,"LoginState");   //移除该结点
                SPUtils.remove(mContext,"userName");
                SPUtils.remove(mContext,"realName");
                SPUtils.remove(mContext,"phoneNumber");
                SPUtils.remove(mContext,"appToken");
                WebStorage.getInstance().deleteAllData();//清除H5 localStorage
                Intent intent = new Intent();
                intent.setClass(mContext, LoginActivity.class);
                // The login screen is started through the fragment while it is still attached to
                // its activity. Only after that does ActivityCollector.finishAll close the
                // collected activities.
                startActivity(intent);//实现activity切换
                ActivityCollector.finishAll();
            }


        }
    }

    /**
     * Creates the LoadingBar over mParent with CustomLoadingFactory. onPageFinished cancels it.
     */
    public void showLoading() {
        CustomLoadingFactory factory = new CustomLoadingFactory();
        LoadingBar.make(mParent,factory).show();
    }
}
