package cn.com.garrolix.oneapps.common.network.api

import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.network.BaseURL
import cn.com.garrolix.oneapps.common.network.api.manager.PortalApiManager
import cn.com.garrolix.oneapps.common.network.api.response.ApiResponse
import cn.com.garrolix.oneapps.common.network.model.Environment
import cn.com.garrolix.oneapps.common.network.model.Language
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.model.UserInfo
import cn.com.garrolix.oneapps.common.network.token.ErrorToken
import cn.com.garrolix.oneapps.common.network.token.TokenModel
import cn.com.garrolix.oneapps.common.network.upload.UploadItem
import cn.com.garrolix.oneapps.common.network.upload.UploadMobileOneFileResponse
import cn.com.garrolix.oneapps.common.network.util.NetworkUtils
import cn.com.garrolix.oneapps.common.network.util.RSAUtils
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.JsonUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.HttpException

/**
 * 各页面调用的接口：业务登录与 token、用户信息、语言、H5 包、文件；门户部分交给 PortalApiManager
 */
object GarrolixApi {
    private const val FORM = ApiConstants.CONTENT_TYPE_X_WWW_FORM_URLENCODED
    private const val JSON = ApiConstants.CONTENT_TYPE_APPLICATION_JSON

    /**
     * 客户中心（CRM）联机环境：登录走 crmLogin 地址，用户信息走 CRM 接口
     */
    private val isCrm: Boolean
        get() = RunningObj.environment?.loginType == 2

    suspend fun login(userName: String, password: String, verifyCode: String?): TokenModel {
        val param = HashMap<String, Any?>()
        param["grant_type"] = "password"
        param["username"] = userName
        param["password"] = RSAUtils.encryptByPublicKey(password, getBizPublicKey())
        if (!verifyCode.isNullOrEmpty()) {
            param["verifyCode"] = verifyCode
        }
        return token(param)
    }

    suspend fun refreshToken(refreshToken: String?): TokenModel {
        val param = HashMap<String, Any?>()
        param["grant_type"] = "refresh_token"
        param["refresh_token"] = refreshToken ?: ""
        return token(param)
    }

    suspend fun getUserInfo(userName: String, password: String, verifyCode: String?): UserInfo {
        val response = request {
            if (isCrm) {
                ApiController.crmApiService()
                    .getUserInfo(NetworkUtils.getRequestBody(JSON, mapOf("login" to userName)))
            } else {
                ApiController.defaultApiService().getUserInfo()
            }
        }
        return dataOf(response)
    }

    /**
     * 二次认证：服务器把验证码发给用户
     */
    suspend fun requestVerifyCode(userName: String, password: String) {
        val param = HashMap<String, Any?>()
        param["username"] = userName
        param["password"] = RSAUtils.encryptByPublicKey(password, getBizPublicKey())
        val response = request {
            ApiController.defaultApiService().requestVerifyCode(NetworkUtils.getRequestBody(FORM, param))
        }
        if (response.errorCode != 0) {
            throw Exception(response.message)
        }
    }

    suspend fun getEnvironmentList(): List<Environment> = PortalApiManager.getEnvironmentList()

    suspend fun getProductIntroduction(): String? = PortalApiManager.getProductIntroduction()

    fun getNotificationSounds() = PortalApiManager.getNotificationSounds()

    suspend fun getLanguageList(): List<Language> {
        val data = dataOf(request { ApiController.crmApiService().getLanguageList() })
        return Gson().fromJson(data.get("languageList").asString, object : TypeToken<List<Language>>() {}.type)
    }

    /**
     * @return 服务器上的客户中心 H5 包版本，与本地相同（且已解压）时为 null
     */
    suspend fun checkCrmH5Update(): String? {
        val local = AppSP.getCrmH5Version()
        val param = mapOf("clientType" to ApiConstants.CLIENT_TYPE_ONLINE_H5, "version" to local)
        val data = dataOf(request {
            ApiController.crmApiService().getH5UpdateInfo(NetworkUtils.getRequestBody(JSON, param))
        })
        val version = data.get("version")?.takeUnless { it.isJsonNull }?.asString
        if (version.isNullOrEmpty() || version == local && File(PathUtils.getCrmH5Dir(Utils.getApp())).exists()) {
            return null
        }
        return version
    }

