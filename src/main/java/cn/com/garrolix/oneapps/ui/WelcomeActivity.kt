/*
 * Asks for a tenant code on first use. initializeCorp saves the trimmed code to CorpSP and runs
 * CorpService.initialize with it. On success it opens LoginActivity with all of this activity's
 * extras; on failure the saved code is cleared and the error goes to processException.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP
import cn.com.garrolix.oneapps.common.util.ToastUtils
import cn.com.garrolix.oneapps.corp.CorpService
import kotlinx.coroutines.launch

/**
 * 首次使用：输入租户码，初始化租户后进入登录页
 */
class WelcomeActivity : BaseActivity() {
    private lateinit var corpIdView: EditText
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        corpIdView = findViewById(R.id.corp_id)
        nextButton = findViewById(R.id.btn_next)
        nextButton.setOnClickListener { initializeCorp() }
    }

    private fun initializeCorp() {
        val corpId = corpIdView.text.toString().trim()
        // A blank code, including one of only spaces, stops here with a toast.
        if (corpId.isEmpty()) {
            ToastUtils.shortToast(this, R.string.tips_corp_id_empty)
            return
        }

        // 接口请求从 CorpSP 读取租户码，所以先保存
        CorpSP.setCorpId(this, corpId)
        // Disabled while the request runs, so repeated taps do not start parallel initializations;
        // finally re-enables it on every outcome.
        nextButton.isEnabled = false
        lifecycleScope.launch {
            try {
                CorpService(this@WelcomeActivity).initialize(corpId)
                gotoLoginActivity()
            } catch (t: Throwable) {
                // 租户码无效时不保留
                CorpSP.setCorpId(this@WelcomeActivity, null)
                processException(t)
            } finally {
                nextButton.isEnabled = true
            }
        }
    }

    private fun gotoLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // 传递 Splash 的 canGotoOfflineLogin、extra_bundle
        getIntent().extras?.let { intent.putExtras(it) }
        startActivity(intent)
        // Finishing removes the welcome screen from the back stack.
        finish()
    }
}
