/*
 * Holds one file's upload state for a list: its position, local path, remote path, type flag and
 * progress, and can be passed through a Parcel. Getters turn null paths into empty strings. Only
 * position and the two paths are parceled, in that order, so a bean rebuilt from a parcel has
 * fileType 1 and progress 0.
 */
package com.evlelor.fly.core.common.alioss;

import android.os.Parcel;
import android.os.Parcelable;

import com.blankj.utilcode.util.StringUtils;

public class FilePushBean implements Parcelable {
    private int position;
    private String filePath;
    private String cosPath;
    /**
     * isImage returns true only for exactly 1; any other value counts as not an image.
     */
    private int fileType = 1;// 1 为图片
    private int progress;

    public FilePushBean(int position) {
        this.position = position;
    }


    /**
     * Reads must follow the order used in writeToParcel: int position, then filePath, then
     * cosPath.
     */
    protected FilePushBean(Parcel in) {
        position = in.readInt();
        filePath = in.readString();
        cosPath = in.readString();
    }


    public int getPosition() {
        return position;
    }

    public String getFilePath() {
        // Returns an empty string for null, so callers need no null check.
        return StringUtils.null2Length0(filePath);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCosPath() {
        return StringUtils.null2Length0(cosPath);
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public boolean isImage() {
        if (fileType == 1) {
            return true;
        }
        return false;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(filePath);
        dest.writeString(cosPath);
    }

    public static final Creator<FilePushBean> CREATOR = new Creator<FilePushBean>() {
        @Override
        public FilePushBean createFromParcel(Parcel in) {
            return new FilePushBean(in);
        }

        @Override
        public FilePushBean[] newArray(int size) {
            return new FilePushBean[size];
        }
    };

    @Override
    public String toString() {
        // Prints the raw fields, so a null path shows as null here even though its getter returns
        // an empty string.
        return "FilePushBean{" +
                "position=" + position +
                ", filePath='" + filePath + '\'' +
                ", cosPath='" + cosPath + '\'' +
                ", fileType=" + fileType +
                ", progress=" + progress +
                '}';
    }
}
