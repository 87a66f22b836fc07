package com.talnevex.yocard.data.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.Message;
import com.talnevex.yocard.entries.SystemMessage;
import com.talnevex.yocard.util.DateTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the messages table. A message has a local _id and, when it came from the
 * server, a server_id; the methods below differ in which of the two they match.
 */
public class MessagesDbHelper  {
	private static final String TAG = "MessagesDbHelper";

	/**
	 * проверка, есть ли сообщение в базе.
	 * 
	 * @param resolver
	 * @return
	 */
	public static boolean exist(ContentResolver resolver, int id) {

		boolean result = false;
		// -1 stands for "no local id" and is answered false without querying.
		if (id == -1) return result;
		Cursor cur = resolver.query(
				ProviderContract.Messages.CONTENT_URI,
				new String[] { BaseColumns._ID },
				MessagesTable._id.name() + "=?",
				new String[] { Integer.toString(id) }, null);
		if (cur != null) {
			if (cur.moveToFirst()) result = true;
			cur.close();
		}
		return result;
	}

	/**
	 * Add an insert of a message from the server to the batch, unless it is already stored
	 *
	 * @param batch - database operation queue
	 * @param contentResolver - android content resolver
	 * @param message - message with server id
	 * @throws SQLException
	 */
	public static void insertMessageFromServer(
			List<ContentProviderOperation> batch,
			ContentResolver contentResolver,
			BaseMessage message)
					throws SQLException,Exception {

		// The check only sees rows already stored, not inserts still queued in batch. The same
		// server id passed twice before the batch is applied is therefore queued twice.
		if (existWithServerId(contentResolver, message.getServerId())) {
			Log.w(TAG, message.getServerId()+" already in database, skipped");
			return;
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put(MessagesTable.server_id.name(), message.getServerId());
		initialValues.put(MessagesTable.sender.name(), message.getSender());
		// Stored as the decimal string of epoch milliseconds, e.g. 1500 ms becomes "1500".
		// insertSystemMessage stores the same column as a number.
		initialValues.put(MessagesTable.received.name(), Long.toString(message.getReceived().getTimeInMillis()));
		initialValues.put(MessagesTable.cardId.name(), message.getCardId());
		initialValues.put(MessagesTable.type.name(), message.getType());
		initialValues.put(MessagesTable.status.name(), message.getStatus());
		initialValues.put(MessagesTable.folder.name(), message.getFolder());
		initialValues.put(MessagesTable.subject.name(), message.getSubject());
		initialValues.put(MessagesTable.sender_id.name(), message.getSenderId());
		initialValues.put(MessagesTable.sender_type.name(), message.getSenderType());
		initialValues.put(MessagesTable.body.name(), message.getBody());
		initialValues.put(MessagesTable.image_hash.name(), message.getImageHash());
		initialValues.put(MessagesTable.valid_from.name(), DateTools.toSQL(message.getValidFrom()));
		initialValues.put(MessagesTable.valid_to.name(), DateTools.toSQL(message.getValidTo()));
		// Nothing is written until the caller applies the batch.
		batch.add(ContentProviderOperation.newInsert(ProviderContract.Messages.CONTENT_URI)
				.withValues(initialValues).build());
	}

	/**
	 * Insert system message
	 *
	 * @param contentResolver - android content resolver
	 * @param message - systemMessage message
	 * @throws SQLException
	 */
	public static Uri insertSystemMessage(
			ContentResolver contentResolver,
			SystemMessage message)
					throws SQLException {
		// No server_id is put, so the row keeps whatever default the table gives that column.
		ContentValues initialValues = new ContentValues();
		initialValues.put(MessagesTable.sender.name(), message.getSender());
		initialValues.put(MessagesTable.subject.name(), message.getSubject());
		initialValues.put(MessagesTable.body.name(), message.getBody());
		initialValues.put(MessagesTable.type.name(), message.getType());
		initialValues.put(MessagesTable.folder.name(), message.getFolder());
		initialValues.put(MessagesTable.cardId.name(), message.getCardId());
		initialValues.put(MessagesTable.received.name(), System.currentTimeMillis());
		return contentResolver.insert(ProviderContract.Messages.CONTENT_URI, initialValues);
	}

	/**
	 * Update information about the message from the server.
	 * Does not update the placement of the message and flag to read
	 *
	 * @param contentResolver
	 * @param message
	 */
	public static void updateMessageFromServer(ContentResolver contentResolver, Message message){

		// Only sender, subject and body are rewritten. Status, folder and is_new keep their local
		// values.
		if (message != null && existWithServerId(contentResolver, message.getServerId())) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(MessagesTable.sender.name(), message.getSender());
			initialValues.put(MessagesTable.subject.name(), message.getSubject());
			initialValues.put(MessagesTable.body.name(), message.getBody());
			contentResolver.update(ProviderContract.Messages.CONTENT_URI, initialValues,
					MessagesTable.server_id + "=?",
					new String[]{Integer.toString(message.getServerId())});
		} else {
			// Logs the local id, not the server id that the lookup used.
			Log.w(TAG,"Not in database or null "+(message==null?"":"("+message.getId()+")")+", skipped");
		}
	}

