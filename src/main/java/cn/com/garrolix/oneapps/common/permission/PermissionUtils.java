/*
 * Requests read-storage permission through RxPermissions and runs the caller's action once it is
 * granted. When it is denied, it shows a dialog that can open the app's system settings page. The
 * dialog helper can also be called directly with any message resource.
 */
package cn.com.garrolix.oneapps.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import cn.com.garrolix.oneapps.R;

public class PermissionUtils {

    /**
     * 权限被拒绝后提示，可跳转到应用的系统设置页开启权限
     */
    public static void alertPermissionRequestDialog(Activity activity, @StringRes int stringRes) {
        // Showing a dialog on a finishing activity can fail, so the method returns without one.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(stringRes)
                .setPositiveButton(R.string.tips_privilege_go_settings, (dialog, which) -> {
                    // The package URI points the settings screen at this app's own details page.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * 获得读取存储权限后执行 runnable；Android 13 起读取所选文件不再需要该权限
     */
    public static void requestReadExternalStoragePermission(Activity activity, Runnable runnable) {
        // From API 33 the runnable runs synchronously on the calling thread, with no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runnable.run();
            return;
        }
        RxPermissions.withContext(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {
                runnable.run();
            } else {
                alertPermissionRequestDialog(activity, R.string.tips_privilege_require_read_external_storage);
            }
        });
    }
}
