/*
 * Base for response converters, keeping the Gson and target type that each subclass's convert
 * needs.
 */
package com.evlelor.fly.core.http.converter;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;

public abstract class BaseResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    protected final Gson gson;
    protected final Type type;

    public BaseResponseBodyConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }
}
