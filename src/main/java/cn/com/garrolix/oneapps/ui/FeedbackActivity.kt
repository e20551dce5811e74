/*
 * Shows the web page named by the HtmlActivity.EXTRA_URL extra in a WebView built by
 * WebViewManager. The page title is mirrored into the navbar, and a loading popup stays up until
 * onPageFinished. The page is loaded only when NetworkUtils reports a connection; otherwise a
 * toast appears and the view stays empty.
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

/**
 * 意见反馈页面：显示 extra.url 指向的反馈网页
 */
class FeedbackActivity : BaseActivity() {

    private lateinit var mWebView: IWebView
    private lateinit var mLoadingPopup: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        val navbar = findViewById<Navbar>(R.id.navbar)
        mWebView = WebViewManager.makeWebView(this)
        mWebView.view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<RelativeLayout>(R.id.web_view_container).addView(mWebView.view)
        mWebView.settings.setDatabaseEnabled(true)
        mWebView.setWebChromeClient(object : RtWebChromeClient() {
            override fun onReceivedTitle(view: IWebView, title: String) {
                navbar.setTitle(title)
            }
        })
        mWebView.setWebViewClient(object : RtWebViewClient() {
            override fun onPageFinished(view: IWebView, url: String) {
                // mLoadingPopup is assigned further down but before loadUrl, so it is initialized
                // by the time this callback can fire.
                mLoadingPopup.dismiss()
            }
        })
        mLoadingPopup = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .asLoading(getString(R.string.loading))
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Shown through post, so it runs on a later pass of the main looper rather than inside
            // onCreate.
            mWebView.view.post { mLoadingPopup.show() }
            mWebView.loadUrl(intent.getStringExtra(HtmlActivity.EXTRA_URL))
        } else {
            ToastUtils.shortToast(this, getString(R.string.tips_error_network_unknown_host))
        }
    }

    override fun onDestroy() {
        // Destroys the WebView before the activity finishes tearing down, releasing its page and
        // resources.
        mWebView.destroy()
        super.onDestroy()
    }
}
