/*
 * Joins several raw PCM files into one WAV file. It sums the input sizes, fills a WavHeader for
 * 16-bit stereo PCM at 8000 Hz, then writes the 44 header bytes followed by each input's bytes in
 * list order. The inputs are deleted only after the whole write has succeeded. Any header or I/O
 * failure is logged and returns false, and the inputs stay in place.
 */
package com.evlelor.fly.audio;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PcmToWavConverter {


    //合并多个pcm后把每个pcm删除
    public static boolean mergePcmFiles(List<String> inputFilePath, String outputFilePath) {
        final String TAG = "PcmToWav";
        File[] pcmFiles = new File[inputFilePath.size()];
        //计算pcm数据的总大小
        int totalPCMSize = 0;
        for (int i = 0; i < inputFilePath.size(); i++) {
            pcmFiles[i] = new File(inputFilePath.get(i));
            // File.length() gives the byte count, or 0 for a path that does not exist.
            totalPCMSize += pcmFiles[i].length();
        }
        WavHeader wavHeader = new WavHeader();
        //头文件44个字节，RIFF块大小为pcm文件大小+36
        long totalWAVSize = totalPCMSize + 36;
        wavHeader.riffSize = (int) totalWAVSize;
        short channel = 2;
        wavHeader.fmtSize = 16;//0x10;
        wavHeader.bitsPerSample = 2 * 8;
        //声道数,单声道为1，双声道为2
        wavHeader.channels = channel;
        wavHeader.audioFormat = 1;//0x01;
        wavHeader.sampleRate = 8000;
        // Two 16-bit channels make 4 bytes per frame, so byteRate becomes 4 * 8000 = 32000 bytes
        // per second.
        wavHeader.blockAlign = (short) (wavHeader.channels * wavHeader.bitsPerSample / 8);
        wavHeader.byteRate = wavHeader.blockAlign * wavHeader.sampleRate;
        wavHeader.dataSize = totalPCMSize;


//生产wav头文件
        byte[] wavHeaderArray;
        try {
            wavHeaderArray = wavHeader.toBytes();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        // The PCM data must begin directly after a 44-byte header.
        if (wavHeaderArray.length != 44) {
            return false;
        }
        //删除已经存在的录音
        File existFile = new File(outputFilePath);
        if (existFile.exists()) {
            existFile.delete();
        }

        try {
            OutputStream output;
            byte[] buffer = new byte[1024 * 4];
            int size = 0;

            output = new BufferedOutputStream(new FileOutputStream(outputFilePath));

            //写入wav头文件
            output.write(wavHeaderArray, 0, wavHeaderArray.length);
//一定要写循环，因为是多个文件
            for (int i = 0; i < pcmFiles.length; i++) {
                // Each input is copied through the 4 KB buffer, writing only as many bytes as each
                // read returned.
                InputStream input = new BufferedInputStream(new FileInputStream(pcmFiles[i]));
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                input.close();
            }
            output.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        //删除合并的pcm文件
        deleteFiles(inputFilePath);


        Log.i(TAG, "mergePCMFilesToWAVFile  success!" + new SimpleDateFormat("yyyy-MM-dd hh:mm")
                .format(new Date()));
        return true;
    }

    private static void deleteFiles(List<String> mergeFiles) {
        //删除合并的pcm文件
        for (int i = 0; i < mergeFiles.size(); i++) {
            File pcmFile = new File(mergeFiles.get(i));
            if (pcmFile.exists()) {
                pcmFile.delete();
            }
        }
    }
}
