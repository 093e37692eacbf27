package com.evlelor.fly.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evlelor.fly.util.FlyFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Records 16-bit PCM from the microphone into a temporary .pcm file and, on stop, writes it out as
 * a WAV file through PcmToWavConverter (8000 Hz, 2 channels, as its header says).
 */
public class AudioRecorder {

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private static AudioRecorder instance;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;
    private PcmDataListener pcmDataListener;
    private String savePath;
    private String pcmPath;
    private long startTime;

    /**
     * A bare file name is placed in the app's temp_cache folder; an absolute path is used as given.
     */
    public void startRecording(String savePath) throws IOException {
        if (recording) {
            stopRecording();
        }
        this.savePath = savePath.startsWith(File.separator) ? savePath : FlyFileUtils.getTempCachePath(savePath);
        this.pcmPath = this.savePath + ".pcm";

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new IllegalStateException("AudioRecord init failed");
        }
        FileOutputStream output = new FileOutputStream(pcmPath);
        audioRecord.startRecording();
        recording = true;
        startTime = System.currentTimeMillis();

        AudioRecord record = audioRecord;
        recordThread = new Thread(() -> writePcm(record, output, bufferSize), "AudioRecorder");
        recordThread.start();
    }

    private void writePcm(AudioRecord record, FileOutputStream output, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try {
            while (recording) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                PcmDataListener listener = pcmDataListener;
                if (listener != null) {
                    listener.onPcmChunk(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the microphone, waits for the last chunk to be written, then converts the PCM file to
     * the WAV file at getSavePath() (the PCM file is deleted).
     */
    public void stopRecording() {
        if (audioRecord == null) {
            return;
        }
        recording = false;
        audioRecord.stop();
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        recordThread = null;
        PcmToWavConverter.mergePcmFiles(Collections.singletonList(pcmPath), savePath);
    }

    public void setPcmDataListener(PcmDataListener pcmDataListener) {
        this.pcmDataListener = pcmDataListener;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * Milliseconds since recording started; 0 when not recording.
     */
    public long getDuration() {
        return recording ? System.currentTimeMillis() - startTime : 0;
    }
}
