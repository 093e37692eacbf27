/*
 * Downloads a list of resource files one at a time and reports combined percent and speed to a
 * MediaListener. It then unzips archives on a worker thread, moves the result into the resource
 * folder and records each file in an MMKV JSON entry named by cacheKey. Calls run enqueue, then
 * start, which totals the sizes with HEAD requests before downloadAll seeds pending and
 * downloadNext chains each file through onComplete. Byte progress reaches downloadFile's listener
 * through RxBus events that ProgressResponseBody posts while the body is written. pending,
 * completed and the byte counters are one session's state, and clearState empties them on error,
 * cancel or finish.
 */
package com.evlelor.fly.laya.download;

import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.evlelor.common.rx.RxCallback;
import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.bean.DownloadAction;
import com.evlelor.fly.controller.DownloadCallbacks.MediaListener;
import com.evlelor.fly.controller.DownloadCallbacks.ProgressListener;
import com.evlelor.fly.controller.DownloadUtils;
import com.evlelor.fly.core.http.ApiFactory;
import com.evlelor.fly.laya.resource.FlyResCache;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.view_model.UserViewModel;

import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleObserver;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    /**
     * The head element is the file in flight; an action moves to completed only after its MD5
     * check passes.
     */
    ArrayList<DownloadAction> pending = new ArrayList<>();   // 待下载连接
    ArrayList<DownloadAction> completed = new ArrayList<>(); // 已完成连接

    private io.reactivex.disposables.Disposable disposable;
    private DownloadAction currentAction;
    /**
     * Raw enqueued actions, duplicates included; clearState does not empty it.
     */
    ArrayList<DownloadAction> queue = new ArrayList<>();

    private long doneBytes;      // 已完成文件大小
    private long currentBytes;   // 当前已完成文件大小
    /**
     * Last percent sent, so the listener is called only when the integer percent changes.
     */
    private int lastPercent;
    private long speed;
    /**
     * Start of the current speed window in milliseconds; together with bytesSinceSample it feeds
     * calcSpeed.
     */
    private long lastSpeedTime;
    private long bytesSinceSample;
    /**
     * MMKV key whose JSON object receives the records in saveRecords.
     */
    private String cacheKey;

    public DownloadManager(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void enqueue(DownloadAction action) {
        queue.add(action);
    }

    public ArrayList<DownloadAction> getQueue() {
        return queue;
    }

    /**
     * Sums the sizes of the actions that will download first, because percent needs the grand
     * total. A failed size fetch is reported to the listener.
     */
    public void start(MediaListener listener) {
        // Both this size total and downloadAll dedupe the queue by URL, so the total and the
        // download list cover the same files.
        fetchSizes(dedupe(queue), new RxCallback<Long>() {
            @Override
            public void onSuccess(Long size) {
                downloadAll(queue, size, listener);
            }

            @Override
            public void onError(Throwable e) {
                listener.onError("获取文件大小失败");
            }
        });
    }

    /**
     * Appends to pending instead of replacing it, so it can also be called directly when
     * totalBytes is already known.
     */
    public void downloadAll(ArrayList<DownloadAction> actions, long totalBytes, MediaListener listener) {
        ArrayList<DownloadAction> list = dedupe(actions);
        pending.addAll(list);
        downloadNext(totalBytes, listener);
    }

    private void fetchSizes(ArrayList<DownloadAction> actions,
                                   RxCallback<Long> callback) {
        // Sends one HEAD request per action off the main thread, reduces each reply to its
        // Content-Length and sums the list. The sum, or the first error, arrives on the main
        // thread.
        Observable.fromIterable(actions)
                .flatMap((Function) (Function<DownloadAction, ObservableSource>) DownloadManager::requestSize)
                .map((Function<Response, Long>) DownloadManager::readSize)
                .toList()
                .map((Function<List, Long>) DownloadManager::sumSizes)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new SingleObserver<Long>() {

                    @Override
                    public void onSuccess(Long size) {
                        callback.onSuccess(size);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onError(throwable);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }
                });
    }

    private static ObservableSource requestSize(DownloadAction action) throws Exception {
        return ApiFactory.getCdnApi().headFile(action.getUrl());
    }

    private static Long readSize(Response response) throws Exception {
        return okhttp3.internal.http.HttpHeaders.contentLength(response.headers());
    }

    /**
     * Example: lengths 300 and 700 give 1000, the totalBytes later used for percent.
     */
    private static Long sumSizes(List longs) throws Exception {
        long total = 0L;
        for (Object longObj:longs) {
            long l = (Long) longObj;
            total += l;
        }
        return total;
    }



    /**
     * Runs again from onComplete for each file, so downloads are strictly sequential. Once pending
     * is empty and something has finished, it switches to extraction.
     */
    private void downloadNext(final long totalBytes, final MediaListener listener) {
        if (pending.size() > 0) {
            currentAction = pending.get(0);
            downloadFile(currentAction, new ProgressListener() {
                @Override
                public void onProgress(long current) {
                    // calcSpeed needs the delta from the previous value, so it runs before
                    // currentBytes is overwritten. On the first event of a new file the delta is
                    // negative and is clamped there.
                    final long spd = calcSpeed(current, currentBytes);
                    currentBytes = current;
                    // With a total of zero or less no percent is sent.
                    if (totalBytes > 0) {
                        // Computed in long before the cast: doneBytes 300, currentBytes 350 and
                        // total 1000 give 65.
                        final int percent = (int) ((doneBytes + currentBytes) * 100 / totalBytes);
                        if (percent != lastPercent) {
                            // The count is read now, because completed can grow before the UI
                            // thread runs the lambda.
                            final int n = completed.size();
                            ThreadUtils.runOnUiThread(() -> notifyUpdate(listener, percent, n, spd, totalBytes));
                            lastPercent = percent;
                        }
                    }
                }

                @Override
                public void onComplete() {
                    // The file's last progress value becomes part of the finished total.
                    doneBytes += currentBytes;
                    pending.remove(currentAction);
                    completed.add(currentAction);
                    downloadNext(totalBytes, listener);
                }

                @Override
                public void onError(String err) {
                    clearState();
                    ThreadUtils.runOnUiThread(() -> notifyError(listener, err));
                }
            });
        } else if (completed.size() > 0) { // 已完成全部文件下载，开启子线程解压文件
            // Unzipping and moving files block, so they run on their own thread and report back
            // with runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    // A one-element array lets the anonymous callback set the flag. It is read
                    // right after unzipFile returns, so only failures reported before then stop
                    // the run.
                    boolean[] failed = {false};
                    for (DownloadAction action : completed) {
                        if (action.isZipFile()) {
                            // Same path that downloadFile wrote the archive to.
                            final String filePath = FlyFileUtils.getResDownloadPath(FileUtils.getFileName(action.getUrl()));
                            DownloadUtils.unzipFile(filePath,
                                    FlyFileUtils.getUnzipTempPath(action.getUnzipPath()),
                                    new UserViewModel.DownloadCallback() {
                                        @Override
                                        public void onDownloadSuccess() {

                                        }

                                        @Override
                                        public void onDownloadFailed(String description) {
                                            failed[0] = true;
                                            ThreadUtils.runOnUiThread(() -> notifyError(listener, description));

                                        }
                                    });
                            // The archive is deleted whether extraction worked or not.
                            FileUtils.delete(filePath);
                            if (failed[0]) {
                                // A broken archive stops the run: nothing is moved into the
                                // resources, no record is kept and onStop is not sent.
                                FileUtils.delete(FlyFileUtils.getUnzipTempPath(action.getUnzipPath()));
                                clearState();
                                return;
                            }
                        }
                    }
                    // saveRecords reads completed, so it has to run before clearState empties it.
                    FlyFileUtils.moveUnzipToResource();
                    saveRecords();
                    clearState();
                    // 通知UI已完成资源更新回调
                    ThreadUtils.runOnUiThread(listener::onStop);
                }
            }.start();
        }
    }

    /**
     * 保存资源缓存记录
     */
    private void saveRecords() {
        // Merges into the stored object; entries are keyed by action name, so a newer download of
        // the same name overwrites the old record.
        JSONObject cacheInfo = MmkvCache.getInstance().getJson(cacheKey);
        if (cacheInfo == null) {
            cacheInfo = new JSONObject();
        }
        // The catch sits outside the loop, so a JSONException skips the remaining actions while
        // the entries already added are still saved below.
        try {
            for (DownloadAction action : completed) {
                JSONObject info = new JSONObject();
                // For archives the recorded path is the unzipped folder in the resource area, not
                // the archive.
                if (action.isZipFile()) {
                    info.put("path", FlyFileUtils.getResourcePath(action.getUnzipPath()));
                    if (!TextUtils.isEmpty(action.getUnzipFullPath())) {
                        info.put("unzipFullPath", FlyFileUtils.getResourcePath(action.getUnzipFullPath()));
                    }
                } else {
                    info.put("path", action.getFilePath());
                }
                info.put("version", action.getVersion());
                info.put("md5", action.getMd5());
                info.put("downloadTime", System.currentTimeMillis());
                cacheInfo.put(action.getName(), info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When cacheKey equals FlyResCache.cacheName the records are built but not persisted.
        if (!cacheKey.equals(FlyResCache.cacheName)) {
            MmkvCache.getInstance().putJson(cacheKey, cacheInfo);
        }
    }

    private static void notifyUpdate(MediaListener listener, int progress, int num, long speed, long total) {
        // At 100 percent the file still in flight is counted as done: with two completed, the
        // listener gets 3.
        listener.onUpdate(progress, progress == 100 ? num + 1 : num, speed, total);
    }

    private static void notifyError(MediaListener listener, String errCode) {
        listener.onError(errCode);
    }

    /**
     * Archives land in the download folder under the URL's file name; other files go straight to
     * their final path. The RxBus listener is keyed by this manager and stays registered until the
     * request succeeds or fails, receiving any event posted under this tag meanwhile.
     */
    private void downloadFile(DownloadAction action, ProgressListener listener) {
        String filePath = action.isZipFile() ? FlyFileUtils.getResDownloadPath(FileUtils.getFileName(action.getUrl())) : action.getFilePath();
        // 监听下载进度
        RxBus.getInstance().register(this, "download_progress_change", new RxBus.RxBusListener<ProgressResponseBody>() {
            @Override
            public void onEvent(ProgressResponseBody data) {
                listener.onProgress(data.getBytesRead());
            }
        });

        // The body is written to disk on the io thread before the result reaches the main thread,
        // so the MD5 check sees the finished file.
        ApiFactory.getCdnApi()
                .downloadFile(action.getUrl())
                .doOnNext(resp -> writeResponse(filePath, listener, action, resp))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new RxCallback<okhttp3.ResponseBody>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        // Kept so cancel can stop the request in flight.
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(okhttp3.ResponseBody obj) {
                        unregister();
                        //md5校验下载的文件
                        boolean isFileValid = DownloadUtils.isFileValid(action.getMd5(), filePath);
                        if (isFileValid) {
                            listener.onComplete();
                        } else {
                            listener.onError("MD5校验错误");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        unregister();
                        listener.onError(e.getMessage());
                    }
                });
    }

    private static void writeResponse(String filePath, ProgressListener listener,
                                      DownloadAction action, okhttp3.ResponseBody resp) throws Exception {
        DownloadUtils.downloadFile(resp, filePath, listener, action);
    }

    // 清除会话状态
    private void clearState() {
        pending.clear();
        completed.clear();
        doneBytes = 0;
        currentBytes = 0;
        lastPercent = 0;
    }

    /**
     * Keeps the first action per non-empty URL and drops null or empty URLs. The output follows
     * HashMap order, not enqueue order: [A(u1), B(u2), C(u1)] yields A and B in either order.
     */
    private ArrayList<DownloadAction> dedupe(ArrayList<DownloadAction> list) {
        HashMap<String, DownloadAction> map = new HashMap<>();
        for (DownloadAction action : list) {
            String key = action.getUrl();
            if (!TextUtils.isEmpty(key) && !map.containsKey(key)) {
                map.put(key, action);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Speed is in bytes per second and is refreshed at most once a second: 250000 bytes over 1250
     * ms gives 200000. Between refreshes the last value is returned. lastSpeedTime starts at 0, so
     * the first call refreshes at once and reports about zero.
     */
    private long calcSpeed(long currentBytes, long oldBytes) {
        bytesSinceSample += currentBytes - oldBytes;
        bytesSinceSample = Math.max(0L, bytesSinceSample);
        final long now = System.currentTimeMillis();
        final long dt = now - lastSpeedTime;
        if (dt > 1000) {
            lastSpeedTime = now;
            speed = (long) ((float) bytesSinceSample / dt * 1000);
            bytesSinceSample = 0L;
        }
        return speed;
    }

    private void unregister() {
        RxBus.getInstance().unregister(this);
    }

    /**
     * Acts only while a request subscription is live. It flags the current action, stops the
     * request, removes files already written for this session and clears state; cancel itself
     * sends no listener callback.
     */
    public void cancel() {
        if (disposable != null && !disposable.isDisposed() && currentAction != null) {
            currentAction.setDispose(true);
            disposable.dispose();
            unregister();
            deleteFiles();
            clearState();
        }
    }

    /**
     * Deletes each completed file plus the one in flight; the exists check skips files already
     * gone.
     */
    private void deleteFiles() {
        for (DownloadAction action : completed) {
            deleteFile(action);
        }
        if (currentAction != null) {
            deleteFile(currentAction);
        }
    }

    private void deleteFile(DownloadAction action) {
        String filePath = action.isZipFile() ? FlyFileUtils.getResDownloadPath(FileUtils.getFileName(action.getUrl())) : action.getFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
