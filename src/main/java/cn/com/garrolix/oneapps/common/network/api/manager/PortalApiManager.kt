/*
 * Wraps the portal backend for a tenant app: it fetches tokens, app info, update info,
 * environments, product text and notification sounds, and uploads files. Token calls fetch a fresh
 * RSA public key, encrypt the tenant code and app id with it, and hand the token response to
 * TokenManager. Requests that get HTTP 401 either fetch a new token or refresh the old one, then
 * retry once. Error paths go through handleError, which always rethrows. Notification sounds run
 * on an Rx pipeline whose result starts background downloads.
 */
package cn.com.garrolix.oneapps.common.network.api.manager

import android.text.TextUtils
import cn.com.garrolix.oneapps.common.network.BaseURL
import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.api.ApiController
import cn.com.garrolix.oneapps.common.network.api.exception.WebApiException
import cn.com.garrolix.oneapps.common.network.api.response.ApiResponse
import cn.com.garrolix.oneapps.common.network.download.aijiadownload.CompleteCallback
import cn.com.garrolix.oneapps.common.network.download.aijiadownload.DownloadManager
import cn.com.garrolix.oneapps.common.network.download.aijiadownload.DownloadRequest
import cn.com.garrolix.oneapps.common.network.download.aijiadownload.OkHttpDownloader
import cn.com.garrolix.oneapps.common.network.model.AppInfo
import cn.com.garrolix.oneapps.common.network.model.AppUpdateInfo
import cn.com.garrolix.oneapps.common.network.model.Environment
import cn.com.garrolix.oneapps.common.network.model.NotificationSoundData
import cn.com.garrolix.oneapps.common.network.retrofit.scheduler.SchedulerProvider
import cn.com.garrolix.oneapps.common.network.token.ErrorToken
import cn.com.garrolix.oneapps.common.network.token.TokenManager
import cn.com.garrolix.oneapps.common.network.upload.UploadItem
import cn.com.garrolix.oneapps.common.network.upload.UploadMobileOneFileResponse
import cn.com.garrolix.oneapps.common.network.upload.UploadResponse
import cn.com.garrolix.oneapps.common.network.upload.UploadUtils
import cn.com.garrolix.oneapps.common.network.util.NetworkUtils
import cn.com.garrolix.oneapps.common.network.util.RSAUtils
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.JsonUtils
import cn.com.garrolix.oneapps.common.util.LogUtils
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Objects
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

/**
 * Stateless singleton: every call reads tokens, ids and URLs from TokenManager, shared preferences
 * or manifest metadata at call time.
 */
object PortalApiManager {
    /**
     *  get the public key
     *
     * @return the public key string
     */
    suspend fun getPublicKey(): String {
        val response = ApiController.portalApiService().getPublicKey()
        // A null body, a non-zero errorCode or an empty key all count as failure, so callers never
        // encrypt with an empty key.
        if (response == null || response.errorCode != 0 || TextUtils.isEmpty(response.data)) {
            throw RuntimeException(
                "PortalApiManager: get public key failed, errorCode: ${response?.errorCode}, " +
                        "errorMessage: ${response?.message}"
            )
        }
        return response.data
    }

    /**
     * get app access token
     *
     * @param corpId tenant code
     * @param appId  app id
     */
    suspend fun getAccessToken(corpId: String?, appId: String?) {
        // A new public key is fetched for every token request, so both ids are always encrypted
        // with the key the server currently issues.
        val publicKey = getPublicKey()
        val encryptedCorpId = RSAUtils.encryptByPublicKey(corpId, publicKey)
        val encryptedAppId = RSAUtils.encryptByPublicKey(appId, publicKey)

        // The same encrypted values go out twice: as separate call arguments and inside the
        // form-encoded body built from this map.
        val param = HashMap<String, Any?>()
        param["grant_type"] = "tenantapplication"
        param["tenantCode"] = encryptedCorpId
        param["appId"] = encryptedAppId

        try {
            val response = ApiController.portalApiService()
                .getAccessToken(
                    "tenantapplication", encryptedCorpId, encryptedAppId,
                    NetworkUtils.getRequestBody(ApiConstants.CONTENT_TYPE_X_WWW_FORM_URLENCODED, param)
                )

            // A null response is turned into an exception so that it reaches handleError like any
            // other failure.
            response ?: throw Exception("get access token error：response is null")

            TokenManager.savePortalToken(response)
        } catch (throwable: Throwable) {
            // handleError always throws, so a failed token request propagates to the caller and
            // nothing is saved.
            handleError(throwable)
        }
    }

