/*
 * Tracks the fly module's zipped resources under the fly_laya_res record and queues downloads for
 * entries whose version, md5 or file differ from it. Resource lists come either from the caller or
 * from loadLocalConfig, which reads the bundled config from assets and returns only the changed
 * entries. saveEntries merges entries into the stored record. addListener starts the queue the
 * constructor filled, and nothing downloads before that call.
 */
package com.evlelor.fly.laya.resource;

import com.blankj.utilcode.util.ResourceUtils;
import com.evlelor.fly.bean.DownloadAction;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.laya.download.DownloadManager;
import com.evlelor.fly.util.MmkvCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FlyResCache extends BaseResCache {

    public static String cacheName = "fly_laya_res";

    private DownloadManager downloader = new DownloadManager(cacheName);

    public FlyResCache() {
        super(cacheName);
    }

    public FlyResCache(JSONObject resources) {
        super(cacheName);

        // Result keys are names, or the original keys when nothing is stored yet; an empty result
        // leaves the queue empty.
        JSONObject resourcesToDownload = filterChanged(resources);
        if (resourcesToDownload == null || !resourcesToDownload.keys().hasNext()) {
            return;
        }

        Iterator<String> iterator = resourcesToDownload.keys();
 
        while (iterator.hasNext()) {
            String configKey = iterator.next();
            JSONObject configObject = null;
            try {
                configObject = resourcesToDownload.getJSONObject(configKey);
                String version = configObject.optString("version");
                String md5 = configObject.optString("md5");
                String url = configObject.optString("url");
                // Only unzipPath is set here, not unzipFullPath as in the course cache.
                String unzipPath = configObject.optString("unzipPath");
                DownloadAction downloadAction = new DownloadAction();
                downloadAction.setName(configKey);
                downloadAction.setUrl(url);
                downloadAction.setMd5(md5);
                downloadAction.setVersion(version);
                downloadAction.setUnzipPath(unzipPath);
                downloadAction.setZipFile(true);
                downloader.enqueue(downloadAction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
    }

    @Override
    public JSONObject getEntries() {
        return getCachedEntries(cacheName);
    }

    public JSONObject loadLocalConfig() {
        // If the file text does not parse, localConfig stays null. An empty object is then
        // returned, meaning nothing to download.
        String configText = ResourceUtils.readAssets2String("laya" + File.separator + "fly" + File.separator + "config.json");
        JSONObject localConfig = null;
        try {
            localConfig = new JSONObject(configText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        JSONObject resultConfig = new JSONObject();
        if (localConfig != null) {
            // The bundled config goes through the same comparison, so resources already cached
            // with a matching version, md5 and existing file are dropped.
            resultConfig = getChangedEntries(cacheName, localConfig);
        }
        return resultConfig;
    }

    /**
     * Overwrites stored entries key by key and keeps any stored keys not in resources. A value
     * that is not a JSON object yields null from optJSONObject, and org.json put with null removes
     * that key.
     */
    public void saveEntries(JSONObject resources) {
        JSONObject storedEntries = MmkvCache.getInstance().getJson(cacheName);
        if (storedEntries == null) {
            storedEntries = new JSONObject();
        }
        Iterator<String> iterator = resources.keys();
        while (iterator.hasNext()) {
            String configKey = iterator.next();
            try {
                storedEntries.put(configKey, resources.optJSONObject(configKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The whole merged record is written back in one put.
        MmkvCache.getInstance().putJson(cacheName, storedEntries);
    }

    public JSONObject filterChanged(JSONObject resources) {
        return getChangedEntries(cacheName, resources);
    }

    @Override
    public void cancel() {
        downloader.cancel();
    
    }

    public void addListener(DownloadCallbacks.MediaListener listener) {
        downloader.start(listener);
    }

    public ArrayList<DownloadAction> getDownloadActions() {
        return downloader.getQueue();
    }

}
