/*
 * Checks whether the app holds a runtime permission, using the SDK's stored context. A lazily
 * created singleton is also available, though the check itself is static.
 */
package com.zendalia.ssp.base.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zendalia.ssp.base.util.SdkUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class PermissionUtil {

    private static PermissionUtil instance;

    private PermissionUtil() {
    }

    public static synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
            return instance;
        }
        return instance;
    }


    /**
     * 判断是否有某权限
     *
     * @param permission 权限名，如 {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}
     */
    public static boolean hasPermission(String permission) {
        // Before Android 6.0, permissions are granted at install time, so every permission is
        // reported as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = SdkUtils.getContext();
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
