/*
 * Mutable holder describing one download: its id, file name and path, source uri, state code,
 * media type and two sizes. Each field has a getter and setter except mediaType, which has only a
 * setter.
 */
package com.melsavio.browser_lite.model;

public class DownloadInfo {
    private int downloadId;
    private String fileName;
    private String filePath;
    private String uri;
    private int downloadState;
    private String mediaType;
    /**
     * Both sizes are long, so values beyond the int range fit.
     */
    private long totalSize;
    private long downloadSize;

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Lists every field except uri, and is the only place mediaType is read back out of the
     * object.
     */
    @Override
    public String toString() {
        return "DownloadInfo [downloadId=" + downloadId + ", fileName="
                + fileName + ", filePath=" + filePath + ", downloadState="
                + downloadState + ", mediaType=" + mediaType + ", totalSize="
                + totalSize + ", downloadSize=" + downloadSize + "]";
    }
}
