/*
 * Handles sign-up by phone number, SMS code and real name, after the agreement checkbox is ticked.
 * The send-code button runs sendSms, which checks the number, asks the server for a code and
 * starts a 60-second countdown unless the reply says the number exists. The register button runs
 * doReg, which checks every field, posts a form and turns each result code into a toast. On
 * "SUCCESS", setLoginInfo stores the returned user's fields in the preferences that
 * MainActivity.getUserInfo and isLogin read, then opens MainActivity and finishes. OkHttp
 * callbacks run off the main thread, so every UI change is posted back to it.
 */
package com.dh.aybs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dh.aybs.entity.ResponseEntity;
import com.dh.aybs.entity.UsersEntity;
import com.dh.aybs.util.SPUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RegActivity extends BaseActivity {
    /**
     * Created on the main thread. It drives the countdown ticks and the navigation after a
     * successful sign-up.
     */
    private Handler handler = new Handler();
    private EditText et_phoneNumber, sms_Code, et_realName;
    private Button resendSmsBtn;
    private CheckBox mCheckBox;
    /**
     * True while the send-code button may fire. A click clears it. It comes back after an invalid
     * number, a failed request, an "EXIST" reply or the end of the countdown.
     */
    private boolean isClick = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        //设置状态栏颜色
        super.setAppStatusBar();
        et_phoneNumber = findViewById(R.id.et_phoneNumber);
        resendSmsBtn = findViewById(R.id.resendSmsBtn);
        et_realName = findViewById(R.id.et_realName);
        sms_Code = findViewById(R.id.sms_Code);
        mCheckBox = findViewById(R.id.mCheckBox);

        initPageBtnClick();
    }

    private void initPageBtnClick() {
        // Both agreement pages open in WebViewActivity. The current-time query value makes each
        // opened URL different from the last.
        findViewById(R.id.fwxyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(RegActivity.this, WebViewActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("pageName", "服务协议");
                mBundle.putString("pageUrl", "https://www.service.example/aybsApp/serviceAgreement.html?t=" + System.currentTimeMillis());
                mIntent.putExtras(mBundle);
                startActivityForResult(mIntent, 20);
            }
        });
        findViewById(R.id.yszcBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(RegActivity.this, WebViewActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("pageName", "隐私政策");
                mBundle.putString("pageUrl", "https://www.service.example/aybsApp/yszc.html?t=" + System.currentTimeMillis());
                mIntent.putExtras(mBundle);
                startActivityForResult(mIntent, 20);
            }
        });
        findViewById(R.id.activity_ReturnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.resendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only when no countdown is running and no earlier send is still waiting for
                // its reply.
                if (waitResendSms <= 0 && isClick) {
                    isClick = false;
                    sendSms();
                }
            }
        });
        findViewById(R.id.reg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReg();
            }
        });
    }

    private boolean isMobileNO(String phoneNumber) {
        // Checks only the first character and the length: any 11-character string that starts with
        // "1" passes, and a 10- or 12-character one fails.
        return phoneNumber.indexOf("1") == 0 && phoneNumber.length() == 11;
    }

    /***************************************************************发送短信**********************************************************/
    int waitResendSms = 0;//再次发送短信倒计时: 60 秒
    /**
     * Each tick shows the remaining seconds, schedules the next tick 1 s later and then counts
     * down. Starting from 60, the label reads "60s" down to "1s". The tick that finds 0 restores
     * the label and re-enables sending.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (waitResendSms > 0) {
                resendSmsBtn.setText(waitResendSms + "s");
                handler.postDelayed(this, 1000);
                waitResendSms--;

            } else {
                resendSmsBtn.setText("发送验证码");
                // Drops any tick still queued so the countdown stops here.
                handler.removeCallbacks(runnable);
                isClick = true;
            }
        }
    };

    /**
     * @description 发送短信验证码
     */
    private void sendSms() {
        // Removes every "+86" in the text before checking, so "+8613…" and "13…" are treated the
        // same.
        String phoneNumber = et_phoneNumber.getText().toString().replace("+86", "");
        if (!isMobileNO(phoneNumber)) {
            toast("请输入正确的手机号码");
            // Re-enables the button, since no request was sent.
            isClick = true;
            return;
        }
        // 发送短信验证码
        String url = "https://www.service.example/sendSmsCode?companyCode=gxwlgj&phoneNumber=" + phoneNumber;
        //获取OK请求实体，设置请求方式监听等
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //创建一个Request
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        //获得Call实体，调用enqueue()方法加入请求队列，同时设置请求结果回调监听
        Call call = mOkHttpClient.newCall(request);
        // OkHttp runs these callbacks on its own thread, so toasts and flag changes go through
        // runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("lOGIN", "onFailure: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("验证码发送失败，请重试");
                        isClick = true;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d("lOGIN", "onResponse: " + responseData);
                // Any reply containing "EXIST" counts as already registered. Every other reply,
                // including error bodies, starts the countdown.
                if (responseData.contains("EXIST")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("你已注册，请直接登录。");
                            isClick = true;

                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first tick comes 1 s later. isClick stays false until the
                            // countdown reaches 0.
                            waitResendSms = 60;
                            handler.postDelayed(runnable, 1000);
                        }
                    });
                }
            }
        });
    }


    /**
     * @description 注册
     */
    private void doReg() {
        //点击注册时关闭虚拟键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard through the window's decor view token, whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // Removes "+86" the same way sendSms does. Here only the length is checked, not the
        // leading "1".
        final String phoneNumber = et_phoneNumber.getText().toString().replace("+86", "");
        final String smsCode = sms_Code.getText().toString();
        final String realName = et_realName.getText().toString();
        if (!mCheckBox.isChecked()) {
            toast("请阅读并勾选用户协议及隐私政策");
            return;
        }
        if (phoneNumber.length() != 11) {
            toast("请输入正确的手机号码");
            return;
        }
        if (smsCode.isEmpty()) {
            toast("请输入正确的短信验证码");
            return;
        }
        if (realName.isEmpty()) {
            toast("请输入姓名");
            return;
        }
        // Rejects a name typed identical to the phone number.
        if (realName.equals(phoneNumber)) {
            toast("用户名不能是手机号");
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("companyCode", "gxwlgj")
                .add("realName", realName)
                .add("phoneNumber", phoneNumber)
                .add("smsCode", smsCode)
                .build();
        //获取OK请求实体，设置请求方式监听等
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://www.service.example/saveApplicantUser")
                .post(body)
                .build();

        //获得Call实体，调用enqueue()方法加入请求队列，同时设置请求结果回调监听
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("lOGIN", "onFailure: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("注册失败，请重试");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so it can be read only once; everything below works
                // on this copy.
                String responseData = response.body().string();

                // A reply that is not JSON or carries no result fails as a failed request does.
                if (!ResponseEntity.hasResult(responseData)) {
                    // Sends such replies through onFailure, so the user sees the same "register
                    // failed, retry" toast.
                    onFailure(call, new IOException("no result: " + responseData));
                    return;
                }
                ResponseEntity<UsersEntity> responseEntity = JSON.parseObject(responseData, new TypeReference<ResponseEntity<UsersEntity>>() {
                });
                Log.d("RegResponse", "onResponse: " + responseEntity.getResult());
                // toUpperCase makes each match ignore case. Each match is an exact equals, so
                // "EXISTED" and "EXIST" are separate codes and their order does not matter.
                if (responseEntity.getResult().toUpperCase().equals("EXISTED")) {
                    // Posting to a view runs the toast on the UI thread, just as runOnUiThread
                    // does above.
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("该手机号已注册，请登录。");
                        }
                    });

                } else if (responseEntity.getResult().toUpperCase().equals("EXIST")) {
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("用户名已注册，请重新设置。");
                        }
                    });

                } else if (responseEntity.getResult().toUpperCase().equals("FAIL")) {
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("注册失败。");
                        }
                    });

                } else if (responseEntity.getResult().toUpperCase().equals("CHECKCODE_ERROR")) {
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("验证码错误,请重试。");
                        }
                    });

                } else if (responseEntity.getResult().toUpperCase().equals("SUCCESS")) {
                    // "datalist" holds the new user. setLoginInfo then writes preferences on this
                    // OkHttp thread.
                    UsersEntity user = responseEntity.getDatalist();
                    setLoginInfo(user);
                } else {
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            toast("服务器繁忙，请重试。");
                        }
                    });

                }

            }
        });
    }

    /**
     * @description 设置登录后的个人信息
     */
    private void setLoginInfo(UsersEntity user) {
        /**
         * @description 保存客户基本信息到SharedPreferencea
         */
        SPUtils.put(getApplicationContext(), "LoginState", "SUCCESS");
        SPUtils.put(getApplicationContext(), "userName", user.getUserName());
        SPUtils.put(getApplicationContext(), "realName", user.getRealName());
        SPUtils.put(getApplicationContext(), "phoneNumber", user.getPhoneNumber());
        SPUtils.put(getApplicationContext(), "appToken", user.getAppToken());
        SPUtils.put(getApplicationContext(), "companyCode", user.getCompanyCode());
        SPUtils.put(getApplicationContext(), "secondLevelId", user.getSecondLevelId());
        // Concatenating with "" stores post as text, so a null post is stored as "null".
        SPUtils.put(getApplicationContext(), "userPost", user.getPost() + "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("login", "yes");
                // The result is set before finish, so a caller that used startActivityForResult
                // gets RESULT_OK with login "yes".
                setResult(RESULT_OK, intent);
                gotoMyInfo();
            }
        });
    }

    /**
     * 跳转到主页面
     */
    private void gotoMyInfo() {
        // Starts a new MainActivity, whose onCreate reads the user fields just stored.
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);

        finish();
        // Zero animation resources make the switch happen without a transition.
        overridePendingTransition(0, 0);
    }

    private void toast(String text) {
        Toast toast = Toast.makeText(RegActivity.this, text, Toast.LENGTH_SHORT);
        // Shows each message in the middle of the screen instead of the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
