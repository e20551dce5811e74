/*
 * Builds one process-wide OkHttpClient and Retrofit instance on first use and hands out Retrofit
 * proxies for three service interfaces. Construction reads the base URLs from app metadata, then
 * builds the client, then Retrofit, because Retrofit needs both the auth URL and the client. Every
 * request passes through the interceptors in the order they were added: token, host routing, CRM
 * version path rewrite, user agent and language, then header logging. Requests carry marker
 * headers for host and token choice, and the interceptors replace these markers before the request
 * goes out.
 */
package cn.com.garrolix.oneapps.common.network.api

import android.os.Build
import cn.com.garrolix.oneapps.common.network.api.service.CrmApiService
import cn.com.garrolix.oneapps.common.network.api.service.DefaultApiService
import cn.com.garrolix.oneapps.common.network.api.service.PortalApiService
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.retrofit.calladapter.flow.FlowCallAdapterFactory
import cn.com.garrolix.oneapps.common.network.retrofit.converter.EncryptDecryptConverter
import cn.com.garrolix.oneapps.common.network.token.TokenManager
import cn.com.garrolix.oneapps.common.network.util.NetworkUtils
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.util.AppUtils
import cn.com.garrolix.oneapps.common.util.LanguageUtils
import cn.com.garrolix.oneapps.common.util.LogUtils
import cn.com.garrolix.oneapps.common.util.StringUtils
import cn.com.garrolix.oneapps.common.util.Utils
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The constructor is private, so the lazy companion instance is the only one, and the companion's
 * static accessors are the entry points.
 */
class ApiController private constructor() {
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    /**
     * Proxies are held weakly. Each getter builds a new proxy from retrofit when the reference is
     * missing or has been cleared.
     */
    private var portalApiService: WeakReference<PortalApiService>? = null
    private var defaultApiService: WeakReference<DefaultApiService>? = null
    private var crmApiService: WeakReference<CrmApiService>? = null
    private var hostAuthURL: String? = null
    private var hostApiURL: String? = null

    companion object {
        const val TIME_OUT = 30L
        const val CALL_TIME_OUT = 600L

        /**
         * A SYNCHRONIZED lazy runs the init block at most once, even under concurrent first calls.
         * If construction throws, nothing is stored and the next access tries again.
         */
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ApiController() }

        @JvmStatic
        fun portalApiService(): PortalApiService {
            return instance.getPortalApiService()
        }

        @JvmStatic
        fun defaultApiService(): DefaultApiService {
            return instance.getDefaultApiService()
        }

        @JvmStatic
        fun crmApiService(): CrmApiService {
            return instance.getCrmApiService()
        }

        @JvmStatic
        fun getOkHttpClient(): OkHttpClient{
            return instance.okHttpClient
        }

