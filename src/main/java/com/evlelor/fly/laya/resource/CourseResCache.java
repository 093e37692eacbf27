/*
 * Builds a download queue of zipped course resources from a resource list, enqueuing only the
 * entries that getChangedEntries reports as changed against the course_laya_res record. The
 * constructor fills the queue, but nothing downloads until addListener starts the DownloadManager
 * with a listener. cancel stops it, and getDownloadActions exposes the queued actions.
 */
package com.evlelor.fly.laya.resource;

import com.evlelor.fly.bean.DownloadAction;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.laya.download.DownloadManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseResCache extends BaseResCache {

    public static String cacheName = "course_laya_res";
    /**
     * Given the same name that keys the stored record.
     */
    private DownloadManager downloader = new DownloadManager(cacheName);

    public ArrayList<DownloadAction> getDownloadActions() {
        return downloader.getQueue();
    }

    public CourseResCache() {
        super(cacheName);
    }

    public CourseResCache(JSONObject resources) {
        super(cacheName);
        JSONObject resourcesToDownload = filterChanged(resources);
        // An empty or missing change set leaves the queue empty.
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
                String unzipPath = configObject.optString("unzipPath");
                // Course actions also carry unzipFullPath, the field that deleteExpiredFiles reads
                // for type 1.
                String unzipFullPath = configObject.optString("unzipFullPath");
                DownloadAction downloadAction = new DownloadAction();
                // The action name is the change map's key, which is the entry's name field unless
                // nothing was stored yet.
                downloadAction.setName(configKey);
                downloadAction.setUrl(url);
                downloadAction.setMd5(md5);
                downloadAction.setVersion(version);
                downloadAction.setUnzipPath(unzipPath);
                downloadAction.setUnzipFullPath(unzipFullPath);
                downloadAction.setZipFile(true);
                downloader.enqueue(downloadAction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    
    }

    public void addListener(DownloadCallbacks.MediaListener listener) {
        downloader.start(listener);
    }

    @Override
    public JSONObject getEntries() {
        return getCachedEntries(cacheName);
    }

    public JSONObject filterChanged(JSONObject resources) {
        return getChangedEntries(cacheName, resources);
    }

    @Override
    public void cancel() {
        downloader.cancel();
   
    }

}
