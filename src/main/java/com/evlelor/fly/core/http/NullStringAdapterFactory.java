/*
 * Gson factory that supplies its adapter only when the requested raw type is exactly String and
 * returns null for any other type, letting Gson fall through to its next factory.
 */
package com.evlelor.fly.core.http;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 兼容null
 * 序列化：null 输出 null
 * 反序列化：json null 读为空字符串
 */
public class NullStringAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<T> rawType = (Class<T>) type.getRawType();
        if (rawType != String.class) {
            return null;
        }
        return (TypeAdapter<T>) new NullStringAdapter();
    }

    private class NullStringAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader reader) throws IOException {
            return readString(reader);
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            writeString(writer, value);
        }

        public String readString(JsonReader reader) throws IOException {
            // Peeking first lets a JSON null be consumed with nextNull instead of making
            // nextString throw.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            // nextString also accepts a JSON number and returns its text, so 12 reads as "12"; a
            // boolean, array or object here makes the reader throw.
            return reader.nextString();
        }

        public void writeString(JsonWriter writer, String value) throws IOException {
            // A null String is written as JSON null, whether or not the writer is set to serialize
            // nulls in objects.
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }

}
