/*
 * Reads and writes chat messages in the SQLite "message" table and turns its rows into
 * ZangiMessage objects. Most methods fetch a readable or writable database from the shared
 * DatabaseHelper instance into the database field and run one query, update or delete. Each
 * catches any exception, logs it and closes its cursor in finally, so a failure shows up as an
 * empty list, null, zero or a write that did not happen. Paged and media reads sort newest first
 * and insert each row at the front of the list, so callers get the oldest first. getChatHistory
 * and insertMessageInto use a database passed in by the caller, and getChatHistory reads a
 * separate history table through toHistoryMessage.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.enums.MessageType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageStorage {	
	
	private final static String LOG_TAG = MessageStorage.class.getSimpleName();
	/**
	 * Every method that does not take a database parameter reassigns this at its start, so it only
	 * holds the handle fetched by the latest call and no method depends on an earlier call having
	 * set it.
	 */
	private SQLiteDatabase database;
	/**
	 * Kept only to look up the DatabaseHelper instance on each call.
	 */
	private Context context;
	
	/**
	 * The message table uses message_id as its row id and message_msg for the text.
	 * historyColumns uses _id and message instead, so the two arrays are not interchangeable.
	 */
	public final String[] messageColumns = { "message_id", "chatWith", "date", "msgFrom", "msgTo",
    "message_msg", "extra", "info", "type", "file_size", "file_duration", "msgId", "isDelivered", "isIncoming",
    "isUnread", "status", "isGroup", "seen", "seenDelivered", "conv_id", "file_path"};
	
	/**
	 * Within this class only getChatHistory queries with these; toHistoryMessage finds each column
	 * by name, so the order of this array does not matter to it.
	 */
	public final String[] historyColumns = {"_id", "msgId", "date",
		"chatWith", "msgFrom", "msgTo", "message", "extra", "info","type", "file_size", "file_duration",
		"isDelivered", "isUnread", "status", "isIncoming", "isGroup", "seen", "seenDelivered"};

	public MessageStorage(Context context) {
		this.context = context;
	}
	
	/**
	 * Used for rows from the message table, including the joined rows of the link queries; the
	 * column mapping lives in ZangiMessage's cursor constructor.
	 */
	private ZangiMessage toMessage(Cursor cursor) {
		return new ZangiMessage(cursor);
	}
	
	/**
	 * Returns one page of a chat, oldest first; a null chatWith gives null, while a database error
	 * gives an empty list.
	 */
	public List<ZangiMessage> getChatMessages(String chatWith, int limit, int offset) {
		if (chatWith == null) {
			return null;
		}
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			
			String selection = "(chatWith = ?)";
			// SQLite reads "offset,count", so limit 20 and offset 40 give "40,20": skip the 40
			// newest rows and take the next 20.
			String limitOffset = offset + "," + limit;
			
			if (database != null) {
				cursor = database.query("message",
						messageColumns, selection, new String[] { chatWith }, null, null, "date DESC", limitOffset);
				 
				if (cursor != null && cursor.moveToFirst()) {
					do { 
						// Rows arrive newest first, so putting each at index 0 reverses them and
						// leaves the newest message at the end of the list.
						messages.add(0, toMessage(cursor));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * With messageId >= 0 this returns every message of the chat whose row id is at least
	 * messageId, unpaged, unless there are fewer than limit of them; with a negative messageId it
	 * is an ordinary page query over the rows whose id is not below that value.
	 */
	public List<ZangiMessage> getChatMessagesSince(String chatWith, int limit, int offset, long messageId) {
		if (chatWith == null) {
			return null;
		}
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			
			// messageId is a long, so concatenating it can only add digits and a minus sign to the
			// SQL; chatWith still goes through the bound argument.
			String selection = "(chatWith = ? AND message_id>= " + messageId + " )";
			
			String limitOffset = null;
			// Only a negative id is paged here; a non-negative id reads all matching rows.
			// Example: limit 20 and 35 rows since id 500 returns all 35.
			if (messageId < 0) {
				limitOffset = offset + "," + limit;
			}
			
			if (database != null) {
				cursor = database.query("message",
						messageColumns, selection, new String[] { chatWith }, null, null, "date DESC", limitOffset);
				
				// too few messages since the given id: load the latest page instead
				if (cursor != null && messageId >= 0 && cursor.getCount() < limit) {
					// The first cursor is closed here because finally only sees the cursor that
					// replaces it. Example: limit 20 and only 8 rows since the id, so those 8 are
					// dropped and the latest 20 at the offset are loaded.
					cursor.close();
					limitOffset = offset + "," + limit;
					selection = "(chatWith = ?)";
					cursor = database.query("message",
							messageColumns, selection, new String[] { chatWith }, null, null, "date DESC", limitOffset);
				}
				
				if (cursor != null && cursor.moveToFirst()) {
					do { 
						messages.add(0, toMessage(cursor));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Finds messages whose text starts with msg or contains a word starting with msg (right after
	 * a space), oldest first with no limit; a null msg returns null.
	 */
	public List<ZangiMessage> searchMessages(String msg) {
		if (msg == null) {
			return null;
		}
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();

			String likeClause = " like ? ";
			// The escape clause is added only when a wildcard is present; otherwise "!" is an
			// ordinary character and nothing is rewritten.
			if (msg.contains("%") || msg.contains("_")) {
				likeClause += " escape '!' ";
				// "!" must be doubled first so the escapes added for "%" and "_" are not doubled
				// again. Example: "50%_off!" becomes "50!%!_off!!". None of the three characters
				// is special in a regular expression or its replacement.
				msg = msg.replaceAll("!", "!!");
				msg = msg.replaceAll("%", "!%");
				msg = msg.replaceAll("_", "!_");
			}

			// Both sides use the same clause, so each '?' takes one of the two patterns passed
			// below: msg + "%" for the start of the text and "% " + msg + "%" for a later word.
			String selection = "("
					+ "message_msg" + likeClause
					+ " OR " + "message_msg"
					+ likeClause + ")";

			if (database != null) {
				cursor = database.query("message",
						messageColumns, selection,
						new String[] { msg + "%", "% " + msg + "%" }, null,
						null, "date DESC", null);
				 
				if (cursor != null && cursor.moveToFirst()) {
					do { 
						messages.add(0, toMessage(cursor));
					} while (cursor.moveToNext());
					
				}
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Returns the chat's messages of type 1 or 2, lowest row id first; with onlyAvailable, rows
	 * whose status is STATUS_NOT_DOWNLOADED or STATUS_FAILED are left out.
	 */
	public List<ZangiMessage> getChatMediaMessages(String chatWith, boolean onlyAvailable) {
		if (chatWith == null) {
			return null;
		}
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			
			String selection = "";
			if (onlyAvailable) {
				selection = "(chatWith = ?"
						+ " and (type = 1 or type = 2)" + " and "
						+ "status != "
						+ ZangiMessage.STATUS_NOT_DOWNLOADED + " and "
						+ "status != "
						+ ZangiMessage.STATUS_FAILED + ")";
			} else {
				selection = "(chatWith = ?"
						+ " and (type = 1 or type = 2))";
			}

			if (database != null) {
				cursor = database.query("message",
						messageColumns, selection, new String[] { chatWith }, null, null, "message_id DESC", null);
				 
				if (cursor != null && cursor.moveToFirst()) {
					do { 
						messages.add(0, toMessage(cursor));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Adds two counts: rows of type 1, 2, 4 or 6, and rows of type 1, 2 or 0 joined to
	 * table_links. The inner join yields one row per link, so a type 1 message with two links adds
	 * 1 + 2 = 3.
	 */
	public int countMediaMessages(String chatWith) {
		if (chatWith == null) {
			return 0;
		}
		int mediaCount = 0;
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context).getReadableDatabase();
			if (database == null)
				return mediaCount;
			
			int[] types = { 1, 2, 4, 6 };
			String typeClause = "";
			// Builds one placeholder per type joined by "or": for four types, "type = ? or type =
			// ? or type = ? or type = ?", matched by args {chatWith, "1", "2", "4", "6"}.
			for (int i = 0; i < types.length; i++) {
				if (i == types.length - 1) {
					typeClause += "type = ?";
				} else {
					typeClause += "type = ? or ";
				}
			}
			
			String selection = "(chatWith = ? and " + "(" + typeClause + "))";
			String[] args = new String[types.length + 1];
			args[0] = chatWith;
			for (int i = 0; i < types.length; i++) {
				args[i + 1] = String.valueOf(types[i]);
				
			}						 
			
			// Whole rows are fetched only so getCount can count them.
			cursor = database.query("message",
					messageColumns, selection, args, null, null, null, null);
			
			if (cursor != null) {
				mediaCount += cursor.getCount();
				// Closed here because the cursor variable is reused for the second query and
				// finally only sees the last one.
				cursor.close();
			}
													 
			// messages that contain links
			types = new int[] { 1, 2, 0 };
			typeClause = "";
			for (int i = 0; i < types.length; i++) {
				if (i == types.length - 1) {
					typeClause += "type = ?";
				} else {
					typeClause += "type = ? or ";
				}
			}
			selection = "(chatWith = ? and " + "(" + typeClause + "))";
			args = new String[types.length + 1];
			args[0] = chatWith;
			for (int i = 0; i < types.length; i++) {
				args[i + 1] = String.valueOf(types[i]);
			}
			
			// msgId is matched to table_links_msg_id; the ORDER BY has no effect on the count.
			cursor = database.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id "
							+ "WHERE " + selection + " ORDER BY date DESC ",
									args);
			 
			if (cursor != null) {
				mediaCount += cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mediaCount;
	}
	
	/**
	 * Returns the chat's messages of the types for messageType, oldest first. A non-empty data
	 * narrows the result: for LINK it must appear anywhere in the text; for other types it must
	 * start the fileName value stored in info. A null messageType makes the switch throw, which is
	 * caught, so the result is an empty list.
	 */
	public List<ZangiMessage> getMessagesByCategory(String chatWith, String data, MessageType messageType) {
		if (chatWith == null) {
			return null;
		}
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context).getReadableDatabase();
			
			int[] types = null;
			// ALL and any other value use the same four types.
			switch (messageType) {
				case MEDIA:
					types = new int[]{ 1, 2, 4 };
					break;
				case FILE:
					types = new int[]{ 6 };
					break;
				case LINK:
					types = new int[]{ 1, 2, 0 };
					break;
				case ALL:
					types = new int[]{ 1, 2, 4, 6 };
					break;
				default:
					types = new int[]{ 1, 2, 4, 6 };
					break;
			}
			
			String typeClause = ""; 
			for (int i = 0; i < types.length; i++) {
				if (i == types.length - 1) {
					typeClause += "type = ?";
				} else {
					typeClause += "type = ? or ";
				}
			}
			
			String selection = "(chatWith = ?";
			
			String pattern = null;
			// An empty data behaves like null and adds no pattern. data is not escaped, so a "%"
			// or "_" in it acts as a wildcard.
			if (data != null && !data.isEmpty()) {
				if (messageType == MessageType.LINK) {
					pattern = "%" + data + "%";
					selection +=  " and ("
							+ typeClause
							+ ") and "
							+ "message_msg like ?"  + ")";	
				} else {
					// For data "rep" this builds %"fileName":"rep%"%, which matches info holding
					// "fileName":"rep..." with a quote somewhere after it.
					pattern = "%\"fileName\":\"" + data + "%\"%";
					selection +=  " and ("
							+ typeClause
							+ ") and "
							+ "info like ?"  + ")";
				}
			} else {
				selection +=  " and " + "(" + typeClause + "))";
			}
			
			// One slot for chatWith, one per type and, if a pattern is used, one more: MEDIA with
			// no data gives 4 slots, FILE with data gives 3.
			String[] args = new String[types.length + (pattern != null ? 2 : 1)];
			args[0] = chatWith;
			for (int i = 0; i < types.length; i++) {
				args[i + 1] = String.valueOf(types[i]);	
			}
			if (pattern != null) {
				// The pattern goes in the last slot because its '?' comes after chatWith and all the
				// type placeholders. Example: FILE with data gives {chatWith, "6", pattern}.
				args[types.length + 1] = pattern;
			}
			
			if (database != null) {
				// Only LINK joins table_links, so only its rows carry link columns; the other
				// categories read the message table alone, ordered by row id.
				if (messageType == MessageType.LINK) {
					cursor = database.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id "
							+ "WHERE " + selection + " ORDER BY date DESC ", args);
				} else {
					cursor = database.query("message",
							messageColumns, selection, args, null, null, "message_id DESC", null);
				}
				
				if (cursor != null && cursor.moveToFirst()) {
					if (messageType == MessageType.LINK) {
						do {
							ZangiMessage message = toMessage(cursor);
							// The link is built from the same joined row, so a message with
							// several links appears once per link, each copy holding one of them.
							message.addLink(new MessageLink(cursor));
							messages.add(0, message);
						} while (cursor.moveToNext());
					} else {
						do {
							messages.add(0, toMessage(cursor));
						} while (cursor.moveToNext());
					}
				}
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Returns outgoing messages not marked delivered whose status is -1 or higher, oldest row id
	 * first; the ascending sort means no reversal is needed. A status of -1 also appears in
	 * getFailedMessages.
	 */
	public List<ZangiMessage> getUndeliveredMessages(String chatWith) {
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			if (database == null) {
				return messages;
			}
			String selection = "(isIncoming = 0 AND isDelivered <> 1 AND status >=-1)";

			cursor = database.query("message",
					messageColumns, selection, null, null, null, "message_id");
			if (cursor == null)
				return messages;
			 
			if (cursor.moveToFirst()) {
				do {
					messages.add(toMessage(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * The stickers ("groupId/stickerId") of the sticker messages the user sent, each once, the last sent first.
	 */
	public List<String> getRecentStickers(int limit) {
		// Unlike most readers this does not check the database for null; a null handle throws, is
		// caught, and leaves the list empty.
		List<String> stickers = new ArrayList<String>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context).getReadableDatabase();
			// Grouping by info yields one row per distinct sticker, and MAX(date) orders each
			// group by its latest send; the type is bound as the text of the STICKER ordinal and
			// isIncoming as "0".
			cursor = database.query("message", new String[] { "info" }, "type = ? AND isIncoming = ?",
					new String[] { String.valueOf(ZangiMessage.MessageType.STICKER.ordinal()), "0" }, "info", null, "MAX(date) DESC", String.valueOf(limit));
			// moveToNext from the starting position before the first row visits every row, so no
			// moveToFirst is needed.
			while (cursor.moveToNext()) {
				stickers.add(cursor.getString(0));
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickers;
	}
	
	/**
	 * Returns the chat's message with the highest row id, or null when the chat has none or the
	 * read fails.
	 */
	public ZangiMessage getLastMessage(String chatWith) {
		Cursor cursor = null;
		ZangiMessage msg = null;
		try {
			this.database = DatabaseHelper.getInstance(context).getReadableDatabase();
			if (database == null) {
				return msg;
			}
			String selection = "(chatWith = ?)";

			cursor = database.query("message",
					messageColumns, selection, new String[] { chatWith }, null, null, "message_id DESC");
			if (cursor == null)
				return msg;
			 
			// rows are newest first, so only the first one is used
			if (cursor.moveToFirst()) {
				msg = new ZangiMessage(cursor);
			}
			while (cursor.moveToNext()) {
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return msg;
	}
	
	/**
	 * Reads every row of zibil_conversations from the caller's database, highest _id first, kept
	 * in that order. A null database or a failed query is caught and gives an empty list; the time
	 * taken is always logged.
	 */
	public List<ZangiMessage> getChatHistory(SQLiteDatabase database) {
		
		long start=System.currentTimeMillis();
		Cursor cursor = null;
		List<ZangiMessage> chatList = new ArrayList<ZangiMessage>();
		try {
			
			cursor = database.query(
					"zibil_conversations",
					historyColumns, null, null, null, null,  "_id" + " DESC");
			if (cursor.moveToFirst()) {
				do {
					ZangiMessage message = toHistoryMessage(cursor);
					// This overrides the isGroup value that toHistoryMessage read from the row, so
					// every entry returned here is non-group.
					message.setGroup(false);
					chatList.add(message);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.d(LOG_TAG, "!!!!!getZangiChatHistoryList Duration="+(System.currentTimeMillis()-start));
		return chatList;
	}
	
	/**
	 * Finds every column by name because historyColumns differs from messageColumns (_id and
	 * message instead of message_id and message_msg), so ZangiMessage's cursor constructor is not
	 * used. A missing column gives index -1 and the read throws, which getChatHistory catches.
	 */
	private ZangiMessage toHistoryMessage(Cursor cursor) {
		ZangiMessage message = new ZangiMessage();

		int dateIndex = cursor.getColumnIndex("date");
		int chatWithIndex = cursor.getColumnIndex("chatWith");
		int msgFromIndex = cursor.getColumnIndex("msgFrom");
		int msgToIndex = cursor.getColumnIndex("msgTo");

		int messageIndex = cursor.getColumnIndex("message");
		int extraIndex = cursor.getColumnIndex("extra");
		int infoIndex = cursor.getColumnIndex("info");
		int typeIndex = cursor.getColumnIndex("type");
		int fileSizeIndex = cursor.getColumnIndex("file_size");
		int fileDurationIndex = cursor.getColumnIndex("file_duration");
		
		int msgIdIndex = cursor.getColumnIndex("msgId");
		int deliveredIndex = cursor.getColumnIndex("isDelivered");
		int unreadIndex = cursor.getColumnIndex("isUnread");
		int statusIndex = cursor.getColumnIndex("status");
		int isIncomingIndex = cursor.getColumnIndex("isIncoming");
		int isGroupIndex = cursor.getColumnIndex("isGroup");
		int seenIndex = cursor.getColumnIndex("seen");
		int seenDeliveredIndex = cursor.getColumnIndex("seenDelivered");
		
		int msgType = cursor.getInt(typeIndex);
		// The same four types that countMediaMessages counts in its first query.
		boolean isFile = msgType == 1 ||
				msgType == 2 ||
				msgType == 4 ||
				msgType == 6;
		boolean isOutgoing = cursor.getInt(isIncomingIndex) == 0;
		// for outgoing files the extra column holds the local file path
		if (isFile && isOutgoing) {
			// The path is set only for outgoing files; extra is still copied into the message
			// below for every row.
			message.setFilePath(cursor.getString(extraIndex));
		}

		message.setMsgTypeByInt(msgType);
		message.setTime(cursor.getLong(dateIndex));
		message.setChat(cursor.getString(chatWithIndex));
		message.setFrom(cursor.getString(msgFromIndex));
		message.setTo(cursor.getString(msgToIndex));
		message.setMsg(cursor.getString(messageIndex));
		message.setExtra(cursor.getString(extraIndex));
		message.setMsgInfo(cursor.getString(infoIndex));
		message.setMsgId(cursor.getString(msgIdIndex));
		message.setFileDuration(cursor.getInt(fileDurationIndex));

		// Flags are stored as integers and only exactly 1 counts as true.
		message.setDelivered(1 == cursor.getInt(deliveredIndex));

		message.setUnread(1 == cursor.getInt(unreadIndex));

		message.setStatus(cursor.getInt(statusIndex));
		message.setFileSize(cursor.getInt(fileSizeIndex));

		message.setIncoming(1 == cursor.getInt(isIncomingIndex));
		message.setGroup(1 == cursor.getInt(isGroupIndex));
		message.setSeen(1 == cursor.getInt(seenIndex));
		message.setSeenDelivered(1 == cursor.getInt(seenDeliveredIndex));

		return message;
	}	
	
	/**
	 * Writes the same columns as insertMessage but into the caller's database. A null msg or conv
	 * makes it do nothing; file_path is not written, and conv_id ties the row to the conversation.
	 */
	public void insertMessageInto(Conversation conv, ZangiMessage msg, SQLiteDatabase db) {
		if (msg == null || conv == null)
			return;
		
		try {
			ContentValues cv = new ContentValues();
			cv.put("date", msg.getTime());
			cv.put("msgId", msg.getMsgId());
			cv.put("chatWith", msg.getChat());
			cv.put("msgFrom", msg.getFrom());
			cv.put("msgTo", msg.getTo());
			cv.put("message_msg", msg.getMsg());
			cv.put("extra", msg.getExtra());
			cv.put("info", msg.getMsgInfo());
			cv.put("type",
					msg.getMsgTypeOrdinal());
			cv.put("file_size",
					msg.getFileSize());
			cv.put("isDelivered",
					msg.isDelivered() ? 1 : 0);
			cv.put("isUnread",
					msg.isUnread() ? 1 : 0);
			cv.put("status",
					msg.getMsgStatus());

			cv.put("isIncoming",
					msg.isIncoming() ? 1 : 0);
			cv.put("isGroup",
					msg.isGroup() ? 1 : 0);
			cv.put("seen", msg.isSeen() ? 1
					: 0);
			cv.put("seenDelivered",
					msg.isSeenDelivered() ? 1 : 0);

			cv.put("conv_id",
					conv.getId());
			
			// Duration is stored only when the type ordinal is 2; for other types the column keeps
			// its table default.
			if (msg.getMsgTypeOrdinal() == 2) {
				cv.put("file_duration", msg.getFileDuration());
			}
			
			// insert returns the new row id, or -1 when the insert fails; if an exception is
			// thrown before this line the message's id is left unchanged.
			msg.setId(db.insert("message", null, cv));
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Keeps the same column list as insertMessageInto, so a new column has to be added to both.
	 * The row id, or -1 on a failed insert, is stored on msg.
	 */
	public void insertMessage(Conversation conv, ZangiMessage msg) {
		if (msg == null || conv == null)
			return;
		
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("date", msg.getTime());
			cv.put("msgId", msg.getMsgId());
			cv.put("chatWith", msg.getChat());
			cv.put("msgFrom", msg.getFrom());
			cv.put("msgTo", msg.getTo());
			cv.put("message_msg", msg.getMsg());
			cv.put("extra", msg.getExtra());
			cv.put("info", msg.getMsgInfo());
			cv.put("type",
					msg.getMsgTypeOrdinal());
			cv.put("file_size",
					msg.getFileSize());
			cv.put("isDelivered",
					msg.isDelivered() ? 1 : 0);
			cv.put("isUnread",
					msg.isUnread() ? 1 : 0);
			cv.put("status",
					msg.getMsgStatus());

			cv.put("isIncoming",
					msg.isIncoming() ? 1 : 0);
			cv.put("isGroup",
					msg.isGroup() ? 1 : 0);
			cv.put("seen", msg.isSeen() ? 1
					: 0);
			cv.put("seenDelivered",
					msg.isSeenDelivered() ? 1 : 0);
			
			cv.put("conv_id",
					conv.getId());
			
			if (msg.getMsgTypeOrdinal() == 2) {
				cv.put("file_duration", msg.getFileDuration());
			}

			msg.setId(this.database.insert("message", null, cv));
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}

	}
	
	/**
	 * Clears the message table only; other tables are left untouched.
	 */
	public void deleteAllMessages() {
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (database != null) {
				database.delete("message", null, null);
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * A null or empty chatWith is ignored, so this never deletes rows across all chats.
	 */
	public void deleteChatMessages(String chatWith) {
		if (chatWith == null || chatWith.equals("")) return;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (database != null) {
				database.delete("message", "chatWith = ?", new String[] { chatWith });
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Deletes every row with this msgId, so duplicates go together; null or empty input is
	 * ignored.
	 */
	public void deleteMessageById(String msgId) {
		if (msgId == null || msgId.equals("")) return;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (database != null) {
				database.delete("message", "msgId = ?", new String[] { msgId });
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Overwrites the status, flags, size, duration, extra and text of every row with the message's
	 * msgId. A null message throws, is caught and logged.
	 */
	public void updateMessageStatus(ZangiMessage message) {
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", message.getMsgStatus());
			// Booleans are bound as 1 or 0, matching the integer flags that other methods compare
			// with 1.
			cv.put("isUnread", message.isUnread());
			cv.put("isDelivered", message.isDelivered());
			cv.put("file_size", message.getFileSize());
			cv.put("file_duration", message.getFileDuration());
			cv.put("extra", message.getExtra());
			// a received file's local copy, once downloaded (its extra keeps the server's key)
			if (message.getFilePath() != null) {
				// Written only when set, so a null path never clears one stored earlier.
				cv.put("file_path", message.getFilePath());
			}
			
			cv.put("message_msg", message.getMsg());

			database.update("message", cv, "msgId=?", new String[] { message.getMsgId() });
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * COUNT(*) always returns exactly one row, so reading the first column is enough; any failure
	 * leaves the count at 0.
	 */
	public int countUnreadIncoming() {
		int count = 0;
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (database != null) { 
				cursor = database.rawQuery(
						"SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND isIncoming = 1", null);
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Unlike countUnreadIncoming this has no isIncoming filter, so unread rows in either direction
	 * are counted.
	 */
	public int countUnreadInChat(String chatWith) {
		int count = 0;
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (database != null) { 
				cursor = database.rawQuery(
						"SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND chatWith = ?",
						new String[] { chatWith });
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns the number of rows the update touched, which includes rows already read because
	 * there is no isUnread filter. Example: a chat of 10 messages with 3 unread returns 10.
	 */
	public int markChatRead(String chatWith) {
		int updatedCount = 0;
		if (chatWith == null) {
			return updatedCount;
		}
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("isUnread", 0);

			updatedCount = database.update("message", cv,
					"chatWith=?",
					new String[] { chatWith });
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
		return updatedCount;
	}
	
	/**
	 * Sets read, delivered and STATUS_USER_DELIVERED in one update on every row with this msgId.
	 */
	public void markMessageDelivered(String msgId) {
		if (msgId == null) {
			return;
		}
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("isUnread", 0);
			cv.put("status", ZangiMessage.STATUS_USER_DELIVERED);
			cv.put("isDelivered", 1);

			database.update("message", cv,
					"msgId=?",
					new String[] { msgId });
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * chatWith is only checked for null; the update matches on msgId alone.
	 */
	public void markMessageSeen(String chatWith, String msgId) {
		if (chatWith == null) {
			return;
		}
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("seen", 1);

			database.update("message", cv,
					"msgId=?",
					new String[] { msgId });
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Same shape as markMessageSeen but sets seenDelivered instead of seen.
	 */
	public void markMessageSeenDelivered(String chatWith, String msgId) {
		if (chatWith == null) {
			return;
		}
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("seenDelivered", 1);

			database.update("message", cv,
					"msgId=?",
					new String[] { msgId });
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Returns the chat's incoming messages whose seenDelivered flag is not 1, lowest row id first.
	 */
	public List<ZangiMessage> getUnseenDeliveredMessages(String chatWith) {
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			String selection = "(isIncoming = 1 AND seenDelivered <> 1 AND chatWith = ?)";
			
			if (database == null) {
				return messages;
			}
			cursor = database.query("message",
					messageColumns, selection, new String[] { chatWith }, null, null,
					"message_id");
			
			if (cursor == null) {
				return messages;
			}
			
			if (cursor.moveToFirst()) {
				do {
					messages.add(toMessage(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Returns the chat's incoming messages still flagged unread, lowest row id first.
	 */
	public List<ZangiMessage> getUnreadIncomingMessages(String chatWith) {
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			String selection = "(isIncoming = 1 AND isUnread = 1 AND chatWith = ?)";
			
			if (database == null) {
				return messages;
			}
			cursor = database.query("message",
					messageColumns, selection, new String[] { chatWith }, null, null,
					"message_id");
			
			if (cursor == null) {
				return messages;
			}
			
			if (cursor.moveToFirst()) {
				do {
					messages.add(toMessage(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Each row overwrites msg, so with several rows sharing a msgId the last one SQLite returns
	 * wins; with no ORDER BY, which one that is is not fixed. A null msgId or no match gives null.
	 */
	public ZangiMessage getMessageByMsgId(String msgId) {
		if (msgId == null) {
			return null;
		}
		ZangiMessage msg = null;
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			String selection = "(msgId = ?)";

			if (database == null) {
				return msg;
			}
		
			cursor = database.query("message",
					messageColumns, selection, new String[] { msgId }, null, null, null);
			
			if (cursor == null) {
				return msg;
			}

			if (cursor.moveToFirst()) {
				do {
					msg = toMessage(cursor);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return msg;
	}

	/**
	 * Returns every message with a negative status across all chats, lowest row id first.
	 */
	public List<ZangiMessage> getFailedMessages() {
		List<ZangiMessage> result = new ArrayList<ZangiMessage>();
		Cursor cursor = null;
		try {
			this.database = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			if (database == null) {
				return result;
			}
			String selection = "(status <0)";

			cursor = database.query("message",
					messageColumns, selection, null, null, null, "message_id");
			if (cursor == null) {
				return result;
			}
			
			if (cursor.moveToFirst()) {
				do {
					result.add(toMessage(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
