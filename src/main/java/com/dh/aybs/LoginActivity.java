/*
 * Runs a phone-number and SMS-code sign-in screen that either forwards an already signed-in user
 * straight to MainActivity or asks once for privacy-policy consent before use. Tapping the send
 * button asks the server for a code; the 60-second resend countdown is shared between the click
 * handler, the OkHttp callbacks and a Runnable that re-posts itself on the main-thread handler.
 * The login button sends the phone and code to the server, and the reply's result picks the path.
 * SUCCESS saves the profile through SPUtils and opens MainActivity, SELECTONE opens a web page to
 * choose an account, and other results only show a toast. Network callbacks arrive on OkHttp
 * worker threads, so every view change is posted back to the main thread.
 */
package com.dh.aybs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dh.aybs.entity.ResponseEntity;
import com.dh.aybs.entity.UsersEntity;
import com.dh.aybs.util.ActivityCollector;
import com.dh.aybs.util.CustomLoadingFactory;
import com.dh.aybs.util.SPUtils;
import com.dyhdyh.widget.loading.bar.LoadingBar;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//登录页面
public class LoginActivity extends  BaseActivity{

    /**
     * Container the loading bar is attached to in showLoading.
     */
    private View mParent;
    private Button resendSmsBtn;
    private EditText login_phone;
    private EditText login_sms_code;
    private TextView go_to_reg_btn;
    private Button login_btn;
    private CheckBox mCheckBox;
    /**
     * Created while the activity is being built on the main thread, so runnables posted here run
     * on that thread; it drives the countdown and the post-login navigation.
     */
    private Handler handler = new Handler();
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;

    /**
     * True while a new code may be requested; cleared once a request is queued and set again when
     * it fails or the countdown ends.
     */
    boolean isSendSms = true;
    /**
     * Seconds left before another code can be requested; 0 means no countdown is running.
     */
    int waitResendSms = 0;
    //重发验证码倒计时
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the success callback sets 60 and posts this after 1 s, so the button shows
            // 60s, 59s … 1s once a second. The run after "1s" sees 0, restores the label and
            // re-enables sending, about 61 s after the code was sent.
            if (waitResendSms > 0){
                resendSmsBtn.setText(waitResendSms + "s");
                handler.postDelayed(this, 1000);
                waitResendSms--;
            } else {
                resendSmsBtn.setText("发送验证码");
                handler.removeCallbacks(runnable);
                isSendSms = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        super.setAppStatusWhiteBar();

        ActivityCollector.activities.add(this);
        mParent = findViewById(R.id.loadingBox);

        resendSmsBtn = findViewById(R.id.resendSmsBtn);
        login_btn = findViewById(R.id.login_btn);
        mCheckBox = findViewById(R.id.mCheckBox);
        login_phone = findViewById(R.id.login_phone);
        login_sms_code = findViewById(R.id.login_sms_code);

        initPageBtnClick();

        //判断当前系统是否已登录
        if (SPUtils.getAsString(getApplicationContext(), "LoginState").equals("SUCCESS")){
            //完成Activity跳转
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
            //取消Activity跳转时的过渡动画
            overridePendingTransition(0, 0);
        }else{
            //检查隐私政策是否接受
            if (!isPrivacyPolicyAccepted()) {
                showPrivacyPolicyDialog();
            }
        }

    }

