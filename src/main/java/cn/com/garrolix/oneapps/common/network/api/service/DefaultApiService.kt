/*
 * Declares suspending Retrofit calls against the business-environment host: public key, login,
 * verify-code request, user info and H5 package download. The public key, login and verify-code
 * calls send no token header, while user info and the download add the business-token header.
 * getPublicKey declares a nullable return type.
 */
package cn.com.garrolix.oneapps.common.network.api.service

import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.api.response.ApiResponse
import cn.com.garrolix.oneapps.common.network.model.UserInfo
import cn.com.garrolix.oneapps.common.network.token.TokenModel
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * 业务环境接口（hostType: environment）
 */
interface DefaultApiService {
    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT)
    @GET(ApiConstants.API_GET_BIZ_PUBLIC_KEY)
    suspend fun getPublicKey(): ApiResponse<String>?

    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT)
    @POST(ApiConstants.API_LOGIN)
    suspend fun login(@Body body: RequestBody): TokenModel

    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT)
    @POST(ApiConstants.API_REQUEST_VERIFY_CODE)
    suspend fun requestVerifyCode(@Body body: RequestBody): ApiResponse<Any?>

    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT, ApiConstants.NEED_BIZ_TOKEN)
    @GET(ApiConstants.API_GET_USER_INFO)
    suspend fun getUserInfo(): ApiResponse<UserInfo>

    @Streaming
    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT, ApiConstants.NEED_BIZ_TOKEN, ApiConstants.HEADER_IDENTITY)
    @GET(ApiConstants.API_DOWNLOAD_H5 + "{version}")
    suspend fun downloadH5(@Path("version") version: String, @Query("clientType") clientType: Int): ResponseBody
}
