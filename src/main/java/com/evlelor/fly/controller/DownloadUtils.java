package com.evlelor.fly.controller;

import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.evlelor.fly.bean.DownloadAction;
import com.evlelor.fly.view_model.UserViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;

/**
 * File steps of the download flow: writing a response body, checking it, unpacking it.
 */
public class DownloadUtils {

    /**
     * Unpacks every entry of the zip under destDir, keeping the entry paths, and reports before it
     * returns.
     */
    public static void unzipFile(String zipPath, String destDir, UserViewModel.DownloadCallback cb) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            cb.onDownloadFailed("解压失败: " + e.getMessage());
            return;
        }
        cb.onDownloadSuccess();
    }

    /**
     * An empty md5 means nothing to check. Otherwise the file's MD5 must match, in either case.
     */
    public static boolean isFileValid(String md5, String filePath) {
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        return md5.equalsIgnoreCase(FileUtils.getFileMD5ToString(filePath));
    }

    /**
     * Writes the body to filePath, reporting the bytes written so far. When the action is disposed
     * (download cancelled) it stops and deletes the partial file without reporting: the cancel
     * disposed the subscription, so nothing more is told; other failures are thrown.
     */
    public static void downloadFile(ResponseBody body, String filePath, DownloadCallbacks.ProgressListener listener,
                                    DownloadAction action) throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean stopped = false;
        // A buffer of one okio segment, so the bytes written here follow the count that
        // ProgressResponseBody posts for the same reads.
        byte[] buffer = new byte[8192];
        long written = 0;
        try (InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (action.isDispose()) {
                    stopped = true;
                    break;
                }
                out.write(buffer, 0, len);
                written += len;
                listener.onProgress(written);
            }
            out.flush();
        } catch (IOException e) {
            // Disposing cancels the call, so the read usually ends with an IOException.
            if (!action.isDispose()) {
                throw e;
            }
            stopped = true;
        } finally {
            body.close();
        }
        if (stopped || action.isDispose()) {
            file.delete();
        }
    }
}
