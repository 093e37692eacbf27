/*
 * Downloads an update apk into the app's internal cache through a DownloadQueue, and installs it
 * from that path afterwards. startDownload must come before installDownload, since startDownload
 * sets savePath. Each call replaces both savePath and the queue, so installDownload uses the file
 * from the latest call.
 */
package com.evlelor.fly;

import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.Utils;
import com.evlelor.fly.bean.DownloadAction;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.laya.constant.ChannelType;
import com.evlelor.fly.laya.download.DownloadQueue;
import com.evlelor.fly.util.channel.ChannelInfo;

public class AppUpdater {

	private DownloadQueue downloader;
	private String savePath;


	public void startDownload(String url, String name, DownloadCallbacks.MediaListener listener) {

		String realUrl = buildDownloadUrl(url);
		Log.d("AppUpdater", "startDownload: " + realUrl);

		// The file lands directly under the internal cache directory, with the name given by the
		// caller.
		savePath = PathUtils.getInternalAppCachePath() + "/" + name;

		DownloadAction downloadAction = new DownloadAction();
		downloadAction.setZipFile(false);
		downloadAction.setUrl(realUrl);
		downloadAction.setFilePath(savePath);

		downloader = new DownloadQueue();

		downloader.enqueue(downloadAction);

		downloader.start(listener);

	}

	// Channels other than the official one download an apk whose name carries the channel
	private String buildDownloadUrl(String originUrl) {
		String channel = ChannelInfo.getChannelInfo(Utils.getApp()).name;
		// Example: app.apk with channel abc becomes app_abc.apk. Every ".apk" in the URL is
		// replaced, not just the last.
		return !ChannelType.GUANFANGBAN.name.equals(channel) ? originUrl.replace(".apk", "_" + channel + ".apk") : originUrl;
	}


	public void installDownload() {
		AppUtils.installApp(savePath);
	}
}
