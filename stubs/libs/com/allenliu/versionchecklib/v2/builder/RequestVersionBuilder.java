// Stand-in for AllenVersionChecker (versionchecklib v2): GETs the version URL and, when the listener
// returns a UIData, opens the update dialog screen.
package com.allenliu.versionchecklib.v2.builder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.allenliu.versionchecklib.v2.ui.VersionDialogActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestVersionBuilder {
    private String requestUrl;
    private RequestVersionListener listener;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public RequestVersionBuilder request(RequestVersionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only a plain GET with fixed 15-second timeouts; the library's builder also lets the request
     * method, headers and parameters be set. When the listener returns a UIData, this stub does no
     * more than open its own dialog screen.
     */
    public void executeMission(final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                try {
                    body = get(requestUrl);
                } catch (Exception e) {
                    error = e.toString();
                }
                final String result = body;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            listener.onRequestVersionFailure(message);
                            return;
                        }
                        UIData data = listener.onRequestVersionSuccess(result);
                        if (data != null) {
                            Intent intent = new Intent(context, VersionDialogActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(VersionDialogActivity.EXTRA_TITLE, data.getTitle());
                            intent.putExtra(VersionDialogActivity.EXTRA_CONTENT, data.getContent());
                            intent.putExtra(VersionDialogActivity.EXTRA_URL, data.getDownloadUrl());
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
