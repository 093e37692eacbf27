package com.evlelor.fly.core.http.converter;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 转换工厂基类
 */
public abstract class ConverterFactory<T extends BaseResponseBodyConverter<?>> extends Converter.Factory {
    protected abstract T createResponseConverter(Type type, Annotation[] annotations, Retrofit retrofit);

    /**
     * Handles every response type, so no later converter factory is consulted for responses.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        //拦截方式
        return createResponseConverter(type, annotations, retrofit);
    }

    /**
     * Request bodies use the Gson from GsonUtils.getGson(), not the Gson given to GsonConverterFactory.
     * Response-side Gson settings apply here only if GsonUtils.getGson() has them too.
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                                       Retrofit retrofit) {
        TypeAdapter<?> adapter = GsonUtils.getGson().getAdapter(TypeToken.get(type));
        return new RequestBodyConverter<>(GsonUtils.getGson(), adapter);
    }
}
