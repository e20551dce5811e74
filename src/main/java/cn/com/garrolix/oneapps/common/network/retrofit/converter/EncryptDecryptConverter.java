/*
 * Retrofit converter factory that handles only String bodies: it reads responses as raw text and
 * sends request strings as UTF-8 plain text. For every other type it returns null, so Retrofit
 * falls through to the next registered factory.
 */
package cn.com.garrolix.oneapps.common.network.retrofit.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 放在 Gson 之前：只处理纯文本（String）的请求体与响应体，其他类型交给后面的转换器
 */
public class EncryptDecryptConverter extends Converter.Factory {
    /**
     * Parsed once and used as the content type of every String request body.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    public static EncryptDecryptConverter create() {
        return new EncryptDecryptConverter();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return type == String.class ? (Converter<ResponseBody, String>) ResponseBody::string : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return type == String.class ? (Converter<String, RequestBody>) value -> RequestBody.create(value, TEXT) : null;
    }
}