        //global use
        private val userAgent by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            createUserAgent()
        }

        /**
         * For example, this yields "Name/1.2 (pkg; Android 13/33; Brand Model)". The logged string
         * is the raw one, and the returned one has first gone through dealChineseChar, because
         * OkHttp rejects header values outside printable ASCII.
         */
        private fun createUserAgent(): String {
            val appAndVersion = "${AppUtils.getAppName()}/${AppUtils.getAppVersionName()}"
            val packageName = AppUtils.getAppPackageName()
            val osVersion =
                "Android ${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}"
            val phoneMod = "${Build.BRAND} ${Build.MODEL}"

            val userAgent = "$appAndVersion ($packageName; $osVersion; $phoneMod)"
            LogUtils.d(userAgent)
            return NetworkUtils.dealChineseChar(userAgent)
        }
    }

    /**
     * setup okhttpclient and retrofit
     */
    init {
        // The order matters: initRetrofit needs hostAuthURL from initHostUrl and the client from
        // initOkHttpClient, and reading a lateinit field before it is set throws.
        initHostUrl()
        initOkHttpClient()
        initRetrofit()
    }

    private fun initHostUrl() {
        // Either value is null when its metadata entry is absent. A null hostAuthURL makes the !!
        // in initRetrofit throw, so the controller fails to build.
        hostAuthURL = AppUtils.getMetadataValue("BASE_URL_AUTH")
        hostApiURL = AppUtils.getMetadataValue("BASE_URL_API")
    }

    private fun initOkHttpClient() {
        // Connect, read and write each get 30 seconds, while callTimeout caps the whole call,
        // retries included, at 600 seconds.
        val build = OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .callTimeout(CALL_TIME_OUT, TimeUnit.SECONDS)
            .addInterceptor(tokenInterceptor())
            .addInterceptor(hostInterceptor())
            .addInterceptor(crmApiVersionInterceptor())
            .addInterceptor(userAgentInterceptor())
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS).apply {
                // Keep access tokens out of the log
                redactHeader(ApiConstants.TOKEN_NAME)
            })

        okHttpClient = build.build()
    }

    private fun initRetrofit() {
        retrofit = Retrofit.Builder()
            .baseUrl(NetworkUtils.checkHostUrl(hostAuthURL!!))
            .addConverterFactory(EncryptDecryptConverter.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addCallAdapterFactory(FlowCallAdapterFactory.create())
            .client(okHttpClient)
            .build()
    }

    @Synchronized
    fun getPortalApiService(): PortalApiService {
        // @Synchronized keeps two threads from both creating a proxy when the reference is empty.
        if (portalApiService == null || portalApiService!!.get() == null) {
            portalApiService = WeakReference(retrofit.create(PortalApiService::class.java))
        }
        return portalApiService!!.get()!!
    }

    @Synchronized
    fun getDefaultApiService(): DefaultApiService {
        if (defaultApiService == null || defaultApiService!!.get() == null) {
            defaultApiService = WeakReference(retrofit.create(DefaultApiService::class.java))
        }
        return defaultApiService!!.get()!!
    }

    @Synchronized
    fun getCrmApiService(): CrmApiService {
        if (crmApiService == null || crmApiService!!.get() == null) {
            crmApiService = WeakReference(retrofit.create(CrmApiService::class.java))
        }
        return crmApiService!!.get()!!
    }

    /**
     * Interceptor for routing host
     * Support default host, environment host, authentication host, api host
     */
    private fun hostInterceptor(): Interceptor {
        return Interceptor {
            val request = it.request()
            // Only the first hostType value is used, and any further values are removed along with
            // it.
            val hostTypes = request.headers(ApiConstants.HOST_TYPE)
            if (hostTypes.isEmpty()) {
                //Nothing happened
                return@Interceptor it.proceed(it.request())
            }
            val newBuilder = request.newBuilder()
            // The marker is stripped so it never reaches the server.
            newBuilder.removeHeader(ApiConstants.HOST_TYPE)
            var newUrl = getHostUrl(hostTypes[0])

            //Except for crm login, keep the request path and only replace scheme, host and port
            if (hostTypes[0] != "crmLogin") {
                newUrl = request.url
                    .newBuilder()
                    .scheme(newUrl!!.scheme)
                    .host(newUrl.host)
                    .port(newUrl.port)
                    .build()
            }

            //Recreate the request url
            return@Interceptor it.proceed(
                newBuilder
                    .url(newUrl!!)
                    .build()
            )
        }
    }

    private fun getHostUrl(hostType: String): HttpUrl? = NetworkUtils.checkHostUrl(
        when (hostType) {
            "environment" -> RunningObj.environment.url
            "api" -> hostApiURL
            "auth" -> hostAuthURL
            "crmLogin" -> RunningObj.environment.tokenEndpoint ?: RunningObj.environment.loginUrl
            else -> hostApiURL
        }
    ).toHttpUrlOrNull()

    /**
     * Interceptor for adding Authorization
     */
    private fun tokenInterceptor(): Interceptor {
        // An object expression is used instead of a lambda so that this refers to the interceptor,
        // which checkBizTokenExpires receives.
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val newRequest = request.newBuilder()
                val headers = request.headers(ApiConstants.TOKEN_NAME)
                // A request with no Authorization header, or with a Basic credential, is sent
                // unchanged.
                if (headers.isEmpty() || headers[0].startsWith(ApiConstants.TOKEN_PREFIX_BASIC)) {
                    //just do the origin request
                } else {
                    // An existing Bearer value is discarded and replaced with the current biz
                    // token after the expiry check. This check comes before the "Biz" check.
                    if (headers[0].startsWith(ApiConstants.TOKEN_PREFIX_BEARER)) {
                        newRequest.removeHeader(ApiConstants.TOKEN_NAME)
                        TokenManager.checkBizTokenExpires(this)
                        newRequest.addHeader(
                            ApiConstants.TOKEN_NAME,
                            ApiConstants.TOKEN_PREFIX_BEARER + TokenManager.getBizAccessToken()
                        )
                    } else if (headers[0].contains("Biz")) {
                        newRequest.removeHeader(ApiConstants.TOKEN_NAME)
                        TokenManager.checkBizTokenExpires(this)
                        newRequest.addHeader(
                            ApiConstants.TOKEN_NAME,
                            ApiConstants.TOKEN_PREFIX_BEARER + TokenManager.getBizAccessToken()
                        )
                    } else {
                        // The portal token is inserted without any expiry check here.
                        newRequest.removeHeader(ApiConstants.TOKEN_NAME)
                        newRequest.addHeader(
                            ApiConstants.TOKEN_NAME,
                            ApiConstants.TOKEN_PREFIX_BEARER + TokenManager.getPortalAccessToken()
                        )
                    }
                }
                return chain.proceed(newRequest.build())
            }
        }
    }

    /**
     * Interceptor for adding User Agent
     */
    private fun userAgentInterceptor(): Interceptor {
        // Language code
        var languageCode = AppSP.getLanguageCode(Utils.getApp())
        // The language is read once, when the client is built. A language saved to AppSP later
        // does not change the Accept-Language header this singleton sends.
        if (StringUtils.isNullOrEmpty(languageCode)) {
            languageCode = LanguageUtils.getLanguageCode(LanguageUtils.getSystemLocale())
        }
        return Interceptor {
            val request = it.request()
            val newRequest = request.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent)
            return@Interceptor it.proceed(newRequest.addHeader("Accept-Language", languageCode!!).build())
        }
    }

    private fun printResponseBody(response: Response) {
        val source = response.body?.source()
        // request(Long.MAX_VALUE) buffers the whole body, and the string is read from a clone of
        // the buffer, so the response body stays unconsumed for the caller.
        source?.request(Long.MAX_VALUE)
        val buffer = source?.buffer
        val body = buffer?.clone()?.readString(Charset.forName("UTF-8"))
        LogUtils.d("body----->$body")
    }

    private fun crmApiVersionInterceptor(): Interceptor {
        return Interceptor {
            val request = it.request()
            val newRequest = request.newBuilder()
            var url = request.url
            val paths = url.pathSegments
            // Only the first matching segment is replaced. For example,
            // api/data/crmApiVersionFlag/new_getlanguagelist becomes api/data/<running
            // version>/new_getlanguagelist, and URLs without the flag pass through unchanged.
            for (i in paths.indices) {
                if (ApiConstants.CRM_API_VERSION_FLAG == paths[i]) {
                    // Replace the version flag with the running crm api version
                    val builder = url.newBuilder()
                    url = builder.setPathSegment(i, RunningObj.getCrmApiVersion()).build()
                    break
                }
            }
            it.proceed(newRequest.url(url).build())
        }
    }
}
