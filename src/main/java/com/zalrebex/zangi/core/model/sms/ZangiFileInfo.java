package com.zalrebex.zangi.core.model.sms;

/**
 * The msgInfo of a file message: the file's name as the sender had it.
 */
public class ZangiFileInfo {
    private String fullFileName;

    public String getFullFileName() {
        return fullFileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }
}
