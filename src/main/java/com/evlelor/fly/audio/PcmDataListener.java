/*
 * Callback through which raw PCM audio bytes arrive in chunks.
 */
package com.evlelor.fly.audio;

/**
 * PCM 数据回调接口
 */
public interface PcmDataListener {
    void onPcmChunk(byte[] data, int offset, int size);
}
