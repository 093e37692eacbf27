package com.evlelor.fly.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The canonical 44-byte WAV header: 12 bytes RIFF, 24 bytes fmt, 8 bytes data. Fields are written
 * in declaration order.
 */
public class WavHeader {
    public final char[] riffId = {'R', 'I', 'F', 'F'};
    public int riffSize;// 36 + SubChunk2Size
    public char[] waveId = {'W', 'A', 'V', 'E'};
    public char[] fmtId = {'f', 'm', 't', ' '};
    public int fmtSize;// 16 for PCM. This is the size of the rest of the Subchunk which follows this number.即后续meta数据的大小
    public short audioFormat;// PCM = 1,  Values other than 1 indicate some form of compression.
    public short channels;// Mono = 1,  Stereo = 2, etc.
    public int sampleRate;// 8000, 44100, etc
    public int byteRate;// SampleRate * NumChannels * BitsPerSample/8
    public short blockAlign;// NumChannels * BitsPerSample/8 each sample is one block
    public short bitsPerSample;// 8 bits = 8, 16 bits = 16, etc
    public char[] dataId = {'d', 'a', 't', 'a'};
    public int dataSize;// NumSamples * NumChannels * BitsPerSample/8 data区大小

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        writeChars(bos, riffId);
        writeInt(bos, riffSize);
        writeChars(bos, waveId);

        writeChars(bos, fmtId);
        writeInt(bos, fmtSize);
        writeShort(bos, audioFormat);
        writeShort(bos, channels);
        writeInt(bos, sampleRate);
        writeInt(bos, byteRate);
        writeShort(bos, blockAlign);
        writeShort(bos, bitsPerSample);

        writeChars(bos, dataId);
        writeInt(bos, dataSize);

        bos.flush();
        byte[] r = bos.toByteArray();
        bos.close();
        return r;
    }

    /**
     * Little endian, low byte first: 16 becomes 10 00.
     */
    private void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) ((s << 16) >> 24);
        bytes[0] = (byte) ((s << 24) >> 24);
        bos.write(bytes);
    }

    /**
     * Example: 8000 (0x1F40) is written as 40 1F 00 00.
     */
    private void writeInt(final ByteArrayOutputStream bos, int n) throws IOException {
        byte[] buf = new byte[4];
//        little endian
        buf[3] = (byte) (n >> 24);
        buf[2] = (byte) ((n << 8) >> 24);
        buf[1] = (byte) ((n << 16) >> 24);
        buf[0] = (byte) ((n << 24) >> 24);
        bos.write(buf);
    }

    /**
     * Writes only the low 8 bits of each char, one byte apiece.
     */
    private void writeChars(ByteArrayOutputStream bos, char[] id) {
        for (int i = 0; i < id.length; i++) {
            char c = id[i];
            bos.write(c);
        }
    }
}
