/*
 * Drives the login screen. initView fills the fields from UserPreferences and AppSP and wires the
 * buttons; login, requestVerifyCode and offlineLogin each start with checkInput, which also
 * records privacy consent. An online login gets a token, then the user info, saves the session and
 * credentials, sets the push alias, may download a CRM H5 update, and opens MainActivity. An
 * offline login only compares the typed credentials with the saved ones. gotoMainActivity tells
 * MainActivity not to repeat the update check and forwards EXTRA_BUNDLE.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.app.Constants
import cn.com.garrolix.oneapps.app.SDKInitializer
import cn.com.garrolix.oneapps.appupdate.AppUpdateHelper
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.BaseURL
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.token.TokenManager
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.UserPreferences
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.ToastUtils
import cn.com.garrolix.oneapps.common.util.Utils
import cn.com.garrolix.oneapps.common.widget.dialog.DownloadDialog
import cn.com.garrolix.oneapps.corelib.utils.UrlUtils
import cn.jpush.android.api.JPushInterface
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录：用户名密码、记住密码、隐私协议同意、二次认证验证码、离线登录
 */
class LoginActivity : BaseActivity() {
    /**
     * 二次认证的有效期，有效期内 Splash 自动登录时刷新 token
     */
    private val MFA_VALID_MILLISECONDS = 7 * 24 * 3600 * 1000L

    private lateinit var userNameView: EditText
    private lateinit var passwordView: EditText
    private lateinit var verifyCodeView: EditText
    private lateinit var rememberPasswordView: CheckBox
    private lateinit var privacyAgreedView: CheckBox
    private lateinit var mLoadingPopup: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
        mLoadingPopup = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .asLoading(getString(R.string.loading))

        // Checks for an app update unless the caller passed false; MainActivity receives false
        // from gotoMainActivity, so each launch checks only once.
        if (intent.getBooleanExtra(Constants.CHECK_APP_UPDATE, true)) {
            lifecycleScope.launch {
                AppUpdateHelper.checkAppUpdate(this@LoginActivity)
            }
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.corp_name).text = RunningObj.corp?.name
        userNameView = findViewById(R.id.user_name)
        passwordView = findViewById(R.id.password)
        verifyCodeView = findViewById(R.id.verify_code)
        rememberPasswordView = findViewById(R.id.remember_password)
        privacyAgreedView = findViewById(R.id.privacy_agreed)

        // Saved values pass through Utils.xorEncrypt on read, just as login passed them through it
        // when saving.
        userNameView.setText(Utils.xorEncrypt(UserPreferences.getUsername(this)))
        rememberPasswordView.isChecked = UserPreferences.isRememberPassword(this)
        // The username is always prefilled; the password only when the remember flag is on.
        if (rememberPasswordView.isChecked) {
            passwordView.setText(Utils.xorEncrypt(UserPreferences.getPassword(this)))
        }
        privacyAgreedView.isChecked = AppSP.isPrivacyAgreed(this)

