package com.evlelor.fly.laya.download;

import d.c_2;
import d.e_2;
import d.h;
import d.l;
import d.t;

import java.io.IOException;

import okhttp3.ae;
import okhttp3.w;

import com.evlelor.common.rx.bus.RxBus;

/**
 * 下载ResponseBody
 */

public class ProgressResponseBody extends ae {
    ae body;
    public ProgressResponseBody(ae body) {
        this.body = body;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    private long  bytesRead = 0L;
    @Override
    public w contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    private e_2 bufferedSource;
    @Override
    public e_2 source() {
        // Built once and cached so repeated source() calls share one wrapped stream and one
        // running byte count.
        if (bufferedSource == null) {
            //包装完成的BufferedSource
            bufferedSource = l.a(wrapSource(this));
        }
        return bufferedSource;
    }

    /**
     * 包装原始Source，读取时把当前下载进度通知出去。
     */

    private t wrapSource (final ProgressResponseBody progressResponseBody) {
        return new h(progressResponseBody.body.source()) {
            long totalBytesRead=0;
            @Override
            public long read(c_2 sink, long byteCount) throws IOException {
                // This local shadows the field, so the running total is written through
                // progressResponseBody.bytesRead.
                long bytesRead = super.read(sink, byteCount);

                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // End of stream returns -1. It adds nothing and posts no event, so the last event
                // carries the full count.
                if (bytesRead != -1) {
                    progressResponseBody.bytesRead = totalBytesRead;
                    //通知进度，上传或下载
                    RxBus.getInstance().post(progressResponseBody, "download_progress_change");
                }
                return bytesRead;
            }
        };
    }
}
