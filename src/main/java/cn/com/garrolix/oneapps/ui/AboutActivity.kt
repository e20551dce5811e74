/*
 * Shows the app version and loads a product introduction page into a web view that is built at
 * runtime. onCreate sets up the views and a loading popup. When a network is available, it posts
 * the popup's show and starts a coroutine in which loadContentUrl asks GarrolixApi for the page
 * address; otherwise it only shows a toast. A finished page, an empty result or an exception each
 * dismisses the popup. onDestroy releases the web view.
 */
package cn.com.garrolix.oneapps.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.BaseURL
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.FileIOUtils
import cn.com.garrolix.oneapps.common.util.NetworkUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.ToastUtils
import cn.com.garrolix.oneapps.webview.WebViewManager
import cn.com.garrolix.oneapps.webview.view.IWebView
import cn.com.garrolix.oneapps.webview.webkit.RtWebSettings
import cn.com.garrolix.oneapps.webview.webkit.RtWebViewClient
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView

/**
 * about activity: shows the app version and the product introduction page
 *
 */
class AboutActivity : BaseActivity() {

    private lateinit var mVersionNameTv: TextView
    private lateinit var mAboutContentTv: TextView
    private lateinit var mWebView: IWebView
    private lateinit var mWebViewContainer: RelativeLayout
    private lateinit var mLoadingPopup: LoadingPopupView
    /**
     * Assigned only in loadContent; being lateinit, reading it before that throws.
     */
    private lateinit var mHtmlPath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initView()
        mLoadingPopup = createLoadingPop()
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Show is posted to the web view's queue, as dismissLoading posts dismiss, so the two
            // run in the order they were requested.
            mWebView.view.post { mLoadingPopup.show() }
            // The block starts once the lifecycle is at least CREATED, and lifecycleScope cancels
            // it when the activity is destroyed.
            lifecycleScope.launchWhenCreated { loadContentUrl() }
        } else {
            toast(getString(R.string.tips_error_network_unknown_host))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mWebView.destroy()
    }

    private fun initView() {
        // This must come first, because the layout steps below and the posts in onCreate all use
        // mWebView.view.
        mWebView = WebViewManager.makeWebView(this)
        mVersionNameTv = findViewById(R.id.version_name)
        // A version name of "1.2" gives "Version: 1.2".
        mVersionNameTv.text = String.format("Version: %s", AppUtils.getAppVersionName(this))
        mAboutContentTv = findViewById(R.id.about_content_tv)
        mWebViewContainer = findViewById(R.id.web_view_container)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mWebView.view.layoutParams = params
        mWebViewContainer.addView(mWebView.view)
        mWebView.setVerticalScrollBarEnabled(false)
        val settings: RtWebSettings = mWebView.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
        // File access lets the web view open the file: address that loadContent builds.
        settings.setAllowFileAccess(true)
        settings.setAppCacheEnabled(true)
        settings.setDatabaseEnabled(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        mWebView.setWebViewClient(object : RtWebViewClient() {
            // On success this is where the loading popup is dismissed, once the page has finished.
            override fun onPageFinished(webView: IWebView, s: String) {
                super.onPageFinished(webView, s)
                dismissLoading()
            }
        })
    }

    private suspend fun loadContentUrl() {
        try {
            val url = GarrolixApi.getProductIntroduction()
            // TextUtils.isEmpty treats null and "" alike, so both take the else branch.
            if (!TextUtils.isEmpty(url)) {
                url?.let {
                    // relative paths are resolved against the API base URL
                    if (!it.startsWith("http"))
                        mWebView.loadUrl(
                            cn.com.garrolix.oneapps.common.network.util.NetworkUtils.combine(
                                BaseURL.getApiURL(),
                                it
                            )
                        )
                    else
                        mWebView.loadUrl(it)
                }
                // The container becomes visible before the page has finished, while the popup is
                // still showing.
                mWebViewContainer.visibility = View.VISIBLE
            } else {
                dismissLoading()
                toast()
            }
            Log.d(TAG, "---about url--->${url}")
        } catch (throwable: Throwable) {
            dismissLoading()
            processException(throwable)
        }
    }

    private suspend fun loadContent() {
        try {
            // Each call writes to the same about.html in the cache directory, replacing the
            // previous file.
            mHtmlPath = PathUtils.getCacheDir(this).absolutePath + "/about.html"
            val data = GarrolixApi.getProductIntroduction()
            if (!TextUtils.isEmpty(data)) {
                FileIOUtils.writeFileFromString(mHtmlPath, data)
                // The result has the form "file:/…/cache/about.html", built from the absolute
                // path.
                mWebView.loadUrl("file:$mHtmlPath")
                mWebViewContainer.visibility = View.VISIBLE
            } else {
                dismissLoading()
                toast()
            }
            Log.d(TAG, "---html content--->${data}")
        } catch (throwable: Throwable) {
            dismissLoading()
            processException(throwable)
        }
    }

    private fun createLoadingPop(): LoadingPopupView {
        return XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .isLightNavigationBar(true)
            .isViewMode(true)
            .asLoading(getString(R.string.loading))
    }

    private fun dismissLoading() {
        // Posted like the show, so a failure that comes first cannot leave the popup showing.
        mWebView.view.post { mLoadingPopup.dismiss() }
    }

    /**
     * Takes no argument and shows the generic load-failed text; the overload below shows a
     * caller-supplied message.
     */
    private fun toast() {
        ToastUtils.shortToast(this, getString(R.string.load_failed))
    }

    private fun toast(msg: String) {
        ToastUtils.shortToast(this, msg)
    }

    companion object {
        private const val TAG = "AboutActivity"
    }

}