	/**
	 * Check exist message by server id
	 *
	 * @param contentResolver - android content resolver
	 * @param serverId - server message id
	 * @return Boolean - true when exist
	 */
	public static boolean existWithServerId(ContentResolver contentResolver, int serverId) {
		// Both -1 and 0 stand for "no server id" and are answered false without querying.
		if (serverId==-1) return false;
		if (serverId==0) return false;
		boolean result = false;
		Cursor cur = contentResolver.query(ProviderContract.Messages.CONTENT_URI, new String[]{BaseColumns._ID}, MessagesTable.server_id+"=?", new String[]{Integer.toString(serverId)}, null);
		if (cur!=null) {
			result=cur.moveToFirst();
			cur.close();
		}
		return result;
	}

	/**
	 * Get system message by local id
	 *
	 * @param resolver - android content resolver
	 * @param id -system message id
	 * @return - message object
	 */
	public static SystemMessage getSystemMessage(ContentResolver resolver, int id) {
		SystemMessage result = null;

		// The row is not filtered by type, so any message with this _id is read as a
		// SystemMessage.
		Cursor cursor= resolver.query(ProviderContract.Messages.CONTENT_URI, null, BaseColumns._ID+"=?", new String[]{Integer.toString(id)}, null);
		if (cursor!=null) {
			if (cursor.moveToFirst()) result = new SystemMessage(cursor);
			cursor.close();
		}
		return result;
	}

	/**
	 * Mark message as not new
	 *
	 * @param resolver - android content resolver
	 * @param messageId - message id
	 */
	public static void setIsNotNew(ContentResolver resolver, int messageId){
		ContentValues initialValues = new ContentValues();
		// Clears the flag that getNewMessagesCount tests with is_new = 1.
		initialValues.put(MessagesTable.is_new.name(), false );
		resolver.update(ProviderContract.Messages.CONTENT_URI,initialValues,MessagesTable._id+"=?",
				new String[]{Integer.toString(messageId)});
	}

