/*
 * Shows a diagnostic screen with the current API and auth base addresses from BaseURL and a build
 * type label, and offers navigation to the environment picker and to settings. The layout is
 * inflated first and the labels are filled once; the two navigation methods only start other
 * activities.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.BaseURL

class DeveloperActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)
        initView()
    }

    private fun initView() {
        val textBuildType = findViewById<TextView>(R.id.text_build_type)
        val textApiUrl = findViewById<TextView>(R.id.text_api_url)
        val textAuthUrl = findViewById<TextView>(R.id.text_auth_url)
        textApiUrl.text = "Api URL：" + BaseURL.getApiURL()
        textAuthUrl.text = "Auth URL：" + BaseURL.getAuthURL()
        // The build type is a fixed literal, not read from the build configuration.
        textBuildType.text = "Build Type：release"
    }

    /**
     * Public with a single View parameter, the form Android needs for handlers named by the
     * android:onClick layout attribute.
     */
    fun gotoEnvironmentActivity(view: View) {
        startActivity(Intent(this, EnvironmentActivity::class.java))
    }

    fun gotoSettingActivity(view: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }
}
