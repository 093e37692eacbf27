/*
 * Carries one download's settings between the download steps as plain fields with getters and
 * setters, with no checks of its own.
 */
package com.evlelor.fly.bean;

/**
 * One file to download: where it comes from, where it goes and, for a zip, where it unpacks.
 * dispose is set on cancel and stops a running download.
 */
public class DownloadAction {
    private String name;
    private String version;
    private String url;
    /**
     * When empty, DownloadUtils.isFileValid skips the check. Otherwise it compares this value with
     * the file's MD5, ignoring case.
     */
    private String md5;
    private String unzipPath;
    private String unzipFullPath;
    /**
     * DownloadUtils.downloadFile writes the body here and deletes the file again if the action is
     * disposed.
     */
    private String filePath;
    private boolean zipFile;
    /**
     * Volatile, so a cancel set on another thread is seen by the read loop in
     * DownloadUtils.downloadFile at its next chunk.
     */
    private volatile boolean dispose;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public void setUnzipPath(String unzipPath) {
        this.unzipPath = unzipPath;
    }

    public String getUnzipFullPath() {
        return unzipFullPath;
    }

    public void setUnzipFullPath(String unzipFullPath) {
        this.unzipFullPath = unzipFullPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isZipFile() {
        return zipFile;
    }

    public void setZipFile(boolean zipFile) {
        this.zipFile = zipFile;
    }

    public boolean isDispose() {
        return dispose;
    }

    /**
     * Setting true makes a running downloadFile stop at its next read and delete the partial file.
     */
    public void setDispose(boolean dispose) {
        this.dispose = dispose;
    }
}
