/*
 * Declares Retrofit calls to the portal. The public-key and access-token calls carry no headers.
 * App info, environment list, update info, product introduction and notification sounds use the
 * api host with the portal-token header. getAccessToken and refreshToken post to the same endpoint
 * and differ only in grant_type and their query parameters. Every method but one suspends:
 * getNotificationSounds returns an RxJava Observable, so it needs an RxJava call adapter and runs
 * only when subscribed.
 */
package cn.com.garrolix.oneapps.common.network.api.service

import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.api.response.ApiResponse
import cn.com.garrolix.oneapps.common.network.model.AppInfo
import cn.com.garrolix.oneapps.common.network.model.AppUpdateInfo
import cn.com.garrolix.oneapps.common.network.model.Environment
import cn.com.garrolix.oneapps.common.network.model.NotificationSoundData
import cn.com.garrolix.oneapps.common.network.token.TokenModel
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 门户接口：认证地址（无 hostType）与接口地址（hostType: api，带门户 token）
 */
interface PortalApiService {
    /**
     * This call and both token calls below send no portal-token header, because the token calls
     * are the ones that produce a TokenModel.
     */
    @GET(ApiConstants.API_GET_PUBLIC_KEY)
    suspend fun getPublicKey(): ApiResponse<String>?

    @POST(ApiConstants.API_GET_ACCESS_TOKEN)
    suspend fun getAccessToken(
        @Query("grant_type") grantType: String,
        @Query("tenantCode") tenantCode: String?,
        @Query("appId") appId: String?,
        @Body body: RequestBody
    ): TokenModel?

    @POST(ApiConstants.API_GET_ACCESS_TOKEN)
    suspend fun refreshToken(
        @Query("grant_type") grantType: String,
        @Query("refresh_token") refreshToken: String,
        @Body body: RequestBody
    ): TokenModel?

    @Headers(ApiConstants.HOST_TYPE_API, ApiConstants.NEED_TOKEN)
    @GET(ApiConstants.API_GET_APP_INFO)
    suspend fun getAppInfo(): ApiResponse<AppInfo>

    @Headers(ApiConstants.HOST_TYPE_API, ApiConstants.NEED_TOKEN)
    @GET(ApiConstants.API_GET_ENVIRONMENT_LIST)
    suspend fun getEnvironmentList(): ApiResponse<List<Environment>>?

    @Headers(ApiConstants.HOST_TYPE_API, ApiConstants.NEED_TOKEN)
    @GET(ApiConstants.API_GET_APP_UPDATE_INFO)
    suspend fun getAppUpdateInfo(
        @Path("appId") appId: String,
        @Query("version") curAppVersion: String,
        @Query("platform") appPlatform: Int
    ): ApiResponse<AppUpdateInfo>?

    @Headers(ApiConstants.HOST_TYPE_API, ApiConstants.NEED_TOKEN)
    @GET(ApiConstants.API_GET_PRODUCT_INTRODUCTION)
    suspend fun getProductIntroduction(@Path("appId") appId: String): ApiResponse<String>?

    @Headers(ApiConstants.HOST_TYPE_API, ApiConstants.NEED_TOKEN)
    @GET(ApiConstants.API_GET_JPUSH_SOUND)
    fun getNotificationSounds(
        @Query("appId") appId: String,
        @Query("time") time: String?
    ): Observable<ApiResponse<NotificationSoundData?>>?
}
