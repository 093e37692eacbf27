/*
 * Callbacks for one upload: progress percent, final URL, or failure reason.
 */
package com.evlelor.fly.core.common.alioss;

public interface OnUploadListener {
    void onSuccess(String url);
    void onFail(String reason);
    void onProgress(float percent);
}
