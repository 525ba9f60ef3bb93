/*
 * Holds the bookkeeping of one profile-image transfer as mutable fields, each set on its own
 * through a setter, with no checks and no derived values.
 */
package com.zalrebex.zangi.core.model.contact;

import java.io.File;

/**
 * One S3 transfer of a profile image that ProfileManager follows: its transfer id, whose profile and
 * which file, and whether it is a download or an upload.
 */
public class ProfileDownloadingItem {
    /**
     * Stays 0 until setId is called, so a 0 here cannot be told apart from an id that was never
     * set.
     */
    private int id;
    private boolean isDownload;
    private String userNumber;
    private Profile profile;
    private String zipFilePath;
    private String fileName;
    /**
     * outputUnzipFile and downloadingFile have setters but no getters in this class, so within it
     * they are only written.
     */
    private String outputUnzipFile;
    private File downloadingFile;

    /**
     * Every field starts at its default (id 0, isDownload false, references null) until the
     * setters run.
     */
    public ProfileDownloadingItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }
}
