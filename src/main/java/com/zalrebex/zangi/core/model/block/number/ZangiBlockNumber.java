package com.zalrebex.zangi.core.model.block.number;

/**
 * A blocked number: id is the number in its full international digits, blockedNumber the number as
 * the user gave it.
 */
public class ZangiBlockNumber {
    private long id;
    private String blockedNumber;
    private String blockedExField;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
