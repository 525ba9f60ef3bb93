/*
 * Checks the profile, setting, recent-call, mute and link stores, each against the one database
 * that DatabaseHelper opens, which the tests also write to directly. The mute and link tests
 * insert conversation and message rows by hand and run the same joins the conversation and message
 * readers use, then build model objects from the joined cursor rows. The database is reset after
 * every test.
 */
package com.zalrebex.zangi.core.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile, recent, setting, mute and link stores against the app's database, including the
 * joined rows ConversationStore and MessageStorage read mute items and links from.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void profileIsStoredPerNumber() {
        ProfileStore store = new ProfileStore(context);
        Profile profile = new Profile();
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setImg("ann.png");
        profile.setState(1);
        profile.setContExtId(42L);
        // saveProfileValues creates the row for the number; saveProfile with the same number then
        // updates it rather than adding a second, as the single profile afterwards shows.
        store.saveProfileValues(profile, "37455123456");

        profile.setFirstName("Anna");
        profile.setState(2);
        store.saveProfile(profile, "37455123456");

        Profile read = store.getProfile("37455123456");
        assertEquals("Anna", read.getFirstName());
        // The last name is still "Lee" after the second save, which changed only the first name
        // and state.
        assertEquals("Lee", read.getLastName());
        assertEquals(2, read.getState());
        assertEquals("37455123456", read.getNumber());
        assertEquals(1, store.getProfiles().size());
        // "5512" occurs in the middle of "37455123456", so getProfilesMap matches anywhere in the
        // number, and its map is keyed by the contact ext id 42.
        assertEquals("Anna", store.getProfilesMap("5512").get(42L).getFirstName());
        assertTrue(store.getProfilesMap("999").isEmpty());
        // A number with no profile gives null, not an empty profile.
        assertNull(store.getProfile("37499000000"));
    }

    @Test
    public void settingIsInsertedUpdatedAndRead() {
        SettingStore store = new SettingStore(context);
        store.insertValue("sound", "true");
        // updateValue overwrites the inserted value; a key never inserted reads as null.
        store.updateValue("sound", "false");
        assertEquals("false", store.getValue("sound"));
        assertNull(store.getValue("vibrate"));
    }

    @Test
    public void recentsAreListedNewestFirst() {
        RecentStore store = new RecentStore(context);
        // saveRecent returns true when the row is stored; each call adds a row, so "+111" has two
        // entries.
        assertTrue(store.saveRecent(recent("+111", 1000L, RecentItem.CallType.OUTGOING)));
        store.saveRecent(recent("+222", 3000L, RecentItem.CallType.MISSED));
        store.saveRecent(recent("+111", 2000L, RecentItem.CallType.MISSED));

        List<RecentItem> recents = store.getRecents();
        assertEquals(3, recents.size());
        // getRecents sorts by date, newest first: 3000, then 2000, then 1000.
        assertEquals(3000L, recents.get(0).getDate());
        assertEquals(1000L, recents.get(2).getDate());
        assertEquals(2, store.getMissedRecents().size());
        // For "+111", getRecent returns the newer entry at 2000, whose type is MISSED.
        assertEquals(RecentItem.CallType.MISSED, store.getRecent("+111").getType());

        // deleteRecent removes every entry for the number, so only "+222" is left.
        store.deleteRecent("+111");
        assertNull(store.getRecent("+111"));
        assertEquals(1, store.getRecents().size());
    }

    @Test
    public void muteItemAppliesToItsConversation() {
        AttachmentStore store = new AttachmentStore(context);
        Attachment mute = new Attachment();
        mute.setStrid("37455123456");
        mute.setMuteType(Attachment.MuteChangeType.MUTED);
        // The mute item is keyed by the bare number, with no jid suffix.
        assertTrue(store.saveAttachment(mute));

        // Lookup by full jid finds the item because the jid starts with the stored number; another
        // number gives null.
        assertTrue(store.getAttachment("37455123456@msg.example").isMuted());
        assertNull(store.getAttachment("37499000000@msg.example"));

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        for (String jid : new String[]{"37455123456@msg.example", "37499000000@msg.example"}) {
            ContentValues conversation = new ContentValues();
            conversation.put("c_conversation_jid", jid);
            db.insert("t_conversation", null, conversation);
        }
        // LIKE against the mute's number followed by '%' joins each conversation whose jid starts
        // with that number; ordering by id keeps the two rows in insertion order.
        Cursor cursor = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN mute_items"
                + " ON c_conversation_jid like mute_item_strid || '%' ORDER BY c_conversation_id", null);
        cursor.moveToFirst();
        // The first conversation joins the mute row; the second finds no match, so its mute
        // columns are null and it reads as not muted.
        assertTrue(new Attachment(cursor).isMuted());
        cursor.moveToNext();
        assertFalse(new Attachment(cursor).isMuted());
        cursor.close();

        // deleteAttachment returns true when a row is removed.
        assertTrue(store.deleteAttachment(mute));
        assertTrue(store.getAttachments().isEmpty());
    }

    @Test
    public void linksFollowTheirMessageAndChat() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues message = new ContentValues();
        message.put("msgId", "m7");
        message.put("chatWith", "37455123456@msg.example");
        message.put("type", 0);
        db.insert("message", null, message);

        LinkStore store = new LinkStore(context);
        MessageLink link = new MessageLink("m7", "http://example.com/a");
        link.setLinkId("m70");
        // The link is stored under the message id "m7" with its own link id "m70", and getLink
        // looks it up by the message id.
        store.saveLink(link);
        assertEquals("http://example.com/a", store.getLink("m7").getUrl());

        // The same join the message reader uses: each link row attaches to the message whose msgId
        // equals the link's message id.
        Cursor cursor = db.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id", null);
        cursor.moveToFirst();
        assertEquals("m70", new MessageLink(cursor).getLinkId());
        cursor.close();

        // removeLinks deletes by message id.
        store.removeLinks("m7");
        assertNull(store.getLink("m7"));

        store.saveLink(link);
        db.delete("message", null, null);
        // The message rows are already gone when deleteLinks runs with the chat jid, and the link
        // for "m7" is still removed.
        store.deleteLinks("37455123456@msg.example");
        assertNull(store.getLink("m7"));
    }

    /**
     * Builds a recent call with just the fields the recent store sorts and filters on: number,
     * date and type.
     */
    private static RecentItem recent(String number, long date, RecentItem.CallType type) {
        RecentItem recent = new RecentItem();
        recent.setNumber(number);
        recent.setDate(date);
        recent.setType(type);
        return recent;
    }
}
