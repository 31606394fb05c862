/*
 * Reads the installed versionName of this app.
 */
package com.dh.aybs.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    //已安装的 versionName，取不到时返回 ""
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A versionName missing from the manifest comes back null and is turned into an empty
            // string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