        // Hidden when RunningObj.environment is null or enableMFA is not true.
        findViewById<View>(R.id.verify_code_layout).visibility =
            if (isMFAEnabled()) View.VISIBLE else View.GONE
        val offlineLoginButton = findViewById<View>(R.id.btn_offline_login)
        offlineLoginButton.visibility =
            if (intent.getBooleanExtra("canGotoOfflineLogin", false)) View.VISIBLE else View.GONE

        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
        offlineLoginButton.setOnClickListener { offlineLogin() }
        findViewById<View>(R.id.btn_get_verify_code).setOnClickListener { requestVerifyCode() }
        addClickableLink(findViewById(R.id.user_agreement_and_privacy_policy))
    }

    private fun isMFAEnabled(): Boolean = RunningObj.environment?.enableMFA == true

    private fun userName(): String = userNameView.text.toString().trim()

    private fun password(): String = passwordView.text.toString()

    /**
     * 检查输入和隐私协议；首次同意时保存并初始化第三方SDK
     */
    private fun checkInput(): Boolean {
        // Checks run in order and only the first failure is shown: with an empty username and an
        // unchecked privacy box, only the username tip appears. 0 means no error, because Android
        // resource IDs are never 0.
        val tip = when {
            userName().isEmpty() -> R.string.tips_user_name_empty
            password().isEmpty() -> R.string.tips_password_empty
            !privacyAgreedView.isChecked -> R.string.tips_privacy_not_agreed
            else -> 0
        }
        if (tip != 0) {
            ToastUtils.shortToast(this, tip)
            return false
        }
        // Only the first successful check saves consent and runs SDKInitializer; once the flag is
        // saved, later calls skip this block.
        if (!AppSP.isPrivacyAgreed(this)) {
            AppSP.setPrivacyAgreed(this, true)
            SDKInitializer.init(applicationContext)
        }
        return true
    }

    private fun requestVerifyCode() {
        // A code request needs the same username, password and consent as a login.
        if (!checkInput()) {
            return
        }
        lifecycleScope.launch {
            try {
                GarrolixApi.requestVerifyCode(userName(), password())
                ToastUtils.shortToast(this@LoginActivity, R.string.tips_verify_code_sent)
            } catch (t: Throwable) {
                processException(t)
            }
        }
    }

    private fun login() {
        if (!checkInput()) {
            return
        }
        val mfa = isMFAEnabled()
        // Without MFA the code is null, and the API calls below receive null for it.
        val verifyCode = if (mfa) verifyCodeView.text.toString().trim() else null
        if (mfa && verifyCode.isNullOrEmpty()) {
            ToastUtils.shortToast(this, R.string.tips_verify_code_empty)
            return
        }

        // Read before launching, so the requests use the text as it was when the button was
        // tapped.
        val userName = userName()
        val password = password()
        mLoadingPopup.show()
        lifecycleScope.launch {
            var progressDialog: DownloadDialog? = null
            try {
                // Each step below runs only if the one before it succeeded. Any exception skips
                // the rest, navigation included, and goes to processException.
                val token = GarrolixApi.login(userName, password, verifyCode)
                // Stores an expiry, not the login time: a login at time T writes T + 604,800,000
                // ms, which is seven days later.
                if (mfa) {
                    // Splash 读取：当前时间不超过该时间戳时免验证码
                    AppSP.setLastMFALoginTimeStamp(System.currentTimeMillis() + MFA_VALID_MILLISECONDS)
                }
                TokenManager.saveBizToken(token)
                TokenManager.startRefreshBizToken(handler)

                val user = GarrolixApi.getUserInfo(userName, password, verifyCode)
                RunningObj.user = user

                // Credentials are saved on every successful online login. The remember flag only
                // controls whether initView prefills the password, and offlineLogin compares
                // against these values either way.
                UserPreferences.setLogout(this@LoginActivity, false)
                UserPreferences.setUsername(this@LoginActivity, Utils.xorEncrypt(userName))
                UserPreferences.setPassword(this@LoginActivity, Utils.xorEncrypt(password))
                UserPreferences.setRememberPassword(this@LoginActivity, rememberPasswordView.isChecked)

                // 推送别名
                JPushInterface.setAlias(applicationContext, 0, user.id)

                // 如果是crm联机，则在登录时检查更新
                if (RunningObj.environment?.loginType == 2) {
                    // Runs only when loginType is 2; a null result skips the download.
                    val crmH5Version = GarrolixApi.checkCrmH5Update()
                    if (crmH5Version != null) {
                        progressDialog = DownloadDialog(this@LoginActivity, R.style.DownloadDialog)
                        progressDialog.showDialog()
                        // The download runs on the IO dispatcher, and each progress report
                        // launches a Main coroutine to update the dialog. withContext does not
                        // return until those child launches finish.
                        withContext(Dispatchers.IO) {
                            GarrolixApi.downloadCrmH5(crmH5Version) { percent, _ ->
                                launch(Dispatchers.Main) {
                                    // progressDialog is a var captured by the lambda, so the ?.
                                    // calls are needed even though it was just assigned.
                                    progressDialog?.setProgress(percent)
                                    progressDialog?.setMessage("$percent%")
                                }
                                // The callback returns false for every progress report.
                                false
                            }
                        }
                    }
                }

                gotoMainActivity(false)
            } catch (t: Throwable) {
                processException(t)
            } finally {
                // Runs on success and failure alike, so neither dialog is left open;
                // progressDialog is still null when no download started.
                progressDialog?.dismiss()
                mLoadingPopup.dismiss()
            }
        }
    }

    /**
     * 离线登录：与保存的用户名密码比对
     */
    private fun offlineLogin() {
        if (!checkInput()) {
            return
        }
        // No network is used. The saved values are passed through Utils.xorEncrypt, the same call
        // used when login stored them, and compared with the typed ones. Nothing is saved except
        // the remember flag.
        if (userName() == Utils.xorEncrypt(UserPreferences.getUsername(this))
            && password() == Utils.xorEncrypt(UserPreferences.getPassword(this))
        ) {
            UserPreferences.setRememberPassword(this, rememberPasswordView.isChecked)
            gotoMainActivity(true)
        } else {
            ToastUtils.shortToast(this, R.string.tips_offline_login_failed)
        }
    }

    private fun gotoMainActivity(isOfflineMode: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(Constants.IS_OFFLINE_MODE, isOfflineMode)
        // 本次启动已在登录页检查过更新
        intent.putExtra(Constants.CHECK_APP_UPDATE, false)
        // EXTRA_BUNDLE is forwarded only when the caller supplied it.
        getIntent().getBundleExtra(Constants.EXTRA_BUNDLE)?.let { intent.putExtra(Constants.EXTRA_BUNDLE, it) }
        startActivity(intent)
        // Finishing removes the login screen from the back stack.
        finish()
    }

    /**
     * 用户协议和隐私政策链接，打开方式同设置页
     */
    private fun addClickableLink(textView: TextView) {
        val agreement = clause(R.string.text_agreement, "USER_AGREEMENT_URL") {
            AppConfigManager.getConfig().systemUserAgreementUrl
        }
        val privacy = clause(R.string.text_privacy, "PRIVACY_POLICY_URL") {
            AppConfigManager.getConfig().systemPrivacyPoliciesUrl
        }
        // String formatting turns both spans into plain text, so each title is swapped for a ^1 or
        // ^2 placeholder, and expandTemplate then puts the spanned titles back. With a format of
        // "Agree to %1$s and %2$s", the string becomes "Agree to ^1 and ^2" before expansion.
        val template = getString(R.string.text_login_privacy_and, agreement, privacy)
            .replace(agreement.toString(), "^1")
            .replace(privacy.toString(), "^2")
        textView.text = TextUtils.expandTemplate(template, agreement, privacy)
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun clause(titleRes: Int, metadataKey: String, configUrl: () -> String?): SpannableString {
        val title = SpannableString(getString(titleRes))
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Cancels pending input events on the text view, so the tap does not also trigger
                // its other click handling.
                widget.cancelPendingInputEvents()
                // The URL comes from the app config. An empty or null value falls back to the
                // manifest metadata under metadataKey, and if that is null too, the tap does
                // nothing.
                val url = configUrl().let {
                    if (TextUtils.isEmpty(it)) AppUtils.getMetadataValue(this@LoginActivity, metadataKey) else it
                } ?: return
                val intent = Intent(this@LoginActivity, HtmlActivity::class.java)
                // URLs starting with "http" (https included) pass through unchanged. Others, such
                // as "/agreement.html", are joined to BaseURL.getApiURL() by UrlUtils.combine.
                intent.putExtra(
                    HtmlActivity.EXTRA_URL,
                    if (url.startsWith("http")) url else UrlUtils.combine(BaseURL.getApiURL(), url)
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link colour set by super but drops the underline.
                ds.isUnderlineText = false
            }
        }
        title.setSpan(span, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return title
    }
}