    /**
     * refresh app access token
     */
    suspend fun refreshToken() {
        try {
            // With no stored refresh token, an empty string is sent and the server decides the
            // outcome.
            val refreshToken = TokenManager.getPortalRefreshToken() ?: ""
            val param = HashMap<String, Any?>()
            param["grant_type"] = "refresh_token"
            param["refresh_token"] = refreshToken
            val response = ApiController.portalApiService()
                .refreshToken(
                    "refresh_token", refreshToken,
                    NetworkUtils.getRequestBody(ApiConstants.CONTENT_TYPE_X_WWW_FORM_URLENCODED, param)
                )
            response ?: throw Exception("refresh access token error：response is null")
            TokenManager.savePortalToken(response)
        } catch (throwable: Throwable) {
            handleError(throwable)
        }
    }

    /**
     * get application info
     *
     * @return application info
     */
    suspend fun getAppInfo(): AppInfo {
        val response = ApiController.portalApiService().getAppInfo()
        // Unlike the other getters, the response itself is not null-checked here; only errorCode
        // and data are.
        if (response.errorCode != 0 || response.data == null) {
            throw Exception(
                "CorpService get app info error, errorCode: ${response.errorCode}, " +
                        "errorMessage: ${response.message}"
            )
        }
        return response.data
    }

    /**
     * get app upgrade info
     *
     * @param curAppVersion app current version
     * @param appPlatform   app platform
     * @param appId         app id
     * @return app upgrade info
     */
    suspend fun getAppUpdateInfo(
        curAppVersion: String,
        appPlatform: Int,
        appId: String
    ): AppUpdateInfo? {
        val response = try {
            ApiController.portalApiService()
                .getAppUpdateInfo(appId, curAppVersion, appPlatform)
        } catch (throwable: Throwable) {
            if (throwable is HttpException) {
                // Only a 401 triggers token renewal and a retry; any other failure goes to
                // handleError below.
                if (throwable.code() == 401) {

                    // With no refresh token stored, a full token request is made with the tenant
                    // code and app id; otherwise the refresh token is used.
                    if (TextUtils.isEmpty(TokenManager.getPortalRefreshToken())) {
                        val appId = AppUtils.getMetadataValue(Utils.getApp(), "TENANT_APPID")
                        val corpId = getCorpId()
                        getAccessToken(corpId, appId)
                    } else {
                        refreshToken()
                    }
                    // The retry is made once and is not guarded: a non-zero errorCode gives null,
                    // and a second failure is thrown to the caller.
                    return ApiController.portalApiService()
                        .getAppUpdateInfo(appId, curAppVersion, appPlatform)?.takeIf { it.errorCode == 0 }?.data
                }
            }
            // Any other failure, an HTTP error such as a server error included, is thrown.
            handleError(throwable)
            return null
        }

        // A successful call whose errorCode is not 0 throws, whereas the 401 retry path returns
        // null in that case.
        if (response == null || response.errorCode != 0  || response.data == null) {
            throw RuntimeException(
                "Get app update info failed, errorCode: ${response?.errorCode}" +
                        ", errorMessage: ${response?.message}"
            )
        }
        return response.data
    }

    /**
     * get environment list
     *
     * @return environment list
     */
    suspend fun getEnvironmentList(): List<Environment> {
        val response = try {
            ApiController.portalApiService().getEnvironmentList()
        } catch (throwable: Throwable) {
            // The recovery helper returns the retried response, or null for a non-401 HTTP error,
            // so that null then fails the check below.
            handleTokenExpiredError(throwable)
        }
        if (response == null || response.errorCode != 0 || response.data == null) {
            throw RuntimeException(
                "Get environment list failed, errorCode: ${response?.errorCode}" +
                        ", errorMessage: ${response?.message}"
            )
        }

        return response.data
    }

