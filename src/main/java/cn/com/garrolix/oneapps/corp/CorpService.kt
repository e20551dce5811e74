/*
 * Sets up the current tenant. initialize fetches a portal access token, the app info and the
 * environment list from the server. It stores the tenant, the app config and the chosen
 * environment both in RunningObj and in local storage. initializeByLocal restores the same three
 * items from storage. The config JSON is saved in a private preferences file so the local path can
 * rebuild AppConfig, and in initialize the token request is made before the other portal calls.
 */
package cn.com.garrolix.oneapps.corp

import android.content.Context
import cn.com.garrolix.oneapps.common.appconfig.AppConfig
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.network.api.manager.PortalApiManager
import cn.com.garrolix.oneapps.common.network.model.Corp
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP
import cn.com.garrolix.oneapps.common.sharedpreferences.EnvironmentSP
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.JsonUtils

/**
 * 租户初始化：门户 token、应用信息（企业名称、logo、配置）和当前环境
 */
class CorpService(private val context: Context) {

    /**
     * 从服务器初始化；环境：选择过的（EnvironmentSP）优先，否则用服务器列表中的默认环境
     */
    suspend fun initialize(corpId: String?) {
        // The app id sent along with the tenant id is the TENANT_APPID metadata value.
        PortalApiManager.getAccessToken(corpId, AppUtils.getMetadataValue(context, "TENANT_APPID"))

        val appInfo = PortalApiManager.getAppInfo()
        // A new Corp is built from the tenant id and the app info. It serves both as the in-memory
        // tenant and as the saved copy that initializeByLocal reads back.
        val corp = Corp()
        corp.corpId = corpId
        corp.appId = appInfo.appId
        corp.name = appInfo.name
        corp.logo = appInfo.logo
        RunningObj.corp = corp
        CorpSP.setCorp(context, corp)
        AppSP.setAppId(appInfo.appId)

        // A missing config is serialized as an empty map instead of being skipped, so a config is
        // always set and saved. The map is converted to JSON and back to turn it into an
        // AppConfig.
        val configJson = JsonUtils.toJsonString(appInfo.config ?: emptyMap<String, String>())
        AppConfigManager.setAppConfig(JsonUtils.fromJson(configJson, AppConfig::class.java))
        // Splash offers the offline login only where the tenant's config enables offline
        AppSP.setOfflineModeEnabled("true" == AppConfigManager.getConfig().isOfflineEnable)
        // The same JSON string is saved for initializeByLocal. apply writes it to disk
        // asynchronously.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_APP_CONFIG, configJson).apply()

        val environments = PortalApiManager.getEnvironmentList()
        // A stored environment is used only when AppSP reports that the user changed environment.
        val chosen = if (AppSP.isChangeEnvironment(context)) EnvironmentSP.getEnvironment(context) else null
        // Example: a stored choice with id B that appears in the server list gives the server's
        // entry for B; if B is absent, the stored copy is kept. With no choice, the entry flagged
        // default is used, otherwise the first entry, and null when the list is empty.
        val environment = if (chosen != null) {
            environments.firstOrNull { it.environmentId == chosen.environmentId } ?: chosen
        } else {
            environments.firstOrNull { it.isDefault } ?: environments.firstOrNull()
        }
        RunningObj.environment = environment
        EnvironmentSP.setEnvironment(context, environment)
    }

    /**
     * 用本地保存的租户、配置和环境初始化（服务器不可用时）
     */
    fun initializeByLocal() {
        // With no saved Corp, a bare Corp carrying only the saved corpId is used.
        RunningObj.corp = CorpSP.getCorp(context) ?: Corp().apply { corpId = CorpSP.getCorpId(context) }
        val configJson = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(KEY_APP_CONFIG, null)
        // With no saved config, AppConfigManager is left as it is.
        if (configJson != null) {
            AppConfigManager.setAppConfig(JsonUtils.fromJson(configJson, AppConfig::class.java))
        }
        RunningObj.environment = EnvironmentSP.getEnvironment(context)
    }

    companion object {
        private const val PREFERENCES_NAME = "preferences.appconfig"
        private const val KEY_APP_CONFIG = "appConfig"
    }
}
