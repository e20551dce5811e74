/*
 * Runs the settings screen, whose public handlers each take a View and start screens, clear cached
 * files, check for updates, log out or switch between offline and online mode. onCreate builds the
 * views and fills the cache-size label before it creates the loading popup that checkAppUpdate and
 * switchOfflineOrOnlineMode show around their coroutine work. Cache clearing and logout run as
 * RxJava Completables and then refresh the label or open the login screen. Switching from offline
 * back to online sets up the tenant through CorpService and logs in with the stored credentials.
 * It then replaces the whole task with either the main screen or the login screen.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.app.Constants
import cn.com.garrolix.oneapps.appupdate.AppUpdateHelper
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.BaseURL
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.token.TokenManager
import cn.com.garrolix.oneapps.common.network.util.NetworkUtils
import cn.com.garrolix.oneapps.common.offline.OfflineUtils
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP
import cn.com.garrolix.oneapps.common.sharedpreferences.UserPreferences
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.FileUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.StringUtils
import cn.com.garrolix.oneapps.common.util.ToastUtils
import cn.com.garrolix.oneapps.common.util.Utils
import cn.com.garrolix.oneapps.corelib.utils.UrlUtils
import cn.com.garrolix.oneapps.corp.CorpService
import cn.com.garrolix.oneapps.db.AppMediaHelper
import cn.com.garrolix.oneapps.ui.popupview.ClearCachePopupView
import cn.jpush.android.api.JPushInterface
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 设置
 */