    /**
     * 下载客户中心 H5 包并解压到 PathUtils.getCrmH5Dir；onProgress 返回 true 时取消
     */
    suspend fun downloadCrmH5(version: String, onProgress: (percent: Int, total: Long) -> Boolean) {
        val body = request { ApiController.defaultApiService().downloadH5(version, ApiConstants.CLIENT_TYPE_ONLINE_H5) }
        val app = Utils.getApp()
        val zip = File(PathUtils.getCrmOnlineDownloadDir(app), ApiConstants.CRM_H5_ZIP_FILE_NAME)
        withContext(Dispatchers.IO) {
            if (save(body, zip, onProgress)) {
                unzip(zip, File(PathUtils.getCrmH5Dir(app)))
                AppSP.setCrmH5Version(version)
            }
        }
    }

    /**
     * 离线功能开启时：门户上的离线 H5 包版本与本地不同（或未解压）就下载并解压到 PathUtils.getOfflineH5Dir
     */
    suspend fun checkOfflineH5Update() {
        if ("true" != AppConfigManager.getConfig().isOfflineEnable) {
            return
        }
        val app = Utils.getApp()
        val local = AppSP.getOfflineH5Version() ?: ""
        val appId = AppUtils.getMetadataValue(app, "TENANT_APPID")!!
        val info = PortalApiManager.getAppUpdateInfo(local, ApiConstants.CLIENT_TYPE_OFFLINE_H5, appId) ?: return
        val h5Dir = File(PathUtils.getOfflineH5Dir(app))
        if (info.versionName == local && h5Dir.exists()) {
            return
        }
        withContext(Dispatchers.IO) {
            val zip = downloadFile(info.fileId, File(PathUtils.getOfflineDownloadDir(app), ApiConstants.H5_ZIP_FILE_NAME))
            unzip(zip, h5Dir)
            AppSP.setOfflineH5Version(info.versionName)
        }
    }

    /**
     * 上传到门户文件服务（同步，需在子线程调用）
     */
    @JvmStatic
    fun uploadFiles(items: List<UploadItem>): UploadMobileOneFileResponse = PortalApiManager.uploadPortalFiles(items)

    /**
     * 从门户文件服务下载到 target（同步，需在子线程调用）
     */
    @JvmStatic
    fun downloadFile(fileId: String, target: File): File {
        val request = Request.Builder().url(BaseURL.getApiURL() + "/" + ApiConstants.API_GET_FILE + "/" + fileId).build()
        ApiController.getOkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("Download file failed: HTTP ${response.code}")
            }
            target.parentFile?.mkdirs()
            response.body!!.byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        }
        return target
    }

    private suspend fun getBizPublicKey(): String {
        val response = request { ApiController.defaultApiService().getPublicKey() }
        if (response == null || response.errorCode != 0 || response.data.isNullOrEmpty()) {
            throw RuntimeException("get biz public key failed, errorMessage: ${response?.message}")
        }
        return response.data
    }

    private suspend fun token(param: Map<String, Any?>): TokenModel {
        val body = NetworkUtils.getRequestBody(FORM, param)
        return request {
            if (isCrm) ApiController.crmApiService().login(body) else ApiController.defaultApiService().login(body)
        }
    }

    private fun <T> dataOf(response: ApiResponse<T>?): T {
        if (response == null || response.errorCode != 0 || response.data == null) {
            throw Exception(response?.message ?: "response is null")
        }
        return response.data
    }

    /**
     * 服务器的 HTTP 错误带 error_description 时，以它为消息抛出
     */
    private suspend fun <T> request(block: suspend () -> T): T {
        try {
            return block()
        } catch (e: HttpException) {
            val description = try {
                JsonUtils.fromJson(e.response()?.errorBody()?.string(), ErrorToken::class.java)?.errorDescription
            } catch (t: Throwable) {
                null
            }
            throw if (description.isNullOrEmpty()) e else Exception(description)
        }
    }

    /**
     * @return false：onProgress 要求取消，文件已删除
     */
    internal fun save(body: ResponseBody, target: File, onProgress: (percent: Int, total: Long) -> Boolean): Boolean {
        val total = body.contentLength()
        target.parentFile?.mkdirs()
        var read = 0L
        var lastPercent = -1
        body.byteStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    read += n
                    val percent = if (total > 0) (read * 100 / total).toInt() else 0
                    if (percent != lastPercent) {
                        lastPercent = percent
                        if (onProgress(percent, total)) {
                            output.close()
                            target.delete()
                            return false
                        }
                    }
                }
            }
        }
        if (lastPercent != 100) {
            onProgress(100, total)
        }
        return true
    }

    private fun unzip(zip: File, dir: File) {
        dir.deleteRecursively()
        dir.mkdirs()
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val file = File(dir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}
