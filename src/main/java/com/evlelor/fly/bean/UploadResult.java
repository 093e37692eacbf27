/*
 * Plain holder of an uploaded file's attachment id, path and URL, each read and written as given
 * with no checks.
 */
package com.evlelor.fly.bean;

public class UploadResult {
    private String attachId;
    private String path;
    private String url;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
