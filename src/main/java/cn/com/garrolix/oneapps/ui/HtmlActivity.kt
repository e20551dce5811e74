/*
 * Shows the page named by the EXTRA_URL intent extra in a web view built by WebViewManager, under
 * a Navbar that displays the page title. initView must run first because it creates mWebView and
 * registers its clients. onCreate then shows a loading popup and loads the URL only when the
 * network is available; otherwise it shows a toast and loads nothing. The popup is dismissed from
 * onPageFinished, and the web view is destroyed in onDestroy.
 */
package cn.com.garrolix.oneapps.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.util.NetworkUtils
import cn.com.garrolix.oneapps.common.util.ToastUtils
import cn.com.garrolix.oneapps.corelib.widget.Navbar
import cn.com.garrolix.oneapps.webview.WebViewManager
import cn.com.garrolix.oneapps.webview.view.IWebView
import cn.com.garrolix.oneapps.webview.webkit.RtWebChromeClient
import cn.com.garrolix.oneapps.webview.webkit.RtWebViewClient
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView

class HtmlActivity : BaseActivity() {

    private lateinit var mWebView: IWebView
    private lateinit var mNavbar: Navbar
    private lateinit var mLoadingPopup: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        initView()

        mLoadingPopup = createLoadingPop()
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Showing the popup is deferred through post on the web view instead of happening
            // directly inside onCreate.
            mWebView.getView().post { mLoadingPopup.show() }
            // A missing extra makes getStringExtra return null, and that null is passed to
            // loadUrl.
            mWebView.loadUrl(intent.getStringExtra(EXTRA_URL))
        } else {
            ToastUtils.shortToast(this, getString(R.string.tips_error_network_unknown_host))
        }
    }

    private fun initView() {
        mWebView = WebViewManager.makeWebView(this)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        mWebView.getView().layoutParams = params

        val container = findViewById<RelativeLayout>(R.id.web_view_container)
        // The web view is added in code because WebViewManager creates it, so the layout only
        // provides the container.
        container.addView(mWebView.getView())
        mNavbar = findViewById(R.id.navbar)

        mWebView.setWebChromeClient(object : RtWebChromeClient() {
            override fun onReceivedTitle(view: IWebView, title: String) {
                super.onReceivedTitle(view, title)
                mNavbar.setTitle(title)
                // The title "Portal" is blanked right after being set, so that page shows no
                // title.
                if ("Portal" == title) {
                    mNavbar.setTitle("")
                }
            }
        })

        // The cache is cleared on every creation, before settings are applied, so each opening
        // starts without cached content.
        mWebView.clearCache(true)
        mWebView.getSettings().apply {
            setJavaScriptEnabled(true)             // 激活JavaScript
            setDomStorageEnabled(true)             // HTML5 DOM存储功能
            // 8L * 1024 * 1024 = 8,388,608 bytes, that is 8 MB; the Long literal keeps the product
            // in Long.
            setAppCacheMaxSize(8L * 1024 * 1024)
            setAllowFileAccess(true)
            setAppCacheEnabled(true)
            setDatabaseEnabled(true)
            setJavaScriptCanOpenWindowsAutomatically(true)
        }

        mWebView.setWebViewClient(object : RtWebViewClient() {
            override fun onPageFinished(view: IWebView, s: String) {
                super.onPageFinished(view, s)
                // This is the only place the loading popup is dismissed.
                dismissLoading()
            }
        })
    }

    override fun onDestroy() {
        mWebView.destroy()
        super.onDestroy()
    }

    private fun createLoadingPop(): LoadingPopupView {
        return XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .isLightNavigationBar(true)
            .isViewMode(true)
            .asLoading(getString(R.string.loading))
    }

    private fun dismissLoading() {
        mLoadingPopup.dismiss()
    }

    companion object {
        /**
         * The key callers use to pass the page address to this activity.
         */
        const val EXTRA_URL = "extra.url"
    }
}
