/*
 * Holds one download's OBB version, bytes downloaded so far and total file length as a
 * serializable value. Only the length can change after construction, through setLength.
 */
package com.elmerio.apk_download;

import java.io.Serializable;

/**
 * 下载信息：OBB版本、已下载的字节数、文件总长度（DBHelper按此顺序保存）
 */
public class FileInfo implements Serializable {

    private int version;
    private int progress;
    private int length;

    public FileInfo(int version, int progress, int length) {
        this.version = version;
        this.progress = progress;
        this.length = length;
    }

    public int getVersion() {
        return version;
    }

    public int getProgress() {
        return progress;
    }

    public int getLength() {
        return length;
    }

    /**
     * This is the only mutator, so the total length can be set or corrected after construction
     * while version and progress stay fixed.
     */
    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "FileInfo{version=" + version + ", progress=" + progress + ", length=" + length + "}";
    }
}
