/*
 * Hosts the app's main web view: it builds the view, picks a start URL from the runtime
 * environment and the launch intent, and loads it behind a loading dialog, or opens the login
 * screen when no URL results. Page calls reach native features through handlers registered by name
 * on the web view, and a broadcast receiver wrapping the same web view is registered for one
 * message action. Shared runtime state lives in RunningObj and AppConfigManager, which are written
 * to and read back from the instance-state bundle. A notification link either loads at once from
 * onNewIntent or waits in mNotificationUrl until a page finishes and the main thread goes idle. A
 * file-chooser request from the page stores its callback and launches a content picker after a
 * permission request, and the result launcher answers that callback and then clears it.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.app.Constants
import cn.com.garrolix.oneapps.appupdate.AppUpdateHelper
import cn.com.garrolix.oneapps.common.appconfig.AppConfig
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.Corp
import cn.com.garrolix.oneapps.common.network.model.Environment
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.model.UserInfo
import cn.com.garrolix.oneapps.common.network.token.TokenModel
import cn.com.garrolix.oneapps.common.permission.PermissionUtils
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.FileUtils
import cn.com.garrolix.oneapps.common.util.LogUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.StringUtils
import cn.com.garrolix.oneapps.corelib.voice.VoicePlayer
import cn.com.garrolix.oneapps.corelib.voice.VoiceRecorder
import cn.com.garrolix.oneapps.corelib.widget.Navbar
import cn.com.garrolix.oneapps.corp.CorpService
import cn.com.garrolix.oneapps.db.AppMediaHelper
import cn.com.garrolix.oneapps.jsbridge.BackToHomeHandler
import cn.com.garrolix.oneapps.jsbridge.ChooseImageHandler
import cn.com.garrolix.oneapps.jsbridge.DeleteFileHandler
import cn.com.garrolix.oneapps.jsbridge.DownloadFileHandler
import cn.com.garrolix.oneapps.jsbridge.FileHandler
import cn.com.garrolix.oneapps.jsbridge.GetAccessTokenHandler
import cn.com.garrolix.oneapps.jsbridge.GetDeviceInfoHandler
import cn.com.garrolix.oneapps.jsbridge.GetLocationHandler
import cn.com.garrolix.oneapps.jsbridge.GetUserInfoHandler
import cn.com.garrolix.oneapps.jsbridge.HideNavigationHandler
import cn.com.garrolix.oneapps.jsbridge.JsBridgeMessageReceiver
import cn.com.garrolix.oneapps.jsbridge.LanguageHandler
import cn.com.garrolix.oneapps.jsbridge.MakePhoneCallHandler
import cn.com.garrolix.oneapps.jsbridge.OfflineHandler
import cn.com.garrolix.oneapps.jsbridge.OpenSettingHandler
import cn.com.garrolix.oneapps.jsbridge.OpenThirdAppHandler
import cn.com.garrolix.oneapps.jsbridge.PauseVoiceHandler
import cn.com.garrolix.oneapps.jsbridge.PlayVoiceHandler
import cn.com.garrolix.oneapps.jsbridge.PreviewImageHandler
import cn.com.garrolix.oneapps.jsbridge.ProgressHandler
import cn.com.garrolix.oneapps.jsbridge.ScanBusinessCardHandler
import cn.com.garrolix.oneapps.jsbridge.ScanQRCodeHandler
import cn.com.garrolix.oneapps.jsbridge.ShowNavigationHandler
import cn.com.garrolix.oneapps.jsbridge.SignHandler
import cn.com.garrolix.oneapps.jsbridge.StartRecordHandler
import cn.com.garrolix.oneapps.jsbridge.StopRecordHandler
import cn.com.garrolix.oneapps.jsbridge.StopVoiceHandler
import cn.com.garrolix.oneapps.jsbridge.SyncFilesHandler
import cn.com.garrolix.oneapps.jsbridge.ToastHandler
import cn.com.garrolix.oneapps.jsbridge.UploadFileHandler
import cn.com.garrolix.oneapps.jsbridge.UploadImageHandler
import cn.com.garrolix.oneapps.jsbridge.UploadVoiceHandler
import cn.com.garrolix.oneapps.jsbridge.VideoHandler
import cn.com.garrolix.oneapps.push.RTNotificationExtra
import cn.com.garrolix.oneapps.webview.BridgeWebViewClient
import cn.com.garrolix.oneapps.webview.OneWebView2
import cn.com.garrolix.oneapps.webview.view.IWebView
import cn.com.garrolix.oneapps.webview.webkit.RtConsoleMessage
import cn.com.garrolix.oneapps.webview.webkit.RtValueCallback
import cn.com.garrolix.oneapps.webview.webkit.RtWebChromeClient
import cn.com.garrolix.oneapps.webview.webkit.RtWebResourceRequest
import cn.com.garrolix.oneapps.webview.webkit.RtWebResourceResponse
import cn.com.garrolix.oneapps.widget.LoadingDialog
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {
    /**
     * Shown when the home URL starts loading, dismissed in onPageFinished, and cancelled in
     * onDestroy if it is still showing.
     */
    private lateinit var mLoadingDialog: LoadingDialog
    /**
     * Stays null until registerReceivers runs, and onDestroy unregisters it only when it is set.
     */
    private var mReceiver: JsBridgeMessageReceiver? = null

    private lateinit var mNavbar: Navbar

    /**
     * One callback per chooser entry point; onReceiveFile answers whichever is set and then clears
     * both, so each callback gets at most one answer.
     */
    private var mUploadMsg: RtValueCallback<Uri>? = null
    private var mUploadMsgAboveL: RtValueCallback<Array<Uri>>? = null

    private lateinit var mErrorView: View
    private lateinit var mErrorText: TextView
    private lateinit var mReloadButton: Button

    /**
     * Set by a back-to-home intent and read in the next onPageFinished, which always resets it,
     * whether or not that page was the home page.
     */
    private var isBackToHomeAction = false
    private lateinit var mWebView: OneWebView2

    /**
     * initView must run first, because the receiver wraps mWebView and go2NotificationPage touches
     * mErrorView, and initView creates both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()

        registerReceivers()
        checkNotification()
        updateJPushSound()
        checkAppUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys used here must match the ones read back in onRestoreInstanceState, so that the
        // static holders can be refilled after the activity is recreated.
        outState.putSerializable("environment", RunningObj.environment)
        outState.putSerializable("corp", RunningObj.corp)
        outState.putSerializable("user", RunningObj.user)
        outState.putSerializable("bizAccessToken", RunningObj.bizToken)
        outState.putSerializable("appConfig", AppConfigManager.getConfig())

        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Android calls this after onCreate, so initView has already worked out the home URL
        // before these values come back; getHomeUrl covers a null environment by initializing from
        // local data.
        RunningObj.environment = savedInstanceState.getSerializable("environment") as Environment?
        RunningObj.corp = savedInstanceState.getSerializable("corp") as Corp?
        RunningObj.user = savedInstanceState.getSerializable("user") as UserInfo?
        RunningObj.bizToken = savedInstanceState.getSerializable("bizAccessToken") as TokenModel?
        AppConfigManager.setAppConfig(savedInstanceState.getSerializable("appConfig") as AppConfig?)

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // 处理推送和点击切换应用的事件
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra(Constants.KEY_RT_INTENT_ACTION))) {
            // An intent without an action string changes nothing.
            return
        }

        // Any other action value falls through with no effect.
        when (intent.getStringExtra(Constants.KEY_RT_INTENT_ACTION)) {
            Constants.ACTION_BACK_TO_HOME -> {
                // The flag is set before loading so that onPageFinished can clear history once the
                // home page arrives; if the environment or homeUrl is null, nothing loads, but the
                // flag stays set until the next page finishes.
                isBackToHomeAction = true
                RunningObj.environment?.homeUrl?.let { mWebView.loadUrl(it) }
            }

            Constants.ACTION_DIRECT_TO_NOTIFICATION -> {
                // Passing false loads the link immediately instead of deferring it.
                go2NotificationPage(intent.getStringExtra(Constants.KEY_NOTIFICATION_MESSAGE), false)
            }
        }
    }

    private fun initView() {
        mNavbar = findViewById(R.id.navbar)

        mErrorView = findViewById(R.id.error_view)
        mErrorText = findViewById(R.id.error_text)
        mReloadButton = findViewById(R.id.btn_reload)
        // The error overlay is hidden before reloading; if the reload fails again, onReceivedError
        // shows it again.
        mReloadButton.setOnClickListener {
            mErrorView.visibility = View.GONE
            mWebView.reload()
        }

        initWebView()
        initLoadingDialog()

        // The first page starts from an empty cache and an empty back stack, so canGoBack is false
        // on it.
        mWebView.clearCache(true)
        mWebView.clearHistory()

        val homeUrl = getHomeUrl()
        LogUtils.v("homeUrl: $homeUrl")
        // An empty or null home URL sends the user to login; finish() takes this activity off the
        // stack, so Back from login does not return here.
        if (TextUtils.isEmpty(homeUrl)) {
            gotoLoginActivity()
        } else {
            // isEmpty also covers null, so the non-null assertion holds on this branch.
            mWebView.loadUrl(homeUrl!!)
            mLoadingDialog.show()
        }
    }

    private fun initWebView() {
        // The web view is created in code and added to the container filling it in both
        // directions.
        mWebView = OneWebView2(this)
        mWebView.setWebContentsDebuggingEnabled(false)
        val webViewContainer = findViewById<RelativeLayout>(R.id.web_view_container)
        webViewContainer.addView(
            mWebView.view,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Both clients are inner classes, so they can reach this activity's views and its
        // pending-notification and back-to-home state.
        mWebView.setWebChromeClient(MyWebChromeClient())
        mWebView.setWebViewClient(MyWebViewClient(mWebView))

        // Handlers are registered only after mWebView exists, and after initView has found
        // mNavbar, which the navigation handlers receive.
        registerHandlers()
    }

    /**
     * Each handler is registered under its string name. Several classes serve more than one name
     * and get a mode string equal to that name, such as LanguageHandler for getLanguage and
     * setLanguage. ChooseImageHandler gets a flag that is true only for chooseAvatar.
     */
    private fun registerHandlers() {
        val context: Context = this
        mWebView.registerHandler("getAccessToken", GetAccessTokenHandler())
        mWebView.registerHandler("getUserInfo", GetUserInfoHandler())
        mWebView.registerHandler("getLanguage", LanguageHandler(context, "getLanguage"))
        mWebView.registerHandler("setLanguage", LanguageHandler(context, "setLanguage"))

        mWebView.registerHandler("chooseImage", ChooseImageHandler(this, false))
        mWebView.registerHandler("chooseAvatar", ChooseImageHandler(this, true))
        mWebView.registerHandler("uploadImage", UploadImageHandler())
        mWebView.registerHandler("previewImage", PreviewImageHandler(context))
        mWebView.registerHandler("previewFile", FileHandler(this, "previewFile"))
        mWebView.registerHandler("getLocalFileInfo", FileHandler(this, "getLocalFileInfo"))

        mWebView.registerHandler("startRecord", StartRecordHandler(context))
        mWebView.registerHandler("stopRecord", StopRecordHandler(context))
        mWebView.registerHandler("playVoice", PlayVoiceHandler(context))
        mWebView.registerHandler("stopVoice", StopVoiceHandler())
        mWebView.registerHandler("pauseVoice", PauseVoiceHandler())
        mWebView.registerHandler("uploadVoice", UploadVoiceHandler())

        mWebView.registerHandler("getLocation", GetLocationHandler(context))
        mWebView.registerHandler("makePhoneCall", MakePhoneCallHandler(context))
        mWebView.registerHandler("scanQRCode", ScanQRCodeHandler(this))
        mWebView.registerHandler("getPhoneInformation", GetDeviceInfoHandler())
        mWebView.registerHandler("showNavigation", ShowNavigationHandler(mNavbar))
        mWebView.registerHandler("hideNavigation", HideNavigationHandler(mNavbar))
        mWebView.registerHandler("scanBusinessCard", ScanBusinessCardHandler(this))
        mWebView.registerHandler("openSetting", OpenSettingHandler(context))
        mWebView.registerHandler("openApp", OpenThirdAppHandler(context))
        mWebView.registerHandler("backHomePage", BackToHomeHandler(context))
        mWebView.registerHandler("electronicSignature", SignHandler(context))

        mWebView.registerHandler("chooseVideo", VideoHandler(this))
        mWebView.registerHandler("uploadFile", UploadFileHandler())
        mWebView.registerHandler("deleteFile", DeleteFileHandler())
        mWebView.registerHandler("downloadFile", DownloadFileHandler(this))
        mWebView.registerHandler("syncFiles", SyncFilesHandler(this))

        mWebView.registerHandler("shortToast", ToastHandler(context, "shortToast"))
        mWebView.registerHandler("longToast", ToastHandler(context, "longToast"))
        mWebView.registerHandler("showProgress", ProgressHandler(context, "showProgress"))
        mWebView.registerHandler("closeProgress", ProgressHandler(context, "closeProgress"))

        // Eight names all map to OfflineHandler instances, and each instance is told the name it
        // serves.
        mWebView.registerHandler("executeCommand", OfflineHandler(context, "executeCommand"))
        mWebView.registerHandler("executeQuery", OfflineHandler(context, "executeQuery"))
        mWebView.registerHandler("executeNonQuery", OfflineHandler(context, "executeNonQuery"))
        mWebView.registerHandler("executeInsert", OfflineHandler(context, "executeInsert"))
        mWebView.registerHandler("executeScalar", OfflineHandler(context, "executeScalar"))
        mWebView.registerHandler(
            "confirmSyncOfflineDataDialog",
            OfflineHandler(context, "confirmSyncOfflineDataDialog")
        )
        mWebView.registerHandler(
            "getLastSyncOfflineDataTime",
            OfflineHandler(context, "getLastSyncOfflineDataTime")
        )
        mWebView.registerHandler(
            "setLastSyncOfflineDataTime",
            OfflineHandler(context, "setLastSyncOfflineDataTime")
        )
    }

    private fun initLoadingDialog() {
        mLoadingDialog = LoadingDialog(this, R.style.LoadingDialog)
        val window = mLoadingDialog.window!!
        window.attributes = window.attributes
        window.setGravity(Gravity.CENTER)
    }

    /**
     * True only when an environment exists and its loginType equals 2.
     */
    private val isCrmOnline: Boolean
        get() = RunningObj.environment != null && RunningObj.environment.loginType == 2

    /**
     * Returns null for a missing environment or an empty url; setLocalStorage concatenates this
     * value, so in that case the stored item is the text "null".
     */
    private val environmentUrl: String?
        get() = if (RunningObj.environment == null || TextUtils.isEmpty(RunningObj.environment.url)) null else RunningObj.environment.url

    /**
     * Falls back to ApiConstants.HOME_URL_DEFAULT when there is no environment or its homeUrl is
     * empty.
     */
    private val onlineHomeUrl: String
        get() = if (RunningObj.environment == null || TextUtils.isEmpty(RunningObj.environment.homeUrl)) {
            ApiConstants.HOME_URL_DEFAULT
        } else {
            RunningObj.environment.homeUrl
        }

    /**
     * Offline mode or CRM-online mode gives a local H5 URL built from a string resource; otherwise
     * the environment's homeUrl is returned. For example, an online homeUrl of "vue@index" becomes
     * "index" and is formatted with the CRM H5 dir into offline_vue_home_url. In offline mode the
     * dir and url are replaced, but the vue choice still follows the original prefix.
     */
    private fun getHomeUrl(): String? {
        if (RunningObj.environment == null) {
            // When nothing is held in memory, CorpService is asked to initialize from local data
            // before the environment is read below.
            val service = CorpService(this)
            service.initializeByLocal()
        }

        val isOfflineMode = intent.getBooleanExtra(Constants.IS_OFFLINE_MODE, false)
        // The offline flag is written to AppSP on every call and defaults to false when the extra
        // is missing.
        AppSP.setIsOfflineMode(isOfflineMode)

        return if (isOfflineMode || isCrmOnline) {
            var url = onlineHomeUrl
            val isVueH5 = url.startsWith("vue@")
            if (isVueH5) {
                // substring(4) removes exactly the four characters of the "vue@" prefix.
                url = url.substring(4)
            }

            var h5TargetDir: String? = PathUtils.getCrmH5Dir(this)
            if (isOfflineMode) {
                h5TargetDir = PathUtils.getOfflineH5Dir(this)
                url = ApiConstants.HOME_URL_DEFAULT
            }

            if (isVueH5) {
                resources.getString(R.string.offline_vue_home_url, h5TargetDir, url)
            } else {
                resources.getString(R.string.offline_home_url, h5TargetDir, url)
            }
        } else {
            // This may be null or empty, and initView treats either as a reason to go to login.
            if (RunningObj.environment == null) null else RunningObj.environment.homeUrl
        }
    }

    private fun registerReceivers() {
        // The receiver holds the web view so it can act on it. On API 33 and above,
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to it.
        val receiver = JsBridgeMessageReceiver(mWebView)
        mReceiver = receiver
        // androidx.core 1.5.0 has no ContextCompat.registerReceiver
        val filter = IntentFilter("cn.com.garrolix.jsbridge.RECEIVE_MESSAGE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
    }

    /**
     * With page history, Back goes back inside the web view; without it, the task moves to the
     * background instead of finishing, so the activity and its page stay alive.
     */
    override fun onBackPressed() {
        if (!mWebView.canGoBack()) {
            moveTaskToBack(false)
        } else {
            navigateBack(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        mWebView.destroy()
        // The receiver is unregistered only if registerReceivers ran.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver)
        }

        // The dialog is cancelled only if it is still up when the activity is destroyed.
        if (mLoadingDialog.isShowing) {
            mLoadingDialog.cancel()
        }
    }

    fun navigateBack(v: View?) {
        mWebView.goBack()

        // 清空声音录制、播放的资源
        VoiceRecorder.reset()
        VoicePlayer.reset()
    }

    /**
     * 接收选择的文件
     */
    private fun onReceiveFile(uri: Uri?) {
        // A cancelled pick still answers any pending callback with null, so the page's file
        // request ends instead of staying open.
        if (uri == null) {
            if (mUploadMsgAboveL != null) {
                mUploadMsgAboveL!!.onReceiveValue(null)
            }
            if (mUploadMsg != null) {
                mUploadMsg!!.onReceiveValue(null)
            }
        } else {
            if (mUploadMsgAboveL != null) {
                mUploadMsgAboveL!!.onReceiveValue(arrayOf(uri))
            }
            if (mUploadMsg != null) {
                mUploadMsg!!.onReceiveValue(uri)
            }
        }
        // Both fields are cleared so that a later pick cannot answer a callback that was already
        // used.
        mUploadMsgAboveL = null
        mUploadMsg = null
    }

    private fun gotoLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    inner class MyWebViewClient(webView: OneWebView2?) : BridgeWebViewClient(webView) {
        /**
         * Shows the error overlay; code -1 gets the localized unknown-host text, and every other
         * code gets a fixed English message.
         */
        override fun onReceivedError(view: IWebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            mErrorView.visibility = View.VISIBLE
            val text: String = if (errorCode == -1) {
                // -1	Generic error.
                getString(R.string.tips_error_network_unknown_host)
            } else {
                "Sorry! Something went wrong"
            }
            mErrorText.text = text
        }

        override fun shouldInterceptRequest(view: IWebView?, request: RtWebResourceRequest?): RtWebResourceResponse? {
            val uri = request?.url
            if (uri != null) {
                val scheme = uri.scheme
                if (!StringUtils.isNullOrEmpty(scheme) && scheme == "appimg") {
                    val mediaId = uri.toString()
                    val stream = AppMediaHelper.getFileStreamByMediaId(mediaId)
                    if (stream != null) {
                        return RtWebResourceResponse("image/jpeg", "UTF-8", stream)
                    }
                }
                if (!StringUtils.isNullOrEmpty(scheme) && scheme == "appvideo") {
                    val mediaId = uri.toString()
                    val stream = AppMediaHelper.getFileStreamByMediaId(mediaId)
                    if (stream != null) {
                        return RtWebResourceResponse("video/mp4", "UTF-8", stream)
                    }
                }
            }

            return super.shouldInterceptRequest(view, request)
        }

        /**
         * The storage items are written at the start of every page load, so each newly loaded page
         * gets them.
         */
        override fun onPageStarted(view: IWebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            setLocalStorage()

            // 加载页面的时候，清空声音录制、播放的资源
            VoiceRecorder.reset()
            VoicePlayer.reset()
        }

        override fun onPageFinished(view: IWebView, url: String?) {
            val homeUrl = RunningObj.environment?.homeUrl
            val isHomePage = homeUrl == url || homeUrl + "/#/" == url
            if (isBackToHomeAction && isHomePage) {
                // 清空历史
                mWebView.clearHistory()
            }
            isBackToHomeAction = false

            // 更新返回按钮
            mNavbar.setCanGoBack(view.canGoBack())
            if (mLoadingDialog.isShowing) {
                mLoadingDialog.dismiss()
            }
            super.onPageFinished(view, url)

            // 等页面加载完成后，跳转待处理的通知
            Looper.getMainLooper().queue.addIdleHandler {
                if (!TextUtils.isEmpty(mNotificationUrl)) {
                    mWebView.loadUrl(mNotificationUrl)
                    mNotificationUrl = null
                }

                false
            }
        }

        /**
         * XrmBaseUrl is always written; the user items are written only in CRM-online mode with a
         * user present. Both UserId and OuterUserId get user.id, while userId, differing only in
         * case, gets partnerUserId.
         */
        private fun setLocalStorage() {
            mWebView.evaluateJavascript(
                "window.localStorage.setItem('XrmBaseUrl','" + environmentUrl + "');",
                null
            )
            if (!isCrmOnline) {
                return
            }

            if (RunningObj.user != null) {
                mWebView.evaluateJavascript(
                    "window.localStorage.setItem('UserId','" + RunningObj.user.id + "');",
                    null
                )
                mWebView.evaluateJavascript(
                    "window.localStorage.setItem('userId','" + RunningObj.user.partnerUserId + "');",
                    null
                )
                mWebView.evaluateJavascript(
                    "window.localStorage.setItem('OuterUserId','" + RunningObj.user.id + "');",
                    null
                )
                mWebView.evaluateJavascript(
                    "window.localStorage.setItem('callerId','" + RunningObj.user.callerId + "');",
                    null
                )
            }
        }
    }

    inner class MyWebChromeClient : RtWebChromeClient() {
        override fun onReceivedTitle(view: IWebView?, title: String?) {
            // Any title containing a dot, such as "index.html" or a host name, blanks the navbar
            // title; only titles without a dot are shown.
            if (title == null || title.contains("index.html") || title.contains(".")) {
                mNavbar.setTitle("")
            } else {
                mNavbar.setTitle(title)
            }
        }

        override fun onConsoleMessage(consoleMessage: RtConsoleMessage?): Boolean {
            return super.onConsoleMessage(consoleMessage)
        }

        /**
         * This is the single-Uri chooser entry point; its callback is answered by onReceiveFile
         * with one Uri.
         */
        override fun openFileChooser(uploadMsg: RtValueCallback<Uri>?, acceptType: String?, capture: String?) {
            mUploadMsg = uploadMsg
            openFileChooser()
        }

        /**
         * Returning true tells the web view that this code will answer the callback later, through
         * onReceiveFile.
         */
        override fun onShowFileChooser(
            webView: IWebView?, valueCallback: RtValueCallback<Array<Uri>>?
        ): Boolean {
            mUploadMsgAboveL = valueCallback
            openFileChooser()
            return true
        }

        private fun openFileChooser() {
            // The picker opens only from the permission callback; it accepts any MIME type and
            // only openable content.
            PermissionUtils.requestReadExternalStoragePermission(this@MainActivity) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                mLauncher.launch(intent)
            }
        }
    }

    /**
     * Set only by a deferred go2NotificationPage call and consumed by the idle handler added in
     * onPageFinished.
     */
    private var mNotificationUrl: String? = null
    private fun checkNotification() {
        // Launch-time notification data arrives inside a bundle extra; without that bundle,
        // nothing happens.
        val bundle = intent.getBundleExtra(Constants.EXTRA_BUNDLE) ?: return

        if (Constants.ACTION_DIRECT_TO_NOTIFICATION == bundle.getString(Constants.KEY_RT_INTENT_ACTION)) {
            // Passing true defers the load, because initView has just started loading the home
            // page.
            go2NotificationPage(bundle.getString(Constants.KEY_NOTIFICATION_MESSAGE), true)
        }
    }

    private fun go2NotificationPage(message: String?, lazyLoad: Boolean) {
        if (TextUtils.isEmpty(message)) {
            return
        }

        // The extra null check also covers a message that is the JSON literal null, which Gson
        // maps to null.
        val extra = Gson().fromJson(message, RTNotificationExtra::class.java)
        if (extra != null && !TextUtils.isEmpty(extra.link) && RunningObj.environment != null && !TextUtils.isEmpty(
                RunningObj.environment.homeUrl
            )
        ) {
            var url = RunningObj.environment.homeUrl
            if (!url.contains("#")) {
                url += File.separator + "#"
            }

            val suffixUrl = url.substring(0, url.indexOf("#") + 1)
            val notificationUrl = if (extra.link.startsWith(File.separator)) {
                extra.link
            } else {
                File.separator + extra.link
            }

            if (lazyLoad) {
                mNotificationUrl = suffixUrl + notificationUrl
            } else {
                mWebView.loadUrl(suffixUrl + notificationUrl)
            }

            // A new page is being requested, so any earlier error overlay is hidden.
            if (mErrorView.visibility == View.VISIBLE) {
                mErrorView.visibility = View.GONE
            }
        }
    }

    private fun updateJPushSound() {
        // The sound list is fetched once, when this thread's queue is idle; returning false
        // removes the handler, and any throwable is passed to processException.
        Looper.myQueue().addIdleHandler {
            try {
                GarrolixApi.getNotificationSounds()
            } catch (throwable: Throwable) {
                processException(throwable)
            }

            false
        }
    }

    private fun checkAppUpdate() {
        // The extra defaults to true, so only an explicit false skips the check; lifecycleScope
        // cancels the coroutine when the activity is destroyed.
        lifecycleScope.launch {
            if (intent.getBooleanExtra(Constants.CHECK_APP_UPDATE, true)) {
                AppUpdateHelper.checkAppUpdate(this@MainActivity)
            }
        }
    }

    /**
     * The launcher is registered in a property initializer, before onCreate, which the Activity
     * Result API requires.
     */
    var mLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != RESULT_OK) {
            onReceiveFile(null)
            return@registerForActivityResult
        }

        val data = result.data
        if (data != null && data.data != null) {
            var uri = data.data
            // Media-store file URIs are resolved to a real path and wrapped again through
            // FileProvider, whose authority is the package name plus ".provider" (for example
            // "com.x" gives "com.x.provider"); other URIs pass through unchanged.
            if (uri.toString().contains("content://media/external/file")) {
                val realPathFromURI = FileUtils.getRealPathFromURI(uri)
                uri = FileProvider.getUriForFile(
                    this,
                    AppUtils.getPackageName(this) + ".provider",
                    File(realPathFromURI)
                )
            }
            onReceiveFile(uri)
        } else {
            onReceiveFile(null)
        }
    }
}
