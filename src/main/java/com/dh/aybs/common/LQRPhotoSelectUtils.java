/*
 * Starts the camera or the gallery picker from an activity. When that activity forwards its result
 * to attachToActivityForResult, the image file and URI are passed to the listener. The camera
 * writes into a file created here, exposed through a FileProvider.
 */
package com.dh.aybs.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 拍照或从相册选图，结果经 attachToActivityForResult 交给 PhotoSelectListener
 */
public class LQRPhotoSelectUtils {
    //与页面已用的请求码（1、20、30、69、100、111）不冲突
    public static final int REQ_TAKE_PHOTO = 10101;
    public static final int REQ_SELECT_PHOTO = 10102;

    public interface PhotoSelectListener {
        void onFinish(File outputFile, Uri outputUri);
    }

    private final Activity mActivity;
    private final PhotoSelectListener mListener;
    /**
     * Set by takePhoto and read back when the camera result arrives, so the same instance must
     * receive that result.
     */
    private File mOutputFile;
    private Uri mOutputUri;

    //isCrop: 调用方自行用 UCrop 裁剪，这里不裁剪
    public LQRPhotoSelectUtils(Activity activity, PhotoSelectListener listener, boolean isCrop) {
        mActivity = activity;
        mListener = listener;
    }

    public void takePhoto() {
        mOutputFile = new File(mActivity.getExternalCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        // The authority is the package name plus .fileprovider and must match a provider the app
        // declares.
        mOutputUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", mOutputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
        // Lets the camera app write into the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, REQ_SELECT_PHOTO);
    }

    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick calls no listener.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQ_TAKE_PHOTO) {
            mListener.onFinish(mOutputFile, mOutputUri);
        } else if (requestCode == REQ_SELECT_PHOTO && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The File is built from the URI's path alone.
            mListener.onFinish(new File(String.valueOf(uri.getPath())), uri);
        }
    }
}
