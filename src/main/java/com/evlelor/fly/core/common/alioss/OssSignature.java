/*
 * Holds where a file goes in OSS and the token used for the upload: bucket, region, object path
 * and the STS token as one string. It only stores values, so any field stays null until its setter
 * runs.
 */
package com.evlelor.fly.core.common.alioss;

/**
 * Where and with which STS token a file is uploaded to OSS.
 */
public class OssSignature {
    private String bucket;
    private String region;
    private String path;
    /**
     * The token is kept as raw text and is not parsed here.
     */
    private String ossToken;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOssToken() {
        return ossToken;
    }

    public void setOssToken(String ossToken) {
        this.ossToken = ossToken;
    }
}