	/**
	 * Update for message status and category
	 *
	 * @param resolver - android content resolver
	 * @param id - message id
	 * @param status - status
	 * @param category - category
	 * @return - number of updated rows, or -1 when the message is not found
	 */
	public static int updateMessageStatusAndCategory(ContentResolver resolver, int id, int status, int category){
		// Returns -1 when no row has this _id, including for id -1.
		int result = -1;
		if (!exist(resolver,id)) {
			Log.w(TAG, id+" cant find message, skipped");
			return result;
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put(MessagesTable.status.name(), status );
		initialValues.put(MessagesTable.folder.name(), category );
		// Moving a message or changing its status also marks it as not new.
		initialValues.put(MessagesTable.is_new.name(), 0 );

		result = resolver.update(ProviderContract.Messages.CONTENT_URI,initialValues,
				BaseColumns._ID +" = ?",

				new String[]{Integer.toString(id)});

		return result;
	}

	/**
	 * Get list of messages by category
	 *
	 * @param resolver - android content resolver
	 * @param category - messages category
	 * @return - list of the messages
	 */
    public static List<BaseMessage> getMessagesByCategory(ContentResolver resolver, int category){
		final List<BaseMessage> ids = new ArrayList<>();
		// Newest received first.
		final Cursor cur = resolver.query(ProviderContract.Messages.CONTENT_URI,
				null,
				MessagesTable.folder + " = ?",
				new String[]{Integer.toString(category)},
				MessagesTable.received + " DESC");
		if (null != cur) {
			while (cur.moveToNext()) {
               BaseMessage message = new BaseMessage(cur);
                ids.add(message);
			}
			cur.close();
		}

        return ids;
    }

	/**
	 * Get count of messages in category
	 *
	 * @param resolver - android content resolver
	 * @param category - messages category
	 * @return - count of the messages
	 */
	public static int getCountMessagesInCategory(ContentResolver resolver, int category){
		int result = 0;

		Cursor cur = resolver.query(ProviderContract.Messages.CONTENT_URI,
				new String[] { "COUNT(*) as count" },
				MessagesTable.folder + "=?",
				new String[]{ Integer.toString(category) },
				null
		);
		if (cur!=null) {
			if (cur.moveToFirst()) result=cur.getInt(0);
			cur.close();
		}
		return result;
	}

    /**
	 * get non-system messages for the server
	 * @return
	 */
	public static List<BaseMessage> getMessagesForServer(ContentResolver resolver){
		final List<BaseMessage> ids = new ArrayList<>();
		// SQL "<>" is not true for NULL, so rows whose type is NULL are left out along with system
		// messages.
		final Cursor cur = resolver.query(ProviderContract.Messages.CONTENT_URI,
				null,
                MessagesTable.type  + " <> ?",             // но не системные
				new String[]{Integer.toString(BaseMessage.Type.SYSTEM.code())},
				null);
		if (null != cur) {
			while (cur.moveToNext()) {
               BaseMessage message = new BaseMessage(cur);
                ids.add(message);
			}
			cur.close();
		}

        return ids;
    }

	public static int getNewMessagesCount(ContentResolver resolver) {
		int res = 0;
		// Counts only messages flagged new and outside the INVISIBLE category. That category's
		// code is concatenated into the SQL rather than bound as an argument.
		Cursor cur=resolver.query(ProviderContract.Messages.CONTENT_URI,
				new String[] { "COUNT(*) as count" },
				MessagesTable.is_new + " = 1 AND "+MessagesTable.folder + " NOT IN ("+ BaseMessage.Category.INVISIBLE.code()+")", // invisible messages are not counted
				null,
				null);
		if (cur!=null){
			if (cur.moveToNext()) res = cur.getInt(0);

			cur.close();
		}
		return res;
	}

	public static int getSenderId(ContentResolver resolver, int messageId) {
		// Returns -1 when no message has this _id.
		int result = -1;
		Cursor cur = resolver.query(ProviderContract.Messages.CONTENT_URI,
				new String[] { MessagesTable.sender_id.name() },
				BaseColumns._ID+"=?",
				new String[]{Integer.toString(messageId)},
				null);
		if (cur!=null) {
			if (cur.moveToNext())
				result = cur.getInt(cur.getColumnIndex(MessagesTable.sender_id.name()));
			cur.close();
		}
		return result;
	}


	public static BaseMessage getMessage(ContentResolver resolver, int id) {
		BaseMessage result = null;
		Cursor cursor = resolver.query(ProviderContract.Messages.CONTENT_URI, null, BaseColumns._ID+"=?", new String[]{Integer.toString(id)}, null);
		if (cursor!=null) {
			if (cursor.moveToFirst()) result = new BaseMessage(cursor);
			cursor.close();
		}
		return result;
	}

	public static interface MessageListener {
		public abstract void onSuccess();
		public abstract void onError();
	}


}
