/*
 * Retrofit call-adapter factory that lets service methods return Flow<T>. It claims only
 * parameterized Flow return types and declines every other type by returning null. Each collection
 * clones the call and awaits it, so one Flow can be collected repeatedly and each collection sends
 * a fresh request.
 */
package cn.com.garrolix.oneapps.common.network.retrofit.calladapter.flow

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.awaitResponse
import retrofit2.HttpException

/**
 * 接口返回 Flow<T> 时：收集时发出请求，成功发出响应体，非 2xx 抛出 HttpException
 */
class FlowCallAdapterFactory private constructor() : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Flow::class.java || returnType !is ParameterizedType) {
            return null
        }
        // The upper bound of the single type argument becomes the body type; for example,
        // Flow<UserInfo> yields UserInfo.
        val bodyType = getParameterUpperBound(0, returnType)
        return object : CallAdapter<Any, Flow<Any?>> {
            override fun responseType(): Type = bodyType

            override fun adapt(call: Call<Any>): Flow<Any?> = flow {
                val response = call.clone().awaitResponse()
                if (!response.isSuccessful) {
                    throw HttpException(response)
                }
                emit(response.body())
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(): FlowCallAdapterFactory = FlowCallAdapterFactory()
    }
}