    //隐私政策弹窗
    private void showPrivacyPolicyDialog() {
        // Not cancelable, so back or an outside tap cannot close it. Each button closes it;
        // "查看隐私政策" shows it again, so it is still there when the user comes back.
        new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setMessage("欢迎使用【共享物流管家】！\n我们非常重视您的隐私保护，请您仔细阅读并同意我们的《隐私政策》。")
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    // Stored in its own "AppPreferences" file, so later launches skip the dialog.
                    setPrivacyPolicyAccepted(true); // 保存同意状态
                    dialog.dismiss();
                }) .setNegativeButton("拒绝并退出", (dialog, which) -> {
                    // Finishes only this activity.
                    finish(); // 关闭应用
                })
                .setNeutralButton("查看隐私政策", (dialog, which) -> {
                    openPrivacyPolicyLink(); // 打开隐私政策页面
                    // Re-shows the dialog because pressing any button closes it.
                    showPrivacyPolicyDialog();
                })
                .setCancelable(false)
                .show();
    }

    // 打开隐私政策链接
    private void openPrivacyPolicyLink() {
        String privacyPolicyUrl = "https://www.portal.example/aybsApp/yszc.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
        startActivity(intent);
    }

    // 检查隐私政策是否接受
    private boolean isPrivacyPolicyAccepted() {
        // An empty or new preferences file reads as not accepted, so the dialog appears.
        SharedPreferences preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        return preferences.getBoolean("isPrivacyPolicyAccepted", false);
    }

    // 设置隐私政策接受状态
    private void setPrivacyPolicyAccepted(boolean accepted) {
        SharedPreferences preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        preferences.edit().putBoolean("isPrivacyPolicyAccepted", accepted).apply();
    }

    private void initPageBtnClick(){
        //跳转到注册页面
        findViewById(R.id.go_to_reg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegActivity.class);
                // Request code 20 is shared by every activity this screen starts for a result.
                startActivityForResult(intent,20);
            }
        });
        findViewById(R.id.fwxyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pageName", "服务协议");
                // The current time in the query makes each URL unique, which keeps a cached copy
                // from being shown.
                extras.putString("pageUrl", "https://www.service.example/aybsApp/serviceAgreement.html?t="+System.currentTimeMillis());
                intent.putExtras(extras);
                startActivityForResult(intent,20);
            }
        });
        findViewById(R.id.yszcBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pageName", "隐私政策");
                extras.putString("pageUrl", "https://www.service.example/aybsApp/yszc.html?t="+System.currentTimeMillis());
                intent.putExtras(extras);
                startActivityForResult(intent,20);
            }
        });
        //发送短信验证码
        findViewById(R.id.resendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
        // Sends only when no countdown is running, so taps during the wait do nothing.
        findViewById(R.id.resendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waitResendSms == 0){
                    sendSms();
                }
            }
        });
        //短信验证码登录
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSmsLogin();
            }
        });
    }

    //发送短信验证码
    private void sendSms(){
        hintKeyBoard();
        // Stops a running countdown so the runnable does not keep ticking while a new request is
        // made.
        if (waitResendSms > 0){
            handler.removeCallbacks(runnable);//倒计时重置
        }
        // isSendSms is cleared as soon as a request is queued. The end of the countdown and a
        // failed send set it back. An invalid phone number returns before that and does not
        // clear it.
        if (isSendSms){
            // Removes every "+86" in the text, so "+86" followed by 11 digits passes; any spaces
            // or other characters are counted in the length and fail the check.
            String phone = login_phone.getText().toString().replace("+86","");
            if (phone.length() != 11){
                toast("请输入正确的手机号码");
                return;
            }
            // The phone is URL-encoded; the company code in the query is fixed.
            String URL = "https://www.service.example/sendSmsCode?companyCode=gxwlgj&phoneNumber="+Uri.encode(phone);

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(URL)
                    .get()
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call,@NonNull IOException e) {
                    Log.d("lOGIN", "onFailure: ");
                    // Callbacks run on an OkHttp worker thread, so the toast and flag reset are
                    // posted to the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("验证码发送失败，请重试");
                            // Because the current click handler is still running on the main
                            // thread when this is posted, it always runs after isSendSms is set to
                            // false below, so the reset cannot be lost.
                            isSendSms = true;
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call,@NonNull Response response) throws IOException {
                    // The body is read once in full here; the string is then used for both the
                    // check and the parse.
                    String jsonstr = response.body().string();
                    Log.d("lOGIN", "onResponse: " + jsonstr);
                    // A reply that is not JSON or carries no result fails as a failed request does.
                    if (!ResponseEntity.hasResult(jsonstr)) {
                        // Reuses the failure path so the user sees the same message and sending is
                        // re-enabled.
                        onFailure(call, new IOException("no result: " + jsonstr));
                        return;
                    }
                    JSONObject json = JSONObject.parseObject(jsonstr);
                    if (json.get("result").toString().equals("SUCCESS")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                login_sms_code.requestFocus();
                                toast("短信验证码已发送至"+login_phone.getText());
                                // isSendSms stays false here; only the countdown's end turns it
                                // back on, so no second request can go out during the wait.
                                waitResendSms = 60;
                                handler.postDelayed(runnable, 1000);
                            }
                        });
                    }else if (json.get("result").toString().equals("NOUSER")){
                        // Posting through a view also runs the block on the main thread, like
                        // runOnUiThread.
                        login_btn.post(new Runnable() {
                            @Override
                            public void run() {
                                toast("账号不存在");
                                isSendSms = true;
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast("短信验证码发送失败");
                                isSendSms = true;
                            }
                        });
                    }

                }
            });

            // Set right after queuing, so a second tap before the reply arrives is ignored even
            // though waitResendSms is still 0.
            isSendSms=false;
        }
    }

    //短信验证码登录
    private void doSmsLogin(){
        hintKeyBoard();
        String phoneNumber = login_phone.getText().toString().replace("+86","");
        String smsCode = login_sms_code.getText().toString();
        // Checks run in this order: agreement box, then phone length, then a non-empty code; the
        // first failure shows its toast and no request is sent.
        if (!mCheckBox.isChecked()){
            toast("请阅读并勾选服务协议及社区使用协议");
            return;
        }
        if (phoneNumber.length() != 11){
            toast("请输入正确的手机号码");
            return;
        }
        if (smsCode.isEmpty()){
            toast("请输入正确的短信验证码");
            return;
        }
        // Both values are URL-encoded; unionId is sent empty.
        String URL = "https://www.service.example/loginWithSMS?deviceType=app&userName=" + Uri.encode(phoneNumber) + "&smsCode=" + Uri.encode(smsCode) + "&unionId=";
        Log.i("LOGIN", "loginWithSMS userName=" + phoneNumber);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(URL)
                .get()
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call,@NonNull IOException e) {
                Log.d("lOGIN", "onFailure: ");
                // Only a toast; the login form keeps its input for a retry.
                login_btn.post(new Runnable() {
                    @Override
                    public void run() {
                        toast("网络异常，请重试");
                    }
                });
            }
            @Override
            public void onResponse(@NonNull Call call,@NonNull Response response) throws IOException {
                String jsonstr = response.body().string();
                // A reply that is not JSON or carries no result fails as a failed request does.
                if (!ResponseEntity.hasResult(jsonstr)) {
                    onFailure(call, new IOException("no result: " + jsonstr));
                    return;
                }
                // Parsed first with an untyped payload just to read result, because the datalist
                // shape depends on it: one user for SUCCESS, an array for SELECTONE.
                ResponseEntity<Object> dataObject = JSON.parseObject(jsonstr, new TypeReference<ResponseEntity<Object>>() {});
                //判断请求结果是否为成功
                if (dataObject.getResult().equals("SUCCESS")) {
                    ResponseEntity<UsersEntity> responseObject = JSON.parseObject(jsonstr, new TypeReference<ResponseEntity<UsersEntity>>() {});
                    UsersEntity datalist = responseObject.getDatalist();
                    // Runs on the OkHttp worker thread; setLoginInfo does its own posting for the
                    // UI part.
                    setLoginInfo(datalist);
                }else if (dataObject.getResult().equals("CHECKCODE_ERROR")){
                    login_btn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("验证码错误");
                        }
                    });
                }else if (dataObject.getResult().equals("NOUSER")){
                    login_btn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("账号不存在");
                        }
                    });
                }else if (dataObject.getResult().equals("SELECTONE")){
                    //自定义runnable接口完成跳转
                    login_btn.post(new Runnable() {
                        @Override
                        public void run() {
                            // The raw reply is parsed again on the main thread to read datalist as
                            // an array of users; only the first entry is checked.
                            JSONObject dataJson = JSONObject.parseObject(jsonstr);
                            List<UsersEntity> usersList = JSON.parseArray(dataJson.getString("datalist"), UsersEntity.class);
                            // An isLoginBs of 1 blocks sign-in; otherwise only userToken is saved,
                            // not LoginState, so a later launch still shows this screen.
                            if(usersList.get(0).getIsLoginBs() == 1){
                                toast("当前账号不允许登录app");
                            }else{
                                SPUtils.put(getApplicationContext(), "userToken", usersList.get(0).getUserToken());
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, WebViewActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("pageName", "共享物流管家");
                                // The account choice continues in a web page that is given the
                                // phone number; this screen finishes right after starting it.
                                extras.putString("pageUrl", "https://www.service.example/aybsApp/choiceAccount.html?phoneNumber="+Uri.encode(phoneNumber));
                                extras.putString("rgbColor", "");
                                intent.putExtras(extras);
                                startActivityForResult(intent,20);
                                finish();
                            }
                        }
                    });
                }else{
                    login_btn.post(new Runnable() {
                        @Override
                        public void run() {
                            // Covers every result not handled above.
                            toast("登录失败，请确认验证码，新用户请点击右上角注册。");
                        }
                    });
                }
            }
        });
    }

    private void toast(String msg){
        // Short toast centered on screen.
        Toast toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showLoading() {
        CustomLoadingFactory factory = new CustomLoadingFactory();
        // Wraps mParent with a loading bar built by CustomLoadingFactory.
        LoadingBar.make(mParent, factory).show();
    }
    public void hintKeyBoard(){
        //拿到InputMethodManager
        InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if(imm.isActive() && getCurrentFocus()!=null){
            //拿到view的token 不为空
            if (getCurrentFocus().getWindowToken()!=null) {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void setLoginInfo(UsersEntity datalist){
        // Written from the OkHttp worker thread before any navigation, so MainActivity can read
        // these values. The saved LoginState of SUCCESS is what lets onCreate skip this screen on
        // later launches.
        SPUtils.put(getApplicationContext(), "LoginState", "SUCCESS");
        SPUtils.put(getApplicationContext(), "userName", datalist.getUserName());
        SPUtils.put(getApplicationContext(), "realName", datalist.getRealName());
        SPUtils.put(getApplicationContext(), "phoneNumber", datalist.getPhoneNumber());
        SPUtils.put(getApplicationContext(), "appToken", datalist.getAppToken());
        SPUtils.put(getApplicationContext(), "companyCode", datalist.getCompanyCode());
        SPUtils.put(getApplicationContext(), "secondLevelId", datalist.getSecondLevelId());
        // Appending "" turns the post value into a String for storage.
        SPUtils.put(getApplicationContext(), "userPost", datalist.getPost()+"");
        SPUtils.put(getApplicationContext(), "userToken", datalist.getUserToken());
        //自定义runnable接口完成跳转
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent=new Intent();
                resultIntent.putExtra("login", "yes");
                // Set before gotoMyInfo finishes this activity, so whichever activity started this
                // one for a result receives login=yes.
                setResult(RESULT_OK,resultIntent);
                LoginActivity.this.gotoMyInfo();
            }
        });
        //登录成功之后返回main
    }
    // 处理物理返回按钮
    @Override
    public void onBackPressed() {
        // exitTime starts at 0, so the first press always shows the toast. Example: a press at
        // t=10 000 ms sets exitTime. A press at 11 500 ms is within 2000 ms and finishes the
        // activity, while one at 12 500 ms shows the toast again and resets the time.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            // 两秒内再次按下，则退出应用
            finish();
        }
    }

    //跳转到了我的界面
    private void gotoMyInfo() {
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen, so back from MainActivity does not return here.
        finish();
        //取消Activity跳转时的过渡动画
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        // Only calls super; nothing here runs on resume.
        super.onResume();
    }

    //显示权限弹窗
    public void showDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-共享物流管家服务平台-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");
        //设置正面按钮
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system settings page for this app's own package.
                Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // NEW_TASK starts the settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        //设置反面按钮
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击取消后的操作,这里不设置没有任何操作
            }
        });
        // Either button dismisses the dialog, since AlertDialog buttons close it by default; "取消"
        // does nothing else.
        AlertDialog dialog=builder.create();
        dialog.show();
    }
}
