/*
 * Wraps a response body, taking type and length from the wrapped body. Reading its source keeps a
 * running byte count and posts this body on the RxBus under "download_progress_change", where
 * download listeners read getBytesRead.
 */
package com.evlelor.fly.laya.download;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import com.evlelor.common.rx.bus.RxBus;

/**
 * 下载ResponseBody
 */

public class ProgressResponseBody extends ResponseBody {
    ResponseBody body;
    public ProgressResponseBody(ResponseBody body) {
        this.body = body;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    private long  bytesRead = 0L;
    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    private BufferedSource bufferedSource;
    @Override
    public BufferedSource source() {
        // Built once, so later calls return the same counting source and the total is not
        // restarted.
        if (bufferedSource == null) {
            //包装完成的BufferedSource
            bufferedSource = Okio.buffer(wrapSource(this));
        }
        return bufferedSource;
    }

    /**
     * 包装原始Source，读取时把当前下载进度通知出去。
     */

    private Source wrapSource (final ProgressResponseBody progressResponseBody) {
        return new ForwardingSource(progressResponseBody.body.source()) {
            long totalBytesRead=0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);

                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if (bytesRead != -1) {
                    // Stored before posting so the listener sees the new count: reads of 8192 and
                    // 4000 bytes post 8192, then 12192. The end of the stream posts nothing.
                    progressResponseBody.bytesRead = totalBytesRead;
                    //通知进度，上传或下载
                    RxBus.getInstance().post(progressResponseBody, "download_progress_change");
                }
                return bytesRead;
            }
        };
    }
}
