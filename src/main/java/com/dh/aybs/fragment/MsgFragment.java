/*
 * Shows the message list page from the app's server in a WebView, with a pull-to-refresh wrapper,
 * a loading overlay and a button that clears the user's messages. onCreateView wires the parts in
 * a fixed order: it finds the views, shows the loading bar over loadingBox, configures the WebView
 * and starts the first load, then attaches the "Android" bridge. The WebViewClient serves .js and
 * .css requests from bundled assets, hides the loading bar when a page finishes, and passes
 * platform and user info to pages on the app host. The page reports unread counts through
 * WebAppInterface, which updates MainActivity's badge. Clearing messages resets the badge to 0 and
 * reloads the list.
 */
package com.dh.aybs.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dh.aybs.MainActivity;
import com.dh.aybs.R;
import com.dh.aybs.jsinterface.JsInterface;
import com.dh.aybs.util.CustomLoadingFactory;
import com.dh.aybs.util.SPUtils;
import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MsgFragment extends Fragment {
    private WebView webView;
    private WebSettings webSettings;
    private View view;
    private View mParent;
    /**
     * Set to true at the end of the first onPageFinished and reset by refresh. In this class its
     * only reader is the early return in onPageFinished, so it does not gate the page
     * initialization calls.
     */
    private boolean finishInit = false ;
    private boolean isFirstLoad=true;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the fragment.
     * clearUserMsg posts its response handling through it.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_msg, container, false);
        mParent = view.findViewById(R.id.loadingBox);
        webView = view.findViewById(R.id.baseWebView);
        initPageBtnClick();
        // Must run after mParent is assigned, because LoadingBar.make attaches the overlay to that
        // view. onPageFinished later cancels the overlay.
        showLoading() ;
        initWebView();
        initWebViewJsInterface();
        initPullRefresh();
        //清空消息按钮
        view.findViewById(R.id.clearMsgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearUserMsg() ;
            }
        });
        return view;
    }

    /**
     * Sends a GET to the clear-read-state endpoint on a new thread, with the stored companyCode,
     * secondLevelId and phoneNumber as query parameters and the stored userToken as a Bearer
     * Authorization header. Only a JSON body whose "result" is exactly "SUCCESS" leads to the
     * toast, a badge of "0" and a reload of the list. Any other result, or any exception, ends
     * with at most a printed stack trace.
     */
    private void clearUserMsg(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reqUrl="https://www.service.example/updateClearReadStateByUser";
                String companyCode= SPUtils.getAsString(getActivity(),"companyCode");
                String secondLevelId= SPUtils.getAsString(getActivity(),"secondLevelId");
                String phoneNumber= SPUtils.getAsString(getActivity(),"phoneNumber");
                reqUrl+="?companyCode="+companyCode+"&secondLevelId="+secondLevelId+"&phoneNumber="+phoneNumber;
                String userToken=SPUtils.getAsString(getActivity(),"userToken");
                try
                {
                    URL url = new URL(reqUrl);
                    HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer "+userToken);
                    // Five-second read timeout. No connect timeout is set, so connecting uses the
                    // connection's default.
                    conn.setReadTimeout(5*1000);
                    conn.setRequestMethod("GET");
                    StringBuffer sb=new StringBuffer();
                    String str;

                    // getInputStream sends the request. HttpURLConnection throws an IOException
                    // here for an error status, which jumps to the outer catch, so no toast
                    // appears.
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    // readLine drops the line breaks, so a multi-line body is joined into one
                    // string before JSON parsing.
                    while((str=br.readLine())!=null){
                        sb.append(str);
                    }
                    br.close();
                    conn.disconnect();
                    // Moves parsing and the UI work off the network thread onto mHandler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String responseStr=sb.toString();
                                JSONObject responseJsonObj = new JSONObject(responseStr);
                                // getString throws JSONException if "result" is missing, and the
                                // inner catch only prints it.
                                String resultStr=responseJsonObj.getString("result");
                                if(resultStr.equals("SUCCESS")){
                                    // view.post runs the Runnable on the UI thread, where the
                                    // Toast, the badge and the WebView are touched.
                                    view.findViewById(R.id.clearMsgBtn).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(getActivity(), "消息清理完成", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            MainActivity.textBadgeItem.setText("0");
                                            // Appends the current time in milliseconds as "t", so
                                            // each reload requests a distinct URL.
                                            webView.loadUrl("https://www.service.example/aybsApp/newsList.html"+"?t="+System.currentTimeMillis());
                                        }
                                    });
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the loaded page to run its backtopage() function each time the fragment resumes.
        // Any exception thrown here is silently ignored.
        try{
            Log.i("pagecontrol","窗口回到前台");
            webView.loadUrl("javascript:backtopage()");
        }catch (Exception e){

        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a fragment through a show/hide transaction does not call onResume, so
        // backtopage() is also triggered here when the fragment becomes visible.
        if(!hidden){
            Log.i("pagecontrol","窗口回到前台2");
            webView.loadUrl("javascript:backtopage()");

        }
    }

    private void initPageBtnClick(){


    }

    private void initWebView(){

        webSettings = webView.getSettings();
        // JavaScript must be enabled for the bridges and the javascript: URLs used throughout this
        // class.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setLongClickable(true);
        // Exposes a JsInterface to page scripts under the name "AndroidWebView".
        webView.addJavascriptInterface(new JsInterface(webView,getActivity(),getContext()), "AndroidWebView");
        //拦截长按事件
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's default long-press
                // handling never runs.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request) {
                // The match is by substring, and the asset name is whatever follows the last "/".
                // For example, .../aybsApp/js/app.js maps to assets "js/app.js". A URL ending in
                // app.js?v=2 yields "app.js?v=2", the asset open fails, and the error is logged.
                // Returning null in that case lets the WebView fetch the resource from the
                // network.
                String url = request.getUrl().toString();
                // 服务器上的js/css替换为本地资源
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

                // Checked after the .js branch, so a URL containing both substrings gets the CSS
                // response if that asset opens.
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
                return webResourceResponse;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, including reloads and in-app navigation.
                LoadingBar.cancel(mParent) ;
                // Only pages on the app's https host receive the InitPlatform and InitUserInfo
                // calls. They are sent on every finished load of such a page, not just the first.
                if (isAppPage(url)) {
                    webView.loadUrl("javascript:InitPlatform('android')");
                    String userInfo=MainActivity.getUserInfo();
                    // userInfo sits inside a single-quoted JS literal; getUserInfo has escaped its
                    // quotes and backslashes.
                    webView.loadUrl("javascript:InitUserInfo('"+userInfo+"')");
                }
                // Moves the WebView to the top of its parent's child order.
                webView.bringToFront();
                if( finishInit == true )
                    return ;
                finishInit = true ;//refresh need init again
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                // The markup uses only single quotes, so it can sit inside the double-quoted
                // JavaScript string built on the next line.
                errorPage.append("<div style='font-size:1.2em; color:#999999;padding-top:13em; text-align:center;'>加载失败，请检查网络。</div>");
                view.loadUrl("javascript:document.body.innerHTML=\"" + errorPage.toString() + "\"");
            }
        });
        webView.loadUrl("https://www.service.example/aybsApp/newsList.html"+"?t="+System.currentTimeMillis());
    }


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
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // finishRefresh is called right after refresh() starts the reload, so the pull
                // indicator closes without waiting for the page to load.
                refresh();
                refreshLayout.finishRefresh();
                webView.bringToFront();
            }
        });