    /**
     * get product introduction
     *
     * @return product introduction
     */
    suspend fun getProductIntroduction(): String {
        // requireNonNull throws at once if the TENANT_APPID metadata entry is absent, before any
        // request is made.
        val response = ApiController.portalApiService()
            .getProductIntroduction(
                Objects.requireNonNull(
                    AppUtils.getMetadataValue
                        (Utils.getApp(), "TENANT_APPID")
                )
            )
        if (response == null || response.errorCode != 0 || response.data == null) {
            throw RuntimeException(
                "Get product introduction failed, errorCode: ${response?.errorCode}" +
                        ", errorMessage: ${response?.message}"
            )
        }

        return response.data
    }

    fun getNotificationSounds() {
        val appId = Objects.requireNonNull(AppUtils.getMetadataValue(Utils.getApp(), "TENANT_APPID"))
        // Passes the last saved sound timestamp to the server; the work runs on the schedulers
        // from SchedulerProvider and is not awaited.
        ApiController.portalApiService().getNotificationSounds(appId, AppSP.getJPushSoundTime())
            ?.compose(SchedulerProvider.getInstance().applySchedulers())
            ?.subscribe(
                { response -> onNotificationSoundsResponse(response) },
                { throwable -> ignoreNotificationSoundsError(throwable) }
            )
    }

    /**
     * Returns quietly on any failed or empty response, so the stored timestamp stays unchanged and
     * the same timestamp is sent on the next call.
     */
    private fun onNotificationSoundsResponse(response: ApiResponse<NotificationSoundData?>?) {
        if (response == null ||
            response.errorCode != 0 ||
            response.data == null ||
            response.data!!.jpushSounds == null
        ) {
            return
        }

        val data = response.data
        // The timestamp is saved before the downloads start, so it is already updated even if a
        // download later fails.
        AppSP.setJPushSoundTime(data!!.time)
        // Each file URL is this prefix plus an attachment id; for example, attachment id 42 gives
        // the API URL followed by /api/files/42.
        val url = BaseURL.getApiURL() + "/api/files/"
        // Every response builds its own download manager, which runs up to three downloads at a
        // time.
        val downloadManager = DownloadManager.Builder()
            .context(Utils.getApp())
            .downloader(OkHttpDownloader.create(ApiController.getOkHttpClient()))
            .threadPoolSize(3)
            .logger { message -> logDownloadMessage(message) }
            .build()

        // Each sound is saved under the sound directory as soundId followed by suffix, and failed
        // downloads are retried three times at five-second intervals.
        for (notificationSound in data.jpushSounds) {
            val request = DownloadRequest.Builder()
                .url(url + notificationSound.attachmentId)
                .completeCallback(object : CompleteCallback {
                    override fun onComplete() {
                        // Every completion checks the queue, and the manager is released once no
                        // task remains.
                        if (downloadManager.taskSize == 0) {
                            LogUtils.i("--updateJPushSound-->release---->")
                            downloadManager.release()
                        }
                    }
                })
                .retryTime(3)
                .retryInterval(5, TimeUnit.SECONDS)
                .relativeFilepath(
                    PathUtils.getJPushSoundRelativeDir() + notificationSound.soundId +
                            notificationSound.suffix
                )
                .build()
            downloadManager.add(request)
        }
    }

    private fun logDownloadMessage(message: String) {
        LogUtils.d("--updateJPushSound-->message-->$message")
    }

    private fun ignoreNotificationSoundsError(t: Throwable) {
    }

