/*
 * Keeps, per cache key, a JSON record of downloaded resources in MmkvCache and compares incoming
 * resource lists against it. Each stored entry is an object under its config key with fields such
 * as path, version, md5, downloadTime and unzipFullPath. Subclasses supply the key and getEntries,
 * which the constructor calls once. getChangedEntries decides what to download, while
 * removeEntriesByPath and deleteExpiredFiles prune the record stored under cacheKey and write it
 * back.
 */
package com.evlelor.fly.laya.resource;

import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResCache {

    /**
     * Record key used by removeEntriesByPath and deleteExpiredFiles; getCachedEntries and
     * getChangedEntries take their key as an argument instead.
     */
    public String cacheKey;
    
    public BaseResCache(String cacheKey) {
        this.cacheKey = cacheKey;
        // This runs the subclass override before the subclass's own fields are initialized, so
        // overrides may rely only on static state such as cacheName; the result is discarded.
        getEntries();
    }

    abstract public void cancel();

    abstract public JSONObject getEntries();

    /**
     * Returns null when nothing is stored under key. Entries whose path names an existing file are
     * skipped, so the result holds only records whose file is missing.
     */
    public JSONObject getCachedEntries(String key) {
        JSONObject storedEntries = MmkvCache.getInstance().getJson(key);
        if (storedEntries == null) {
            return null;
        }
        JSONObject resultResources = new JSONObject();

        Iterator<String> iterator = storedEntries.keys();
        while (iterator.hasNext()) {
            String configKey = iterator.next();
            JSONObject resourceObject = null;
            try {
                resourceObject = storedEntries.getJSONObject(configKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String path = resourceObject.optString("path");
            if (FlyFileUtils.fileExists(path)) {
                continue;
            }
        
            try {
                resultResources.put(configKey, resourceObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultResources;
    }

    // Returns the given resources, keyed by name, whose version, md5 or cached file differ from the cache
    public JSONObject getChangedEntries(String key, JSONObject resources) {
        JSONObject storedEntries = MmkvCache.getInstance().getJson(key);
        if (storedEntries == null) {
            // With no stored record, every given resource counts as changed, and the object comes
            // back keyed by its original config keys rather than by name.
            return resources;
        }
        
        Map<String, JSONObject> map = new HashMap<>();
        Iterator<String> iterator = resources.keys();
        while (iterator.hasNext()) {
            String configKey = iterator.next();
            JSONObject configObject = null;
            JSONObject resourceObject;
            try {
                configObject = resources.getJSONObject(configKey);
                // A config key absent from the stored record makes getJSONObject throw, which
                // leaves resourceObject null, so the entry is treated as new.
                resourceObject = storedEntries.getJSONObject(configKey);
            } catch (JSONException e) {
                e.printStackTrace();
                resourceObject = null;
            }
            String name = configObject.optString("name");
            if (resourceObject == null) {
                // Result keys are the entries' name fields; two entries with the same name keep
                // only the later one.
                map.put(name, configObject);
                continue;
            }
            String version = resourceObject.optString("version", "");
            String path = resourceObject.optString("path", "");
            String md5 = resourceObject.optString("md5", "");
            String resVersion = configObject.optString("version", "");
            String resMd5 = configObject.optString("md5", "");
            // Example: stored version 2 against given version 3, a differing md5, or a stored path
            // whose file is gone each puts the entry in the result; a missing field compares as
            // the empty string.
            if (!version.equals(resVersion) || !md5.equals(resMd5) || !FileUtils.isFileExists(path)) {
           
                map.put(name, configObject);
            }
        }
        return new JSONObject(map);
    }

    public void removeEntriesByPath(String path) {
        JSONObject storedEntries = MmkvCache.getInstance().getJson(cacheKey);
        if (storedEntries == null) {
            return;
        }
    
        Iterator<String> iterator = storedEntries.keys();
        while (iterator.hasNext()) {
            String configKey = iterator.next();
            JSONObject resourceObject = storedEntries.optJSONObject(configKey);
            if (resourceObject == null) {
                continue;
            }
            String filePath = resourceObject.optString("path");
            String parentDir = FlyFileUtils.getResourceDir();
            // Collapsing doubled separators before stripping lets joined paths still match.
            // Example: with resource dir /data/res, /data/res//a/b.zip becomes a/b.zip, which a
            // path of a matches as a prefix.
            filePath = filePath.replace("//", "/");
            String relativePath =
                filePath.length() > parentDir.length() + 1 ? filePath.substring(
                    parentDir.length() + 1) : filePath;
            if (relativePath.startsWith(path)) {
                iterator.remove();
            }
        }
        // The record is written back even when nothing was removed.
        MmkvCache.getInstance().putJson(cacheKey, storedEntries);
    }

    public void deleteExpiredFiles(String path, long expiryDurationMillis, int type) {
        JSONObject storedEntries = MmkvCache.getInstance().getJson(cacheKey);
        if (storedEntries == null) {
            return;
        }
        Iterator<String> iterator = storedEntries.keys();
        long currentTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            String configKey = iterator.next();
            JSONObject resourceObject = storedEntries.optJSONObject(configKey);
            if (resourceObject == null) {
                continue;
            }
            String filePath = null;
            // Type 1 checks the unzipped location and type 2 the downloaded file; any other type
            // leaves filePath null, so the entry is kept.
            if (type == 1) {
                filePath = resourceObject.optString("unzipFullPath");
            } else if (type == 2) {
                filePath = resourceObject.optString("path");
            }
            // A record without downloadTime reads as 0, so its age exceeds any realistic expiry.
            long time = resourceObject.optLong("downloadTime");
            long duration = currentTime - time;
            // Only strictly older entries are removed: with a 7-day expiry, an entry exactly 7
            // days old is kept.
            if (TextUtils.isEmpty(filePath) || !(duration > expiryDurationMillis)) {
                continue;
            }
            filePath = filePath.replace("//", "/");
            String parentDir = FlyFileUtils.getResourceDir();
            String relativePath =
                filePath.length() > parentDir.length() + 1 ? filePath.substring(
                    parentDir.length() + 1) : filePath;
            if (relativePath.startsWith(path)) {
                // The file and its record go together, so a later getChangedEntries finds no
                // stored entry and treats the resource as new.
                FileUtils.delete(filePath);
                iterator.remove();
            }
        }
        MmkvCache.getInstance().putJson(cacheKey, storedEntries);
    }
}
