/*
 * Declares suspending Retrofit calls to the customer-center (CRM) backend, with each method
 * choosing its host through a header constant. Login resolves straight to a TokenModel. The other
 * calls return the ApiResponse envelope and also carry the business-token header. The language
 * list and the H5 update info come back as untyped JsonObject data for the caller to read.
 */
package cn.com.garrolix.oneapps.common.network.api.service

import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.api.response.ApiResponse
import cn.com.garrolix.oneapps.common.network.model.UserInfo
import cn.com.garrolix.oneapps.common.network.token.TokenModel
import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * 客户中心（CRM）接口：登录走 crmLogin 地址，其余走环境地址，路径中的版本号由拦截器替换
 */
interface CrmApiService {
    /**
     * Carries only the host header and no token header, unlike every other call in this interface.
     */
    @Headers(ApiConstants.HOST_TYPE_CRM_LOGIN)
    @POST(ApiConstants.CRM_API_LOGIN)
    suspend fun login(@Body body: RequestBody): TokenModel

    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT, ApiConstants.NEED_BIZ_TOKEN)
    @POST(ApiConstants.CRM_API_GET_USER_INFO)
    suspend fun getUserInfo(@Body body: RequestBody): ApiResponse<UserInfo>

    /**
     * data.languageList 是语言列表的 JSON 文本
     */
    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT, ApiConstants.NEED_BIZ_TOKEN)
    @POST(ApiConstants.CRM_API_GET_LANGUAGE_LIST)
    suspend fun getLanguageList(): ApiResponse<JsonObject>

    /**
     * data.version 是服务器上客户中心 H5 包的版本
     */
    @Headers(ApiConstants.HOST_TYPE_ENVIRONMENT, ApiConstants.NEED_BIZ_TOKEN)
    @POST(ApiConstants.CRM_API_GET_H5_UPDATE_INFO)
    suspend fun getH5UpdateInfo(@Body body: RequestBody): ApiResponse<JsonObject>
}
