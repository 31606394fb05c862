/*
 * Empties the internal and external cache directories but leaves the directories themselves in
 * place.
 */
package com.dh.aybs.common;

import android.content.Context;

import java.io.File;

/**
 * 清理缓存：只删缓存目录，数据库和 SharedPreferences 保留，登录状态不受影响
 */
public class DataCleanManager {

    public static void cleanApplicationNotDataBase(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        // Null covers an absent external cache and plain files, whose listFiles is null, and this
        // ends the recursion.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
