/*
 * Centered popup where the user chooses to delete cached files, offline data, or both. The confirm
 * button runs the chosen deletions on an RxJava IO thread. When they complete, the popup
 * dismisses, calls onCleared and shows a toast on the main thread. With neither box checked
 * nothing is deleted, but the completion path still runs.
 */
package cn.com.garrolix.oneapps.ui.popupview

import android.content.Context
import android.view.View
import android.widget.CheckBox
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.util.FileUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.ToastUtils
import cn.com.garrolix.oneapps.db.AppMediaHelper
import com.lxj.xpopup.core.CenterPopupView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 清除缓存弹框（离线功能可用时）：选择清除缓存和/或离线数据，完成后回调
 */
class ClearCachePopupView(context: Context, private val onCleared: () -> Unit) :
    CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.popup_clear_cache

    override fun onCreate() {
        super.onCreate()
        val cacheCheck = findViewById<CheckBox>(R.id.clear_cache_check)
        val offlineCheck = findViewById<CheckBox>(R.id.clear_offline_data_check)
        findViewById<View>(R.id.clear_cancel_button).setOnClickListener { dismiss() }
        findViewById<View>(R.id.clear_confirm_button).setOnClickListener {
            clear(cacheCheck.isChecked, offlineCheck.isChecked)
        }
    }

    private fun clear(cache: Boolean, offlineData: Boolean) {
        Completable.fromAction {
            if (cache) {
                // The cache option removes the cache, default temp and CRM online download
                // directories through FileUtils.delete, then calls AppMediaHelper.deleteAll().
                FileUtils.delete(PathUtils.getCacheDir(context))
                FileUtils.delete(PathUtils.getDefaultTempDir(context))
                FileUtils.delete(PathUtils.getCrmOnlineDownloadDir(context))
                AppMediaHelper.deleteAll()
            }
            if (offlineData) {
                //离线数据：离线临时文件和离线下载文件
                FileUtils.delete(PathUtils.getOfflineTempDir(context))
                FileUtils.delete(PathUtils.getOfflineDownloadDir(context))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Runs as the completion handler on the main thread, only after every selected
                // deletion has finished.
                dismiss()
                onCleared()
                ToastUtils.shortToast(context, context.getString(R.string.tips_settings_cleancomplete))
            }
    }
}
