/*
 * Gson-mapped holder for an attachment's name, size and download flag, read and written through
 * plain getters and setters; each field maps to the JSON key named in its annotation.
 */
package com.jalvolio.NPT.tests;

import com.google.gson.annotations.SerializedName;

/**
 * File attachment
 */
public class Attachment {
    @SerializedName("name")
    private String mName;
    @SerializedName("size")
    private int mSize;
    @SerializedName("downloadStatus")
    private boolean mDownloadStatus = false;

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        this.mName = pName;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int pSize) {
        this.mSize = pSize;
    }

    public boolean isDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(boolean pDownloadStatus) {
        this.mDownloadStatus = pDownloadStatus;
    }
}
