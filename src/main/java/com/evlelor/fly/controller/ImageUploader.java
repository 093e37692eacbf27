/*
 * Uploads a local image in three steps: it asks the attachment server for an upload signature,
 * sends the file to Aliyun OSS through AliOssService, and then posts a completion notice carrying
 * the attachment id. On success the caller gets an UploadResult holding that id, the local path
 * and the OSS URL. Images whose upload failed are stored as a list in the MMKV cache under
 * FAIL_UPLOAD_KEY, deduplicated by getImgUrlCode. retryFailedUploads re-sends the current user's
 * entries one at a time on a background thread and reports each new URL and id to the re-upload
 * endpoint. That loop holds lock and waits up to five seconds for each item's callback to call
 * notifyWaiters before it starts the next item.
 */
package com.evlelor.fly.controller;

import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.evlelor.common.rx.RxCallback;
import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.fly.bean.ReUploadImageBean;
import com.evlelor.fly.bean.UploadFailImageBean;
import com.evlelor.fly.bean.UploadResult;
import com.evlelor.fly.core.common.ApiErrors;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.core.common.alioss.AliOssService;
import com.evlelor.fly.core.common.alioss.OnUploadListener;
import com.evlelor.fly.core.common.alioss.OssSignature;
import com.evlelor.fly.core.http.ApiFactory;
import com.evlelor.fly.core.http.HttpResponse;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.util.RequestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {

    /**
     * Cache key under which the whole failed-image list is stored as one value.
     */
    public static String FAIL_UPLOAD_KEY = "fail_upload_image";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ImageUploader instance;
    /**
     * Monitor shared by uploadFailedList, waitForNotify and notifyWaiters to step the retry loop
     * one item at a time.
     */
    private final Object lock = new Object();

    public static ImageUploader getInstance() {
        if (instance == null) {
            instance = new ImageUploader();
        }
        return instance;
    }

    /**
     * Returns without starting a thread when the current user has no cached entries whose file
     * still exists.
     */
    public void retryFailedUploads() {
        ArrayList<UploadFailImageBean> failList = getCurrentUserFailedImages();
        if (failList.size() == 0) {
            return;
        }
        // Runs on its own thread because uploadFailedList blocks in lock.wait for every item.
        new Thread(() -> uploadFailedList(failList)).start();
    }

    private void uploadFailedList(ArrayList<UploadFailImageBean> failList) {
        synchronized (lock) {
            int length = failList.size();
            // Each pass starts one upload and then waits. lock.wait releases the monitor, so the
            // callback's notifyWaiters can take it. If no callback arrives within 5000 ms, the
            // loop moves on to the next item anyway.
            for (int i = 0; i < length; i++) {
                final int index = i;
                UploadFailImageBean bean = failList.get(i);
                uploadFailedBean(bean, new RxCallback<UploadResult>() {
                    // Runs after the image is uploaded and reported, including when the report
                    // answers 500. The local file is deleted and the entry is taken out of the
                    // cache by its imgUrlCode.
                    @Override
                    public void onSuccess(UploadResult data) {
                        // 上传成功后 删除文件
                        FileUtils.delete(bean.getImagePath());
                        removeFailedImage(failList.get(index));
                        // 继续下一个
                        notifyWaiters();
                    }

                    // The entry stays in the cache, so a later retryFailedUploads will try it
                    // again.
                    @Override
                    public void onError(Throwable throwable) {
                        // 继续下一个
                        notifyWaiters();
                    }
                });
                waitForNotify();
            }
        }
    }

    /**
     * Never returns null. Entries that fail the FileUtils.isFileExists check on their image path are dropped
     * from the returned list only; the cache itself is not rewritten here.
     */
    private ArrayList<UploadFailImageBean> loadFailedImages() {
        ArrayList<UploadFailImageBean> failedImages = MmkvCache.getInstance()
                .getAsType(FAIL_UPLOAD_KEY, new TypeToken<ArrayList<UploadFailImageBean>>() {
                }.getType());
        // A missing cache value and an empty list both give a new empty list that the caller may
        // change.
        if (failedImages == null || failedImages.size() == 0) {
            return new ArrayList<>();
        }
        // Entries are removed through the iterator so the list can shrink while it is being
        // walked.
        Iterator<UploadFailImageBean> iterator = failedImages.iterator();
        while (iterator.hasNext()) {
            UploadFailImageBean info = iterator.next();
            if (!FileUtils.isFileExists(info.getImagePath())) {
                iterator.remove();
            }
        }
        return failedImages;
    }

    /**
     * The user id comes from the "laya_user_info" JSON in MMKV. Because the match is
     * currentUserId.equals(item.getUserId()), an entry with a null user id is never picked.
     */
    private ArrayList<UploadFailImageBean> getCurrentUserFailedImages() {
        ArrayList<UploadFailImageBean> failedImages = loadFailedImages();
        JSONObject userInfo = MmkvCache.getInstance().getJson("laya_user_info");
        String currentUserId = JsonUtils.getString(userInfo, "userId", "");
        ArrayList<UploadFailImageBean> result = new ArrayList<>();
        for (int i = 0; i < failedImages.size(); i++) {
            UploadFailImageBean item = failedImages.get(i);
            if (currentUserId.equals(item.getUserId())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Loads the list, already pruned of entries whose files are gone, drops every entry with the
     * same imgUrlCode, and writes the result back. The rewrite also stores that pruning.
     */
    public void removeFailedImage(UploadFailImageBean bean) {
        ArrayList<UploadFailImageBean> failedImages = loadFailedImages();
        Iterator<UploadFailImageBean> iterator = failedImages.iterator();
        while (iterator.hasNext()) {
            UploadFailImageBean item = iterator.next();
            if (item.getImgUrlCode().equals(bean.getImgUrlCode())) {
                iterator.remove();
            }
        }
        MmkvCache.getInstance().put(FAIL_UPLOAD_KEY, failedImages);
    }

    /**
     * Merges into the cached list and keeps the cached entry whenever a code is already there. For
     * example, cached codes {A} plus input A, B gives A, B. keys is not updated inside the second
     * loop, so a code repeated within failedImages itself is added once for each repeat.
     */
    public void saveFailedImages(ArrayList<UploadFailImageBean> failedImages) {
        ArrayList<UploadFailImageBean> cacheImages = loadFailedImages();
        HashMap<String, String> keys = new HashMap<>();
        for (UploadFailImageBean item : cacheImages) {
            keys.put(item.getImgUrlCode(), "");
        }
        for (UploadFailImageBean item : failedImages) {
            if (!keys.containsKey(item.getImgUrlCode())) {
                cacheImages.add(item);
            }
        }
        MmkvCache.getInstance().put(FAIL_UPLOAD_KEY, cacheImages);
    }


    /**
     * Passes deleteSource false so the file stays on disk until the report succeeds.
     * uploadFailedList deletes it only after that.
     */
    private void uploadFailedBean(UploadFailImageBean bean, RxCallback<UploadResult> callback) {
        uploadFile(bean.getImagePath(), new RxCallback<UploadResult>() {

            @Override
            public void onSuccess(UploadResult result) {
                // The bean is changed in place, so ReUploadImageBean is built from the new URL and
                // attachment id.
                bean.setAnswerImgUrl(result.getUrl());
                bean.setAnswerImgId(result.getAttachId());
                // 请求上报接口
                reportReupload(bean, callback, result);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        }, false);
    }

    /**
     * The endpoint URL is the serverInfo domain joined to the re-upload path. finalResult is
     * handed through unchanged to the caller on success.
     */
    private void reportReupload(UploadFailImageBean bean, RxCallback<UploadResult> callback, UploadResult finalResult) {
        String reportUrl = AppSession.getInstance().serverInfo.getDomain()
                + AppSession.getInstance().serverInfo.getPathReUploadImg();
        // The request runs on the io scheduler and both callbacks come back on the main thread.
        ApiFactory.getApi().reUploadImage(reportUrl, new ReUploadImageBean(bean))
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new RxCallback<HttpResponse<Object>>() {
                    @Override
                    public void onSuccess(HttpResponse<Object> data) {
                        callback.onSuccess(finalResult);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any error that is not an ApiError, and any ApiError with a code other
                        // than 500, goes to the caller as a failure.
                        if (throwable instanceof ApiErrors.ApiError) {
                            ApiErrors.ApiError error = (ApiErrors.ApiError) throwable;
                            // 上报接口返回 500 时, 图片已上传成功, 结果按成功处理.
                            if (error.code == 500) {
                                callback.onSuccess(finalResult);
                                return;
                            }
                        }
                        callback.onError(throwable);
                    }
                });
    }

    /**
     * Must be called while holding lock, or Object.wait throws IllegalMonitorStateException. Its
     * only caller does this inside synchronized (lock). An interrupt is printed and the loop goes
     * on.
     */
    private void waitForNotify() {
        try {
            lock.wait(5000);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    /**
     * Takes lock before notifyAll as Object.notifyAll requires. This succeeds while the retry
     * thread waits, because wait has released the monitor.
     */
    private void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * FileUtils.delete runs on filePath only when deleteSource is true, after callback.onSuccess has
     * returned. On error it is never called.
     */
    public void uploadFile(String filePath, final RxCallback<UploadResult> callback, boolean deleteSource) {
        requestUploadSignature(filePath, new RxCallback<UploadResult>() {
            @Override
            public void onSuccess(UploadResult data) {
                callback.onSuccess(data);
                if (deleteSource) {
                    FileUtils.delete(filePath);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Three steps are chained through nested callbacks: signature request, OSS upload, completion
     * notice. Any step's failure goes to callback.onError, and success is reported only after the
     * notice call succeeds.
     */
    public void requestUploadSignature(final String filePath, final RxCallback<UploadResult> callback) {
        postSignatureRequest(filePath, new RequestUtils.RequestCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    // getJSONObject throws when "data" is absent, which ends in the parse-failure
                    // error below. A missing "id" gives an empty attachId instead.
                    JSONObject token = new JSONObject(responseBody);
                    final String attachId = token.getJSONObject("data").optString("id");
                    startOssUpload(filePath, token, new OnUploadListener() {
                        @Override
                        public void onSuccess(String url) {
                            // The URL given by the OSS listener is kept for the result. The server
                            // is told the attachment is finished before the caller hears of
                            // success.
                            notifyUploadComplete(attachId, new RequestUtils.RequestCallback() {
                                @Override
                                public void onSuccess(String responseBody) {
                                    UploadResult result = new UploadResult();
                                    result.setAttachId(attachId);
                                    result.setPath(filePath);
                                    result.setUrl(url);
                                    callback.onSuccess(result);
                                }

                                @Override
                                public void onError(ErrorConverter.ErrorInfo errorInfo) {
                                    callback.onError(errorInfo);
                                }
                            });
                        }

                        // Progress updates are ignored.
                        @Override
                        public void onProgress(float percent) {

                        }

                        @Override
                        public void onFail(String errorMsg) {
                            callback.onError(new Throwable(errorMsg));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new Throwable("签名数据解析失败"));
                }
            }

            @Override
            public void onError(ErrorConverter.ErrorInfo errorInfo) {
                callback.onError(errorInfo);
            }
        });
    }

    /**
     * Posts the attachment code, file name, storage driver, type "1", MIME type and extension to
     * the signing endpoint on the attachment domain.
     */
    private void postSignatureRequest(final String filePath, final RequestUtils.RequestCallback callback) {
        String domain = AppSession.getInstance().serverInfo.getAttachDomain();
        String path = AppSession.getInstance().serverInfo.getPathGetSign();
        String signToken = AppSession.getInstance().serverInfo.getAttachCode();
        String url = domain + path;
        JSONObject body = new JSONObject();
        String suffix = FileUtils.getFileExtension(filePath);
        // getMimeTypeFromExtension gives null for an unknown extension. JSONObject.put with a null
        // value removes the key, so "mime" is then left out of the body.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        try {
            body.put("code", signToken);
            body.put("name", FileUtils.getFileName(filePath));
            body.put("driver", "aly_oss");
            body.put("type", "1");
            body.put("mime", mime);
            body.put("ext", suffix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, body, callback);
    }

    /**
     * "data" is present here, since requestUploadSignature has already read it with getJSONObject.
     * Any missing token, bucket, region or path field becomes an empty string through optString.
     */
    private void startOssUpload(String filePath, JSONObject response, OnUploadListener callback) {
        JSONObject data = response.optJSONObject("data");
        String ossToken = data.optString("ossToken");
        String bucket = data.optString("bucket");
        String region = data.optString("region");
        String path = data.optString("path");
        OssSignature signature = new OssSignature();
        signature.setBucket(bucket);
        signature.setRegion(region);
        signature.setPath(path);
        signature.setOssToken(ossToken);
        File file = new File(filePath);
        AliOssService.getInstance().uploadFile(file, signature, callback);
    }

    /**
     * Marks the attachment as uploaded by posting its id with status 1 to the notify path on the
     * attachment domain.
     */
    private void notifyUploadComplete(String attachId, RequestUtils.RequestCallback callback) {
        String domain = AppSession.getInstance().serverInfo.getAttachDomain();
        String path = AppSession.getInstance().serverInfo.getPathNotify();
        String url = domain + path;
        JSONObject body = new JSONObject();
        try {
            body.put("id", attachId);
            body.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, body, callback);
    }
}
