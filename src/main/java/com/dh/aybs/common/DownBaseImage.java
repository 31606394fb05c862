/*
 * Turns a base64 image string into a Bitmap, writes it as a JPEG under Pictures/aybs, then asks
 * the media scanner to index it.
 */
package com.dh.aybs.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.dh.aybs.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 页面传来的 base64 图片保存到相册
 */
public class DownBaseImage {

    //base64（可带 data:image/...;base64, 前缀）转为 Bitmap
    public static Bitmap stringToBitmap(String string) {
        // Keeps only what follows the first comma, so "data:image/png;base64,AAAA" becomes "AAAA".
        String data = string.contains(",") ? string.substring(string.indexOf(",") + 1) : string;
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // Returns null when the bytes are not a decodable image, and saveImageToGallery reports
        // that as a failure.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void saveImageToGallery(Context context, Bitmap bmp) {
        if (bmp == null) {
            ToastUtils.showShortToast(context, "图片保存失败");
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "aybs");
        dir.mkdirs();
        // Named by the current time in milliseconds. If mkdirs failed, opening the stream throws
        // and the failure toast shows.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            ToastUtils.showShortToast(context, "图片保存失败");
            return;
        }
        //通知相册刷新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        ToastUtils.showShortToast(context, "图片已保存到相册");
    }
}
