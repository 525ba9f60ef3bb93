package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

/**
 * One URL found in a message's text, stored by LinkStore in "table_links". Every column of that
 * table carries the "table_links_" prefix, so a row of message joined with table_links can be read
 * by column name without clashing with the message's own columns.
 */
public class MessageLink {
    private String linkId;
    private String msgId;
    private String url;

    public MessageLink(String msgId, String url) {
        this.msgId = msgId;
        this.url = url;
    }

    /**
     * Reads the table_links columns of the cursor's current row by name.
     */
    public MessageLink(Cursor cursor) {
        linkId = cursor.getString(cursor.getColumnIndex("table_links_link_id"));
        msgId = cursor.getString(cursor.getColumnIndex("table_links_msg_id"));
        url = cursor.getString(cursor.getColumnIndex("table_links_url"));
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getUrl() {
        return url;
    }
}