    /**
     * A stored corp id is preferred; otherwise the TENANT_CODE metadata value is used and, if it
     * is non-empty, saved for later calls.
     */
    private fun getCorpId(): String? {
        var corpId = CorpSP.getCorpId(Utils.getApp())
        // Only null triggers the fallback, so a stored empty string is returned as it is.
        if (corpId == null) {
            corpId = AppUtils.getMetadataValue(Utils.getApp(), "TENANT_CODE")
            if (!TextUtils.isEmpty(corpId)) {
                CorpSP.setCorpId(Utils.getApp(), corpId!!)
            }
        }
        return corpId
    }

    fun uploadPortalFiles(uploadItems: List<UploadItem>?): UploadMobileOneFileResponse {
        // A null or empty list is rejected before any network work.
        if (uploadItems == null || uploadItems.isEmpty()) {
            throw WebApiException("No file to upload")
        }

        val baseUrl = BaseURL.getApiURL()
        val url = "$baseUrl/${ApiConstants.API_PORTAL_UPLOAD_FILE}"

        LogUtils.v("---uploadPortalFiles---->base url: $url")

        val param: MutableMap<String, String> = hashMapOf()
        param["ModuleType"] = "App"

        // Only the first item's file name is sent as FileName, even when several items are
        // uploaded.
        param["FileName"] = uploadItems[0].fileName

        val headerParams = HashMap<String, String>()
        // The header carries the bearer prefix plus the current portal access token, which is read
        // at call time and not refreshed on failure.
        headerParams[ApiConstants.TOKEN_NAME] = ApiConstants.TOKEN_PREFIX_BEARER + TokenManager.getPortalAccessToken()
        val response: UploadResponse<UploadMobileOneFileResponse>
        try {
            val responseJson =
                UploadUtils.uploadMobileOneFiles(url, uploadItems, headerParams, param)
            // The response JSON is parsed with a TypeToken so that the generic data type is kept.
            response = Gson()
                .fromJson<UploadResponse<UploadMobileOneFileResponse>>(
                    responseJson,
                    object : TypeToken<UploadResponse<UploadMobileOneFileResponse>>() {}.type
                )
            if (response.errorCode != 0) {
                throw WebApiException(response.message)
            }
        } catch (e: Throwable) {
            // Every failure is wrapped in a WebApiException, including the one raised for a
            // non-zero errorCode, so callers see one exception type.
            throw WebApiException(e)
        }
        return response.data as UploadMobileOneFileResponse
    }

    /**
     * Mirrors the 401 recovery in getAppUpdateInfo for the environment list: it renews the token,
     * then returns the raw retried response.
     */
    private suspend fun handleTokenExpiredError(t: Throwable): ApiResponse<List<Environment>>? {
        if (t is HttpException) {
            if (t.code() == 401) {

                if (TextUtils.isEmpty(TokenManager.getPortalRefreshToken())) {
                    val appId = AppUtils.getMetadataValue(Utils.getApp(), "TENANT_APPID")
                    val corpId = getCorpId()
                    getAccessToken(corpId, appId)
                } else {
                    refreshToken()
                }
                // The retried response is returned without checks; the caller validates it.
                return ApiController.portalApiService().getEnvironmentList()
            }
        } else {
            handleError(t)
            // handleError always throws, so this return is never reached.
            return null
        }

        // Reached for HTTP errors other than 401, and the caller then reports the null as a failed
        // request.
        return null
    }

    /**
     * Turns an HTTP error into an Exception carrying the server's errorDescription when the error
     * body parses into an ErrorToken; otherwise it rethrows the original throwable.
     */
    private fun handleError(throwable: Throwable) {
        if (throwable is HttpException) {
            var errorToken: ErrorToken? = null
            try {
                // Reading the error body consumes it, so it can be parsed only once.
                val errorBody = throwable.response()?.errorBody()?.string()
                errorToken = JsonUtils.fromJson(errorBody, ErrorToken::class.java)
            } catch (parseError: Throwable) {
                parseError.printStackTrace()
            }
            // A parse failure or an empty description falls through to rethrowing the original
            // HttpException.
            if (errorToken != null && !TextUtils.isEmpty(errorToken.errorDescription)) {
                throw Exception(errorToken.errorDescription)
            }
            throw throwable
        }else {
            throw throwable
        }
    }
}
