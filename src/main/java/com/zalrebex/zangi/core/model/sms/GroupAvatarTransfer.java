/*
 * One group picture transfer in flight, kept as plain fields that are each set on their own: the
 * transfer's id, its direction, whether it is the avatar, whether a group change started it, and
 * the group's chat.
 */
package com.zalrebex.zangi.core.model.sms;

/**
 * An S3 transfer of a group's avatar or image under way.
 */
public class GroupAvatarTransfer {
    /**
     * The id the transfer was started with, 0 until set.
     */
    private int transferId;
    private boolean download;
    private boolean avatar;
    private boolean fromGroupChange;
    /**
     * Held by reference, so later changes to the chat show through this record.
     */
    private Conversation conversation;

    public int getTransferId() {
        return transferId;
    }

    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public void setAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public boolean isFromGroupChange() {
        return fromGroupChange;
    }

    public void setFromGroupChange(boolean fromGroupChange) {
        this.fromGroupChange = fromGroupChange;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }
}