class SettingsActivity : BaseActivity() {
    /**
     * Written only by setCacheSize. initView assigns it before its first setCacheSize call,
     * because a lateinit read before assignment throws.
     */
    private lateinit var txtCacheSize: TextView //缓存大小
    /**
     * One instance serves both the update check and the mode switch. It is created after initView,
     * and the handlers that use it run only after onCreate.
     */
    private lateinit var mLoadingPopup: LoadingPopupView //弹框

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initView()
        mLoadingPopup = createLoadingPop()
    }

    private fun initView() {
        //缓存大小
        txtCacheSize = findViewById(R.id.cache_size)
        //设置缓存值
        setCacheSize()

        //用户协议和隐私政策
        val activitySettingAgreement =
            findViewById<TextView>(R.id.user_agreement_and_privacy_policy)

        //处理底部认证链接
        addClickableLink(activitySettingAgreement)

        //切换语言
        val layoutLanguages = findViewById<LinearLayout>(R.id.languages_item)
        // In offline mode the language row is hidden whatever the config says. Online, it shows
        // only when supportMultiLanguage is exactly "true", so "TRUE" or null hide it.
        if (AppSP.isOfflineMode()) {
            //离线模式下隐藏语言设置
            layoutLanguages.visibility = View.GONE
        } else {
            // The literal is on the left, so a null config value compares false instead of
            // throwing.
            if ("true" == AppConfigManager.getConfig().supportMultiLanguage)
                layoutLanguages.visibility = View.VISIBLE
            else
                layoutLanguages.visibility = View.GONE
        }
        //切换离线模式和在线模式
        val layoutSwitchOfflineOnlineMode =
            findViewById<LinearLayout>(R.id.switch_offline_online_mode_item)
        // Only ever made visible here; otherwise the row keeps the visibility set in the layout.
        if (OfflineUtils.isOfflineEnable()) {
            layoutSwitchOfflineOnlineMode.visibility = View.VISIBLE
        }
        //离线、在线模式切换的标题
        val tvSwitchMode = findViewById<TextView>(R.id.switch_line_mode_tv)
        // The title names the target mode: in offline mode it offers switching to online, and the
        // reverse.
        if (AppSP.isOfflineMode()) {
            tvSwitchMode.setText(R.string.text_offline_switchonine)
        } else {
            tvSwitchMode.setText(R.string.text_offline_switchoffine)
        }
    }

    /**
     * 添加底部认证显示
     */
    private fun addClickableLink(textView: TextView) {
        val agreementSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Cancels any pending click or long-press on the host TextView, so the tap is
                // handled only by this span.
                widget.cancelPendingInputEvents()
                //设置的协议和隐私政策跳转
                val url: String?
                val systemUserAgreementUrl = AppConfigManager.getConfig().systemUserAgreementUrl
                // A non-empty configured URL wins. An empty or null one falls back to the manifest
                // meta-data USER_AGREEMENT_URL, and if that is also null the tap does nothing.
                url =
                    if (TextUtils.isEmpty(systemUserAgreementUrl)) {
                        //未配置时使用清单中的默认地址
                        AppUtils.getMetadataValue(
                            this@SettingsActivity,
                            "USER_AGREEMENT_URL"
                        )
                    } else systemUserAgreementUrl
                if (url != null) {
                    // Anything starting with "http" (including "https") opens as is. Any other
                    // value is treated as a path and joined to the current API base, for example
                    // "/agreement" appended to BaseURL.getApiURL().
                    if (url.startsWith("http")) gotoExternalWebViewActivity(url) else {
                        //使用当前租户的地址拼接url
                        gotoExternalWebViewActivity(
                            UrlUtils.combine(
                                BaseURL.getApiURL(),
                                url
                            )
                        )
                    }
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Drops the underline that ClickableSpan draws by default while keeping its link
                // colour.
                ds.isUnderlineText = false
            }
        }

        val titleAgreement = getString(R.string.text_agreement)
        //SpannableString可以实现富文本效果
        val sp_agreement = SpannableString(titleAgreement)
        // The span covers the whole agreement title.
        sp_agreement.setSpan(agreementSpan, 0, sp_agreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                widget.cancelPendingInputEvents()
                //设置的协议和隐私政策跳转
                val url: String?
                val systemPrivacyPoliciesUrl =
                    AppConfigManager.getConfig().systemPrivacyPoliciesUrl
                // Same fallback as the agreement link, using the PRIVACY_POLICY_URL meta-data key.
                url =
                    if (TextUtils.isEmpty(systemPrivacyPoliciesUrl)) {
                        //未配置时使用清单中的默认地址
                        AppUtils.getMetadataValue(
                            this@SettingsActivity,
                            "PRIVACY_POLICY_URL"
                        )
                    } else systemPrivacyPoliciesUrl

                if (url != null) {
                    if (url.startsWith("http")) {
                        gotoExternalWebViewActivity(url)
                    } else {
                        //使用当前租户的地址拼接url
                        gotoExternalWebViewActivity(
                            UrlUtils.combine(
                                BaseURL.getApiURL(),
                                url
                            )
                        )
                    }
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Underline removed, as for the agreement link.
                ds.isUnderlineText = false
            }
        }

        val titlePrivacy = getString(R.string.text_privacy)
        val sp_privacy = SpannableString(titlePrivacy)
        // The span covers the whole privacy title.
        sp_privacy.setSpan(privacySpan, 0, sp_privacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The plain sentence with both titles inserted. Its occurrences of the titles are swapped
        // for template markers below.
        val allClause =
            resources.getString(R.string.text_setting_privacy_and, titleAgreement, titlePrivacy)

        // A SpannableString's toString gives back the plain title text, which is used as the
        // search key in allClause.
        val titleAgreement_sp = sp_agreement.toString()
        val titlePrivacy_sp = sp_privacy.toString()
        //替换协议内容
        var templateText =
            allClause.replace(titleAgreement_sp, "^1")
        //替换隐私协议内容
        templateText = templateText.replace(titlePrivacy_sp, "^2")
        // expandTemplate puts the spanned titles back in place of ^1 and ^2, so the sentence keeps
        // its wording and gains two clickable ranges.
        val charSequence = TextUtils.expandTemplate(templateText, sp_agreement, sp_privacy)

        textView.text = charSequence
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpans.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    fun handleLanguage(view: View?) {
        // Opens the language list without passing any extras.
        startActivity(Intent(this@SettingsActivity, LanguagesActivity::class.java))
    }

    //清除缓存 离线模式下才初始化改对话框
    fun handleClearCache(view: View?) {
        // With offline enabled, clearing is delegated to ClearCachePopupView, whose callback
        // refreshes the size label. Otherwise the cache, temp and online-download directories and
        // all AppMediaHelper records are deleted on an io thread.
        if (OfflineUtils.isOfflineEnable()) {
            XPopup.Builder(this)
                .isDestroyOnDismiss(true)
                .asCustom(ClearCachePopupView(this) {
                    //设置大小
                    setCacheSize()
                })
                .show()
        } else {
            Completable.create { emitter ->
                //清除缓存
                FileUtils.delete(PathUtils.getCacheDir(this@SettingsActivity))
                FileUtils.delete(PathUtils.getTempDir(this@SettingsActivity))
                FileUtils.delete(PathUtils.getCrmOnlineDownloadDir(this@SettingsActivity))
                AppMediaHelper.deleteAll()
                emitter.onComplete()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Runs on the main thread after all deletions finish, so the new size reflects
                    // the cleared directories.
                    setCacheSize()
                    ToastUtils.shortToast(
                        this@SettingsActivity,
                        getString(R.string.tips_settings_cleancomplete)
                    )
                }
        }
    }

    /**
     * Adds the byte lengths of six locations and converts the total to megabytes by dividing by
     * 1024 twice; for example 5,242,880 bytes gives 5.00.
     */
    private fun setCacheSize() {
        //设置缓存
        var cacheTotalSize = (FileUtils.getLength(PathUtils.getCacheDir(this))
                + FileUtils.getLength(PathUtils.getDefaultTempDir(this))
                + FileUtils.getLength(PathUtils.getOfflineTempDir(this))
                + FileUtils.getLength(PathUtils.getCrmOnlineDownloadDir(this))
                + FileUtils.getLength(PathUtils.getOfflineDownloadDir(this))
                + FileUtils.getLength(PathUtils.getGarrolixExternalFile())
                ) / 1024.0 / 1024.0
        // Clamps a negative total to zero, so the label never shows a negative size.
        if (cacheTotalSize < 0) {
            cacheTotalSize = 0.0
        }
        // Uses the default locale's decimal separator, so some locales show "1,50 M" instead of
        // "1.50 M".
        val size = String.format(Locale.getDefault(), "%.2f M", cacheTotalSize)
        txtCacheSize.text = size
    }

    //跳转到反馈页面
    fun feedback(view: View?) {
        val intent = Intent(this, FeedbackActivity::class.java)
        //拼接反馈页面的地址
        val url = NetworkUtils.combine(BaseURL.getApiURL(), "/#/feedback")
        intent.putExtra(HtmlActivity.EXTRA_URL, url)
        startActivity(intent)
    }


    //检查应用更新
    fun checkAppUpdate(view: View?) {
        // Shown before the launch and dismissed once the suspending check returns. lifecycleScope
        // cancels the coroutine if the activity is destroyed.
        mLoadingPopup.show()
        lifecycleScope.launch {
            AppUpdateHelper.checkAppUpdateManual(this@SettingsActivity)
            mLoadingPopup.dismiss()
        }
    }

    //切换在线和离线模式
    fun switchOfflineOrOnlineMode(view: View?) {
        // Going offline needs no network and restarts MainActivity in offline mode. Going online
        // needs a network and performs autoLogin; without a network it only shows a toast.
        if (!AppSP.isOfflineMode()) {
            gotoMainActivity(true)
        } else if (cn.com.garrolix.oneapps.common.util.NetworkUtils.isNetworkAvailable(this)) {
            mLoadingPopup.show()
            lifecycleScope.launch {
                autoLogin()
                mLoadingPopup.dismiss()
            }
        } else {
            ToastUtils.shortToast(
                this,
                getString(R.string.tips_error_network_unknown_host)
            )
        }
    }

    //关于我们
    fun handleAboutUs(view: View?) {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    //退出登录
    fun handleLogout(view: View?) {
        // Asks for confirmation first. The logout Completable has no subscribeOn, so it runs on
        // the dialog's main thread before the login screen opens.
        AlertDialog.Builder(this)
            .setMessage(R.string.dialog_text_exist)
            .setPositiveButton(R.string.confirm) { dialog, which ->
                logout(this)
                    .subscribe {
                        //跳转登录页
                        gotoLoginActivity()
                    }
            }
            .setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.cancel()
            }
            .create().show()
    }


    /**
     * Clears the saved username and password only when offline support is off. In every case it
     * turns off remember-password, sets the logout flag, deletes the JPush alias using sequence 0
     * and clears the in-memory user. Any exception is passed to onError instead of completing.
     */
    private fun logout(context: Context): Completable {
        return Completable.create { emitter ->
            try {
                if (!OfflineUtils.isOfflineEnable()) {
                    UserPreferences.setUsername(context, "")
                    UserPreferences.setPassword(context, "")
                }
                UserPreferences.setRememberPassword(context, false)
                UserPreferences.setLogout(context, true)
                JPushInterface.deleteAlias(context, 0)
                RunningObj.user = null
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /**
     * 打开 外部WebView Activity
     */
    private fun gotoExternalWebViewActivity(url: String) {
        // HtmlActivity reads the address from its EXTRA_URL extra.
        val intent = Intent(this, HtmlActivity::class.java)
        intent.putExtra(HtmlActivity.EXTRA_URL, url)
        startActivity(intent)
    }

    /**
     * 打开 登录 Activity
     */
    private fun gotoLoginActivity(){
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK makes login the only activity in a fresh task, so Back cannot
        // return to settings. The extras say whether offline login may be offered and skip the
        // update check.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("canGotoOfflineLogin", OfflineUtils.isOfflineEnable())
        intent.putExtra(Constants.CHECK_APP_UPDATE, false)
        startActivity(intent)
        finish()
    }

    /**
     * 打开 MainActivity
     */
    private fun gotoMainActivity(isOfflineMode: Boolean) {
        val intent =
            Intent(this, MainActivity::class.java)
        // Clears the task as the login route does. The flag tells MainActivity which mode to start
        // in.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(Constants.IS_OFFLINE_MODE, isOfflineMode)
        startActivity(intent)
        finish()
    }

    /**
     * Tenant setup comes first: the saved corp id is used, or else the manifest TENANT_CODE, which
     * is saved only when non-empty. If anything throws, setup falls back to initializeByLocal. The
     * stored credentials then go through Utils.xorEncrypt before the login and user-info calls.
     */
    private suspend fun autoLogin() {
        val corpService = CorpService(this)
        try {
            var corpId = CorpSP.getCorpId(this)
            // Only null triggers the fallback. A saved empty string goes straight to initialize,
            // and initialize may get null when the meta-data is also absent.
            if (corpId == null) {
                //如果是空的
                corpId = AppUtils.getMetadataValue(this, "TENANT_CODE")
                if (!StringUtils.isNullOrEmpty(corpId)) {
                    //如果不是空的
                    //保存值
                    CorpSP.setCorpId(this, corpId)
                }
            }
            corpService.initialize(corpId)
        } catch (exception: Exception) {
            exception.printStackTrace()
            //有异常，初始化本地的租户码
            corpService.initializeByLocal()
        }
        //判断是否需要跳转
        var basicUserName = UserPreferences.getUsername(this)
        //扰乱和加密
        basicUserName = Utils.xorEncrypt(basicUserName)

        var basicUserPassword = UserPreferences.getPassword(this)
        basicUserPassword = Utils.xorEncrypt(basicUserPassword)

        // A set logout flag or a missing username or password sends the user to login instead of
        // attempting a network login.
        if (UserPreferences.isLogout(this)
            || StringUtils.isNullOrEmpty(basicUserName) || StringUtils.isNullOrEmpty(
                basicUserPassword
            )
        ) {
            // 跳到登录页面
            gotoLoginActivity()
            // The activity is already finishing, so nothing after this point may run.
            return
        }


        try {

            val token = GarrolixApi.login(
                basicUserName,
                basicUserPassword,
                null
            )
            // Stored before the user-info request. If that request throws, the token stays saved,
            // RunningObj.user is unchanged and no navigation happens; processException handles the
            // failure.
            TokenManager.saveBizToken(token)

            //获取当前用户信息
            val userInfo =
                GarrolixApi.getUserInfo(
                    basicUserName,
                    basicUserPassword,
                    null
                )
            RunningObj.user = userInfo
            //跳转到首页
            gotoMainActivity(false)
        } catch (exception: Exception) {
            processException(exception)
        }
    }


    /**
     * 创建Loading dialog
     */
    private fun createLoadingPop(): LoadingPopupView {
        // Back does not dismiss the popup, so the user cannot cancel a running update check or
        // mode switch from it.
        return XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .isLightNavigationBar(true)
            .isViewMode(true)
            .asLoading(getString(R.string.switching))
    }
}
