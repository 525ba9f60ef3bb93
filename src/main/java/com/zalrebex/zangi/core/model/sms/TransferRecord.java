/*
 * One file transfer for a message, held as plain fields that are each set on their own: the
 * transfer id, the message id and the message, the direction, the group flag, the storage key, the
 * local file, the chat's jid and whether the file was compressed. The message id is stored apart
 * from the message, so it is present even when no message object is set.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

/**
 * An S3 transfer of a message's file under way: the transfer's id, its message and file, and the
 * object key.
 */
public class TransferRecord {
    private int transferId;
    private String msgId;
    private boolean download;
    private boolean group;
    /**
     * The object key in storage; an incoming ZangiMessage keeps the same kind of key in its extra
     * field.
     */
    private String key;
    private ZangiMessage message;
    /**
     * The file on the device that the transfer reads or writes.
     */
    private File file;
    /**
     * The jid of the chat the message belongs to, kept so the record names its chat even without
     * the message.
     */
    private String conversationJid;
    private boolean compressed;

    public int getTransferId() {
        return transferId;
    }

    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ZangiMessage getMessage() {
        return message;
    }

    public void setMessage(ZangiMessage message) {
        this.message = message;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
