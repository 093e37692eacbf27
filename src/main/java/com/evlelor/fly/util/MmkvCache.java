package com.evlelor.fly.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯 MMKV 缓存封装：持久化存取 JSONObject 与 Gson 可序列化对象，
 * 另带一个仅存于内存的 JSONObject 缓存。
 *
 * - 单例：MmkvCache.getInstance() / MmkvCache.init(context)
 * - putJson/getJson 用于 JSONObject
 * - getAs/getAsType 用于强类型模型（按 Class 或 Type 反序列化）
 */
public class MmkvCache {
    /**
     * Set lazily by getInstance(); mmkv and gson stay null until init() has run, so every
     * persistent read or write before init() fails.
     */
    private static MmkvCache sInstance;
    private MMKV mmkv;
    private Gson gson;
    // 内存层
    private final HashMap<String, JSONObject> memoryCache = new HashMap<>();

    /**
     * Lazy singleton with no locking: two threads making the first call at once can each create an
     * instance.
     */
    public static MmkvCache getInstance() {
        if (sInstance == null) {
            sInstance = new MmkvCache();
        }
        return sInstance;
    }

    /** 初始化 MMKV 与 Gson，使用缓存前调用 */
    public static void init(Context context) {
        // MMKV must be initialized before mmkvWithID, otherwise the instance cannot be opened.
        MMKV.initialize(context);
        MmkvCache instance = getInstance();
        // Every caller shares the one "laya_cache" store, so keys from putJson and put share one
        // namespace.
        instance.mmkv = MMKV.mmkvWithID("laya_cache");
        instance.gson = new Gson();
    }

    /**
     * 存入JSONObject到缓存
     *
     * @param key   缓存键
     * @param value JSONObject值
     */
    public void putJson(String key, JSONObject value) {
        // Overwrites any earlier value under the same key, whatever type was stored there before.
        saveToMmkv(key, value);
    }

    /**
     * 存入可序列化对象到缓存 (用于强类型对象)
     *
     * @param key   缓存键
     * @param value 对象值
     */
    public void put(String key, Object value) {
        saveToMmkv(key, value);
    }

    /**
     * 读取JSONObject
     *
     * @param key 缓存键
     * @return JSONObject对象
     */
    public JSONObject getJson(String key) {
        // Reads only the persistent store; values put with putMemory are never returned here.
        return loadFromMmkv(key, JSONObject.class);
    }

    /**
     * 读取强类型对象
     *
     * @param key   缓存键
     * @param clazz 类Class对象
     * @param <T>   泛型类型
     * @return 强类型对象
     */
    public <T> T getAs(String key, Class<T> clazz) {
        return loadFromMmkv(key, clazz);
    }

    /**
     * 读取复杂泛型对象
     *
     * @param key  缓存键
     * @param type 泛型类型
     * @param <T>  泛型类型
     * @return 泛型对象
     */
    public <T> T getAsType(String key, Type type) {
        return loadFromMmkvByType(key, type);
    }

    /**
     * 存入JSONObject到内存缓存
     *
     * @param key   缓存键
     * @param value JSONObject值
     */
    public void putMemory(String key, JSONObject value) {
        // Kept only in this process's memory and never written to MMKV, so it is lost on process
        // death.
        memoryCache.put(key, value);
    }

    /**
     * 从内存缓存读取JSONObject
     *
     * @param key 缓存键
     * @return JSONObject对象
     */
    public JSONObject getMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * 通用的数据存储方法
     *
     * @param key   缓存键
     * @param value 要存储的值
     */
    private void saveToMmkv(String key, Object value) {
        // A JSONObject is stored as its own JSON text rather than through Gson. A null value falls
        // to Gson and is stored as the text "null", which Gson reads back as null.
        String jsonString = value instanceof JSONObject
            ? value.toString()
            : gson.toJson(value);
        mmkv.putString(key, jsonString);
    }

    /**
     * 通用的数据读取方法
     *
     * @param key   缓存键
     * @param clazz 目标类型Class
     * @param <T>   泛型类型
     * @return 读取的对象
     */
    private <T> T loadFromMmkv(String key, Class<T> clazz) {
        // A missing key decodes as "", which returns null just like an empty stored string.
        String jsonString = mmkv.decodeString(key, "");
        if (!TextUtils.isEmpty(jsonString)) {
            if (clazz == JSONObject.class) {
                try {
                    // Malformed text for a JSONObject is logged and yields null instead of
                    // throwing.
                    return (T) new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // On this path, malformed text makes Gson throw instead of returning null.
            return gson.fromJson(jsonString, clazz);
        }
        return null;
    }

    /**
     * 通用的数据读取方法 (支持复杂泛型)
     *
     * @param key  缓存键
     * @param type 目标类型Type
     * @param <T>  泛型类型
     * @return 读取的对象
     */
    private <T> T loadFromMmkvByType(String key, Type type) {
        String jsonString = mmkv.decodeString(key, "");
        if (!TextUtils.isEmpty(jsonString)) {
            return gson.fromJson(jsonString, type);
        }
        return null;
    }
}