//禁用加载功能
        refreshLayout.setEnableLoadMore(false);
    }

    private void initWebViewJsInterface(){
        if(webView != null){
            // Exposes WebAppInterface to page scripts as "Android"; its pagecontrol method is what
            // pages call.
            webView.addJavascriptInterface(new WebAppInterface(getActivity()),  "Android");
        }
    }



    private void refresh(){
        if(webView!=null ){
            // Resets the init flag, re-adds the "AndroidWebView" bridge under the same name and
            // reloads the page.
            finishInit=false;
            webView.bringToFront();
            webView.addJavascriptInterface(new JsInterface(webView,getActivity(),getContext()), "AndroidWebView");
            // reload() reuses the current URL, including its old "t" value.
            webView.reload();
        }
    }






    ///
    /// This class is very important, used to communicate with H5
    public class WebAppInterface {
        /**
         * Holds the Activity passed in; pagecontrol does not read it.
         */
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void pagecontrol(String message) {
            Log.i("pagecontrol: "  ,message);
            if( message == null && "".equals(message))
                return ;
            if(message.contains("message")){
                // Expects "message:<count>". For example, "message:5" splits into ["message",
                // "5"], and the badge shows "5".
                final String infoArr[]=message.split(":");
                MsgFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.textBadgeItem.setText(infoArr[1]).show();
                    }
                });

            }


        }
    }

    /**
     * Builds a LoadingBar over mParent using CustomLoadingFactory. LoadingBar.cancel(mParent) in
     * onPageFinished removes it.
     */
    public void showLoading() {
        CustomLoadingFactory factory = new CustomLoadingFactory();
        LoadingBar.make(mParent,factory).show();
    }


}
