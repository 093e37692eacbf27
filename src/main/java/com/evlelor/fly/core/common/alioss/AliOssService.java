/*
 * Uploads a local file to an OSS bucket with temporary STS credentials and reports the result
 * through an OnUploadListener. uploadFile parses the JSON token in the signature into credentials.
 * initSDK then builds a new OSSClient for the region, checks that the file exists, and picks a
 * single put or a multipart upload by file size. Both upload paths turn on CRC64 checking and post
 * every progress, success and failure callback to the UI thread before calling the listener. The
 * listener may be null, and each callback checks it first. The only shared state is the lazily
 * created singleton and the public endpointFormat string.
 */
package com.evlelor.fly.core.common.alioss;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;

import java.io.File;

public class AliOssService {
    /**
     * Endpoint format, filled with the region for the client and with "bucket.region" for the
     * uploaded file's URL.
     */
    public static String endpointFormat = "https://%s.aliyuncs.com";
    /**
     * Threshold of 10 * 1024 * 1024 = 10,485,760 bytes. initSDK sends only files strictly larger
     * than this through the multipart path, so a file of exactly 10,485,760 bytes still goes
     * through a single put.
     */
    private static final long LIMIT_PART_SIZE = 10 * 1024 * 1024;

    /**
     * Created on the first getInstance call and kept afterwards; the constructor is public, so
     * other instances can exist beside this one.
     */
    private static AliOssService instance = null;

    public static AliOssService getInstance() {
        if (null == instance) {
            instance = new AliOssService();
        }
        return instance;
    }


    public AliOssService() {

    }

    /**
     * The signature must be non-null because it is used at once, and its ossToken must be a JSON
     * document that Gson maps to OssAliTokenItem. An empty or null token string, a null parse
     * result, or an item without credentials ends in onFail with no client built. Malformed JSON
     * makes fromJson throw instead of reaching onFail.
     */
    public void uploadFile(File file, OssSignature signature, OnUploadListener onUploadListener) {
        String mBucket = signature.getBucket();
        String mRegion = signature.getRegion();
        if (!TextUtils.isEmpty(signature.getOssToken())) {
            OssAliTokenItem ossAliTokenItem = new Gson().fromJson(signature.getOssToken(), OssAliTokenItem.class);
            if (null != ossAliTokenItem && null != ossAliTokenItem.getCredentials()) {
                // The four credential fields go in the order access key id, secret, security
                // token, expiration, as the OSSFederationToken constructor takes them.
                OSSFederationToken ossFederationToken = new OSSFederationToken(ossAliTokenItem.getCredentials().getAccessKeyId(), ossAliTokenItem.getCredentials().getAccessKeySecret(), ossAliTokenItem.getCredentials().getSecurityToken(), ossAliTokenItem.getCredentials().getExpiration());
                initSDK(file, ossFederationToken, signature, mBucket, mRegion, onUploadListener);
                // Returning here means the failure report below fires only when no usable
                // credentials were found.
                return;
            }
        }

        if (null != onUploadListener) {
            onUploadListener.onFail("token接口返回null");
        }
    }

