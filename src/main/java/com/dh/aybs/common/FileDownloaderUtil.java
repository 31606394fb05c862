/*
 * Downloads a URL to a named file in the app's external Downloads directory on a background
 * thread, then reports the path or a failure by toast on the main thread. execute takes the URL
 * first and the file name second. doInBackground returns null for any failure, and onPostExecute
 * reads null as the failure case.
 */
package com.dh.aybs.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dh.aybs.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件：execute(url, fileName)，保存到应用的下载目录
 */
public class FileDownloaderUtil extends AsyncTask<String, Void, File> {
    private final Context context;

    public FileDownloaderUtil(Context context) {
        // The application context keeps no screen alive while the download runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected File doInBackground(String... params) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), params[1]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return file;
        } catch (Exception e) {
            // Removes any partly written file, so a failed download leaves nothing behind.
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            ToastUtils.showShortToast(context, "文件下载失败");
        } else {
            ToastUtils.showShortToast(context, "文件已下载到" + file.getAbsolutePath());
        }
    }
}
