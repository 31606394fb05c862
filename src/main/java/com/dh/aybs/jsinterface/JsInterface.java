/*
 * Bridges JavaScript running in a WebView to native Android actions: opening pages in new
 * activities, going to login or registration, closing the host activity, and starting an Alipay
 * payment. WebView calls each JavascriptInterface method on a background thread, so every UI step
 * is posted to the activity's UI thread with runOnUiThread. The page-opening methods parse a
 * pipe-separated string and launch an activity for a result, with a request code the host can
 * match. The payment path runs from alipay, which parses the order JSON, to a worker thread that
 * fetches an order string from the server, back through the Handler, and on to sendAliPay, which
 * runs the SDK on another thread.
 */
package com.dh.aybs.jsinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alipay.sdk.app.PayTask;
import com.dh.aybs.LoginActivity;
import com.dh.aybs.MainActivity;
import com.dh.aybs.WebViewActivity;
import com.dh.aybs.WebViewForSaveActivity;
import com.dh.aybs.entity.ResponseEntity;
import com.dh.aybs.fragment.HomeFragment;
import com.dh.aybs.fragment.MsgFragment;
import com.dh.aybs.fragment.MyFragment;
import com.dh.aybs.util.SPUtils;
import com.dh.aybs.util.ToastUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {

    /**
     * Serves as the launch source for every Intent, receives the results of
     * startActivityForResult, and is the activity finished on the "close" command.
     */
    private Activity mActivity;

    private WebView mWebView;
    private Context mContext;
    private MsgFragment msgFragment;
    private HomeFragment homeFragment;
    private MyFragment myFragment;
    /**
     * With no Looper argument, this Handler binds to the looper of the thread that builds this
     * object, so alipay's parsed reply runs there; the bridge must therefore be constructed on a
     * thread that has a Looper, normally the main thread.
     */
    private Handler handler = new Handler();

    /**
     * The other constructors set the same three references and also store one fragment.
     */
    public JsInterface(WebView mWebView, Activity mActivity, Context mContext) {
        this.mWebView = mWebView;
        this.mActivity = mActivity;
        this.mContext = mContext;
    }

    public JsInterface(WebView mWebView, Activity mActivity, Context mContext, HomeFragment homeFragment) {
        this.mWebView = mWebView;
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.homeFragment = homeFragment;
    }

    public JsInterface(WebView mWebView, Activity mActivity, Context mContext, MsgFragment msgFragment) {
        this.mWebView = mWebView;
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.msgFragment = msgFragment;
    }

    public JsInterface(WebView mWebView, Activity mActivity, Context mContext, MyFragment myFragment) {
        this.mWebView = mWebView;
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.myFragment = myFragment;
    }

    /**
     * Expects "name|...|url": the first segment is the page title and the last is the URL, while
     * the third segment is a colour only when there are four or more. For "Shop|x|red|u", the name
     * is Shop, the colour red and the URL u; "Shop|u" leaves the colour empty; "A|B|C" gives URL C
     * and no colour.
     */
    @JavascriptInterface
    public void openurl(String data) {
        if (data != null && !"".equals(data)) {
            // String.split drops trailing empty strings, so "A|B|" becomes ["A","B"] and B is
            // taken as the URL.
            String[] datas = data.split("\\|");
            // A string with no pipe yields one segment and opens nothing.
            if (datas.length < 2) {
                return;
            }
            String pageName = datas[0];
            String pageUrl = datas[datas.length - 1];
            String rgbColor = "";
            if (datas.length >= 4) {
                rgbColor = datas[2];
            }
            // Anonymous Runnables can only capture effectively final locals, and rgbColor is
            // reassigned above.
            String finalRgbColor = rgbColor;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打开webview
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("pageName", pageName);
                    bundle.putString("pageUrl", pageUrl);
                    bundle.putString("rgbColor", finalRgbColor);
                    intent.putExtras(bundle);
                    // Request code 20 marks a result from a WebViewActivity opened by this bridge.
                    mActivity.startActivityForResult(intent, 20);
                }
            });

        }
    }

    /**
     * Parses the same format as openurl, but opens WebViewForSaveActivity under request code 30.
     */
    @JavascriptInterface
    public void openurl2(String data) {
        Log.i("loadurl2: ", data);
        if (data != null && !"".equals(data)) {
            String[] datas = data.split("\\|");
            if (datas.length < 2) {
                return;
            }
            String pageName = datas[0];
            String pageUrl = datas[datas.length - 1];
            String rgbColor = "";
            if (datas.length >= 4) {
                rgbColor = datas[2];
            }
            String finalRgbColor = rgbColor;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打开webviewForSave
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebViewForSaveActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("pageName", pageName);
                    bundle.putString("pageUrl", pageUrl);
                    bundle.putString("rgbColor", finalRgbColor);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, 30);
                }
            });

        }
    }

    /**
     * Behaves exactly like openurl, logging the raw string first.
     */
    @JavascriptInterface
    public void loadurl(String data) {
        Log.i("loadurl: ", data);
        if (data != null && !"".equals(data)) {
            String[] datas = data.split("\\|");
            if (datas.length < 2) {
                return;
            }
            String pageName = datas[0];
            String pageUrl = datas[datas.length - 1];
            String rgbColor = "";
            if (datas.length >= 4) {
                rgbColor = datas[2];
            }
            String finalRgbColor = rgbColor;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打开webview
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("pageName", pageName);
                    bundle.putString("pageUrl", pageUrl);
                    bundle.putString("rgbColor", finalRgbColor);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, 20);
                }
            });

        }
    }

    /**
     * Behaves exactly like openurl2 and logs under the same tag as loadurl.
     */
    @JavascriptInterface
    public void loadurl2(String data) {
        Log.i("loadurl: ", data);
        if (data != null && !"".equals(data)) {
            String[] datas = data.split("\\|");
            if (datas.length < 2) {
                return;
            }
            String pageName = datas[0];
            String pageUrl = datas[datas.length - 1];
            String rgbColor = "";
            if (datas.length >= 4) {
                rgbColor = datas[2];
            }
            String finalRgbColor = rgbColor;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打开webviewForSave
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebViewForSaveActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("pageName", pageName);
                    bundle.putString("pageUrl", pageUrl);
                    bundle.putString("rgbColor", finalRgbColor);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, 30);
                }
            });

        }
    }

    /**
     * Dispatches on the exact strings "reg", "login" and "close"; equals is called on the literal,
     * so null or any other value does nothing.
     */
    @JavascriptInterface
    public void openpage(String data) {
        if ("reg".equals(data)) {
            //注册页面
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("pageName", "注册");
                    bundle.putString("pageUrl", "https://www.service.example/app/register.html?v=1");
                    intent.putExtras(bundle);
                    // Uses startActivity rather than startActivityForResult, so no result comes
                    // back from registration.
                    mActivity.startActivity(intent);
                }
            });
        } else if ("login".equals(data)) {
            //打开登录页
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // MainActivity.loginRegisterActivity is a static list shared across
                    // activities; when it holds exactly two entries, the second is finished and
                    // removed and no login screen is started.
                    if (MainActivity.loginRegisterActivity.size() == 2) {
                        MainActivity.loginRegisterActivity.get(1).finish();
                        MainActivity.loginRegisterActivity.remove(1);
                    } else {
                        //清除本地微信登录信息  wx_unionid、wx_headPic、wx_realName
                        SPUtils.remove(mContext, "wx_unionid");
                        SPUtils.remove(mContext, "wx_headPic");
                        SPUtils.remove(mContext, "wx_realName");
                        //原生登录页面
                        Intent intent = new Intent();
                        intent.setClass(mActivity, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("pageName", "登录");
                        bundle.putString("pageUrl", "");
                        intent.putExtras(bundle);
                        // Request code 10 lets the host tell a login result apart from the page
                        // codes 20 and 30.
                        mActivity.startActivityForResult(intent, 10);
                    }
                }
            });
        } else if ("close".equals(data)) {
            //关闭页面
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This finishes the activity the bridge was built with, not only the page
                    // inside the WebView.
                    mActivity.finish();
                }
            });
        }
    }

    @JavascriptInterface
    public void weixinpay(String data) {
        Log.i("tomartdetail: ", "111111111111111111111111  " + data);
    }

    /**
     * Takes JSON with string fields orderSerialNumber, order_no and total_fee. The serial number
     * is saved to preferences synchronously, before any request is made; malformed JSON or a
     * missing key lands in the outer catch, and no request is sent.
     */
    @JavascriptInterface
    public void alipay(String data) {
        Log.i("alipay: ", "222222222222222222  " + data);
        try {
            JSONObject order = new JSONObject(data);

            SPUtils.put(mContext, "orderSerialNumber", order.getString("orderSerialNumber"));
            // The HTTP call needs its own thread because Android throws
            // NetworkOnMainThreadException for network access on the main thread.
            Thread getOrderInfo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String order_no = order.getString("order_no");

                        String orderSerialNumber = order.getString("orderSerialNumber");
                        // A non-numeric total_fee throws NumberFormatException, which the catch
                        // below handles. BigDecimal keeps the given scale, so "12.50" is sent as
                        // 12.50, while "1e2" becomes 1E+2.
                        BigDecimal bigDecimal = new BigDecimal(order.getString("total_fee"));
                        // The token stored under userToken goes in the Authorization header as a
                        // Bearer credential.
                        String token = SPUtils.getAsString(mContext, "userToken");
                        String path = "https://www.service.example/alipayByBsApp?orderNumber=" + order_no + "&orderSerialNumber=" + orderSerialNumber + "&totalAmount=" + bigDecimal;
                        Log.i("aliPayTest: ", path);
                        URL url = new URL(path);
                        //开启网络链接
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        //设置请求信息
                        urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                        // If no data arrives within 5000 ms, the read throws
                        // SocketTimeoutException and lands in the catch below.
                        urlConnection.setReadTimeout(5 * 1000);
                        urlConnection.setRequestMethod("POST");
                        // HttpURLConnection throws IOException here for an HTTP status of 400 or
                        // above, so error replies never reach the parser.
                        InputStream inputStream = urlConnection.getInputStream();
                        StringBuffer stringBuffer = new StringBuffer();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        String temp = null;
                        // readLine strips line breaks, so a multi-line body is joined with no
                        // separators, which still parses as JSON.
                        while ((temp = bufferedReader.readLine()) != null) {
                            stringBuffer.append(temp);
                        }
                        bufferedReader.close();
                        urlConnection.disconnect();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = stringBuffer.toString();
                                    Log.i("aliPayTest: ", result);

                                    // Fastjson's TypeReference keeps the generic argument, so
                                    // getDatalist returns a String; that string is the order info
                                    // handed to the payment SDK.
                                    ResponseEntity<String> requestResult = JSON.parseObject(result, new TypeReference<ResponseEntity<String>>() {
                                    });
                                    String data = requestResult.getDatalist();
                                    Log.i("aliPayTest: ", "333333333333333333333 " + (data == null));
                                    // When the server returns no datalist, payment is silently
                                    // skipped.
                                    if (data != null) {
                                        sendAliPay(data);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Failures while building the URL, connecting or reading end up here;
                        // exceptions thrown inside the posted Runnable are caught inside it
                        // instead.
                        e.printStackTrace();
                        ToastUtils.showShortToast(mContext, "支付请求失败，请重试");
                    }
                }
            });
            // start returns at once, so alipay returns to JavaScript before the server replies.
            getOrderInfo.start();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PayTask.payV2 blocks until the user finishes or leaves the payment, so it runs on a new
     * thread. The true flag asks the SDK to show its loading indicator, and the returned status
     * map is only logged.
     */
    public void sendAliPay(String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("sendAliPay result: ", "resultresultresultresultresult: " + result);

            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


}
