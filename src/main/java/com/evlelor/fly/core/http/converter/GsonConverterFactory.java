/*
 * Turns each Retrofit response body into the method's declared type, treating bodies as a JSON
 * envelope with a code. The converter reads the whole body as text, checks the envelope with the
 * factory's Gson, then parses the typed result with GsonUtils. Failures reach the Observable as
 * exceptions: ApiError for a non-200 code, NetworkIOException for an empty body or data that
 * cannot be recovered.
 */
package com.evlelor.fly.core.http.converter;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evlelor.fly.core.common.ApiErrors;
import com.evlelor.fly.core.http.HttpResponse;
import com.evlelor.fly.logging.LogUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;

/**
 * 定义拦截反序列化数据方式
 */
public class GsonConverterFactory extends ConverterFactory<GsonConverterFactory.GsonResponseBodyConverter<?>> {
    private Gson gson;

    public GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    protected GsonResponseBodyConverter<?> createResponseConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new GsonResponseBodyConverter<>(gson, type);
    }

    //数据拦截类
    public static class GsonResponseBodyConverter<T> extends BaseResponseBodyConverter<T> {

        public GsonResponseBodyConverter(Gson gson, Type type) {
            super(gson, type);
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            return parseBody(value);
        }

        public T parseBody(ResponseBody value) throws IOException {
            // string() consumes the body, so the text is kept and reused for every parse below.
            String jsonStr = value.string();
            if (type == String.class) {  //直接返回字符串
                return (T) jsonStr;
            }

            HttpResponse httpResponse;
            try {
                // Raw class: only code and msg matter from this parse, and data stays untyped.
                httpResponse = gson.fromJson(jsonStr, HttpResponse.class);
            } catch (JsonSyntaxException e) {
                // The JsonObject fallback runs only when the text fails to parse as an envelope; a
                // well-formed body must still pass the code check below.
                if (type == JsonObject.class) {  //转换为jsonObject
                    return (T) new JsonParser().parse(jsonStr);
                }
                LogUtil.warn("接口解析异常" + e.getMessage());
                throw e;
            }
            // An empty body parses to null.
            if (httpResponse == null) {
                throw new ApiErrors.NetworkIOException();
            }

            // e.g. {"code":500,"msg":"busy"} becomes ApiError("busy", 500, body).
            if (200 != httpResponse.getCode()) {
                throw new ApiErrors.ApiError(httpResponse.getMsg(), httpResponse.getCode(), jsonStr);
            }

            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == HttpResponse.class) {
                HttpResponse response = (HttpResponse) GsonUtils.fromJson(jsonStr, type);
                // If data is missing, the whole body is parsed as the data type and wrapped in a
                // new HttpResponse whose code and msg stay unset; e.g. {"code":200,"id":7} for
                // HttpResponse<Item> yields an Item parsed from the full object. Any failure
                // becomes NetworkIOException.
                if (response.getData() == null) { //数据解析异常，warn
                    try {
                        Type rawType = ((ParameterizedType) type).getActualTypeArguments()[0];//取data字段类型
                        if (rawType != null) {
                            Object realData = GsonUtils.fromJson(jsonStr, rawType);
                            response = new HttpResponse<>();
                            response.setData(realData);
                            LogUtil.warnNative("警告:该次请求的后台数据格式可能异常!此次为兼容运行。", false);
                        }
                    } catch (Exception e) {
                        throw new ApiErrors.NetworkIOException();
                    }
                }
                return (T) response;
            }

            // Other types still pass the envelope and code checks, then the whole body is parsed
            // as that type.
            return GsonUtils.fromJson(jsonStr, type);
        }
    }
}