    /**
     * Builds a new OSSClient on each call, so no client or connection state carries over from one
     * upload to the next.
     */
    private void initSDK(File file, OSSFederationToken ossFederationToken, OssSignature signature, String mBucket, String mRegion, OnUploadListener onUploadListener) {
        if (null == ossFederationToken) {
            if (null != onUploadListener) {
                onUploadListener.onFail("sts接口返回null");
            }
            return;
        }
        // Wraps the fixed STS token so the client can sign each request it sends with it.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(ossFederationToken);
        // Timeouts are in milliseconds, so 10 * 1000 gives 10 seconds each for connecting and for
        // socket reads.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(10 * 1000); // 连接超时
        conf.setSocketTimeout(10 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(1); // 失败后最大重试次数

        OSSClient oss = new OSSClient(Utils.getApp(), String.format(endpointFormat, mRegion), credentialProvider, conf);

        // The existence check runs after the client is built. A missing file shows a toast and
        // fails without starting any request.
        if (!file.exists()) {
            ToastUtils.showShort("文件不存在！");
            if (null != onUploadListener) {
                onUploadListener.onFail("文件不存在！");
            }
            return;
        }

        long fileSize = file.length();
        // Example: a 12 MB file (12,582,912 bytes) is above 10,485,760 and goes multipart, while a
        // 3 MB file goes through asyncUploadFile.
        if (fileSize > LIMIT_PART_SIZE) {
            //大于10MB 分片上传
            asyncMultipartUpload(file, mBucket, oss, signature, onUploadListener);
        } else {
            asyncUploadFile(file, mBucket, mRegion, oss, signature, onUploadListener);
        }
    }

    /**
     * Uses signature.getPath() as the object key in the given bucket, and the caller must pass a
     * client that is already built. On success it reports the location returned in the SDK's
     * completion result, not a URL built here.
     */
    public void asyncMultipartUpload(File file, String mBucket, OSSClient oss, OssSignature signature, OnUploadListener onUploadListener) {
        MultipartUploadRequest request = new MultipartUploadRequest(mBucket, signature.getPath(), file.getAbsolutePath());
        // 设置上传过程回调
        request.setCRC64(OSSRequest.CRC64Config.YES);
        request.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                // Float division avoids integer truncation: 5,242,880 of 10,485,760 bytes gives
                // 0.5 * 100 = 50.0.
                float percent = (currentSize / (float) totalSize) * 100f;
                // The percentage is computed on the SDK callback thread but delivered on the UI
                // thread; the Runnable captures the effectively final percent.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onUploadListener) {
                            onUploadListener.onProgress(percent);
                        }
                    }
                });

            }

        });

        // Returns at once, and the outcome arrives later through the callbacks below.
        oss.asyncMultipartUpload(request, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                //此处应在主线程中执行
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onUploadListener) {
                            // A null result is reported as a failure, so the listener still gets a
                            // final call.
                            if (null != result) {
                                onUploadListener.onSuccess(result.getLocation());
                            } else {
                                onUploadListener.onFail("result==null");
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {

                //此处应在主线程中执行
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onUploadListener) {
                            // A client exception takes precedence over a service exception, and
                            // when both are null the listener gets an empty reason.
                            String failReason = "";
                            if (null != clientException) {
                                failReason = clientException.toString();
                            } else if (null != serviceException) {
                                failReason = serviceException.toString();
                            }
                            onUploadListener.onFail(failReason);
                        }
                    }
                });

            }

        });
    }


    /**
     * Handles files up to the threshold in one request, with the same object key and CRC64 setting
     * as the multipart path. Unlike that path, success builds the public URL here.
     */
    private void asyncUploadFile(File file, String mBucket, String mRegion, OSSClient oss, OssSignature ossSignature, OnUploadListener onUploadListener) {
        PutObjectRequest request = new PutObjectRequest(mBucket, ossSignature.getPath(), file.getAbsolutePath());
        // 设置上传过程回调
        request.setCRC64(OSSRequest.CRC64Config.YES);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Example: 1,000 of 4,000 bytes gives 25.0; the value is a percentage from 0 to
                // 100, not a fraction.
                float percent = (currentSize / (float) totalSize) * 100f;

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onUploadListener) {
                            onUploadListener.onProgress(percent);
                        }
                    }
                });
            }
        });
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            @SuppressLint("CheckResult")
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onUploadListener) {
                            String url = String.format(endpointFormat, mBucket + "." + mRegion) + "/" + ossSignature.getPath();
                            onUploadListener.onSuccess(url);
                        }
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onUploadListener) {
                            // Same precedence as the multipart path: the client exception first,
                            // then the service exception, otherwise an empty string.
                            String failReason = "";
                            if (null != clientException) {
                                failReason = clientException.toString();
                            } else if (null != serviceException) {
                                failReason = serviceException.toString();
                            }
                            onUploadListener.onFail(failReason);
                        }

                    }
                });

            }
        });
    }


}
