package com.evlelor.fly.laya.resource;

import com.evlelor.fly.bean.DownloadAction;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.laya.download.DownloadManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues plain-file video downloads, not zipped ones, for entries of a resource list that differ
 * from the video_laya_res record. The constructor that takes a list runs the change check and
 * enqueues one action per changed entry, each carrying its target file path. The no-argument
 * constructor only reads the record. Downloads begin when addListener starts the DownloadManager,
 * and cancel stops it.
 */
public class VideoResCache extends BaseResCache {

    public static String cacheName = "video_laya_res";

    private DownloadManager downloader = new DownloadManager(cacheName);

    public VideoResCache(JSONObject resources) {
        super(cacheName);
        addDownloadActions(resources);
    }

    public ArrayList<DownloadAction> getDownloadActions() {
        return downloader.getQueue();
    }

    public VideoResCache() {
        super(cacheName);
    }

    @Override
    public JSONObject getEntries() {
        return getCachedEntries(cacheName);
    }

    /**
     * Keys are the entries' "name" values. The md5 given with each entry is set on its action, so
     * the file is checked and its record keeps the md5 for the next change check.
     */
    private void addDownloadActions(JSONObject resources) {
        JSONObject resourcesToDownload = filterChanged(resources);
        if (resourcesToDownload == null || !resourcesToDownload.keys().hasNext()) {
            return;
        }
     
        Iterator<String> iterator = resourcesToDownload.keys();
     
        while (iterator.hasNext()) {
            String name = iterator.next();
            JSONObject configObject = null;
            try {
                configObject = resourcesToDownload.getJSONObject(name);
                String version = configObject.optString("version");
                // The incoming entry's path becomes the action's target, while getChangedEntries
                // checks the stored entry's path for an existing file.
                String path = configObject.optString("path");
                String url = configObject.optString("url");
                DownloadAction downloadAction = new DownloadAction();
                downloadAction.setName(name);
                downloadAction.setUrl(url);
                downloadAction.setMd5(configObject.optString("md5"));
                downloadAction.setVersion(version);
                downloadAction.setFilePath(path);
                // False marks a direct file download, unlike the course and fly caches, which set
                // true and give an unzip path.
                downloadAction.setZipFile(false);
                downloader.enqueue(downloadAction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
     
    }

    public void addListener(DownloadCallbacks.MediaListener listener) {
        downloader.start(listener);
    }

    public JSONObject filterChanged(JSONObject resources) {
        return getChangedEntries(cacheName, resources);
    }

    @Override
    public void cancel() {
        downloader.cancel();
      
    }

}
