/*
 * Shows a splash screen while it resolves a corp id, loads corp and environment data, and decides
 * which screen comes next. onCreate resolves the id from CorpSP or manifest metadata. Without an
 * id it goes to WelcomeActivity; otherwise loadCorpAndEnvironment runs in lifecycleScope, fades in
 * the logo and name, and then either opens LoginActivity or calls autoLogin. autoLogin gets a
 * token, stores the user in RunningObj, may download a CRM H5 package behind a progress dialog,
 * and then opens MainActivity. Every navigation goes through gotoActivityDelayed, which uses
 * logoAppearTime to keep the logo visible for at least LOGO_STAY_MILLISECONDS.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Intent
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.app.Constants
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.token.TokenManager
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP
import cn.com.garrolix.oneapps.common.sharedpreferences.UserPreferences
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.FileUtils
import cn.com.garrolix.oneapps.common.util.LogUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.RTLanguageUtils
import cn.com.garrolix.oneapps.common.util.StringUtils
import cn.com.garrolix.oneapps.common.util.Utils
import cn.com.garrolix.oneapps.common.widget.dialog.DownloadDialog
import cn.com.garrolix.oneapps.corp.CorpService
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity() {
    /**
     * Minimum time in milliseconds the logo stays visible; gotoActivityDelayed subtracts the time
     * already elapsed from it.
     */
    private val LOGO_STAY_MILLISECONDS = 1500

    private lateinit var corpWrapperView: View
    private lateinit var corpLogoView: ImageView
    private lateinit var corpNameView: TextView

    /**
     * Set once the corp data is loaded; -1 means the logo has not appeared yet, so navigation
     * waits the full 1500 ms.
     */
    private var logoAppearTime: Long = -1

    private lateinit var corpService: CorpService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        initView()

        corpService = CorpService(this)

        setAppLocale()

        val corpId = getCorpId()
        if (StringUtils.isNullOrEmpty(corpId)) {
            gotoActivityDelayed(WelcomeActivity::class.java)
            return
        }

        lifecycleScope.launchWhenCreated {
            loadCorpAndEnvironment(corpId)
        }
    }

    private fun initView() {
        corpWrapperView = findViewById(R.id.corp_wrapper)
        corpLogoView = findViewById(R.id.corp_logo)
        corpNameView = findViewById(R.id.corp_name)
        corpLogoView.adjustViewBounds = true
    }

    private fun setAppLocale() {
        val locale = RTLanguageUtils.getLocale(this)
        val conf = resources.configuration
        conf.setLocales(LocaleList(locale))
        createConfigurationContext(conf)
    }

    /**
     * Falls back to the TENANT_CODE manifest metadata only when no id is stored, and saves a
     * non-empty value so later launches read it from CorpSP.
     */
    private fun getCorpId(): String? {
        var corpId = CorpSP.getCorpId(this)
        if (corpId == null) {
            corpId = AppUtils.getMetadataValue(this, "TENANT_CODE")
            if (!StringUtils.isNullOrEmpty(corpId)) {
                CorpSP.setCorpId(this, corpId)
            }
        }

        return corpId
    }

    private suspend fun loadCorpAndEnvironment(corpId: String?) {
        // If remote initialization throws, corp data is loaded locally instead, so the logo and
        // name below are read from RunningObj.corp after either path.
        try {
            corpService.initialize(corpId)
        } catch (e: Exception) {
            e.printStackTrace()
            // 从本地initialize
            corpService.initializeByLocal()
        }

        // Recorded before the fade-in starts, so the minimum display time counts from when the
        // logo is set, not from activity creation.
        logoAppearTime = System.currentTimeMillis()

        val logo = RunningObj.corp.logo
        val name = RunningObj.corp.name

        Glide.with(this)
            .load(logo)
            .into(corpLogoView)

        if (!StringUtils.isNullOrEmpty(name)) {
            //赋值企业名称
            corpNameView.text = name
        }

        corpWrapperView.alpha = 0f
        corpWrapperView.visibility = View.VISIBLE
        corpWrapperView.animate()
            .alpha(1f)
            .setDuration(1000)
            .setListener(null)

        // Auto login is skipped when the user has logged out or when either value returned by
        // xorEncrypt is empty; in that case LoginActivity opens.
        val logout = UserPreferences.isLogout(this)
        val username = Utils.xorEncrypt(UserPreferences.getUsername(this))
        val password = Utils.xorEncrypt(UserPreferences.getPassword(this))
        if (logout || StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            gotoActivityDelayed(LoginActivity::class.java)
            return
        }

        autoLogin(username, password)
    }

    private suspend fun autoLogin(userName: String, password: String) {
        var progressDialog: DownloadDialog? = null
        try {
            // Without MFA, a fresh login is made with the stored credentials. With MFA, the stored
            // refresh token is used only while the current time is not past
            // AppSP.getLastMFALoginTimeStamp(); otherwise the user must log in again.
            val token = if (RunningObj.environment?.enableMFA != true) {
                GarrolixApi.login(userName, password, null)
            } else {
                // 判断二次认证是否在有效期内，有效期内调用刷新token
                if (System.currentTimeMillis() <= AppSP.getLastMFALoginTimeStamp()) {
                    GarrolixApi.refreshToken(AppSP.getBizRefreshToken())
                } else {
                    gotoActivityDelayed(LoginActivity::class.java)
                    // The finally block still runs after this return, but progressDialog is still
                    // null at this point.
                    return
                }
            }

            // save token
            TokenManager.saveBizToken(token)

            val user = GarrolixApi.getUserInfo(userName, password, null)
            RunningObj.user = user

            // 如果是crm联机，则在登录时检查更新
            if (isCrmOnline()) {
                val crmH5Version = GarrolixApi.checkCrmH5Update()
                if (crmH5Version != null) {
                    progressDialog = DownloadDialog(this, R.style.DownloadDialog)
                    progressDialog.showDialog()
                    withContext(Dispatchers.IO) {
                        // The callback runs on the IO dispatcher, so UI updates are launched on
                        // Main; withContext also waits for these child jobs before it returns.
                        GarrolixApi.downloadCrmH5(crmH5Version) { percent, total ->
                            launch(Dispatchers.Main) {
                                progressDialog?.setProgress(percent)
                                progressDialog?.setMessage("$percent%")
                            }
                            false
                        }
                    }
                    progressDialog.dismiss()
                }
            }

            // Navigation is only posted with a delay, so checkOfflineH5Update below starts right
            // away.
            gotoActivityDelayed(MainActivity::class.java)

            checkOfflineH5Update()
        } catch (t: Throwable) {
            // Any failure in login, user info or the H5 download sends the user to LoginActivity.
            processException(t)

            gotoActivityDelayed(LoginActivity::class.java)
        } finally {
            progressDialog?.dismiss()
        }
    }

    /**
     * 判断是否是crm相关，并且是联机场景
     */
    private fun isCrmOnline(): Boolean {
        return RunningObj.environment?.loginType == 2
    }

    private fun gotoActivityDelayed(cls: Class<*>) {
        // If the logo appeared 400 ms ago, the delay is 1500 - 400 = 1100 ms; after 2000 ms it is
        // 0; on the welcome path the logo never appeared, so the delay is the full 1500 ms.
        val delayMillis = if (logoAppearTime == -1L) LOGO_STAY_MILLISECONDS.toLong() else {
            val appearDuration = System.currentTimeMillis() - logoAppearTime

            if (appearDuration < LOGO_STAY_MILLISECONDS) LOGO_STAY_MILLISECONDS - appearDuration else 0L
        }

        corpLogoView.postDelayed({
            val intent = Intent(this, cls)
            intent.putExtra("canGotoOfflineLogin", canGotoOfflineLogin())
            // The incoming EXTRA_BUNDLE is forwarded so the next screen receives it.
            if (getIntent() != null && getIntent().getBundleExtra(Constants.EXTRA_BUNDLE) != null) {
                intent.putExtra(Constants.EXTRA_BUNDLE, getIntent().getBundleExtra(Constants.EXTRA_BUNDLE))
            }
            startActivity(intent)
            // Finishing removes the splash from the back stack.
            finish()
        }, delayMillis)
    }

    /**
     * Offline login is offered only when offline mode is enabled and the offline H5 directory
     * exists.
     */
    private fun canGotoOfflineLogin(): Boolean {
        val isOfflineEnabled = AppSP.isOfflineModeEnabled()
        val h5PackageFile = PathUtils.getOfflineH5Dir(this)
        val isH5Download = FileUtils.isFileExists(h5PackageFile)
        LogUtils.d("---isH5Download-->$isH5Download")
        return isOfflineEnabled && isH5Download
    }

    private fun checkOfflineH5Update() {
        // Runs in its own IO scope, not tied to this activity's lifecycle; errors are printed and
        // passed to processException and do not change the navigation already scheduled.
        CoroutineScope(Dispatchers.IO)
            .launch {
                try {
                    GarrolixApi.checkOfflineH5Update()
                } catch (t: Throwable) {
                    t.printStackTrace()
                    processException(t)
                }
            }
    }
}
